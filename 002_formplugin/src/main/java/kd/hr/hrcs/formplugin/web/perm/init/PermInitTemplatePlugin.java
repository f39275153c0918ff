/*
 * Supplies the template-specific steps of the permission-init record. One step downloads a user or
 * role demo workbook. The other opens the export progress form that runs
 * PermInitTemplateExportTask. Both choose user or role by the same import-flag check.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.task.PermInitTemplateExportTask;

/**
 * 权限初始化记录：模板与演示数据下载
 * The record's import flag (custom param importFlag, as its import start forms get it) tells a
 * user-permission record ("userRole") from a role record (any other flag).
 */
public class PermInitTemplatePlugin extends PermInitBasePlugin {

    private static final String IMPORT_FLAG = "importFlag";

    private static final String USER_ROLE = "userRole";

    /**
     * 演示数据下载
     */
    @Override
    protected void downloadDemo() {
        // Picks the user or role demo writer and passes flush the file name plus 7200 as its
        // seconds argument. The returned URL is then downloaded by the view.
        String url = this.isUserInit()
            ? PermSheetHelper.getDemoExcelWriter().flush(ResManager.loadKDString("用户权限模板示例", "PermInitTemplatePlugin_0",
                "hrmp-hrcs-formplugin"), 7200)
            : PermSheetHelper.getRoleDemoExcelWriter().flush(ResManager.loadKDString("角色权限模板示例", "PermInitTemplatePlugin_1",
                "hrmp-hrcs-formplugin"), 7200);
        this.getView().download(url);
    }

    /**
     * 展示模版进度导出模版
     */
    @Override
    protected void showProgressForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_exportprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entityname", this.isUserInit()
            ? ResManager.loadKDString("用户权限模板", "PermInitTemplatePlugin_2", "hrmp-hrcs-formplugin")
            : ResManager.loadKDString("角色权限模板", "PermInitTemplatePlugin_3", "hrmp-hrcs-formplugin"));
        showParameter.setCustomParam("taskClassName", PermInitTemplateExportTask.class.getName());
        // Forwards this record's import flag, so the export task can choose between the user and
        // the role template.
        showParameter.setCustomParam(IMPORT_FLAG, this.getView().getFormShowParameter().getCustomParam(IMPORT_FLAG));
        // The callback carries the base class's export action id, which the base plugin handles on
        // close.
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_EXPORT));
        this.getView().showForm(showParameter);
    }

    private boolean isUserInit() {
        // A missing or unknown flag is not "userRole", so it selects the role variant.
        return HRStringUtils.equals(USER_ROLE, (String)this.getView().getFormShowParameter().getCustomParam(IMPORT_FLAG));
    }
}
