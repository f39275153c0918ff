/*
 * Tests the data-permission check hasDataPermByPropValues by calling it through DynaPermSession
 * with a JSON argument array of user id, app, entity, permission item and a map of record field
 * values. Every test reloads the session first, so rows changed in one test don't reach the next.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.hr.hrcs.bussiness.DynaPermSession;
import org.junit.jupiter.api.Test;

class DataPermissionServiceTest {

    /**
     * The arguments are built as JSON text; fieldValues must already be a JSON object literal,
     * since it is spliced in unquoted.
     */
    private static Object check(long userId, String permItem, String fieldValues) {
        return DynaPermSession.call(DataPermissionService.class.getName() + ".hasDataPermByPropValues",
                "[" + userId + ", \"hrpi\", \"hrpi_empposorgrel\", \"" + permItem + "\", " + fieldValues + "]");
    }

    @Test
    void theRolesDynamicDeptsDecideOnTheRecordsOrg() {
        DynaPermSession.load();
        assertEquals(true, check(1001, "47150e89000000ac", "{\"adminorg\": 311}"), "under the user's own department");
        assertEquals(false, check(1001, "47150e89000000ac", "{\"adminorg\": 410}"), "an open-ended relation still limits");
        // A record with only a person field, and no field under the role's dimension, is let
        // through.
        assertEquals(true, check(1001, "47150e89000000ac", "{\"person\": 5009}"), "no field under a dimension");
    }

    @Test
    void noFunctionPermissionAndOtherUsers() {
        DynaPermSession.load();
        assertEquals(false, check(1001, "other", "{\"adminorg\": 311}"));
        assertEquals(false, check(1002, "47150e89000000ac", "{\"adminorg\": 311}"), "the same role gives 1002 his own depts");
        assertEquals(true, check(1002, "47150e89000000ac", "{\"adminorg\": 410}"));
    }

    @Test
    void anEntityWithoutEntityControlIsNotLimitedByData() {
        JSONObject session = DynaPermSession.load();
        // Removing the whole entity-control table and reloading the changed session lets org 410,
        // refused in the first test, pass for the same user.
        session.getJSONObject("rows").remove("hrcs_entityctrl");
        Runner.load(session);
        assertEquals(true, check(1001, "47150e89000000ac", "{\"adminorg\": 410}"));
    }
}
