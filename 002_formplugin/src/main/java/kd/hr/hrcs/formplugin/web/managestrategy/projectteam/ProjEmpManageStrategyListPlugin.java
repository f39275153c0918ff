/*
 * Drives the project-employee strategy list for entity hrcs_projempstrategy and handles the
 * initstrategy operation by running initialization with InitProjEmpStrategyServiceImpl. If
 * initialization fails, the operation is cancelled, an operation log entry is written with the
 * exception, and an error notice points the user to that log.
 */
package kd.hr.hrcs.formplugin.web.managestrategy.projectteam;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.impl.InitProjEmpStrategyServiceImpl;

import org.apache.commons.lang3.StringUtils;

public class ProjEmpManageStrategyListPlugin extends ProjManageStrategyListPlugin {
	@Override
	public String getEntityName() {
		return "hrcs_projempstrategy";
	}

	@Override
	public String getChangeRecordPageName() {
		return "";
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The parent's handling runs first for every operation, including initstrategy.
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		if (StringUtils.equals("initstrategy", formOperate.getOperateKey())) {
			try {
				StrategyServiceHelper.itemClickInitStrategy(getView(), getPageCache(),new InitProjEmpStrategyServiceImpl());
			} catch (Exception exception) {
				// Cancelling keeps the failed initialization from carrying on as a normal
				// operation.
				args.setCancel(true);
				StrategyServiceHelper.writeOperationLog(ResManager.loadKDString("初始化员工管理关系策略",
						"ProjEmpManageStrategyListPlugin_0", "hrmp-hrcs-formplugin"),
						exception, "hrcs_projempstrategy");
				this.getView().showErrorNotification(ResManager.loadKDString("初始化失败，详情请查看操作日志。",
						"ProjEmpManageStrategyListPlugin_1", "hrmp-hrcs-formplugin"));
			}
		}
	}
}
