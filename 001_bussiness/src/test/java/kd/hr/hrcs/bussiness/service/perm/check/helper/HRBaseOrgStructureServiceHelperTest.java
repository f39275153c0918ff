/*
 * Checks which org ids the org-structure helper grants from granted org values, on the
 * org-structure fixture reloaded before each test. grant builds a value from the org id, the sub
 * and dependSub flags and the structure project id. The map passed in pairs each structure project
 * with another id or 0.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Runner;
import kd.hr.hrcs.common.model.DimValue;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HRBaseOrgStructureServiceHelperTest {

    @BeforeEach
    void load() throws IOException {
        Runner.load(JSON.parseObject(Files.readString(Path.of("../examples/orgstruct.json"))));
    }

    private static DimValue grant(long org, boolean sub, boolean dependSub, long struct) {
        return new DimValue(false, String.valueOf(org), sub, dependSub, struct, false);
    }

    @Test
    void adminStructureWithAndWithoutSubordinatesAndHistory() {
        Map<Long, Long> admin = Map.of(1010L, 0L);
        assertEquals(Set.of(101L, 102L), HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeams(admin, List.of(grant(101, true, false, 1010)), null, null));
        assertEquals(Set.of(101L), HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeams(admin, List.of(grant(101, false, false, 1010)), null, null));
        // The deprecated Date constructor takes years since 1900 and zero-based months; with both
        // bounds given, 1011 joins the result, which the call without a range leaves out.
        Date start = new Date(121, 5, 1);
        Date end = new Date(124, 5, 1);
        assertEquals(Set.of(101L, 1011L, 102L), HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeams(admin, List.of(grant(101, true, false, 1010)), start, end));
        // Swapped bounds give an empty set, not an error.
        assertTrue(HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeams(admin, List.of(grant(101, true, false, 1010)), end, start).isEmpty());
    }

    @Test
    void otherStructuresDependentCustomAndZero() {
        Map<Long, Set<Long>> result = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(Map.of(2010L, 1010L, 2020L, 0L, 3010L, 0L),
                List.of(grant(101, true, false, 2010), grant(301, true, false, 2020), grant(0, false, false, 2020), grant(401, false, false, 3010)), null, null);
        // Under 2010, paired with 1010, org 101 with subordinates brings 201 and 202; the org 0
        // grant under 2020 stays in its set.
        assertEquals(Map.of(2010L, Set.of(101L, 201L, 202L), 2020L, Set.of(0L, 301L, 302L), 3010L, Set.of(401L)), result);
        assertEquals(Map.of(2010L, Set.of(101L, 102L)), HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(Map.of(2010L, 1010L),
                List.of(grant(101, false, true, 2010)), null, null));
        // A grant for a structure project missing from the map gives an empty map, not an entry
        // with an empty set.
        assertEquals(Map.of(), HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(Map.of(2010L, 1010L),
                List.of(grant(101, true, true, 2020)), null, null));
    }
}
