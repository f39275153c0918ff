/*
 * Drives a test form for label API calls. Choosing a label scene rebuilds the "labelentry" grid
 * with one row per label in that scene. Each row's value picker is limited to that row's label,
 * and the chosen values are copied into a display column. The five buttons call scene lookup,
 * batch save, label-result query, label-object query and label listing, and each call's result is
 * written as text into the "apiresult" field. Saving packs every grid row's label and values into
 * one BaseLabelResult for the entered business ID.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelInfo;
import kd.hr.hbp.common.model.label.LabelSceneInfo;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.hr.hrcs.bussiness.service.label.APILabelServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LabelSceneServiceHelper;

public class LabelApiTestPlugin extends HRBaseDataCommonEdit implements BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(LabelApiTestPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// All three base-data fields share this plugin's single beforeF7Select handler, which
		// tells them apart by property name.
		BasedataEdit labelScene = this.getView().getControl("labelscene");
		labelScene.addBeforeF7SelectListener(this);
		BasedataEdit label = this.getView().getControl("label");
		label.addBeforeF7SelectListener(this);
		BasedataEdit labelValue = this.getView().getControl("labelvalues");
		labelValue.addBeforeF7SelectListener(this);

		// All five buttons are handled in beforeClick by control key, so these keys, including the
		// "buttonlabenscene" spelling, must match the form's keys exactly.
		Button buttonLabelScene = this.getView().getControl("buttonlabenscene");
		buttonLabelScene.addClickListener(this);
		Button buttonSaveLabel = this.getView().getControl("buttonsavelabel");
		buttonSaveLabel.addClickListener(this);
		Button buttonSearchLabel = this.getView().getControl("buttonsearchlabel");
		buttonSearchLabel.addClickListener(this);

		Button buttonsearchlabelobj = this.getView().getControl("buttonsearchlabelobj");
		buttonsearchlabelobj.addClickListener(this);

		Button buttonsearchlabels = this.getView().getControl("buttonsearchlabels");
		buttonsearchlabels.addClickListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		// Only "labelvalues" gets a filter; "labelscene" has an empty branch and "label" matches
		// no branch, so both pickers open unfiltered.
		if (HRStringUtils.equals(fieldKey, "labelscene")) {

		} else if (HRStringUtils.equals(fieldKey, "labelvalues")) {
			int curIdx = this.getModel().getEntryCurrentRowIndex("labelentry");
			DynamicObjectCollection labelrows = this.getEntityRows("labelentry");
			// Leaves the picker unfiltered when the current row index is not inside the grid, e.g.
			// an empty grid (size 0) with index 0.
			if (labelrows == null || labelrows.size() <= curIdx) {
				return;
			}
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> filterList = new ArrayList<QFilter>();
			DynamicObject rowLabel = (DynamicObject) this.getModel().getValue("label", curIdx);
			if (rowLabel == null) {
				return;
			}
			// Limits the list to values of this row's label, e.g. a row holding label id 1001
			// offers only values whose label is 1001; setQFilters replaces any filters already on
			// the list.
			filterList.add(new QFilter("label", "=", rowLabel.getLong("id")));
			showParameter.getListFilterParameter().setQFilters(filterList);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String changeKey = args.getProperty().getName();
		Object newValue = args.getChangeSet()[0].getNewValue();
		if ("labelscene".equals(changeKey)) {
			DynamicObject labelScene = (DynamicObject) newValue;
			if (labelScene != null) {
				// A cleared scene (null) leaves the grid as it is; otherwise the scene's number is
				// the key for loading its labels.
				this.refreshLabelEntry(labelScene.getString("number"));
			}
		} else if ("labelvalues".equals(changeKey)) {
			if (args.getChangeSet().length > 0) {
				int rowIndex = args.getChangeSet()[0].getRowIndex();
				MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) newValue;
				StringBuilder sb = new StringBuilder();
				// Joins the "value" of each selected base-data item, e.g. items A and B give "A;
				// B; " with a trailing separator.
				collection.forEach(item -> sb.append(item.getDynamicObject("fbasedataid").getString("value")).append("; "));
				// The text goes to the same row whose values changed, so each row shows only its
				// own selection.
				this.getModel().setValue("labelvaluedisplay", sb.toString(), rowIndex);
				this.getView().updateView("labelentry");
			}
		}
	}

	private DynamicObjectCollection getEntityRows(String entityKey) {
		IFormView billView = this.getView();
		IDataModel billModel = billView.getModel();
		return billModel.getEntryEntity(entityKey);
	}

	private void refreshLabelEntry(String sceneNumber) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The whole rebuild sits between beginInit and endInit, and updateView afterwards pushes
		// the new rows to the client.
		model.beginInit();
		LabelSceneInfo labelSceneInfo = LabelSceneServiceHelper.getLabelSceneInfo(sceneNumber);
		// When the scene is not found or has no labels, the existing rows are kept rather than
		// cleared.
		if (labelSceneInfo != null && labelSceneInfo.getLabelList() != null
				&& labelSceneInfo.getLabelList().size() > 0) {
			DynamicObjectCollection labelrows = this.getEntityRows("labelentry");
			int preLabelCount = labelrows.size();
			// Deletes from the last row down so lower indexes do not shift. Deleting forward over
			// 3 rows would remove rows 0 and then 2, leaving one row behind.
			for (int idx = preLabelCount - 1; idx > -1; idx--) {
				this.getModel().deleteEntryRow("labelentry", idx);
			}

			for (int idx = 0; idx < labelSceneInfo.getLabelList().size(); idx++) {
				LabelInfo labelInfo = labelSceneInfo.getLabelList().get(idx);
				// Row i is inserted at index i and takes label i, so the grid follows the scene's
				// label order.
				this.getModel().insertEntryRow("labelentry", idx);
				this.getModel().setValue("label", labelInfo.getLabelId(), idx);
			}
		}
		model.endInit();
		this.getView().updateView("labelentry");
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		// Any key other than the three search buttons falls to the last branch, which first
		// requires a selected scene.
		String itemKey = ((Control) evt.getSource()).getKey();
		Object apiResult = null;
		String sceneNumber = "";
		if ("buttonsearchlabel".equals(itemKey)) {
			DynamicObject labelObject = this.getModel().getDataEntity().getDynamicObject("labelobject");
			DynamicObject labelDyn = this.getModel().getDataEntity().getDynamicObject("labeldyn");
			if (labelObject == null || labelDyn == null) {
				this.getView().showTipNotification("please select label object and label first.");
				return;
			}
			apiResult = APILabelServiceHelper.getLabelResult(labelObject.getLong("id"), labelDyn.getLong("id"), null, 0,
					20);
		} else if ("buttonsearchlabelobj".equals(itemKey)) {
			String entitynumber = this.getModel().getDataEntity().getString("entitynumber");
			apiResult = APILabelServiceHelper.queryLabelObjectsByEntityNumber(entitynumber);
		} else if ("buttonsearchlabels".equals(itemKey)) {
			apiResult = APILabelServiceHelper.getLabels(null, null, null, 0, 2000);
		} else {
			DynamicObject labelScene = this.getModel().getDataEntity().getDynamicObject("labelscene");
			if (labelScene == null) {
				this.getView().showTipNotification("please select label scene first.");
				return;
			}
			sceneNumber = labelScene.getString("number");
			if ("buttonlabenscene".equals(itemKey)) {
				// The scene info is turned into JSON text; if that throws IOException, the object
				// itself stays in apiResult and is shown through String.valueOf.
				apiResult = LabelSceneServiceHelper.getLabelSceneInfo(sceneNumber);
				try {
					apiResult = HRJSONUtils.toString(apiResult);
				} catch (IOException e) {
					logger.error(e.getMessage());
					logger.error(e);
				}
			}
			else if ("buttonsavelabel".equals(itemKey)) {
				String bizid = this.getModel().getDataEntity().getString("bizid");
				if(bizid == null || "".equals(bizid)) {
					this.getView().showTipNotification("please input business object ID first.");
					return;
				}
				boolean isReplace = this.getModel().getDataEntity().getBoolean("isreplace");
				
				// The save payload comes from getLabelResult, and the current user id is passed
				// with it.
				Map<String, Object> result = APILabelServiceHelper.batchSaveLabels(sceneNumber, RequestContext.get().getCurrUserId(), this.getLabelResult(sceneNumber, bizid), isReplace);
				if(result.containsKey("labels")) {
				    // Replaces the "labels" entry with its JSON string so the map's printed form
				    // shows the labels readably.
				    result.put("labels", SerializationUtils.toJsonString(result.get("labels")));
				}
 				apiResult = result;

			}
		}

		// String.valueOf prints a null result as "null", e.g. for a key that reaches the scene
		// branch but matches neither scene button.
		this.getModel().setValue("apiresult", String.valueOf(apiResult));
		this.getView().updateView("apiresult");
	}

	/**
	 * Returns a one-element list: a single BaseLabelResult for bizId and the scene, holding one
	 * entry per (row label, selected value) pair stamped with the current time and user. A row
	 * with label L and values V1 and V2 adds two entries, and a row with no values adds none.
	 */
	private List<BaseLabelResult> getLabelResult(String sceneNumber, String bizId) {
		List<BaseLabelResult> labelResultList = new ArrayList<>(16);
		BaseLabelResult labelResult = new BaseLabelResult();
		labelResult.setId(bizId);
		labelResult.setSceneNumber(sceneNumber);
		DynamicObjectCollection labelRows = this.getEntityRows("labelentry");

		labelRows.forEach(labelRow -> {
			DynamicObjectCollection labelValues = labelRow.getDynamicObjectCollection("labelvalues");
			labelValues.forEach(labelValueItem -> {
				labelResult.addModelLabel(labelRow.getDynamicObject("label").getLong("id"),
						labelValueItem.getDynamicObject("fbasedataid").getLong("id"),
						labelValueItem.getDynamicObject("fbasedataid").getString("value"), new Date(),
						RequestContext.get().getCurrUserId());
			});
		});

		labelResultList.add(labelResult);
		return labelResultList;
	}
}
