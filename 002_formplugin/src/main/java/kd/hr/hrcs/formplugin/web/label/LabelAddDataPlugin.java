/*
 * Builds a picker dialog whose entry grid is generated at runtime from the fields of a label
 * object and lists that object's data, so the user can select records and return their ids to the
 * parent form. The entry key is chosen in loadCustomControlMetas and stored as the entryKey show
 * parameter; getEntityType, generateEntryAp and registerDynamicProps read it, so the dynamic entry
 * property, the grid control and the model entry share one name. Binding, query and reset each
 * rebuild the grid's filter and id list through fillEntryData, and onGetControl supplies a
 * LabelDataEntryGrid for either entry key. Saving returns the selected rows' ids as a JSON array.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.LabelDataService;
import kd.hr.hrcs.bussiness.util.GenFieldUtil;
import kd.hr.hrcs.common.constants.label.LblStrategyConstants;

public class LabelAddDataPlugin extends LabelDownTemplatePlugin implements LblStrategyConstants {

	private static final Log LOGGER = LogFactory.getLog(LabelAddDataPlugin.class);

	/**
	 * Show parameter key holding which of the two entry keys the form uses.
	 */
	private static final String ENTRY_KEY = "entryKey";

	/**
	 * Page cache key from which onGetControl reads a serialized filter.
	 */
	private static final String KEY_FILTER = "qFilter";

	private static final String NEW_ENTRY = "entryentity1";

	public void createNewData(BizDataEventArgs e) {
		this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
	}

	@Override
	public void initialize() {
		super.initialize();
		// Both candidate entries are registered because the one in use is only decided later, in
		// loadCustomControlMetas.
		getView().addCustomControls(new String[] {"entryentity"});
		getView().addCustomControls(new String[] {NEW_ENTRY});
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		// The panel key is set before the superclass handler runs; beforeBindData sets the same
		// value again before its own super call.
		targetKey = "flexpanelap2";
		super.loadCustomControlMetas(e);
		FormShowParameter showParameter = (FormShowParameter) e.getSource();
		// When the first item's child list is empty the form uses entryentity1, otherwise
		// entryentity; the choice is stored before generateEntryAp, which reads it for the control
		// id and key.
		List<Map<String, Object>> itemsList = (List<Map<String, Object>>) ((Map) e.getItems().get(0)).get("items");
		if (itemsList.isEmpty()) {
			showParameter.setCustomParam(ENTRY_KEY, NEW_ENTRY);
		} else {
			showParameter.setCustomParam(ENTRY_KEY, "entryentity");
		}
		// The generated entry control is added as the only item of a new flexpanelap container
		// entry.
		EntryAp entryAp = generateEntryAp(showParameter);
		List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
		items.add(entryAp.createControl());
		Map<String, Object> mapHead = Maps.newHashMapWithExpectedSize(2);
		mapHead.put("id", "flexpanelap");
		mapHead.put("items", items);
		e.getItems().add(mapHead);
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		MainEntityType oldMainType = e.getNewEntityType();
		MainEntityType newMainType;
		try {
			// The dynamic entry property is registered on a clone, and the clone then replaces the
			// new entity type; a CloneNotSupportedException is wrapped in a KDException.
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("LabelDataListPlugin", exp.getMessage()), new Object[0]);
		}
		registerDynamicProps(newMainType);
		e.setNewEntityType(newMainType);
	}

	@Override
	public void beforeBindData(EventObject e) {
		targetKey = "flexpanelap2";
		super.beforeBindData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// 过滤字段面板为空时隐藏过滤区域
		Container myFldPanel = (Container) getView().getControl(targetKey);
		if (myFldPanel.getItems().isEmpty()) {
			getView().setVisible(false, new String[] {"flexpanelap1"});
		}
		EntryAp entryAp = generateEntryAp(formShowParameter);
		Container container = (Container) getView().getControl("flexpanelap");
		// The grid built from the generated metadata is wrapped into a paged LabelDataEntryGrid,
		// loaded with no extra filter, and indexed so the view can find it.
		LabelDataEntryGrid labelDataEntryGrid = newEntryGrid((EntryGrid) entryAp.buildRuntimeControl());
		String entryKey = (String) formShowParameter.getCustomParam(ENTRY_KEY);
		labelDataEntryGrid.setEntryKey(entryKey);
		fillEntryData(labelDataEntryGrid, null);
		container.getItems().add(labelDataEntryGrid);
		getView().createControlIndex(container.getItems());
		// 只显示当前使用的分录
		getView().setVisible(!"entryentity".equals(entryKey), new String[] {NEW_ENTRY});
		getView().setVisible(!NEW_ENTRY.equals(entryKey), new String[] {"entryentity"});
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		// Either entry key gets a fresh LabelDataEntryGrid rebuilt from the field metadata, which
		// generateEntryAp takes from the fieldPropType show parameter after its first call.
		if ("entryentity".equalsIgnoreCase(e.getKey()) || NEW_ENTRY.equalsIgnoreCase(e.getKey())) {
			FormShowParameter formShowParameter = getView().getFormShowParameter();
			EntryAp entryAp = generateEntryAp(formShowParameter);
			EntryGrid entryGrid = (EntryGrid) entryAp.buildRuntimeControl();
			// Each column control is bound to this view before being moved into the new grid.
			for (Control item : entryGrid.getItems()) {
				item.setView(getView());
			}
			LabelDataEntryGrid labelDataEntryGrid = newEntryGrid(entryGrid);
			labelDataEntryGrid.setEntryKey(e.getKey());
			// A filter and an id list found in the page cache are restored onto the grid; an empty
			// or missing id entry leaves the list unset.
			String filterStr = this.getPageCache().get(KEY_FILTER);
			labelDataEntryGrid.setFilter(filterStr == null ? null : QFilter.fromSerializedString(filterStr));
			String idStr = this.getPageCache().get("id");
			if (!HRStringUtils.isEmpty(idStr)) {
				List<Object> idList = SerializationUtils.fromJsonString(idStr, List.class);
				labelDataEntryGrid.setIdList(idList);
			}
			long lblObjId = Long.parseLong((String) formShowParameter.getCustomParam("labelobject"));
			labelDataEntryGrid.setLabelDataService(new LabelDataService(lblObjId, false));
			e.setControl(labelDataEntryGrid);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String entryKey = (String) this.getView().getFormShowParameter().getCustomParam(ENTRY_KEY);
		if ("query".equals(formOperate.getOperateKey())) {
			String fieldStr = (String) this.getView().getFormShowParameter().getCustomParam("fieldKeyList");
			Map<String, String> fieldKeyMap = SerializationUtils.fromJsonString(fieldStr, Map.class);
			QFilter filter = null;
			// Each entry of fieldKeyList is turned into a filter by GenFieldUtil and combined
			// through and; an empty map leaves the filter null, so the grid is then filled without
			// a filter.
			for (Map.Entry<String, String> fieldKeyEntry : fieldKeyMap.entrySet()) {
				QFilter subFilter = GenFieldUtil.getQFilter(fieldKeyEntry.getKey(), fieldKeyEntry.getValue(), getView());
				if (filter != null) {
					filter.and(subFilter);
				} else {
					filter = subFilter;
				}
			}
			LabelDataEntryGrid newEntryGrid = (LabelDataEntryGrid) this.getControl(entryKey);
			fillEntryData(newEntryGrid, filter);
			getView().updateView(entryKey);
		} else if ("reset".equals(formOperate.getOperateKey())) {
			String fieldStr = (String) this.getView().getFormShowParameter().getCustomParam("fieldKeyList");
			Map<String, String> fieldKeyMap = SerializationUtils.fromJsonString(fieldStr, Map.class);
			// Reset clears every filter field value and refills the grid without a filter.
			for (Map.Entry<String, String> entry : fieldKeyMap.entrySet()) {
				getModel().setValue(entry.getKey(), null);
			}
			LabelDataEntryGrid newEntryGrid = (LabelDataEntryGrid) this.getControl(entryKey);
			fillEntryData(newEntryGrid, null);
			getView().updateView(entryKey);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String entryKey = (String) this.getView().getFormShowParameter().getCustomParam(ENTRY_KEY);
		if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
			LabelDataEntryGrid entryGrid = (LabelDataEntryGrid) this.getControl(entryKey);
			// Grid selection indexes are mapped to rows of the model entry to read each record's
			// id; for selected rows 0 and 3 the parent receives the ids of those two rows as one
			// JSON array.
			int[] selectRows = entryGrid.getSelectRows();
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
			List<Object> idList = Lists.newArrayListWithExpectedSize(selectRows.length);
			for (int selectRow : selectRows) {
				Object id = entryEntity.get(selectRow).get("id");
				idList.add(id);
			}
			getView().returnDataToParent(SerializationUtils.toJsonString(idList));
		}
	}

	private LabelDataEntryGrid newEntryGrid(EntryGrid oldEntryGrid) {
		LabelDataEntryGrid newEntryGrid = new LabelDataEntryGrid();
		newEntryGrid.getItems().addAll(oldEntryGrid.getItems());
		newEntryGrid.setKey(oldEntryGrid.getKey());
		newEntryGrid.setEntryKey(oldEntryGrid.getEntryKey());
		newEntryGrid.setModel(oldEntryGrid.getModel());
		newEntryGrid.setView(getView());
		// Real paging is enabled with 20 rows a page.
		newEntryGrid.setRealSplitPage(true);
		newEntryGrid.setSplitPage(true);
		newEntryGrid.setPageRow(20);
		return newEntryGrid;
	}

	private EntryAp generateEntryAp(FormShowParameter formShowParameter) {
		String fieldPropMapStr = (String) formShowParameter.getCustomParam("fieldPropType");
		LabelDataService service;
		Map<String, Map<String, Object>> fieldKeyPropMap;
		// The first call derives the field property map from the label object and caches its JSON
		// in the fieldPropType show parameter; later calls deserialize that JSON and use a
		// LabelDataService built without a label object id.
		if (HRStringUtils.isEmpty(fieldPropMapStr)) {
			long lblObjId = Long.parseLong((String) formShowParameter.getCustomParam("labelobject"));
			service = new LabelDataService(lblObjId, false);
			fieldKeyPropMap = service.getFieldKeyPropMap();
			formShowParameter.setCustomParam("fieldPropType", SerializationUtils.toJsonString(fieldKeyPropMap));
		} else {
			service = new LabelDataService();
			fieldKeyPropMap = SerializationUtils.fromJsonString(fieldPropMapStr, Map.class);
		}
		EntryAp entryAp = service.generateEntryAp(fieldKeyPropMap);
		// Id and key both come from the entryKey show parameter, so it must be set before this
		// method is called.
		entryAp.setId((String) formShowParameter.getCustomParam(ENTRY_KEY));
		entryAp.setKey((String) formShowParameter.getCustomParam(ENTRY_KEY));
		return entryAp;
	}

	private void registerDynamicProps(MainEntityType newMainType) {
		LabelDataService service = new LabelDataService();
		EntryProp entryProp = service.registerDynamicProps(getView().getFormShowParameter());
		// The entry property and its item type take the entry key as their name, so
		// getEntryEntity(entryKey) and the grid refer to the same entry.
		entryProp.setName((String) getView().getFormShowParameter().getCustomParam(ENTRY_KEY));
		EntryType itemType = (EntryType) entryProp.getItemType();
		itemType.setName(entryProp.getName());
		itemType.setExtendName(entryProp.getName());
		newMainType.addProperty(entryProp);
	}

	private void fillEntryData(LabelDataEntryGrid newEntryGrid, QFilter qFilter) {
		IFormView view = getView();
		String idStr = (String) view.getFormShowParameter().getCustomParam("id");
		QFilter idQFilter = null;
		// Records whose ids are in the id show parameter are excluded: for the JSON set of 12 and
		// 15 the filter becomes id not in [12, 15] joined with the given filter; an empty or
		// missing set leaves only the given filter, which may be null.
		if (!HRStringUtils.isEmpty(idStr)) {
			Set<String> idStrList = SerializationUtils.fromJsonString(idStr, Set.class);
			if (!CollectionUtils.isEmpty(idStrList)) {
				List<Long> idList = idStrList.stream().map(Long::parseLong).collect(Collectors.toList());
				idQFilter = new QFilter("id", "not in", idList);
				if (qFilter != null) {
					idQFilter.and(qFilter);
				}
			} else {
				idQFilter = qFilter;
			}
		} else {
			idQFilter = qFilter;
		}
		String lblObjFilterStr = (String) view.getFormShowParameter().getCustomParam("labelObjFilter");
		// A serialized labelObjFilter show parameter is joined to the filter, or becomes the
		// filter when there is none yet.
		if (!HRStringUtils.isEmpty(lblObjFilterStr)) {
			if (idQFilter != null) {
				idQFilter.and(QFilter.fromSerializedString(lblObjFilterStr));
			} else {
				idQFilter = QFilter.fromSerializedString(lblObjFilterStr);
			}
		}
		long lblObjId = Long.parseLong((String) view.getFormShowParameter().getCustomParam("labelobject"));
		LabelDataService service = new LabelDataService(lblObjId, false);
		HRComplexObjContext idCountContext = service.getIdCountContext(idQFilter);
		idCountContext.setAlgoXDetailOptimize(false);
		ReportQueryService countQueryService = new ReportQueryService(idCountContext);
		// Ids are fetched through the report query with the bounds 0 and 100000; the linked set
		// keeps their order and drops repeated ids.
		List<Map<String, Object>> dataList = countQueryService.queryMap(0, 100000);
		Set<Object> idSet = Sets.newLinkedHashSetWithExpectedSize(dataList.size());
		for (Map<String, Object> dataMap : dataList) {
			idSet.add(dataMap.get("id"));
		}
		// The grid keeps the service, the filter and the id list for its own paging.
		newEntryGrid.setLabelDataService(service);
		newEntryGrid.setFilter(idQFilter);
		newEntryGrid.setIdList(Lists.newArrayList(idSet));
		AbstractGrid.GridState entryState = newEntryGrid.getEntryState();
		// Refilled data is always shown from the first page.
		entryState.setCurrentPageIndex(1);
	}

}
