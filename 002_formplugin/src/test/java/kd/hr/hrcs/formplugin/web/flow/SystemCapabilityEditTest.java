/*
 * Drives the hrcs_systemcapability form through the Runner host, using the session that
 * PermDimensionSession loads from capability.json before each test. Results are read from model
 * values, from the view's describe() lines and from the messages Host collects. The first test
 * builds a new capability: an app choice fills the cloud, the capability type changes a field
 * caption, and an input parameter's business-object field is enabled only for the enum type, with
 * a field picker that needs that object first. The second test opens stored record 1201 in edit
 * status and then in view status.
 */
package kd.hr.hrcs.formplugin.web.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.perm.dimension.PermDimensionSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The workflow system capability form (examples/capability.json). */
class SystemCapabilityEditTest {

    @BeforeEach
    void load() throws IOException {
        PermDimensionSession.load("capability.json");
    }

    /**
     * describe() reports disabled controls on one line such as "disabled: a, b". After trimming,
     * substring(10) drops the 10-character prefix, and keys are matched exactly, so
     * "inparambizobject#0" does not match "inparambizobject#1".
     */
    private static boolean disabled(FormView view, String key) {
        return view.describe().stream().anyMatch(line -> line.trim().startsWith("disabled: ") && List.of(line.trim().substring(10).split(", ")).contains(key));
    }

    @Test
    void appCloudParameterTypesAndTheEnumPropertyPicker() {
        FormView view = Runner.open("hrcs_systemcapability", OperationStatus.ADDNEW, null, null);
        // Choosing app haos must fill the bizcloud reference with the HRCLOUD cloud.
        view.selectF7("bizapp", -1, List.of("haos"));
        assertEquals("HRCLOUD", ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("bizcloud")).getString("id"));
        // Type "1" is checked through the display name the form gives serviceorpluginname, the
        // plugin caption.
        view.getModel().setValue("capabilitytype", "1");
        assertEquals("插件", view.getModel().getDataEntityType().getProperty("serviceorpluginname").getDisplayName().getLocaleValue());
        view.itemClick("newinparam");
        // A new input row keeps its business-object field disabled until its type becomes enum.
        assertTrue(disabled(view, "inparambizobject#0"));
        view.getModel().setValue("inparamtype", "enum", 0);
        assertTrue(!disabled(view, "inparambizobject#0"));
        ((EntryGrid) view.getControl("inparam")).selectRows(new int[] {0}, 0);
        // Clicking the property before a business object is chosen is refused with an error that
        // names the row 1-based, [1], for row index 0.
        view.click("inobjectpropertyname", 0);
        assertTrue(Host.drainShown().contains("[hrcs_systemcapability] error: 请先选择输入参数第[1]行业务对象字段"));
        view.getModel().setValue("inparambizobject", "haos_adminorghr", 0);
        view.click("inobjectpropertyname", 0);
        // With the object set, the click opens hbp_treefield_f7 modally, with tree nodes rooted at
        // the object id and listing its enable and datastatus fields.
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.startsWith("[hrcs_systemcapability] shows form hbp_treefield_f7 (Modal, ADDNEW) "
            + "{treeNodes={\"id\":\"haos_adminorghr\"") && s.contains("\"id\":\"enable\"") && s.contains("\"id\":\"datastatus\"")));
        view.getModel().setValue("inobjectproperty", "enable", 0);
        // Leaving the enum type clears both the business object and the chosen property of the
        // row.
        view.getModel().setValue("inparamtype", "text", 0);
        assertNull(view.getModel().getValue("inparambizobject", 0));
        assertNull(view.getModel().getValue("inobjectproperty", 0));
    }

    @Test
    void aStoredCapabilityShowsItsEnumPropertyNamesAndViewOpensNoPicker() {
        // Stored record 1201 shows datastatus as the property name of row 0, and both object
        // fields of row 1 are disabled.
        FormView edit = Runner.open("hrcs_systemcapability", OperationStatus.EDIT, 1201L, null);
        assertEquals("datastatus", edit.getModel().getValue("inobjectpropertyname", 0));
        assertTrue(disabled(edit, "inparambizobject#1") && disabled(edit, "outparambizobject#1"));
        edit.close();
        FormView view = Runner.open("hrcs_systemcapability", OperationStatus.VIEW, 1201L, null);
        // Clears the messages from opening, so the check below sees only what the click produced.
        Host.drainShown();
        ((EntryGrid) view.getControl("inparam")).selectRows(new int[] {0}, 0);
        view.click("inobjectpropertyname", 0);
        // In VIEW status the same click opens no form at all.
        assertTrue(Host.drainShown().stream().noneMatch(s -> s.contains("shows form")));
    }
}
