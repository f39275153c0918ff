/*
 * Checks the expression picker that the subject editor opens from its insertexpression button.
 * Fields chosen level by level in combofield0, combofield1 and so on form a dotted path. Confirm
 * is refused until the path reaches a leaf. On success the path goes back into the editor's
 * content as a label followed by the braced expression.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The cascading expression picker of the activity subject editor, opened from it. */
class ActivitySchemeThemeExpressionPluginTest {

    private FormView theme;

    @BeforeEach
    void open() {
        Runner.load(JSON.parseObject("{\"user\": {\"id\": 1001, \"orgId\": 100000}}"));
        theme = Runner.open("hrcs_actschemetheme", OperationStatus.ADDNEW, null, Map.of("entityNumber", "hrcs_activityins"));
        // The click opens the picker, so Host.top in each test returns it; the drain discards the
        // opening messages.
        theme.click("insertexpression");
        Host.drainShown();
    }

    @Test
    void aLeafFieldIsReturnedToTheSubject() {
        FormView picker = Host.top();
        // Before any choice the expression defaults to model.id.
        assertEquals("model.id", picker.getModel().getValue("expression"));
        // combofield0 is left as it is, so the model root is kept and the path becomes
        // model.activity.name.
        picker.getModel().setValue("combofield1", "activity");
        picker.getModel().setValue("combofield2", "name");
        picker.click("confirm");
        assertEquals("单据.活动.name：{model.activity.name}", theme.getModel().getValue("content"));
    }

    @Test
    void aProcessVariableIsReturnedAndARootAloneIsRefused() {
        FormView picker = Host.top();
        // proc alone is a root, not a leaf. The first confirm only shows a tip, and the picker
        // stays open so combofield1 can still be set.
        picker.getModel().setValue("combofield0", "proc");
        picker.click("confirm");
        assertTrue(Host.drainShown().contains("[hrcs_actschemethemeexp] tip: 属性表达式需要选到叶子节点，请往下选择。"));
        picker.getModel().setValue("combofield1", "starttime");
        picker.click("confirm");
        List<String> shown = Host.drainShown();
        // The shown list is passed as the failure message, so a mismatch prints every message the
        // picker produced.
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[hrcs_actschemethemeexp] returns {expression=proc.starttime, ")), shown.toString());
        assertEquals("流程.发起时间：{proc.starttime}", theme.getModel().getValue("content"));
    }
}
