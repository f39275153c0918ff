/*
 * Edits project management strategies, with a header default strategy and one entry row per
 * business field. Strategy types "1" to "4" take the inherited org from the team's parent org,
 * from its belonging admin org, from the team itself, or from a manual pick in the haos_adminorghr
 * list. Picks return through closedCallBack. A confirmed strategy switch or a new header org runs
 * disposeEntryentity, which rewrites matching rows' strategy, inherited org, HR business unit and
 * effective date, then resets row enablement. Page names are derived from the model's entity name.
 */
package kd.hr.hrcs.formplugin.web.managestrategy.projectteam;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.impl.InitProjEmpStrategyServiceImpl;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.formplugin.web.managestrategy.ManageStrategyEditPlugin;
import kd.hr.hrcs.formplugin.web.utils.ManageStrategyServiceHelper;

public class ProjStrategyEditPlugin extends ManageStrategyEditPlugin {

	@Override
	protected void doBeforeInheritedOrgSelect(BeforeF7SelectEvent evt, String key) {
		// Replaces the standard lookup with an admin org list. The callback carries the field key
		// as its action id, so closedCallBack knows which field to fill.
		evt.setCancel(true);
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("haos_adminorghr", false);
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		listShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(listShowParameter);
	}

	@Override
	protected void filterBuByBusinessType(BeforeF7SelectEvent evt) {
		super.filterBuByBusinessType(evt);
		FormShowParameter fsp = evt.getFormShowParameter();
		// After the parent's filter is applied, the business unit picker also receives the
		// orgViewSchemeNumber value under the orgFuncId key.
		fsp.setCustomParam("orgFuncId", fsp.getCustomParam("orgViewSchemeNumber"));
	}


	@Override
	protected void handleStrategyEntry(int index, String defStrategyType, DynamicObject defStrategyDy,Long orgId) {
		IDataModel model = this.getModel();
		// A null type clears both row fields.
		if (null == defStrategyType) {
			this.getModel().setValue("entryinheritedorg", null, index);
			this.getModel().setValue("entryhrbu", null, index);
		} else {
			switch (defStrategyType) {
				case "1":
					// Types 1 and 2 also derive the row's HR business unit from the chosen org and
					// the row's business type, passing 0 as the business field.
					model.setValue("entryinheritedorg", defStrategyDy.get("entryorgteam.parentorg.id"), index);
					model.setValue("entryhrbu", ProjStrategyServiceHelper.getHrBuByInheritedorg(defStrategyDy.getLong("entryorgteam.parentorg.id"), defStrategyDy.getLong("bussinessfield.bussinesstype.id"), Long.valueOf(0), getStrategyEntryPageName()), index);
					break;
				case "2":
					model.setValue("entryinheritedorg", defStrategyDy.get("entryorgteam.belongadminorg.id"), index);
					model.setValue("entryhrbu", ProjStrategyServiceHelper.getHrBuByInheritedorg(defStrategyDy.getLong("entryorgteam.belongadminorg.id"), defStrategyDy.getLong("bussinessfield.bussinesstype.id"), Long.valueOf(0), getStrategyEntryPageName()), index);
					break;
				case "3":
					// Type 3 leaves the business unit empty, and
					// setEntryFieldsEnableByEntryStrategy opens that field for manual entry.
					model.setValue("entryinheritedorg", defStrategyDy.getLong("entryorgteam.id"), index);
					this.getModel().setValue("entryhrbu", null, index);
					break;
				case "4":
					// Type 4 opens the inherited org for a manual pick and clears both fields. Any
					// other type changes nothing.
					this.getView().setEnable(true, index, "entryinheritedorg");
					this.getModel().setValue("entryinheritedorg", null, index);
					this.getModel().setValue("entryhrbu", null, index);
					break;
				default:
					break;
			}
		}

	}

	@Override
	protected void setEntryFieldsEnableByEntryStrategy(int entryRowIndex) {
		String entrydefstrategy = super.getEntryDefStrategy(entryRowIndex);
		IFormView iView = this.getView();
		// Both fields start disabled. Type 3 then enables only entryhrbu and type 4 only
		// entryinheritedorg, so types 1 and 2 keep both fields derived and read-only.
		iView.setEnable(false, entryRowIndex, "entryhrbu", "entryinheritedorg");
		if (HRStringUtils.equals(entrydefstrategy, "3")) {
			iView.setEnable(true, entryRowIndex, "entryhrbu");
			iView.setEnable(false, entryRowIndex, "entryinheritedorg");
		} else if (HRStringUtils.equals(entrydefstrategy, "4")) {
			iView.setEnable(false, entryRowIndex, "entryhrbu");
			iView.setEnable(true, entryRowIndex, "entryinheritedorg");
		}
	}

	@Override
	protected boolean handleEntryHrBuByInherChange(DynamicObject horgTeamEntity, int rowIndex, String defStrategyType, DynamicObject defStrategyDy, Long bussinessFieldId, Long orgId) {
		boolean flag = true;
		// Only type-4 rows with a picked org get their business unit recomputed. Here orgId and
		// the business field id are passed with 0 as the business type, the reverse of
		// handleStrategyEntry. This case returns false, and every other case returns true.
		if (HRStringUtils.equals(defStrategyType, "4") && horgTeamEntity != null) {
			getModel().setValue("entryhrbu", ProjStrategyServiceHelper.getHrBuByInheritedorg(orgId, Long.valueOf(0), bussinessFieldId, getStrategyEntryPageName()), rowIndex);
			flag = false;
		}
		return flag;
	}

	@Override
	protected void changeViewStatus(BeforeDoOperationEventArgs eventArgs) {
		IDataModel model = this.getModel();
		String status = (String) model.getValue("status");
		String enableStatus = (String) model.getValue("enable");
		// The form stays editable only for status "C" together with enable "1". For example,
		// status "C" with enable "0" opens in view mode.
		boolean isProjCreated = StringUtils.equals("C", status) && StringUtils.equals("1", enableStatus);
		if (isProjCreated) {
			this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
			// Under type 4 the header inherited org is made editable before row enablement is
			// reset.
			if ("4".equals(getDefStrategy())) {
				this.getView().setEnable(true, new String[]{"inheritedorg"});
			}
			this.initEntryEnable();
		} else {
			this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
		}
		this.getView().updateView();
	}

	@Override
	protected void doConfirmCallBack(boolean isSwitchPage) {
		IDataModel model = this.getModel();
		DynamicObject mainDy = model.getDataEntity();
		if (mainDy == null) {
			return;
		}
		String defStrategyType = super.getDefStrategy();
		// The header inherited org is set with the same per-type rules that handleStrategyEntry
		// applies to rows.
		switch (defStrategyType) {
			case "1":
				model.setValue("inheritedorg", mainDy.get("orgteam.parentorg.id"));
				break;
			case "2":
				model.setValue("inheritedorg", mainDy.get("orgteam.belongadminorg.id"));
				break;
			case "3":
				model.setValue("inheritedorg", mainDy.getLong("orgteam.id"));
				break;
			case "4":
				this.getView().setEnable(true, new String[]{"inheritedorg"});
				model.setValue("inheritedorg", null);
				break;
			default:
				break;
		}

		// Passes the header type saved in the page cache. On a plain confirm, only rows still on
		// that earlier type are rewritten.
		disposeEntryentity(isSwitchPage, defStrategyType, getValueFromPageCache("defstrategytype.strategytype"));
	}

	/**
	 * @Description 处理弹层后的点击是切换策略还是确定
	 */
	private void disposeEntryentity(boolean isSwitchPage, String defStrategyType, String strategyType) {

		IDataModel model = this.getModel();
		DynamicObjectCollection rowCollection = model.getEntryEntity("entryentity");
		Date now = new Date();
		//根据表体动态业务字段进行策略的调整
		//获取当前分录根据动态业务字段设置的策略Map
		Map<Long, DynamicObject> strategyTypeMap = ProjStrategyServiceHelper.getEntryStrategyTypeMap(getBusinessObjectId(), defStrategyType);
		// On a strategy switch every row is rewritten. Otherwise only rows of strategyType are: the
		// old header type on a header change, the header's own type when its org is picked.
		rowCollection.forEach(dy -> {
			if (isSwitchPage || strategyType.equals(dy.getString("entrydefstrategy.strategytype"))) {
				// A row whose business field has no entry in the map gets a null strategy.
				dy.set("entrydefstrategy", strategyTypeMap.get(dy.getLong("bussinessfield.id")));
				dy.set("entryinheritedorg", model.getValue("inheritedorg"));
				//策略改变后，实施组织也跟着改
				Long defHrBu = ProjStrategyServiceHelper.getHrBuByInheritedorg(dy.getLong("entryinheritedorg.id"), dy.getLong("bussinessfield.bussinesstype.id"), 0L, getStrategyEntryPageName());
				// A business-unit id of 0 leaves the row empty. Any other id loads that bos_org
				// record, one load per row.
				dy.set("entryhrbu", 0 == defHrBu ? null : new HRBaseServiceHelper("bos_org").loadSingle(defHrBu));
				// All rewritten rows share the single timestamp taken before the loop.
				dy.set("entryeffdt", now);
			}
		});
		this.getView().updateView("entryentity");
		// Enablement is reset after the grid refresh so the new strategies decide which fields
		// stay editable.
		initEntryEnable();
	}

	@Override
	protected Map<Long, DynamicObject> getStrategyByBussinessFieldAndStrategyType(DynamicObjectCollection strategyEntrys, DynamicObject defStrategyDy) {
		String stategyType = defStrategyDy.getString("strategytype");
		Map<Long, DynamicObject> strategyMap = Maps.newHashMapWithExpectedSize(strategyEntrys.size());
		// Keeps only entries whose strategy type equals the given default's type. If two entries
		// share a business field, the later one wins.
		strategyEntrys.stream().filter(entry -> stategyType.equals(entry.getString("entrydefstrategy.strategytype"))).forEach(entry -> {
			strategyMap.put(entry.getLong("bussinessfield.id"), entry.getDynamicObject("entrydefstrategy"));
		});
		return strategyMap;
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String fieldKey = event.getActionId();
		// A picker closed without a choice returns before anything is set.
		if (null == event.getReturnData())
			return;
		if (fieldKey.equals("entryinheritedorg")) {
			int[] rows = ((EntryGrid) this.getView().getControl("entryentity")).getSelectRows();
			// Writes the first returned key into the first selected grid row, so a row must be
			// selected when the picker closes.
			this.getModel().setValue("entryinheritedorg", ((ListSelectedRowCollection) event.getReturnData()).getPrimaryKeyValues()[0], rows[0]);
		} else if (fieldKey.equals("inheritedorg")) {
			this.getModel().setValue("inheritedorg", ((ListSelectedRowCollection) event.getReturnData()).getPrimaryKeyValues()[0]);
			// A new header inherited org is pushed to the rows that follow the header's type.
			disposeEntryentity(false, super.getDefStrategy(), super.getDefStrategy());
		} else {
			super.closedCallBack(event);
		}
	}

	@Override
	protected List<String> getStrategyTypes() {
		List<String> strategyTypes = ManageStrategyServiceHelper.getProjStrategyTypes();
		//母组织属于行政组织分类时，去掉策略类型"1"
		DynamicObject orgTeamObject = (DynamicObject) this.getModel().getValue("orgteam");
		// Looks up the classification of the team's parent org, and each matching row of the
		// admin-org class removes type "1". This requires the list from getProjStrategyTypes to be
		// mutable.
		QFilter filter1 = new QFilter("id", "=", orgTeamObject.getLong("parentorg.id"));
		DataSet dataSet = QueryServiceHelper.queryDataSet("ProjStrategyEditPlugin.getStrategyTypes()","haos_adminorgteam","otclassify.id",new QFilter[]{filter1},null );
		try {
			while(dataSet.hasNext()){
				Row row = dataSet.next();
				if(row.getLong(0).longValue()== ManageStrategyConstants.LONG_ORGTEAM_ADMINORG.longValue()){
					strategyTypes.remove("1");
				}
			}
		} finally {
			// Closing in finally releases the data set even if reading a row throws.
			dataSet.close();
		}
		return strategyTypes;
	}

	@Override
	public String getStrategyPageName() {
		return getModel().getDataEntityType().getName();
	}

	@Override
	public String getStrategyEntryPageName() {
		// Every "strategy" in the name is replaced. For example, hrcs_projempstrategy becomes
		// hrcs_projempstrentry.
		return getStrategyPageName().replace("strategy", "strentry");
	}

	@Override
	protected Long getBusinessObjectId() {
		// Uses the same initialization service that the employee strategy list runs for
		// initstrategy.
		return new InitProjEmpStrategyServiceImpl().getBusinessObjectId();
	}

}
