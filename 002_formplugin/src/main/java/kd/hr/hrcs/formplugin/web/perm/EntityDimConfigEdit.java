/*
 * After the data is bound, reads the organisation in the parent view's orgfield. For the
 * business-unit root organisation it returns early and leaves the two dimension checkboxes as
 * bound and editable. For any other organisation it overwrites both checkboxes with the system
 * parameter values and disables them.
 */
package kd.hr.hrcs.formplugin.web.perm;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;

/**
 * @Description 实体维度配置编辑页
 */
public class EntityDimConfigEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        // Needs a parent view whose data has a non-null orgfield; a null org makes the getString
        // call below fail.
        DynamicObject org = getView().getParentView().getModel().
                getDataEntity().getDynamicObject("orgfield");
        String orgId = org.getString("id");
        // The root org id is compared as a string, so the numeric id is concatenated with ""
        // first.
        if (HRStringUtils.equals(orgId, OrgServiceUtil.getBuRootOrgId() + "")) {
            return;
        }

        boolean customEntityDim = PermCheckUtil.getSysParamCustomEntityDim();
        boolean limitAssignDimRange = PermCheckUtil.getSysParamLimitAssignDimRange();

        getModel().setValue("customentitydim", customEntityDim);
        getModel().setValue("limitassigndimrange", limitAssignDimRange);

        getView().setEnable(false, "customentitydim", "limitassigndimrange");
        getView().updateView("customentitydim");
        getView().updateView("limitassigndimrange");
    }
}
