/*
 * Lets the user pick one field type of a label object and assign it to a set of label object
 * fields. Before binding, the field types whose labelobjectid matches the label_object_id show
 * parameter are loaded into entryentity, newest id first, and the save button is hidden when there
 * are none. After the save operation, the first selected row's field type id is written, with
 * modifier data, to every hrcs_lblobjectfield record whose id is in the field_id_list parameter,
 * and then the form closes.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class HRLblFieldTypeAssignationPlugin extends HRDynamicFormBasePlugin {

	private static final Log LOGGER = LogFactory.getLog(HRLblFieldTypeAssignationPlugin.class);

	private static final String BAR_SAVE = "bar_save";

	@Override
	public void registerListener(EventObject e) {
		// Registers this plugin as the click listener of the toolbar save button.
		Button control = (Button) this.getView().getControl(BAR_SAVE);
		control.addClickListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		String labelObjectId = (String) this.getView().getFormShowParameter().getCustomParam("label_object_id");
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblfieldtype");
		QFilter[] filters = {new QFilter("labelobjectid", QCP.equals, Long.valueOf(labelObjectId))};
		DynamicObjectCollection fieldTypeCollection = serviceHelper.queryOriginalCollection("id,number,name", filters,
				"id desc");
		int size = fieldTypeCollection.size();
		// Row index starting at 0, with each appended row addressed by its loop position, so the
		// values reach the new rows only while the entry starts empty; for three types, rows 0, 1
		// and 2 get them in id-descending order.
		int idx = 0;
		LOGGER.info("begin to start fill the fieldType tabel, the labelobjectidis {}", labelObjectId);
		for (DynamicObject fieldType : fieldTypeCollection) {
			this.getModel().createNewEntryRow("entryentity");
			this.getModel().setValue("fieldtypeid", fieldType.get("id"), idx);
			this.getModel().setValue("number", fieldType.getString("number"), idx);
			this.getModel().setValue("name", fieldType.getString("name"), idx);
			idx++;
		}

		// With no field types there is nothing to choose, so save is hidden.
		if (size == 0) {
			this.getView().setVisible(false, new String[] {BAR_SAVE});
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String operKey = evt.getOperateKey();
		if ("save".equals(operKey)) {
			List<Long> fieldIdList =
					((List<Long>) this.getView().getFormShowParameter().getCustomParam("field_id_list"));
			EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
			int[] selectedRows = grid.getSelectRows();
			// Returning here keeps the dialog open so the user can pick a row; every other path,
			// including operations other than save, reaches the close call below.
			if (selectedRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("未选中所属归类", "HRLblFieldTypeAssignationPlugin_0",
						"hrmp-hrcs-formplugin", new Object[0]));
				return;
			}
			// Only the first selected row counts, even when several are selected.
			DynamicObject row = this.getModel().getEntryRowEntity("entryentity", selectedRows[0]);
			Long typeId = row.getLong("fieldtypeid");
			LOGGER.info(String.format("assigned type id [%s]", typeId));
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
			QFilter[] filters = {new QFilter("id", QCP.in, fieldIdList)};
			// Only the columns to change are loaded, and update writes all the records back in one
			// call.
			DynamicObject[] fields = serviceHelper.query("fieldtypeid,modifier,modifytime", filters);
			for (DynamicObject dyo : fields) {
				dyo.set("fieldtypeid", typeId);
				HRBaseUtils.setModifyField(dyo);
			}
			serviceHelper.update(fields);
			LogServiceHelper.addLog(this.getView(), "assignType save",
					String.format("assign to field type,==> filedTypeId [%s] success", typeId));
		}
		this.getView().close();
	}

}
