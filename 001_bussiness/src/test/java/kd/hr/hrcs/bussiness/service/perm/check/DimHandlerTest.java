/*
 * Checks that the dimension handlers turn permission dimension values into QFilters on a business
 * entity's fields, and that the admin-org optimisation swaps id lists for long-number matches.
 * Most handler results are checked by running the filter over the session rows with ids; the
 * property or text of a filter is compared only where that is the point. The value and rule
 * helpers fix structure project 1010 and org function 9001, so every value is read in the same
 * view.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.ENTITY;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.perm.check.handler.BuDimHandler;
import kd.hr.hrcs.bussiness.service.perm.check.handler.CommonTreeDimHandler;
import kd.hr.hrcs.bussiness.service.perm.check.handler.DefDimHandler;
import kd.hr.hrcs.bussiness.service.perm.check.helper.OrgOptimLongNumberHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import org.junit.jupiter.api.Test;

class DimHandlerTest {

    /**
     * Every value gets structure project 1010; the optimisation calls below key their project map
     * by that id.
     */
    private static DimValue value(String val, boolean containsSub) {
        DimValue value = new DimValue(false, val, containsSub, false);
        value.setStructProjectId(1010L);
        return value;
    }

    /**
     * hisModel decides whether DefDimHandler reads values as business ids to be mapped to version
     * ids, as in the adminorg case.
     */
    private static RoleRuleInfo rule(String dimEntity, boolean hisModel) {
        RoleRuleInfo rule = new RoleRuleInfo();
        rule.setDimEntityNumber(dimEntity);
        rule.setHisModel(hisModel);
        rule.setOrgFuncId(9001L);
        return rule;
    }

    @Test
    void handlersTurnValuesIntoFieldFilters() {
        PermCheckSession.load();
        Map<String, Object> customParam = new HashMap<>();
        // Business units with their subordinates in the function's view.
        QFilter bu = new BuDimHandler().buildDimValueQFilter(ENTITY, "org", "long", List.of(value("100", true)), rule("bos_org", false), customParam);
        // Org 100 with subordinates matches records 701 and 703 through their org field.
        assertEquals(Set.of(701L, 703L), ids(ENTITY, bu));
        // Tree base data with its children by long number, on a multi-select field.
        QFilter tree = new CommonTreeDimHandler().buildDimValueQFilter(ENTITY, "laborreltypes", "long", List.of(value("801", true)),
                rule("hbss_laborreltype", false), customParam);
        // A multi-select field is filtered on its fbasedataid sub-property, not on the field
        // itself.
        assertEquals("laborreltypes.fbasedataid", tree.getProperty());
        assertEquals(Set.of(701L, 703L), ids(ENTITY, tree));
        // History-model values are business ids, turned into the ids of their valid versions.
        QFilter def = new DefDimHandler().buildDimValueQFilter(ENTITY, "adminorg", "long", List.of(value("503", false), value("504", false)),
                rule("haos_adminorghr", true), customParam);
        assertEquals(Set.of(703L, 704L), ids(ENTITY, def));
        // The not-null tag, and values that contain all or nothing.
        QFilter notNull = new DefDimHandler().buildDimValueQFilter(ENTITY, "laborreltypes", "long",
                List.of(value("DYNACOND_DIMVAL_NOTNULL_TAG", false)), rule("hbss_laborreltype", false), customParam);
        // The not-null tag matches each record whose field holds a value, leaving 704 out.
        assertEquals(Set.of(701L, 702L, 703L), ids(ENTITY, notNull));
        // A value that contains all yields null instead of a filter, and so does an empty value
        // list on the next line.
        assertNull(new DefDimHandler().buildDimValueQFilter(ENTITY, "adminorg", "long", List.of(new DimValue(true)), rule("haos_adminorghr", true), customParam));
        assertNull(new BuDimHandler().buildDimValueQFilter(ENTITY, "org", "long", List.of(), rule("bos_org", false), customParam));
    }

    @Test
    void adminOrgsWithSubordinatesByLongNumberOnlyForSystemCallsOnTheAdminStructure() {
        // A list optimisation for adminorg on the position entity is added to the rows, and only
        // counts once Runner.load applies the changed session.
        JSONObject session = PermCheckSession.session();
        session.getJSONObject("rows").put("hrcs_orgoptimconfig", JSON.parseArray("[{\"id\": 1301, \"optimtype\": \"list\", "
                + "\"entitytype\": \"hbpm_positionhr\", \"propkey\": \"adminorg\", \"longnumberprop\": \"adminorglongnumber\"}]"));
        Runner.load(session);
        List<DimValue> values = List.of(value("501", true), value("502", false));
        // Value 502 without subordinates stays in the id list, while 501 with subordinates becomes
        // a match on long number A01 itself or anything under A01!; the ! separator keeps a number
        // such as A010 out.
        assertEquals("(adminorg in (502) OR (adminorglongnumber = 'A01' OR adminorglongnumber like 'A01!%'))",
                OrgOptimLongNumberHelper.optim2LongNumber(ENTITY, "adminorg", "haos_adminorghr", "sys", "list", Map.of(1010L, 0L), values).toString());
        // Only a sys caller gets the optimisation; a user caller gets null.
        assertNull(OrgOptimLongNumberHelper.optim2LongNumber(ENTITY, "adminorg", "haos_adminorghr", "user", "list", Map.of(1010L, 0L), values));
        // Once one value comes from project 1020 rather than 1010, the helper gives null instead
        // of a long-number filter.
        assertNull(OrgOptimLongNumberHelper.optim2LongNumber(ENTITY, "adminorg", "haos_adminorghr", "sys", "list", Map.of(1010L, 0L, 1020L, 1010L),
                List.of(value("501", true), new DimValue(false, "503", false, false, 1020L, false))));
        // No optimisation is configured for F7 lists of admin orgs.
        assertNull(OrgOptimLongNumberHelper.optim2LongNumber(ENTITY, "adminorg", "haos_adminorghr", "sys", "f7", Map.of(1010L, 0L), values));
    }
}
