/*
 * Shows label data in a paged grid whose columns are built at runtime from the "fieldPropType"
 * custom parameter. The entity type is cloned and given a dynamic entry property. The grid is
 * built from the generated EntryAp in loadCustomControlMetas, beforeBindData and onGetControl, and
 * is wrapped each time in a LabelDataEntryGrid showing 20 rows per page. The full row list is kept
 * as JSON in the page cache under "labelData". It is seeded from the caller's "labelData"
 * parameter, reloaded into every rebuilt grid, trimmed on a confirmed delete and extended with
 * rows returned by the add-data dialog. After each delete or add, the parent view's tab caption is
 * rewritten with the label value and the current row count.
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.LabelDataService;
import kd.hr.hrcs.bussiness.util.GenFieldUtil;
import kd.hr.hrcs.common.constants.label.LabelConstants;
import kd.hr.hrcs.common.constants.label.LblStrategyConstants;

public class LabelDataListPlugin extends AbstractFormPlugin implements LblStrategyConstants, LabelConstants {
    private static final Log LOGGER = LogFactory.getLog(LabelDataListPlugin.class);
    /**
     * Action id that ties the add-data modal opened in beforeDoOperation to the handling in
     * closedCallBack.
     */
    private static final String ACT_ID = "addData";


    @Override
    public void createNewData(BizDataEventArgs e) {
        getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The event source is the show parameter, which carries the "fieldPropType" column
        // description used to build the grid.
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        EntryAp entryAp = generateEntryAp(showParameter);

        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
        items.add(entryAp.createControl());

        // Places the generated grid's metadata under "advconchildpanelap", the same container that
        // beforeBindData fills at runtime.
        Map<String, Object> mapHead = Maps.newHashMapWithExpectedSize(2);
        mapHead.put("id", "advconchildpanelap");
        mapHead.put("items", items);
        e.getItems().add(mapHead);
    }

    /**
     * 用动态生成的分页分录控件替换分录控件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // GenFieldUtil handles the event first; only the "entryentity" key (case-insensitive) is
        // then swapped for the paged grid.
        GenFieldUtil.onGetControl(e, getView());
        if ("entryentity".equalsIgnoreCase(e.getKey())) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            EntryAp entryAp = generateEntryAp(formShowParameter);
            EntryGrid entryGrid = (EntryGrid) entryAp.buildRuntimeControl();
            // Each column control is given this view before newEntryGrid moves the columns into
            // the new grid.
            for (Control item : entryGrid.getItems()) {
                item.setView(getView());
            }
            LabelDataEntryGrid labelDataEntryGrid = newEntryGrid(entryGrid);

            //从页面缓存恢复分页数据
            String dataStr = getPageCache().get("labelData");
            if (!HRStringUtils.isEmpty(dataStr)) {
                // Without this, the rebuilt grid would start empty; the cached full list is what
                // it pages through.
                List<Map<String, Object>> data = SerializationUtils.fromJsonString(dataStr, List.class);
                labelDataEntryGrid.setData(data);
            }
            e.setControl(labelDataEntryGrid);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Works on a copy so the dynamic property is added to the new type, leaving the
            // original type unchanged. A clone failure is rethrown as a KDException with code
            // "LabelDataListPlugin".
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LabelDataListPlugin", exp.getMessage()));
        }

        registerDynamicProps(newMainType);

        e.setNewEntityType(newMainType);
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        EntryAp entryAp = generateEntryAp(formShowParameter);
        // 将动态生成的分录控件放入容器
        Container container = this.getView().getControl("advconchildpanelap");
        // The grid is filled from the caller's data, added to the container, and then indexed with
        // createControlIndex so the view can find it among the container's controls.
        LabelDataEntryGrid labelDataEntryGrid = newEntryGrid((EntryGrid) entryAp.buildRuntimeControl());
        fillEntryData(labelDataEntryGrid);
        container.getItems().add(labelDataEntryGrid);

        getView().createControlIndex(container.getItems());
        // A missing isLock counts as unlocked, because only Boolean.TRUE passes the check.
        Boolean isLock = (Boolean) formShowParameter.getCustomParam("isLock");

        // 锁定时隐藏工具栏按钮
        if (Boolean.TRUE.equals(isLock)) {
            getView().setVisible(false, "advconbaritemap", "advconbaritemap1");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();

        if ("deleteentry".equals(formOperate.getOperateKey())) {
            EntryGrid entryGrid = getControl("entryentity");
            // The number of selected rows goes into the confirmation text, e.g. 3 selected rows
            // put 3 in the message.
            int[] selectRows = entryGrid.getSelectRows();

            getView().showConfirm(ResManager.loadKDString("删除选中的%s条打标数据后将无法恢复，确定删除吗？", "LabelDataListPlugin_0", "hrmp-hrcs-formplugin", selectRows.length),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteentry"));
            // The operation itself is always cancelled; rows are removed only in confirmCallBack,
            // and only when the user answers Yes.
            args.setCancel(true);
        } else if ("adddata".equals(formOperate.getOperateKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrcs_labeladddata");
            showParameter.setStatus(getView().getFormShowParameter().getStatus());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //将已添加的打标数据id传给新增页面
            String dataStr = getPageCache().get("labelData");
            if (!HRStringUtils.isEmpty(dataStr)) {
                List<Map<String, Object>> data = SerializationUtils.fromJsonString(dataStr, List.class);
                // Collects the ids already in the cached list so the add page receives them as a
                // JSON set. An empty list sends null, and when the cache is empty the "id"
                // parameter is not set at all.
                Set<Object> idList = Sets.newHashSetWithExpectedSize(data.size());
                for (Map<String, Object> dataMap : data) {
                    idList.add(dataMap.get("id"));
                }
                showParameter.setCustomParam("id", idList.isEmpty() ? null : (SerializationUtils.toJsonString(idList)));
            }
            showParameter.setCustomParam("labelobject", getView().getFormShowParameter().getCustomParam("labelobject"));
            showParameter.setCustomParam("labelObjFilter", getView().getFormShowParameter().getCustomParam("labelObjFilter"));
            // When the modal closes, its return data reaches closedCallBack under ACT_ID.
            showParameter.setCloseCallBack(new CloseCallBack(this, ACT_ID));
            getView().showForm(showParameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("deleteentry".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            LabelDataEntryGrid entryGrid = (LabelDataEntryGrid) getControl("entryentity");
            // Selected rows are turned into ids, and the full cached list is filtered by id. For
            // example, if the selected rows have ids 7 and 9, every cached map whose id is 7 or 9
            // is removed.
            int[] selectRows = entryGrid.getSelectRows();

            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            Set<Object> deleteIdList = Sets.newHashSetWithExpectedSize(entryEntity.size());
            for (int selectRow : selectRows) {
                deleteIdList.add(entryEntity.get(selectRow).get("id"));
            }
            //取最新的缓存的完整数据
            List<Map<String, Object>> data = entryGrid.getData();
            data.removeIf(dataMap -> deleteIdList.contains(dataMap.get("id")));
            // The trimmed list is written to the cache before the model rows are deleted and the
            // grid rebinds its page data.
            getPageCache().put("labelData", SerializationUtils.toJsonString(data));
            getModel().deleteEntryRows("entryentity", selectRows);
            //重新绑定缓存数据
            entryGrid.entryGridBindPageData();

            //刷新页签的打标个数
            String lang = RequestContext.get().getLang().name();
            String lblValue = (String) getView().getFormShowParameter().getCustomParam("labelValue");
            String tabPageKey = (String) getView().getFormShowParameter().getCustomParam("tabPageKey");
            // The caption shows the remaining count, e.g. 10 cached rows with 3 deleted gives
            // "value(7)".
            updateTabPageName(lang, lblValue, tabPageKey, data.size());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (ACT_ID.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            //获取新增页面返回的数据id
            long lblObjId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("labelobject"));
            LabelDataService labelDataService = new LabelDataService(lblObjId, true);
            // The dialog returns a JSON list of id strings, and each one is parsed to a long for
            // the "in" filter.
            List<String> idStrList = SerializationUtils.fromJsonString((String) closedCallBackEvent.getReturnData(), List.class);
            List<Long> idList = idStrList.stream().map(Long::parseLong).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", idList);
            String lblObjFilterStr = (String) getView().getFormShowParameter().getCustomParam("labelObjFilter");
            if(!HRStringUtils.isEmpty(lblObjFilterStr)){
                // When the caller passed a serialized filter, it is ANDed in, so only returned ids
                // that also meet it are loaded.
                qFilter.and(QFilter.fromSerializedString(lblObjFilterStr));
            }
            List<Map<String, Object>> entryDataList = labelDataService.getEntryDataList(qFilter);
            String currUserId = RequestContext.get().getCurrUserId() + "";
            for (Map<String, Object> dataMap : entryDataList) {
                // Every newly loaded row records the current user id, as a string, in
                // "labelperson".
                dataMap.put("labelperson", currUserId);
            }
            LabelDataEntryGrid entryGrid = (LabelDataEntryGrid) getControl("entryentity");
            if (entryGrid.getData() != null) {
                // New rows are put ahead of the rows already in the grid, e.g. 2 new plus 5
                // existing gives 7 rows with the new ones first.
                entryDataList.addAll(entryGrid.getData());
            }
            entryGrid.setData(entryDataList);

            //缓存打标数据，用于后续分页使用
            getPageCache().put("labelData", SerializationUtils.toJsonString(entryDataList));
            getView().updateView("entryentity");
            //累加打标个数
            String lang = RequestContext.get().getLang().name();
            String lblValue = (String) getView().getFormShowParameter().getCustomParam("labelValue");
            String tabPageKey = (String) getView().getFormShowParameter().getCustomParam("tabPageKey");
            // The caption shows the new total rather than the number just added, e.g. "value(7)"
            // for the example above.
            updateTabPageName(lang, lblValue, tabPageKey, entryDataList.size());
        }
    }

    /**
     * 根据入参获取分录控件
     */
    private EntryAp generateEntryAp(FormShowParameter formShowParameter) {
        // "fieldPropType" is a JSON map from field key to a property map. All three grid builds
        // read this same parameter, so they produce the same columns.
        String fieldPropMapStr = (String) formShowParameter.getCustomParam("fieldPropType");
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> fieldKeyPropMap = SerializationUtils.fromJsonString(fieldPropMapStr, Map.class);
        LabelDataService service = new LabelDataService();
        return service.generateEntryAp(fieldKeyPropMap);
    }

    private void registerDynamicProps(MainEntityType newMainType) {
        LabelDataService service = new LabelDataService();
        EntryProp entryProp = service.registerDynamicProps(getView().getFormShowParameter());
        // The entry property built from the show parameter is added to the cloned type that
        // getEntityType returns.
        newMainType.addProperty(entryProp);
    }

    private LabelDataEntryGrid newEntryGrid(EntryGrid oldEntryGrid) {
        LabelDataEntryGrid newEntryGrid = new LabelDataEntryGrid();
        // The new grid takes over the generated grid's columns, key, entry key and model, then
        // pages 20 rows at a time.
        newEntryGrid.getItems().addAll(oldEntryGrid.getItems());
        newEntryGrid.setKey(oldEntryGrid.getKey());
        newEntryGrid.setEntryKey(oldEntryGrid.getEntryKey());
        newEntryGrid.setModel(oldEntryGrid.getModel());
        newEntryGrid.setView(getView());
        newEntryGrid.setSplitPage(true);
        newEntryGrid.setPageRow(20);
        return newEntryGrid;
    }

    /**
     * 填充分录数据
     */
    private void fillEntryData(LabelDataEntryGrid newEntryGrid) {
        IFormView view = getView();
        String labelDataStr = (String) view.getFormShowParameter().getCustomParam("labelData");
        // The parameter is cached even when it is empty, which replaces any earlier cached list.
        // The grid only gets data when the parameter is non-empty.
        getPageCache().put("labelData", labelDataStr);
        if (!HRStringUtils.isEmpty(labelDataStr)) {
            List<Map<String, Object>> entryDataList = SerializationUtils.fromJsonString(labelDataStr, List.class);
            newEntryGrid.setData(entryDataList);
        }
    }

    private void updateTabPageName(String lang, String labelVal, String tabPageKey, int count) {
        Map<String, Object> localeText = Maps.newHashMapWithExpectedSize(2);
        // Caption text is keyed by the current language name, e.g. labelVal "A" with count 3 gives
        // "A(3)".
        localeText.put(lang, labelVal + "(" + count + ")");
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("text", localeText);
        getView().getParentView().updateControlMetadata(tabPageKey, map);
        // The metadata change is made on the parent view, so the parent view is passed to
        // sendFormAction to push the change to the client.
        getView().sendFormAction(getView().getParentView());
    }
}
