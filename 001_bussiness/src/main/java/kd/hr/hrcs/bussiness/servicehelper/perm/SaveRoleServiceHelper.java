package kd.hr.hrcs.bussiness.servicehelper.perm;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

/**
 * The role editor's header: the labels showing the role's name and number as they are typed.
 */
public class SaveRoleServiceHelper {

    private SaveRoleServiceHelper() {
    }

    /** Shows the new name in the label lblname. */
    public static void setNameLabel(IFormView view, PropertyChangedArgs args) {
        // Only the first change of the set is shown.
        setLabel(view, "lblname", args.getChangeSet()[0].getNewValue());
    }

    /** Shows the new number in the label lblnumber. */
    public static void setNumberLabel(IFormView view, PropertyChangedArgs args) {
        setLabel(view, "lblnumber", args.getChangeSet()[0].getNewValue());
    }

    private static void setLabel(IFormView view, String key, Object value) {
        Label label = view.getControl(key);
        // A form without the label is skipped.
        if (label == null) {
            return;
        }
        // A multi-language value shows its locale value, and a cleared value empties the label.
        String text = value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value == null ? "" : value.toString();
        label.setText(text);
    }
}
