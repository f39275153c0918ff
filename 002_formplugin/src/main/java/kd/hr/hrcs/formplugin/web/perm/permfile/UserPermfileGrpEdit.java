/*
 * Edit plugin for the permission-file group form that adjusts the F7 list opened from its
 * parent-group field.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * hrmp
 * 权限档案组实体的编辑插件
 */
@ExcludeFromJacocoGeneratedReport
public class UserPermfileGrpEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registered here so beforeF7Select is called when the parent field's selector opens.
        BasedataEdit fieldEdit = this.getView().getControl("parent");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Only the parent field is affected: the list opens with its title bar hidden and a
        // localized "user permission file group" caption.
        if (HRStringUtils.equals(fieldKey, "parent")) {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.setShowTitle(false);
            param.setCaption(ResManager.loadKDString("用户权限档案组", "UserPermfileGrpEdit_0", "hrmp-hrcs-formplugin", new Object[0]));
        }
    }
}
