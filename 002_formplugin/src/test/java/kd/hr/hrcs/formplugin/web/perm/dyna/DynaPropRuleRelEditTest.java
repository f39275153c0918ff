/*
 * Drives the property rule dialog opened from data source row 701. It steps through the dialog's
 * parameter picker, property picker and OK button. Each step is checked against the messages the
 * host collected and against the row the dialog writes back into the source's paramentry entry.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static kd.hr.hrcs.formplugin.web.perm.dyna.DynaTestData.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The dialog adding a property rule to a data source (hrcs_dynaproprulerel), opened from source DS01. */
class DynaPropRuleRelEditTest {

    /**
     * The data source form the dialog was opened from; the OK test reads the new entry row from
     * its model.
     */
    private FormView source;
    /**
     * Taken from Host.top() right after the relpropadd click, so every test assumes that click
     * leaves the dialog on top.
     */
    private FormView dialog;

    @BeforeEach
    void open() {
        // Reloads the example rows and discards earlier messages before each test.
        DynaTestData.load();
        source = Runner.open("hrcs_dynadatasource", OperationStatus.EDIT, 701L, null);
        source.itemClick("relpropadd");
        dialog = Host.top();
    }

    @Test
    void ruleParamPickerLeavesOutUsedParamsAndThePropertyPickerFollowsTheParamType() {
        dialog.selectF7("ruleparam", -1, null);
        // adminorg is already used on the source, so the filter leaves it out and only 712 and 713
        // are offered.
        assertTrue(shown("[number not in ('adminorg')] offers [712(10010), 713(laborrel)]"));
        dialog.click("propname");
        // Asking for a property before any rule parameter is chosen only shows a prompt to pick
        // the parameter first.
        assertTrue(shown("请先选择规则参数"));
        dialog.getModel().setValue("ruleparam", 713L);
        dialog.click("propname");
        assertTrue(shown("param_showType=nonBaseDataProp"));
        ((ListView) Host.top()).select(List.of("company||所属公司||haos_adminorghr"));
        Host.top().close();
        assertEquals("所属公司", dialog.getModel().getValue("propname"));
        assertEquals("company", dialog.getModel().getValue("propnumber"));
    }

    @Test
    void okRefusesMissingAndRepeatedPropertiesAndReturnsTheRule() {
        dialog.click("btnok");
        assertTrue(shown("请选择“规则参数、属性”"));
        dialog.getModel().setValue("ruleparam", 713L);
        dialog.getModel().setValue("propname", "任职部门");
        dialog.getModel().setValue("propnumber", "adminorg");
        dialog.click("btnok");
        // adminorg and 任职部门 both already exist on the source, so the code and name duplicate
        // messages come joined in one line.
        assertTrue(shown("属性编码已存在；属性名称已存在"));
        dialog.getModel().setValue("propname", "用工关系");
        dialog.getModel().setValue("propnumber", "laborrel");
        dialog.click("btnok");
        // Index 1: the new rule follows the row the source already had.
        DynamicObject row = source.getModel().getEntryEntity("paramentry").get(1);
        assertEquals(713L, row.getLong("ruleparam.id"));
        assertEquals("laborrel", row.getString("param_propkey"));
        assertEquals("prop", row.getString("type"));
    }
}
