/*
 * Guards the save operation of an ES synchronisation configuration form. initialize runs the
 * permission check once per form: unless the user is a super user, it checks a fixed permission
 * item on the configuration entity for the app named in the show parameters. beforeDoOperation
 * cancels save when that check failed. When the form was opened with a non-empty hrssEsSynFlag
 * custom parameter, save is also cancelled if pinging the ES environment fails or throws.
 */
package kd.hr.hrcs.formplugin.web.es;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.hr.hrcs.bussiness.servicehelper.ESSynServiceHelper;

public class EsConfigEditPlugin extends HRDataBaseEdit {

    /**
     * Defaults to true, so super users, who skip the check, may save.
     */
    private boolean hasPerm = true;

    private static final Log LOGGER = LogFactory.getLog(EsConfigEditPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        long currUserId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isSuperUser(currUserId)) {
            String appid = HRPermUtil.getAppIdFromShowParam(this.getView().getFormShowParameter());
            hasPerm = PermissionServiceHelper.checkPermission(currUserId, appid,
                "hrcs_essyncschemecfig", "2R3847N2WYFX");
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the save operation key is guarded here; every other operation passes through
        // untouched.
        if (formOperate.getOperateKey().equals("save")) {
            if (!hasPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("你没有此操作权限", "EsSyncRecordListPlugin_0", "hrmp-hrcs-formplugin",
                    new Object[0]));
                args.setCancel(true);
            }

                // The connectivity test runs only when hrssEsSynFlag is non-empty; without it,
                // save goes ahead without a ping.
                String hrssEsSynFlag = (String)this.getView().getFormShowParameter().getCustomParam("hrssEsSynFlag");
    			if (!HRStringUtils.isEmpty(hrssEsSynFlag)) {
    				try {
    					boolean ping = ESSynServiceHelper.ping(this.getView());
                        if (!ping) {
                            this.getView().showMessage(ResManager.loadKDString("ES环境连接失败，请检查并修改配置信息", "EsConfigEditPlugin_0", "hrmp-hrcs-formplugin",
									new Object[0]));
							args.setCancel(true);
                        }
                    } catch (Exception e) {
                        this.getView().showMessage(ResManager.loadKDString("ES环境连接失败，请检查并修改配置信息", "EsConfigEditPlugin_0", "hrmp-hrcs-formplugin",
								new Object[0]));
                        args.setCancel(true);
                    }
    			}

		}
    }

}
