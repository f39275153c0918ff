/*
 * Tests the filters PermCheckService builds for a user's list and base-data-field permissions on
 * ENTITY, using the PermCheckSession data. Each filter is compared by the record ids it selects. A
 * null filter means no limit, which is expected when a held role limits nothing or the user has no
 * role. Several tests change session rows, such as the struct config, dynamic conditions or the
 * authorisation range, then reload to show the effect. The last test covers helpers that read the
 * data-permission component's custom parameters.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.APP;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.ENTITY;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.VIEW;
import static kd.hr.hrcs.bussiness.service.perm.check.PermCheckSession.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.model.DimValue;
import org.junit.jupiter.api.Test;

class PermCheckServiceTest {

    /**
     * Every list check uses APP, ENTITY and VIEW; only the user and customParam vary.
     */
    private static QFilter listFilter(long userId, Map<String, Object> customParam) {
        return PermCheckService.assembleUserPermQFilter(userId, APP, ENTITY, VIEW, customParam);
    }

    @Test
    void listFilterIsTheUnionOfTheRolesRangesAndNullWhenOneRoleIsFree() {
        PermCheckSession.load();
        // R1: admin org 501 with its subordinate 502 in the admin structure; R2: numbers like P1%.
        assertEquals(Set.of(701L, 702L, 703L), ids(ENTITY, listFilter(1001L, new HashMap<>())));
        // Without data rules R2 limits nothing, so nothing is limited.
        assertNull(listFilter(1001L, new HashMap<>(Map.of("hr_dataperm_ignoreDataRulePerm", "true"))));
        // No role, no limit.
        assertNull(listFilter(9999L, new HashMap<>()));
    }

    @Test
    void customIntersectedRangeNarrowsTheRoleRangeThroughTreeAndBusinessUnitDimensions() {
        PermCheckSession.load();
        // Role: labor types under 801 (801, 802) and business units under 100 (100, 101); user: labor type 802.
        assertEquals(Set.of(701L), ids(ENTITY, listFilter(1002L, new HashMap<>())));
    }

    @Test
    void orgTeamValuesAreTakenAsTheyAreWhenTheFieldUsesNoStructProject() {
        JSONObject session = PermCheckSession.session();
        // Without haos_structproconfig the adminorg field uses no struct project, so subordinates
        // are not added to 501.
        session.getJSONObject("rows").remove("haos_structproconfig");
        Runner.load(session);
        // 501 alone, without its subordinate 502.
        assertEquals(Set.of(701L, 703L), ids(ENTITY, listFilter(1001L, new HashMap<>())));
    }

    @Test
    void dynamicConditionsAreResolvedForTheUser() {
        JSONObject session = PermCheckSession.session();
        JSONObject rows = session.getJSONObject("rows");
        rows.put("hrcs_dynacond", JSON.parseArray("[{\"id\": 7001, \"number\": \"mysales\", \"parsertype\": \"1\", "
                + "\"parserclass\": \"kd.hr.hrcs.bussiness.service.perm.check.TestCondParser\"}]"));
        // Adds a dynamic value, valtype 2 through condition 7001 handled by TestCondParser, for
        // dimension 2001 to the first role dimension group. The list is expected to widen to all
        // four records.
        rows.getJSONArray("hrcs_roledimgrp").getJSONObject(0).getJSONArray("entry")
                .add(JSON.parseObject("{\"dimension\": 2001, \"valtype\": \"2\", \"dynacond\": 7001, \"otclassify\": 1010}"));
        Runner.load(session);
        assertEquals(Set.of(701L, 702L, 703L, 704L), ids(ENTITY, listFilter(1001L, new HashMap<>())));
    }

    @Test
    void fieldFilterLimitsTheOfferedBaseData() {
        PermCheckSession.load();
        Map<String, Object> customParam = new HashMap<>(Map.of("permMserviceSourceKey", "f7", "propEntityNumberKey", "haos_adminorghr"));
        QFilter filter = PermCheckService.assembleUserPermFilter4BdProp(1001L, APP, ENTITY, "haos_adminorghr", "adminorg", "adminorg",
                VIEW, customParam);
        // R1 by its admin orgs, R2 by its base-data rule (numbers like B%).
        assertEquals(Set.of(501L, 502L, 503L, 504L), ids("haos_adminorghr", filter));
    }

    @Test
    void aRuleForFieldPickersOnlyDoesNotLimitTheList() {
        JSONObject session = PermCheckSession.session();
        // Sets authrange f7 on the first entry of the first entity-control row. That limits the
        // rule to field pickers, so the list check no longer uses it.
        session.getJSONObject("rows").getJSONArray("hrcs_entityctrl").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0)
                .put("authrange", "f7");
        Runner.load(session);
        // R1's admin-org rule is dropped from the list check, so R1 limits nothing.
        assertNull(listFilter(1001L, new HashMap<>()));
    }

    @Test
    void customParamOfTheDataPermissionComponent() {
        // "true" only, as the component writes it
        assertFalse(PermCheckService.isCustomParamHasAll(Map.of("hr_dataperm_hasall", "TRUE")));
        // struct projects come as JSON texts; a field's own key goes before the general one
        Map<String, Object> customParam = new HashMap<>(Map.of("hr_dataperm_structprojectid", "[1010, \"1020\"]",
                "hr_dataperm_structprojectid_prop_adminorg", "[1030]"));
        // Turns the JSON texts into lists, so the mixed 1010 and "1020" are both read back as
        // Long.
        PermCheckService.convertCustomParamStructProjectType(customParam);
        assertEquals(List.of(1030L), PermCheckService.getStructProjectIdsFromCustomParam(customParam, "adminorg"));
        assertEquals(List.of(1010L, 1020L), PermCheckService.getStructProjectIdsFromCustomParam(customParam, "org"));
        // True is expected because one value carries DYNACOND_DIMVAL_NOTNULL_TAG as its value.
        assertTrue(PermCheckService.containDynaCondNotNull(List.of(new DimValue(false, "1", false, false),
                new DimValue(false, "DYNACOND_DIMVAL_NOTNULL_TAG", false, false))));
    }
}
