/*
 * Checks, on the permission-check fixture, three things: the data-rule script built for a user
 * selects the same rows as a list filter, no script comes back for an ignored entity or an entity
 * with no table, and which multi-select base-data fields count as rule-limited across a user's
 * roles. Each test reloads the host, either straight from the fixture or from a copy edited first,
 * so one test's edits do not reach the others.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.APP;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.ENTITY;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.VIEW;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.Test;

class ScriptAndMultiBdCheckTest {

    @Test
    void scriptSelectsTheSameRowsAsTheListFilter() {
        PermCheckSession.load();
        String script = MatchDataRuleByScriptService.getDataRuleScript(1001L, APP, ENTITY, VIEW, new HashMap<>());
        assertEquals("(adminorg in (501, 502)) or (number like 'P1%')", script);
        // The script goes back through QFilter.of and the helper's query, so this holds only if
        // the text is valid filter syntax and selects rows 701 to 703.
        assertEquals(Set.of(701L, 702L, 703L), ids(ENTITY, QFilter.of(script)));
        // A user with no role relation gets null, not an empty script.
        assertNull(MatchDataRuleByScriptService.getDataRuleScript(9999L, APP, ENTITY, VIEW, new HashMap<>()));
    }

    @Test
    void noScriptForFormsWithoutTableAndIgnoredEntities() {
        JSONObject session = PermCheckSession.session();
        // Registering the checked entity as ignored, with enable "1", is enough to turn the call
        // that returned a script above into one that returns null.
        session.getJSONObject("rows").put("hrcs_entityignoreperm",
                JSON.parseArray("[{\"id\": 7101, \"entitytype\": \"hbpm_positionhr\", \"enable\": \"1\"}]"));
        Runner.load(session);
        assertNull(MatchDataRuleByScriptService.getDataRuleScript(1001L, APP, ENTITY, VIEW, new HashMap<>()));
        assertNull(MatchDataRuleByScriptService.getDataRuleScript(1001L, APP, "hrcs_modifyrole", VIEW, new HashMap<>()));
    }

    @Test
    void multiBasedataFieldsLimitedByEveryRole() {
        PermCheckSession.load();
        assertEquals(Set.of("laborreltypes"), MultiBdCheckService.getMulBdPropKeysByHasSetDataRule(1002L, APP, ENTITY, new HashMap<>()));
        // R1 limits admin org only and R2 sets no base-data rule on the field.
        assertEquals(Set.of(), MultiBdCheckService.getMulBdPropKeysByHasSetDataRule(1001L, APP, ENTITY, new HashMap<>()));

        // A custom relation intersected with its role keeps the role's base-data rule fields.
        JSONObject session = PermCheckSession.session();
        JSONObject rows = session.getJSONObject("rows");
        // The second role-dimension row of the fixture is removed before R3 gets its own base-data
        // rule on laborreltypes.
        rows.getJSONArray("hrcs_roledimension").remove(1);
        rows.getJSONArray("hrcs_roledatarule").add(JSON.parseObject("{\"id\": 6103, \"role\": \"R3\", \"bizapp\": \"1HBPM\", "
                + "\"entitytype\": \"hbpm_positionhr\", \"hrcs_rolebdruleentry\": [{\"propkey\": \"laborreltypes\"}]}"));
        Runner.load(session);
        assertEquals(Set.of("laborreltypes"), MultiBdCheckService.getMulBdPropKeysByHasSetDataRule(1002L, APP, ENTITY, new HashMap<>()));
    }
}
