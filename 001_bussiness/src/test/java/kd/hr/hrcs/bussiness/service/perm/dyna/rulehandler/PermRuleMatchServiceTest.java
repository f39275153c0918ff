/*
 * Tests rule matching of dynamic permission schemes by calling the service through the session's
 * call hook with JSON arguments. cond and rule build the escaped JSON text of a condition and of a
 * rule, which the argument embeds as a string. match flattens the answer into rule, then person,
 * then "match" or the message, in sorted maps. One test also calls the null and not-null parsers
 * directly.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.extpoint.permission.dyna.RuleMatchResponseBO;
import kd.hr.hrcs.bussiness.DynaPermSession;
import org.junit.jupiter.api.Test;

class PermRuleMatchServiceTest {

    /**
     * Person 5003 holds positions in companies 300 and 400, so a rule can pass on one position and
     * fail on the other; 5001 also has part-time org 330.
     */
    private static final String POSITIONS = "{\"5001\": [{\"id\": 1, \"adminorg\": {\"id\": 311, \"company\": {\"id\": 300}},"
            + " \"parttimeorgs\": [{\"id\": 9, \"fbasedataid_id\": 330}]}],"
            + " \"5002\": [{\"id\": 2, \"adminorg\": {\"id\": 410, \"company\": {\"id\": 400}}, \"parttimeorgs\": []}],"
            + " \"5003\": [{\"id\": 3, \"adminorg\": {\"id\": 320, \"company\": {\"id\": 300}}, \"parttimeorgs\": []},"
            + " {\"id\": 4, \"adminorg\": {\"id\": 410, \"company\": {\"id\": 400}}, \"parttimeorgs\": []}]}";

    private static String cond(int index, String param, String operator, String value) {
        // The escaped quotes become ordinary JSON once the outer string is parsed; the display
        // name is the param id prefixed by P, which is what failure messages quote.
        return "{\\\"name\\\":\\\"T0" + index + "\\\",\\\"param\\\":\\\"" + param + "\\\",\\\"displayParam\\\":\\\"P" + param
                + "\\\",\\\"operators\\\":\\\"" + operator + "\\\",\\\"value\\\":\\\"" + value + "\\\"}";
    }

    private static String rule(String expression, String... conds) {
        return "\"{\\\"conditionList\\\":[" + String.join(",", conds) + "],\\\"conditionExpressStr\\\":\\\"" + expression + "\\\"}\"";
    }

    /** Per rule, per person: "match" or the message, as matchRule answers the host. */
    @SuppressWarnings("unchecked")
    private static Map<Long, Map<Long, String>> match(String conditionMap) {
        Map<Long, Map<Long, RuleMatchResponseBO>> results = (Map<Long, Map<Long, RuleMatchResponseBO>>) DynaPermSession.call(
                PermRuleMatchService.class.getName() + ".matchRule", "[{\"conditionMap\": " + conditionMap
                        + ", \"dataSource\": {\"entity\": \"hrcs_dynadatasource\", \"pk\": 701}, \"bizDataMap\": " + POSITIONS + "}]");
        Map<Long, Map<Long, String>> answers = new TreeMap<>();
        results.forEach((rule, byPerson) -> byPerson.forEach((person, bo) ->
                answers.computeIfAbsent(rule, k -> new TreeMap<>()).put(person, bo.isMatch() ? "match" : bo.getMsg())));
        return answers;
    }

    @Test
    void matchesSchemeRulesOnBusinessData() {
        DynaPermSession.load();
        Map<Long, Map<Long, String>> answers = match("{\"91\": " + rule("T01 and T02", cond(1, "711", "containsub", "310"), cond(2, "712", "in", "300"))
                + ", \"92\": " + rule("T01 or T02", cond(1, "711", "containsub", "310"), cond(2, "712", "in", "300"))
                + ", \"93\": " + rule("", "") + "}");
        // 5003 has a position in company 300, so only P711 is named; 5002 fails both, and the
        // message joins both display names.
        assertEquals(Map.of(5001L, "match", 5002L, "P711、P712不满足", 5003L, "P711不满足"), answers.get(91L));
        assertEquals(Map.of(5001L, "match", 5002L, "P711、P712不满足", 5003L, "match"), answers.get(92L), "any position in the company is enough");
        assertEquals(Map.of(5001L, "match", 5002L, "match", 5003L, "match"), answers.get(93L), "no condition matches all");
    }

    @Test
    void operatorsCompareIdsLongNumbersAndEmptiness() {
        DynaPermSession.load();
        Map<Long, Map<Long, String>> answers = match("{\"1\": " + rule("T01", cond(1, "712", "equals", "400"))
                + ", \"2\": " + rule("T01", cond(1, "712", "notequals", "400"))
                + ", \"3\": " + rule("T01", cond(1, "712", "notin", "300,500"))
                + ", \"4\": " + rule("T01", cond(1, "714", "containsub", "300"))
                + ", \"5\": " + rule("T01 and T02", cond(1, "711", "isnotnull", ""), cond(2, "711", "isnull", "")) + "}");
        // 5003 matches through its position in company 400, while 5001, only in 300, fails.
        assertEquals(Map.of(5001L, "P712不满足", 5002L, "match", 5003L, "match"), answers.get(1L));
        // notequals fails for 5003 despite its position in 300, so one position in 400 is enough
        // to fail it.
        assertEquals(Map.of(5001L, "match", 5002L, "P712不满足", 5003L, "P712不满足"), answers.get(2L));
        // The notin values are comma-separated; 5003 fails because one of its positions is in 300.
        assertEquals(Map.of(5001L, "P712不满足", 5002L, "match", 5003L, "P712不满足"), answers.get(3L));
        assertEquals(Map.of(5001L, "match", 5002L, "P714不满足", 5003L, "P714不满足"), answers.get(4L), "a multi-select org under the company");
        // isnotnull and isnull on one param cannot both hold; 5001 fails and 711 is named only
        // once.
        assertEquals("P711不满足", answers.get(5L).get(5001L));
    }

    @Test
    void anEmptyRowDecidesIsNullWhateverTheOrder() {
        DynaPermSession.load();
        // The empty row has an empty string in place of the company object.
        String empty = "{\"id\": 1, \"adminorg\": {\"id\": 530, \"company\": \"\"}}";
        String full = "{\"id\": 2, \"adminorg\": {\"id\": 520, \"company\": {\"id\": 500}}}";
        for (String rows : new String[] {empty + ", " + full, full + ", " + empty}) {
            String args = "[\"adminorg.company\", {\"entity\": \"hrcs_dynaruleparam\", \"pk\": 712}, \"\", [" + rows + "]]";
            // Both row orders give the same answers, so one empty company anywhere makes isnull
            // true and isnotnull false.
            assertEquals(true, DynaPermSession.call(NullSchemaRuleParser.class.getName() + ".match", args), rows);
            assertEquals(false, DynaPermSession.call(NotNullSchemaRuleParser.class.getName() + ".match", args), rows);
        }
    }

    @Test
    void aBrokenExpressionIsABusinessError() {
        DynaPermSession.load();
        KDBizException error = assertThrows(KDBizException.class, () -> match("{\"1\": " + rule("T01 and", cond(1, "712", "equals", "400")) + "}"));
        // An expression ending in a dangling operator surfaces as a KDBizException with this
        // message key.
        assertEquals("matchSingleRule_executeFunction_error", error.getMessage());
    }
}
