/*
 * Runs LabelTaskService for strategies and task numbers taken from examples/label-task.json and
 * reads the outcome from the search indexes, the stored task and strategy rows and the published
 * messages. A finished task leaves the result index hrcs_label_<strategy>_<task> and drops the id
 * index hrcs_label_id_<strategy>_<task>. A failed task drops its result index. The last test
 * exercises the placeholder filling of LabelFunctionTargetExecutor without any session rows.
 */
package kd.hr.hrcs.bussiness.service.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.SearchIndexes;
import kd.bos.host.Store;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The tagging pipeline on the rows of examples/label-task.json. */
class LabelTaskServiceTest {

    @BeforeEach
    void load() throws Exception {
        Runner.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/label-task.json")), StandardCharsets.UTF_8)));
    }

    /** id → label value names in the task's result index (the search server's documents). */
    private static Map<String, String> results(long policyId, String taskNumber) {
        Map<String, String> results = new TreeMap<>();
        // No filter and only the first 100 documents, which covers the few objects these fixtures
        // tag.
        for (Map<String, Object> row : SearchIndexes.search("hrcs_label_" + policyId + "_" + taskNumber, Collections.emptyList(), 0, 100)) {
            List<String> names = new ArrayList<>();
            ((List<Map<String, Object>>) row.get("labels")).forEach(label -> names.add(label.get("labelValueName") + "/" + label.get("from")));
            results.put((String) row.get("id"), String.join(",", names));
        }
        return results;
    }

    private static DynamicObject task(long id) {
        return Store.load("hrcs_labelpolicytask", id);
    }

    @Test
    void taskTagsTheFilteredObjectsByTheStrategyRulesAndFinishes() {
        new LabelTaskService(1301L, "T001").execute();
        // Employee 603 is left out by the strategy filter (person 501, 502); 601 is current, 602 has left.
        assertEquals(Map.of("601", "在职/RULE", "602", "已离职/RULE"), results(1301L, "T001"));
        // Status "2" means finished, as opposed to "3" for the failed task below; both counts are
        // 2 because employee 603 is filtered out.
        assertEquals("2", task(1401).getString("taskstatus"));
        assertEquals(2, task(1401).getInt("totalquantity"));
        assertEquals(2, task(1401).getInt("resultquantity"));
        assertEquals("T001", Store.load("hrcs_lblstrategy", 1301L).getString("lasttasknumber"));
        // The id index is gone, the other tasks of the strategy are marked cleaned, the finish message is out.
        assertFalse(SearchIndexes.exists("hrcs_label_id_1301_T001"));
        assertEquals("1", task(1402).getString("esstatus"));
        // Only the most recent message is checked, so messages published earlier in the run don't
        // matter.
        Map<String, Object> published = HRProducerServiceHelper.getPublished().get(HRProducerServiceHelper.getPublished().size() - 1);
        assertEquals("1301_T001", published.get("msgNumber"));
        assertEquals("finished", published.get("msgTag"));
    }

    @Test
    void aTaskNotWaitingDoesNothing() {
        // Task T000 (row 1402) already has status "2", so nothing runs and no result index is
        // created.
        new LabelTaskService(1301L, "T000").execute();
        assertFalse(SearchIndexes.exists("hrcs_label_1301_T000"));
        assertEquals("2", task(1402).getString("taskstatus"));
    }

    @Test
    void aMissingRuleServiceFailsTheTaskAndDropsItsIndex() {
        new LabelTaskService(1303L, "T003").execute();
        assertEquals("3", task(1405).getString("taskstatus"));
        assertTrue(task(1405).getString("taskmessage").contains("“在职”打标规则服务类不存在"));
        assertFalse(SearchIndexes.exists("hrcs_label_1303_T003"));
    }

    @Test
    void expiredStrategiesLoseTheirLastIndex() {
        new LabelTaskService(1302L, "T901").execute();
        assertTrue(SearchIndexes.exists("hrcs_label_1302_T901"));
        // Running the expire task removes the index that the strategy's last task left.
        Runner.runTask("kd.hr.hrcs.bussiness.service.label.LabelExpireTask", null);
        assertFalse(SearchIndexes.exists("hrcs_label_1302_T901"));
    }

    @Test
    void functionVariablesAreFilledAndQuoted() throws Exception {
        // Placeholders $pl1$ and $pl2$ take their map values; strings are quoted, so they
        // concatenate, while a number stays numeric, so 3 + 2 gives 5.
        assertEquals("P001-在职", LabelFunctionTargetExecutor.executeFunction("$pl1$ + '-' + $pl2$", Map.of("pl1", "P001", "pl2", "在职")));
        assertEquals(5, ((Number) LabelFunctionTargetExecutor.executeFunction("$pl1$ + 2", Map.of("pl1", 3))).intValue());
        // Double quotes inside a value survive filling, so the result keeps them rather than
        // breaking the expression.
        assertEquals("ACME \"Nord\"-在职", LabelFunctionTargetExecutor.executeFunction("$pl1$ + '-' + $pl2$", Map.of("pl1", "ACME \"Nord\"", "pl2", "在职")));
    }
}
