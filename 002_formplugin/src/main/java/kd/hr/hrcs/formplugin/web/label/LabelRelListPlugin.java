/*
 * Backs a list of label relation records whose rows come from LabelValueProvider and are sorted by
 * the index field. The edit-index toolbar item opens the selected relation in a modal
 * hrcs_labelobjectrel form, but only when exactly one row is selected. When that modal closes, the
 * list refreshes through a close callback that shares the toolbar key as its action id. Clicking a
 * label_number link looks up the relation's label and opens it read-only in a new main tab instead
 * of the default link behaviour.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.formplugin.web.label.dataprovider.LabelValueProvider;

/**
 * @desc: 标签关联列表
 */
public class LabelRelListPlugin extends HRDataBaseList {

	/**
	 * Used both as the toolbar item key and as the close callback action id, which is how
	 * closedCallBack recognises that the index editor has closed.
	 */
	private static final String BAR_EDITINDEX = "bar_editindex";

	private static final String CURRENT_MODULE = "hrmp-hrcs-formplugin";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the toolbar item so its clicks reach beforeItemClick.
		this.addItemClickListeners(BAR_EDITINDEX);
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Replaces the default data provider, so every row shown comes from LabelValueProvider.
		args.setListDataProvider(new LabelValueProvider());
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Sorting by index makes an edited sequence number change the row's position after the
		// refresh.
		e.setOrderBy("index");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if(BAR_EDITINDEX.equals(key)) {
			IListView listView = (IListView)this.getView();
			ListSelectedRowCollection selectedRows = listView.getSelectedRows();
			// 调用编辑序号方法
			editIndex(selectedRows);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if(BAR_EDITINDEX.equals(e.getActionId())) {
			// Only closes of the index editor trigger a refresh; other callbacks leave the list as
			// it is.
			this.getView().invokeOperation("refresh");
		}
	}

	private void editIndex(ListSelectedRowCollection selectedRows) {
		// Exactly one row is required: with none or several selected, a tip is shown and no form
		// opens.
		if(selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString(
				"请先勾选需要修改的关联项", 
				"LabelRelListPlugin_0", CURRENT_MODULE, new Object[0]));
			return;
		} else if(selectedRows.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString(
				"一次只能修改一个关联项的排序号", 
				"LabelRelListPlugin_1", CURRENT_MODULE, new Object[0]));
			return;
		}
		// 编辑当前关联项的排序号，弹出一个单据界面让用户改
		Object relId = selectedRows.get(0).getPrimaryKeyValue();
		BaseShowParameter bsp = new BaseShowParameter();
		bsp.setPkId(relId);
		bsp.setHasRight(true);
		//排序号单据
		bsp.setFormId("hrcs_labelobjectrel");
		String title = ResManager.loadKDString(
				"编辑排序号", 
				"LabelRelListPlugin_2", CURRENT_MODULE, new Object[0]);
		bsp.setCaption(title);
		bsp.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack callBack = new CloseCallBack(this, BAR_EDITINDEX);
		bsp.setCloseCallBack(callBack);
		bsp.setStatus(OperationStatus.EDIT);
		this.getView().showForm(bsp);
	}

	public void hyperLinkClick(ListHyperLinkClickEvent e) {
		String key = e.getKey();
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		BillListHyperLinkClickEvent listEvt =
				(BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
		if("label_number".equals(listEvt.getFieldName())) {
			//打开标签
			ListSelectedRow currentRow = listEvt.getCurrentRow();
			// The cast assumes the relation's primary key is a Long.
			Long relId = (Long)currentRow.getPrimaryKeyValue();
			HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper("hrcs_labelobjectrel");
			QFilter[] filters = new QFilter[]{new QFilter("id", "=", relId) };
			// Loads only the label field of the relation, which makes label.id and label.number
			// readable.
			DynamicObject relObject = relServiceHelper.queryOne("label", filters);
			Object labelId = relObject.get("label.id");
			BaseShowParameter bsp = new BaseShowParameter();
			bsp.setPkId(labelId);
			bsp.setHasRight(true);
			// 传递标签编码
			bsp.getCustomParams().put("labelNumber", relObject.getString("label.number"));
			bsp.setFormId("hrcs_label");
			bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			bsp.setStatus(OperationStatus.VIEW);
			this.getView().showForm(bsp);
			// Cancelling stops the list's default hyperlink handling from running as well.
			args.setCancel(true);
		}
	}

}
