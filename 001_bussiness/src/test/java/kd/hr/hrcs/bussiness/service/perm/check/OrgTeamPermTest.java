/*
 * Tests which org teams and struct projects a user is granted for the adminorg field, using the
 * PermCheckSession data. calAuthorizedOrgTeamsResult maps each struct project to its granted org
 * ids. calUserStructProjects returns the struct projects with grants and writes the field's full
 * struct list into customParam. A role with no org-team rule on the field is expected to grant
 * all.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.APP;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.ENTITY;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.VIEW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HROrgTeamServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRUserStructProjectServiceHelper;
import org.junit.jupiter.api.Test;

class OrgTeamPermTest {

    @Test
    void orgTeamsPerStructProjectOrAllWhenARoleDoesNotLimitTheField() {
        PermCheckSession.load();
        // 1003 holds only R1: admin org 501 with subordinates, granted in the admin structure.
        AuthorizedOrgTeamResult limited = HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(1003L, APP, ENTITY, VIEW, "adminorg", "f7", null, null);
        assertFalse(limited.isHasAllOrgPerm());
        // Struct 1010 carries 501 and its subordinate 502. Struct 1020 still appears in the map,
        // with an empty list.
        assertEquals(Map.of(1010L, List.of(501L, 502L), 1020L, List.of()), limited.getHasPermOrgTeamMap());
        // 1001 also holds R2, which has no org-team rule on the field.
        assertTrue(HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(1001L, APP, ENTITY, VIEW, "adminorg", "f7", null, null).isHasAllOrgPerm());
    }

    @Test
    void structProjectsOfTheGrantedOrgsOrAllOfTheField() {
        PermCheckSession.load();
        Map<String, Object> customParam = new HashMap<>();
        // customParam starts empty and is filled by the call, as the next assertion shows.
        AuthorizedStructResult limited = HRUserStructProjectServiceHelper.calUserStructProjects(1003L, APP, ENTITY, VIEW, "adminorg", "f7", customParam);
        assertEquals(List.of(1010L), limited.getStructProjectIds());
        // The parameter gets every struct project of the field, 1010 and 1020, while the result
        // keeps only 1010, the one holding grants.
        assertEquals(List.of(1010L, 1020L), customParam.get("hr_dataperm_structprojectid_prop_adminorg"));
        // For 1001, R2 lifts the limit, so both struct projects are returned.
        assertEquals(List.of(1010L, 1020L), HRUserStructProjectServiceHelper.calUserStructProjects(1001L, APP, ENTITY, VIEW, "adminorg", "f7",
                new HashMap<>()).getStructProjectIds());
    }
}
