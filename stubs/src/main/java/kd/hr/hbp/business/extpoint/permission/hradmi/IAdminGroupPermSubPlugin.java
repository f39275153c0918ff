// Stand-in for the host's HR base layer: the extension point of the admin-group permission form.
// An extension may stop a save after the save button is clicked (a result other than TRUE), and
// take part in the save: beforeSave (false skips the rest), doSave and afterSave.
package kd.hr.hbp.business.extpoint.permission.hradmi;

import kd.bos.form.control.events.ItemClickEvent;

public interface IAdminGroupPermSubPlugin {

    default Boolean afterItemClickBeforePopup(ItemClickEvent evt) {
        return Boolean.TRUE;
    }

    default boolean beforeSave(AdminGroupPermSubBO bo) {
        return true;
    }

    default void doSave(AdminGroupPermSubBO bo) {
    }

    default void afterSave(AdminGroupPermSubBO bo) {
    }
}
