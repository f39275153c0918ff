/*
 * Checks the subject editor of an activity scheme, which is opened with the entity number as a
 * custom parameter. Picking a field in the insertfield combo appends it to content. The
 * insertexpression button opens the expression dialog with a rule type that depends on how the
 * editor was opened. Confirm returns the subject.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The subject editor of an activity scheme: entity fields inserted into the subject, the expression dialog's rule type. */
class ActivitySchemeThemePluginTest {

    @BeforeEach
    void reset() {
        Runner.load(JSON.parseObject("{\"user\": {\"id\": 1001, \"orgId\": 100000}}"));
    }

    @Test
    void fieldsAreInsertedWithTheirNamesAndTheSubjectReturned() {
        // The initial value 待办 starts the content, so inserted fields are appended after it.
        FormView view = Runner.open("hrcs_actschemetheme", OperationStatus.ADDNEW, null, Map.of("entityNumber", "hrcs_activityins", "value", "待办"));
        List<ComboItem> offered = ((ComboEdit) view.getControl("insertfield")).getComboItems();
        // Every offered item must carry a non-null value; the item list is printed if one does
        // not.
        assertTrue(offered.stream().allMatch(item -> item.getValue() != null), offered.toString());
        // Each insertion appends a slash, the field caption, a full-width colon and the braced
        // key, so the two insertions give the content checked below.
        view.getModel().setValue("insertfield", "biznum");
        view.getModel().setValue("insertfield", "taskstatus");
        assertEquals("待办/业务单号：{biznum}/任务状态：{taskstatus}", view.getModel().getValue("content"));
        Host.drainShown();
        view.click("insertexpression");
        // The first message after the click describes the opened dialog. For a plain subject its
        // parameters end with ruleType=skip.
        assertTrue(Host.drainShown().get(0).endsWith("entityNumber=hrcs_activityins, ruleType=skip}"));
        view.click("confirm");
        assertTrue(Host.drainShown().contains("[hrcs_actschemetheme] returns {customSubject=待办/业务单号：{biznum}/任务状态：{taskstatus}, sample=null}"));
    }

    @Test
    void fromAMessageFieldsGoInBareAndAnEventTypeOpensTheEventRuleWithItsNumber() {
        // FROM=MSG, together with type custom and an event number, changes both of the behaviours
        // checked below.
        FormView view = Runner.open("hrcs_actschemetheme", OperationStatus.ADDNEW, null, Map.of("entityNumber", "hrcs_activityins",
            "FROM", "MSG", "type", "custom", "eventnumber", "EVT01"));
        view.getModel().setValue("insertfield", "wfnode");
        // Opened from a message, the editor inserts the field as the bare {wfnode}, with no
        // caption or separator.
        assertEquals("{wfnode}", view.getModel().getValue("content"));
        Host.drainShown();
        view.click("insertexpression");
        String shown = Host.drainShown().get(0);
        // The event number is passed on to the dialog, and the rule type becomes EventConfig.
        assertTrue(shown.contains("eventnumber=EVT01") && shown.endsWith("ruleType=EventConfig}"), shown);
    }
}
