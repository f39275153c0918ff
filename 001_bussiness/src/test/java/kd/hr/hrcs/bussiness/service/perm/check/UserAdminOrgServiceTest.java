/*
 * Tests getUserListByAdminOrg, which for an app, entity, role number and admin org returns an
 * HrApiResponse whose data lists, under userIds, the users whose grant covers that org. It is
 * reached through DynaPermSession.call with a JSON argument array, and the session is reloaded at
 * the start of every test.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hrcs.bussiness.DynaPermSession;
import org.junit.jupiter.api.Test;

class UserAdminOrgServiceTest {

    @SuppressWarnings("unchecked")
    private static HrApiResponse<Map<String, Object>> users(String role, long orgId) {
        return (HrApiResponse<Map<String, Object>>) DynaPermSession.call(UserAdminOrgService.class.getName() + ".getUserListByAdminOrg",
                "[\"hrpi\", \"hrpi_empposorgrel\", \"" + role + "\", " + orgId + "]");
    }

    @Test
    void usersWhoseRoleOrOwnRangeCoversTheOrg() {
        DynaPermSession.load();
        assertEquals(List.of(1001L), users("DEPTMGR", 311).getData().get("userIds"), "the role's depts with sub-orgs, per user");
        // Org 410 is covered for 1002 by the role and for 1003 by his own range, and the ids come
        // back in ascending order.
        assertEquals(List.of(1002L, 1003L), users("DEPTMGR", 410).getData().get("userIds"), "1003's own range is company B with sub-orgs");
        assertEquals(List.of(), users("DEPTMGR", 300).getData().get("userIds"));
    }

    @Test
    void anOrgWhoseLongNumberOnlyBeginsWithTheTextOfAGrantedOrgsIsNotUnderIt() {
        JSONObject session = DynaPermSession.load();
        // Org 500 gets structure long number BX, which only begins with B's text; the empty result
        // shows that coverage of B with subordinates needs the separator, not a plain prefix.
        session.getJSONObject("rows").getJSONArray("haos_adminorgstructure").add(JSON.parseObject(
                "{\"id\": 3500, \"orgteam\": 500, \"structproject\": 1010, \"structlongnumber\": \"BX\", \"iscurrentversion\": true}"));
        Runner.load(session);
        assertEquals(List.of(), users("DEPTMGR", 500).getData().get("userIds"), "1003's range is B with sub-orgs");
    }

    @Test
    void failsForADisabledRoleOrAnOrgOutsideTheStructure() {
        DynaPermSession.load();
        assertEquals("role number:OLDROLE not exist in bos or disabled.", users("OLDROLE", 410).getMessage());
        // Failures come back as a message on the response instead of an exception.
        assertEquals("target adminorgId:999 structlongnumber is null.", users("DEPTMGR", 999).getMessage());
    }
}
