/*
 * Dialog plugin with two combos, a view setting and an edit setting, whose values go back to the
 * caller on OK. When the view combo holds "1", the edit combo is forced to "1" and disabled; any
 * other value enables it again. The rule runs after data binding and whenever a property whose
 * name contains "comboview" changes.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

@ExcludeFromJacocoGeneratedReport
public class HRFieldBatchSetting extends HRDynamicFormBasePlugin {

    private static final String CONTROL_KEY_VIEW = "comboview";
    private static final String CONTROL_KEY_EDIT = "comboedit";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        this.addClickListeners(new String[] {BTN_OK});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        handleComboChanged();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        IDataEntityProperty property = evt.getProperty();
        String propertyName = property.getName();
        if (propertyName.contains(CONTROL_KEY_VIEW)) {
            handleComboChanged();
        }
    }

    /**
     * Because this also runs from afterBindData, a "1" loaded with the data locks the edit combo
     * from the start.
     */
    private void handleComboChanged() {
        String value = (String) getModel().getValue("comboview");
        if(HRStringUtils.equals(value, "1")) {
            this.getView().setEnable(Boolean.FALSE, new String[] {CONTROL_KEY_EDIT});
            this.getModel().setValue(CONTROL_KEY_EDIT, "1");
        }else {
            this.getView().setEnable(Boolean.TRUE, new String[] {CONTROL_KEY_EDIT});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        switch (key) {
            case BTN_OK:
                this.returnData();
                break;
            default:
                break;
        }
    }

    private void returnData() {
        Map<String, Object> returnData = new HashMap<>(16);
        // Both combo values are returned as they are, and the view closes once the parent has
        // them.
        returnData.put("comboview", this.getModel().getValue("comboview"));
        returnData.put("comboedit", this.getModel().getValue("comboedit"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
