/*
 * Tests OrgTeamStructProjectServiceHelper reading struct projects from the org-service rows in the
 * PermCheckSession data: the ids for a field, their dependencies, root orgs and config lookups.
 * The second test edits and reloads the session. It then shows how setStructProjectConfig fills a
 * role rule's struct and root maps. It also shows how resetStructProjectParam writes a
 * field-specific struct list into the custom parameter.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.ENTITY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import org.junit.jupiter.api.Test;

class OrgTeamStructProjectServiceHelperTest {

    @Test
    void structProjectsFromTheOrgService() {
        PermCheckSession.load();
        assertEquals(List.of(1010L, 1020L), OrgTeamStructProjectServiceHelper.queryStructIdsFromHaos(ENTITY, "adminorg", new HashMap<>()));
        // A value of 0 marks a struct that depends on none; 1020 depends on 1010.
        assertEquals(Map.of(1010L, 0L, 1020L, 1010L), OrgTeamStructProjectServiceHelper.queryStructDependMapFromHaos(ENTITY, "adminorg"));
        assertEquals(Map.of(1010L, 501L, 1020L, 503L), OrgTeamStructProjectServiceHelper.queryStructRootOrg(List.of(1010L, 1020L)));
        // An empty input map gives an empty list.
        assertEquals(List.of(), OrgTeamStructProjectServiceHelper.batchQueryStructProConfig(Map.of()));
    }

    @Test
    void structSettingsOnRulesAndCustomParam() {
        JSONObject session = PermCheckSession.session();
        // Classifying the first struct project under 1010, whose number is admin, makes it the
        // admin-classified struct that later resetStructProjectParam calls find.
        session.getJSONObject("rows").getJSONArray("haos_structproject").getJSONObject(0).put("otclassify", 1010);
        session.getJSONObject("rows").put("haos_otclassify", JSON.parseArray("[{\"id\": 1010, \"number\": \"admin\"}]"));
        Runner.load(session);
        RoleRuleInfo orgTeamRule = new RoleRuleInfo();
        orgTeamRule.setEntityNum(ENTITY);
        orgTeamRule.setPropkey("adminorg");
        orgTeamRule.setDimensionType("orgteam");
        Map<String, Object> customParam = new HashMap<>(Map.of("hr_dataperm_structprojectid", List.of(1020L)));
        // Rules are passed per role. The call writes into orgTeamRule itself, so its getters are
        // read afterwards.
        OrgTeamStructProjectServiceHelper.setStructProjectConfig(ENTITY, Map.of("R1", List.of(orgTeamRule)), customParam);
        // Only the asked-for struct; a dependent struct takes the root of the struct it relies on.
        assertEquals(Map.of(1020L, 1010L), orgTeamRule.getStructProjectMap());
        assertEquals(Map.of(1020L, 501L), orgTeamRule.getStructRootMap());

        // Without structs in the parameter, the admin-classified structs the org service lists for the field.
        Map<String, Object> noStructs = new HashMap<>();
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(noStructs, ENTITY, "adminorg", "list");
        assertEquals(List.of(1010L), noStructs.get("hr_dataperm_structprojectid_prop_adminorg"));
        // The asked-for ids are Integers, 1020 and 1030. Only 1020 is expected to be kept, as a
        // Long.
        Map<String, Object> asked = new HashMap<>(Map.of("hr_dataperm_structprojectid", new ArrayList<>(List.of(1020, 1030))));
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(asked, ENTITY, "adminorg", "list");
        assertEquals(List.of(1020L), asked.get("hr_dataperm_structprojectid_prop_adminorg"));
        // Only the field's own key was written; the general key stays unset in noStructs.
        assertNull(noStructs.get("hr_dataperm_structprojectid"));
        // For a plain field, the cascade full key is expected to be the key itself.
        assertEquals("adminorg", OrgTeamStructProjectServiceHelper.queryCascadeFullPropKey(ENTITY, "adminorg", "list"));
    }
}
