/*
 * Covers the scheme form's helpers with scheme 90 open in edit mode: which schemes the user may
 * operate, view or be assigned through org group numbers, which rule parameters the chosen scenes
 * share for each authaction value, how a cached rule config is spread into the search fields, and
 * when the change tip appears. openScheme empties the shown-form log so each test sees only the
 * forms it opens itself.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.bussiness.DynaPermSession;
import kd.hr.hrcs.common.model.perm.EnumInfo;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import org.junit.jupiter.api.Test;

class DynaSchemeFormTest {

    private static FormView openScheme() {
        DynaPermSession.load("dynascheme");
        FormView view = Runner.open("hrcs_dynascheme", OperationStatus.EDIT, 90L, null);
        Host.drainShown();
        return view;
    }

    private static List<String> params(List<PermConditionInfo> infos) {
        return infos.stream().map(PermConditionInfo::getParam).collect(Collectors.toList());
    }

    /**
     * Reads a multi-select base data field and collects the referenced ids from each row's
     * fbasedataid_id, ignoring row order.
     */
    private static Set<Long> ids(FormView view, String field) {
        return ((DynamicObjectCollection) view.getModel().getValue(field)).stream()
                .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toSet());
    }

    @Test
    void schemesOfTheUsersGroupTreesAndAssignedRanges() {
        DynaPermSession.load("dynascheme");
        assertEquals(Set.of(90L, 92L), DynaAuthSchemeServiceHelper.queryOperationalSchemes());
        assertEquals(Set.of(90L, 92L, 93L, 95L), DynaAuthSchemeServiceHelper.queryViewableSchemes());
        // queryAssignSchemes adds to the set it is given rather than returning one, so the already
        // held scheme 90 stays in the result.
        Set<Long> held = new HashSet<>(Set.of(90L));
        DynaAuthSchemeServiceHelper.queryAssignSchemes(held, Set.of("1.2.3"));
        assertEquals(Set.of(90L, 93L, 94L), held, "sub ranges by prefix, plain ranges by equal long number");
        Set<Long> sibling = new HashSet<>();
        // Group 1.2.30 only shares the text prefix of range 1.2.3, so the sub-range scheme 94 is
        // not reached and only 93 is added.
        DynaAuthSchemeServiceHelper.queryAssignSchemes(sibling, Set.of("1.2.30"));
        assertEquals(Set.of(93L), sibling, "group 1.2.30 is not below range group 1.2.3");
    }

    @Test
    void ruleParamsCommonToTheChosenScenesAndTheInitSource() {
        FormView view = openScheme();
        assertEquals(List.of("711", "712", "714"), params(DynaAuthSchemeServiceHelper.computeSceneIntersection(view)));
        // Switching authaction to "2" swaps parameter 714 for 713, whose enum titles are
        // on-the-job and departed, and whose filters serialize as an empty JSON array; "3" narrows
        // the shared set to 711 and 712.
        view.getModel().setValue("authaction", "2");
        List<PermConditionInfo> init = DynaAuthSchemeServiceHelper.computeSceneIntersection(view);
        assertEquals(List.of("711", "712", "713"), params(init));
        assertEquals(List.of("在职", "离职"), init.get(2).getEnumInfos().stream().map(EnumInfo::getTitle).collect(Collectors.toList()));
        assertEquals("[]", init.get(0).getFilters());
        view.getModel().setValue("authaction", "3");
        assertEquals(List.of("711", "712"), params(DynaAuthSchemeServiceHelper.computeSceneIntersection(view)));
    }

    @Test
    void ruleConfigFillsTheSearchFields() {
        FormView view = openScheme();
        view.getPageCache().put("allruleconfig", "{\"conditionList\":["
                + "{\"param\":\"711\",\"paramType\":\"dynamicObject\",\"baseDataNumber\":\"haos_adminorghr\",\"value\":\"310,320\"},"
                + "{\"param\":\"712\",\"paramType\":\"dynamicObject\",\"baseDataNumber\":\"hbpm_positionhr\",\"value\":\"1501\"},"
                + "{\"param\":\"713\",\"paramType\":\"string\",\"valueDataType\":\"mul_enum\",\"value\":\"1\"},"
                + "{\"param\":\"716\",\"paramType\":\"dynamicObject\",\"baseDataNumber\":\"hbjm_jobhr\"}]}");
        // Each condition's param id goes into search_param; dynamicObject values are split on
        // commas and land in the field for their base data number, so 716 without a value leaves
        // search_job empty and the mul_enum 713 only adds its param.
        DynaAuthSchemeServiceHelper.resolveRuleConfigToSearch(view);
        assertEquals(Set.of(711L, 712L, 713L, 716L), ids(view, "search_param"));
        assertEquals(Set.of(310L, 320L), ids(view, "search_adminorg"));
        assertEquals(Set.of(1501L), ids(view, "search_pos"));
        assertEquals(Set.of(), ids(view, "search_job"));
    }

    @Test
    void changeTipOnlyForSchemesWithAssignedUsers() {
        FormView view = openScheme();
        // Scheme 90 has assigned users and gets a confirm toast saying the edit does not affect
        // existing assignments; scheme 92 gets nothing.
        DynaAuthSchemeServiceHelper.showChangeTips(view, 90L);
        assertEquals(List.of("[hrcs_dynascheme] confirm Toast: 本次修改不影响已分配的记录，如需更改用户权限，可点击查看分配记录进行取消"), Host.drainShown());
        DynaAuthSchemeServiceHelper.showChangeTips(view, 92L);
        assertEquals(List.of(), Host.drainShown());
    }
}
