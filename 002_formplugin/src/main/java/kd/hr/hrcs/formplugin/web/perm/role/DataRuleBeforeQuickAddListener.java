package kd.hr.hrcs.formplugin.web.perm.role;

import java.io.Serializable;

import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;

/**
 * The quick "add new" of a data-rule scheme: the new scheme is for the entity the rules are set
 * for (custom param entitynum of its form).
 */
public class DataRuleBeforeQuickAddListener implements BeforeQuickAddNewListener, Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityNumber;

    /**
     * The number is handed on unchanged, null included.
     */
    public DataRuleBeforeQuickAddListener(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent evt) {
        // This is set on every quick add, so the new scheme's form always receives the entity
        // number.
        evt.getShowParameter().setCustomParam("entitynum", entityNumber);
    }
}
