/*
 * Edits a retention configuration for one role. Picking a role rebuilds the entry rows from that
 * role's classifications. Each row's retention period is checked against the minimum in the app
 * parameters. The app picker is limited to the HR clouds' apps.
 */
package kd.hr.hrcs.formplugin.web.privacy;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 角色留存期配置编辑页面插件
 *
 */
@ExcludeFromJacocoGeneratedReport
public class RetentionConfigEditPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The role field gets an after-select listener, so the entries follow the chosen role, and
        // the app field gets a before-select listener, so its list is filtered before it opens.
        BasedataEdit roleEdit = (BasedataEdit) this.getView().getControl("role");
        roleEdit.addAfterF7SelectListener(this);
        BasedataEdit app = (BasedataEdit) this.getView().getControl("bizappid");
        app.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        FieldEdit fieldEdit = (FieldEdit) afterF7SelectEvent.getSource();
        if ("role".equals(fieldEdit.getFieldKey())) {
            DynamicObject role = this.getModel().getDataEntity().getDynamicObject("role");
            if (role != null) {
                DynamicObjectCollection roleSorts = role.getDynamicObjectCollection("entryentity");
                // Existing rows are cleared first, so rows from a previously chosen role do not
                // stay next to the new ones. Each classification in the role's "entryentity" then
                // becomes one row with its "rolesort" set.
                DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                entry.clear();
                roleSorts.forEach(roleSort -> {
                    DynamicObject row = entry.addNew();
                    row.set("rolesort", roleSort);
                });
                this.getView().updateView("entryentity");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        FieldEdit fieldEdit = (FieldEdit) beforeF7SelectEvent.getSource();
        if ("bizappid".equals(fieldEdit.getFieldKey())) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only apps whose cloud id is in the list from
            // HRCloudServiceHelper.getAllHRCommonCloudIdsSort are offered.
            formShowParameter.getListFilterParameter().setFilter(
                    new QFilter("bizcloud.id", "in", HRCloudServiceHelper.getAllHRCommonCloudIdsSort()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if ("retentionperiod".equals(fieldKey)) {
            ChangeData changeData = e.getChangeSet()[0];
            Integer retentionPeriod = (Integer) changeData.getNewValue();
            // The row index is kept so that a rejected value can be cleared on the same row.
            int rowIndex = changeData.getRowIndex();
            // A null value, including the one written below when a value is rejected, ends the
            // check here.
            if (retentionPeriod == null) {
                return;
            }
            // Reads the minimum retention period from the app parameters of the current org. When
            // the parameters or the minimum are missing, any value is accepted.
            Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(
                    new AppParam("15NPDX/GJFOO", RequestContext.get().getOrgId()));
            if (paramsMap == null) {
                return;
            }
            Integer minRetentionPeriod = (Integer) paramsMap.get("minretentionperiod");
            // Example: with a minimum of 12, entering 6 shows the tip and clears the cell on that
            // row, while entering 12 is accepted.
            if (minRetentionPeriod != null && retentionPeriod < minRetentionPeriod) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        MessageFormat.format("留存期不得小于系统允许的最小留存期[{0}]个月。", minRetentionPeriod), "RetentionConfigEditPlugin_0",
                        "hrmp-hrcs-formplugin"));
                this.getModel().setValue("retentionperiod", null, rowIndex);
                this.getView().updateView("retentionperiod", rowIndex);
            }
        }
    }
}
