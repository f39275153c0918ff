/*
 * Exercises the dynamic authorization scheme services against a session fixture: the comparison
 * operators offered per parameter type, the validation of a rule's condition JSON, and the forms
 * opened for a scheme's assignment record and for a role. Each test loads the session itself,
 * since the class has no shared setup.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.hr.hrcs.bussiness.DynaPermSession;
import kd.hr.hrcs.bussiness.util.PermRuleValidateUtil;
import org.junit.jupiter.api.Test;

class DynaAuthSchemeTest {

    /**
     * Reduces each operator entry to its "value" code, so a whole operator list can be compared in
     * order against a list of codes.
     */
    private static List<String> numbers(List<Map<String, String>> operators) {
        return operators.stream().map(op -> op.get("value")).collect(Collectors.toList());
    }

    @Test
    void enabledOperatorsPerParameterTypeInOrder() {
        DynaPermSession.load();
        Map<String, List<Map<String, String>>> operators = DynaAuthSchemeParamRuleService.getComparisonOperatorsMap();
        assertEquals(List.of("equals", "notequals"), numbers(operators.get("boolean")));
        // Admin-org parameters add membership, null checks and containsub to the same first two
        // operators that boolean parameters get, seven in all, in this order.
        assertEquals(List.of("equals", "notequals", "in", "notin", "isnull", "isnotnull", "containsub"), numbers(operators.get("adminorg")));
        assertEquals(6, operators.get("dynamicObject").size());
        assertEquals("0", operators.get("mul_enum").get(4).get("selecttype"));
    }

    @Test
    void validatesConditionsAgainstTheOperators() {
        DynaPermSession.load();
        // Messages come back in check order: T01 uses isnull and needs no value, T02 has only a
        // blank value, and the expression leaves a parenthesis open.
        assertEquals(List.of("请配置条件T02的值", "条件表达式不正确"), PermRuleValidateUtil.validCondition("{\"conditionList\":["
                + "{\"name\":\"T01\",\"param\":\"711\",\"paramType\":\"adminorg\",\"operators\":\"isnull\"},"
                + "{\"name\":\"T02\",\"param\":\"712\",\"paramType\":\"dynamicObject\",\"operators\":\"in\",\"value\":\" \"}],"
                + "\"conditionExpressStr\":\"T01 and (T02\"}").getMsgList());
        assertEquals(true, PermRuleValidateUtil.isDecisionSetConditionEmpty("{\"conditionList\":[{\"name\":\"T01\"}]}"));
    }

    @Test
    void opensTheAssignmentAndRoleForms() {
        DynaPermSession.load();
        Runner.openList("hrcs_dynascheme", null);
        Host.drainShown();
        DynaAuthSchemeServiceHelper.showAdminRangeDetail(91L, Host.top());
        assertEquals(List.of("[hrcs_dynascheme] shows form hrcs_dynashemeassign (Modal, ADDNEW) {authSchemeId=90}"), Host.drainShown());
        Host.top().close();
        Host.drainShown();
        DynaAuthSchemeServiceHelper.showRoleDetails("R1", "部门经理", Host.top(), false);
        assertEquals(List.of("[hrcs_dynascheme] shows form hrcs_modifyrole (MainNewTabPage, ADDNEW) {roleId=R1}"), Host.drainShown());
        assertEquals("role-hypelink-R1", Host.top().getPageId());
    }
}
