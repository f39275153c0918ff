/*
 * Drives the edit form that configures a labelling object, where three entry grids hold the fields
 * chosen for rule labelling scope, manual labelling scope and the hit-result display page.
 * afterBindData builds a field tree for each joined entity of the object and caches the main
 * entity and a flattened list of selectable dimensions in the page cache. The picker, the row
 * filler and the save check all read these cached entries, so they depend on that step having run.
 * Button operations open a tree list picker whose close callback, keyed by grid type, appends the
 * chosen fields as rows. Saving and row deletion are checked against the grids' contents and
 * against labelling strategies already stored for the object. Toggling the manual label flag adds
 * or removes the default "LabelPerson" display row and shows or hides the advconap panel.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hrcs.bussiness.service.label.LabelObjectServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LabelService;
import kd.hr.hrcs.bussiness.service.label.LblStrategyServiceHelper;
import kd.hr.hrcs.formplugin.web.label.info.LabelDimensionInfo;
import kd.hr.hrcs.formplugin.web.label.info.LabelEntityInfo;

/**
 * 打标对象管理编辑页
 *
 */
public class LblObjConfigEditPlugin extends HRCoreBaseBillEdit {

    /**
     * 范围圈定
     * 圈定条件表格
     */
    private static final String KEY_ENTITY_CONDITION = "conditionentryentity";
    /**
     * 圈定方式
     * 圈定名单表格
     */
    private static final String KEY_ENTITY_MANUAL = "manualentryentity";
    /**
     * 展示
     * 命中结果查看页显示配置表格
     */
    private static final String KEY_ENTITY_DISPLAY = "displayentryentity";
    /**
     * 打标对象
     */
    private static final String KEY_LABEL_OBJECT = "labelobjectid";
    /**
     * 是否默认字段
     */
    private static final String KEY_ENTITY_IS_DEFAULT = "isdefault";
    /** 是默认字段 */
    private static final String IS_DEFAULT_TRUE = "1";
    /**
     * 打标对象字段
     */
    private static final String ENTITY_NAME_LABEL_FIELD = "hrcs_lblobjectfield";

    /**
     * 条件字段编码
     */
    private static final String RULE_FIELD_NUMBER = "rulefieldnumber";
    /**
     * 手动打标字段编码
     */
    private static final String MANUAL_FIELD_NUMBER = "manualfieldnumber";
    /**
     * 展示字段编码
     */
    private static final String DISPLAY_FIELD_NUMBER = "displayfieldnumber";

    /**
     * 展示字段名称
     */
    private static final String DISPLAY_FIELD_NAME = "displayfieldname";
    /**
     * 业务规则打标类型
     */
    private static final String RULE_LABEL = "rule";

    /**
     * 手动打标类型
     */
    private static final String MANUAL_LABEL = "manual";

    /**
     * 命中结果查看页显示类型
     */
    private static final String DISPLAY_LABEL = "display";

    /**
     * Page cache key holding the JSON of a ValueMapItem whose value is the main entity's tree node
     * number and whose name is its display name; afterBindData writes it and the save check reads
     * it.
     */
    private static final String MAIN_ENTITY_ALIAS = "mainentitynumber";
    /**
     * Page cache key, and picker custom parameter name, for the JSON list of LabelEntityInfo built
     * in afterBindData; getIdMap and openLabelDimensionF7 both read it.
     */
    private static final String LABEL_ENTITY_INFO = "labelentityinfos";
    private static final String HRMP_HRCS_FORMPLUGIN = "hrmp-hrcs-formplugin";
    private static final String AP_MANUAL_LABEL = "manuallabel";
    private static final boolean TRUE = Boolean.TRUE;

    /**
     * Opens the multi-select field picker for one grid. The type string ("rule", "manual" or
     * "display") is passed both as a custom parameter and as the close callback action id, so
     * closedCallBack can route the returned rows to the matching grid.
     */
    private void openLabelDimensionF7(String type) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(ENTITY_NAME_LABEL_FIELD, true, 0, true);
        showParameter.setCaption(ResManager.loadKDString("选择字段", "LblObjConfigEditPlugin_7", HRMP_HRCS_FORMPLUGIN));
        showParameter.setFormId("bos_treelistf7");
        showParameter.setBillFormId("hrcs_lbldelineatdim");
        // Hands the picker the cached dimension list exactly as stored at the last afterBindData.
        showParameter.setCustomParam(LABEL_ENTITY_INFO, getPageCache().get(LABEL_ENTITY_INFO));
        showParameter.setCustomParam("type", type);
        showParameter.setCloseCallBack(new CloseCallBack(this, type));
        // Fields already in the grid are hidden with a "not in" filter on id; when the grid is
        // empty no filter is set, so every field is offered.
        List<Long> selectedIds = getSelectedDimIds(type);
        if (!CollectionUtils.isEmpty(selectedIds)) {
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.setFilter(new QFilter("id", "not in", selectedIds));
            showParameter.setListFilterParameter(filterParameter);
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operationType = formOperate.getType();
        String key = formOperate.getOperateKey();
        // Only the save operation is validated here; any other operation is matched against the
        // three add-field keys and otherwise passes through untouched.
        if ("save".equals(operationType)) {
            // Relies on the main entity entry cached by afterBindData.
            ValueMapItem mainEntityInfo = SerializationUtils.fromJsonString(getPageCache().get(MAIN_ENTITY_ALIAS), ValueMapItem.class);
            DynamicObjectCollection conditionRows = getEntityRows(KEY_ENTITY_CONDITION);
            // Rule scope needs at least one condition row; without one the save is cancelled and
            // nothing further is checked.
            if (conditionRows == null || conditionRows.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择规则打标范围圈定维度字段。", "LblObjConfigEditPlugin_1", HRMP_HRCS_FORMPLUGIN));
                args.setCancel(TRUE);
                return;
            }
            // Stays false when manual labelling is off, so in that case only the display grid
            // decides which main-entity message is shown below.
            boolean noneManualEntity = false;
            boolean manualLabel =this.getModel().getDataEntity().getBoolean(AP_MANUAL_LABEL);
            if(manualLabel) {
                DynamicObjectCollection manualRows = getEntityRows(KEY_ENTITY_MANUAL);
                if (manualRows == null|| manualRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择手动打标范围圈定维度字段。", "LblObjConfigEditPlugin_11", HRMP_HRCS_FORMPLUGIN));
                    args.setCancel(TRUE);
                    return;
                }
                // True when no manual row belongs to the main entity, compared by entity number
                // alias against the cached main entity value.
                noneManualEntity = manualRows.stream()
                        .noneMatch(dy -> mainEntityInfo.getValue().equals(dy.getString("manualentitynumberalias")));
            }
            DynamicObjectCollection displayRows = getEntityRows(KEY_ENTITY_DISPLAY);
            boolean nonDisplayEntity = displayRows.stream()
                    .noneMatch(dy -> mainEntityInfo.getValue().equals(dy.getString("displayentitynumberalias")));
            // The branches give at most one message: both grids lack a main-entity field, only the
            // display grid does, or only the manual grid does. Example: manual on, one manual row
            // on the main entity, no display row on it gives noneManualEntity false and
            // nonDisplayEntity true, so the display-only message is shown.
            if(noneManualEntity && nonDisplayEntity) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("在手动打标范围圈定字段、命中结果查看页显示配置中，请至少选择一个\"%s\"主实体的字段。", "LblObjConfigEditPlugin_8", HRMP_HRCS_FORMPLUGIN), mainEntityInfo.getName().getLocaleValue()));
                args.setCancel(TRUE);
            }else if(nonDisplayEntity){
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("在命中结果查看页显示配置中，请至少选择一个\"%s\"主实体的字段。", "LblObjConfigEditPlugin_9", HRMP_HRCS_FORMPLUGIN), mainEntityInfo.getName().getLocaleValue()));
                args.setCancel(TRUE);
            }else if(noneManualEntity) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("在手动打标范围圈定字段中，请至少选择一个\"%s\"主实体的字段。", "LblObjConfigEditPlugin_10", HRMP_HRCS_FORMPLUGIN), mainEntityInfo.getName().getLocaleValue()));
                args.setCancel(TRUE);
            }
            // 已存在手动打标策略时不允许取消手动打标
            if (!manualLabel) {
                // This check runs even when a branch above already cancelled, so a second tip may
                // appear. It looks up manual strategies stored for the current label object and
                // blocks the save if any exist, listing their numbers.
                Long labelObjectId = this.getModel().getDataEntity().getDynamicObject(KEY_LABEL_OBJECT).getLong("id");
                DynamicObject[] manualLabelDys = LblStrategyServiceHelper.getManualLabelPolicy(labelObjectId);
                if (null != manualLabelDys && manualLabelDys.length > 0) {
                    List<String> numbers = Arrays.stream(manualLabelDys).map(dy -> dy.getString("number")).collect(Collectors.toList());
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("该打标对象上已存在手动打标策略“%s”，不允许取消勾选“手动打标”。",
                                    "LblObjConfigEditPlugin_13", HRMP_HRCS_FORMPLUGIN),
                            String.join("”、”", numbers)));
                    args.setCancel(TRUE);
                }
            }
        } else {
            // Each add-field button opens the picker for its grid type; the operation itself is
            // not cancelled.
            if ("addruledim".equals(key)) {
                openLabelDimensionF7(RULE_LABEL);
            } else if ("addmanualdim".equals(key)) {
                openLabelDimensionF7(MANUAL_LABEL);
            } else if ("adddisplay".equals(key)) {
                openLabelDimensionF7(DISPLAY_LABEL);
            }
        }

    }

    /**
     * 获取当前圈定维度中已添加的字段ID
     *
     * @param type 圈定维度类型
     * @return 字段ID集合
     */
    private List<Long> getSelectedDimIds(String type) {
        List<Long> selectIds = new ArrayList<>();
        // Any type other than "rule" or "manual" maps to the display grid and its displayid
        // column.
        String entityName = RULE_LABEL.equals(type) ? KEY_ENTITY_CONDITION
                : (MANUAL_LABEL.equals(type) ? KEY_ENTITY_MANUAL : KEY_ENTITY_DISPLAY);
        String idField = RULE_LABEL.equals(type) ? "ruleid"
                : (MANUAL_LABEL.equals(type) ? "manualid" : "displayid");
        DynamicObjectCollection displayRows = getEntityRows(entityName);
        // Null rows are skipped; ids come from the grid's id column, which createRule,
        // createManual and createDisplay fill with the picker's primary key.
        for (DynamicObject row : displayRows) {
            if (row != null) {
                selectIds.add(row.getLong(idField));
            }
        }
        return selectIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the type string set in openLabelDimensionF7; any other action id gets
        // only the base handling.
        String actionId = closedCallBackEvent.getActionId();
        if (RULE_LABEL.equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            setFieldEntry(selectedRows, KEY_ENTITY_CONDITION);
        } else if (MANUAL_LABEL.equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            setFieldEntry(selectedRows, KEY_ENTITY_MANUAL);
        } else if (DISPLAY_LABEL.equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            setFieldEntry(selectedRows, KEY_ENTITY_DISPLAY);
        }
    }

    /**
     * Flattens the cached entity list into a map from the string form of each dimension id to its
     * info; if two dimensions share an id, the later one replaces the earlier. Picker rows are
     * looked up here by their primary key's toString.
     */
    private Map<String, LabelDimensionInfo> getIdMap() {
        Map<String, LabelDimensionInfo> idMap = new HashMap<>(16);
        String labelEntityInfoStr = getPageCache().get(LABEL_ENTITY_INFO);
        List<LabelEntityInfo> labelEntityInfos = SerializationUtils.fromJsonStringToList(labelEntityInfoStr,LabelEntityInfo.class);
        for (LabelEntityInfo labelEntityInfo : labelEntityInfos) {
            for (LabelDimensionInfo labelDimensionInfo : labelEntityInfo.getDimensions()) {
                idMap.put(String.valueOf(labelDimensionInfo.getId()), labelDimensionInfo);
            }
        }
        return idMap;
    }

    /**
     * 删除校验
     *
     * @param selectedCollection 需要删除的规则条件分录集合
     */
    private boolean checkDelete(DynamicObjectCollection selectedCollection) {
        // Returns true when deletion may proceed. Each selected condition row is keyed as entity
        // alias plus "." plus field number, e.g. "dept" and "name" give "dept.name", and mapped to
        // the row's field name for messages.
        Long labelObjectId = this.getModel().getDataEntity().getDynamicObject(KEY_LABEL_OBJECT).getLong("id");
        Map<String, String> numberNameMap = selectedCollection.stream()
                .collect(Collectors.toMap(dy -> dy.getString("ruleentitynumberalias") + "." + dy.getString("rulefieldnumber"),
                        dy -> dy.getString("rulefieldname")));
        // Finds strategy filter rows of this label object, with hasfilter false, whose fieldkey is
        // one of the selected keys.
        QFilter[] qFilters = new QFilter[]{new QFilter("fieldkey", "in", numberNameMap.keySet()),
                new QFilter("lblstrategy.labelobject", "=", labelObjectId), new QFilter("hasfilter", "=", false)};
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_lblstrategyfilter");
        DynamicObject[] dys = helper.query("lblstrategy.number,fieldkey", qFilters);
        // No referencing strategy means nothing blocks the deletion.
        if (null == dys || 0 == dys.length) {
            return true;
        }
        // 字段 -> 引用该字段的策略编码
        Map<String, List<String>> tipMap = new HashMap<>(16);
        // Groups the strategy numbers by field key so each blocked field yields one message
        // listing all its strategies.
        for (DynamicObject dy : dys
        ) {
            String key = dy.getString("fieldkey");
            String value = dy.getString("lblstrategy.number");
            if (!tipMap.containsKey(key)) {
                List<String> values = new ArrayList<>(10);
                values.add(value);
                tipMap.put(key, values);
            } else {
                tipMap.get(key).add(value);
            }
        }
        List<String> tipList = new ArrayList<>(tipMap.size());
        for (Map.Entry<String, List<String>> entry : tipMap.entrySet()) {
            // Each message names the field through numberNameMap and quotes the strategy numbers,
            // e.g. S1 and S2 become "S1","S2".
            String tip = String.format(Locale.ROOT, ResManager.loadKDString("%1$s：已在打标策略%2$s中设置了此维度的打标范围，不允许删除。", "LblObjConfigEditPlugin_5", HRMP_HRCS_FORMPLUGIN),
                    numberNameMap.get(entry.getKey()), "\"" + String.join("\",\"", entry.getValue()) + "\"");
            tipList.add(tip);
        }
        // One blocked field gives a plain tip; several give a confirm box whose counts use the
        // number of blocked fields, e.g. 5 selected rows with 2 blocked fields give 5, 3 and 2.
        // Either way false is returned and the caller cancels the whole deletion.
        if (tipList.size() == 1) {
            this.getView().showTipNotification(tipList.get(0));
        } else {
            int total = selectedCollection.size();
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("共%1$s条数据，删除成功%2$s条，失败%3$s条", "LblObjConfigEditPlugin_6", HRMP_HRCS_FORMPLUGIN), total, total - tipList.size(), tipList.size());
            this.getView().showConfirm(msg, String.join("\r\n", tipList), MessageBoxOptions.OKCancel, ConfirmTypes.Save, null, null);
        }
        return false;
    }

    /**
     * A null collection returns before the model is touched.
     */
    private void setFieldEntry(ListSelectedRowCollection selectedRows, String entryName) {
        if (null == selectedRows) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The row writes happen between beginInit and endInit, and the grid is refreshed with
        // updateView only after endInit.
        model.beginInit();
        // New rows are appended after the existing ones: with 2 rows already and 3 picked, rows 2,
        // 3 and 4 are created and the fill methods start writing at index 2.
        int idx = this.getModel().getEntryEntity(entryName).size();
        // getIdMap reads the page cache, so this needs afterBindData to have cached the dimension
        // list.
        Map<String, LabelDimensionInfo> idMap = getIdMap();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            if (KEY_ENTITY_CONDITION.equals(entryName)) {
                model.batchCreateNewEntryRow(entryName, selectedRows.size());
                createRule(model, idx, selectedRows, idMap);
            } else if (KEY_ENTITY_MANUAL.equals(entryName)) {
                model.batchCreateNewEntryRow(entryName, selectedRows.size());
                createManual(model, idx, selectedRows, idMap);
            } else {
                model.batchCreateNewEntryRow(entryName, selectedRows.size());
                createDisplay(model, idx, selectedRows, idMap);
            }
        }
        model.endInit();
        getView().updateView(entryName);
    }

    /**
     * 规则打标
     *
     * @param model        模型数据
     * @param startIdx     起始行
     * @param selectedRows 字段信息
     */
    private void createRule(AbstractFormDataModel model, int startIdx, ListSelectedRowCollection selectedRows,Map<String, LabelDimensionInfo> idMap) {
        // Writes picker row i into grid row startIdx + i, copying the picker's primary key into
        // ruleid, which getSelectedDimIds reads later, and the field, entity and alias data from
        // the matching dimension info. The alias and field number written here form the keys
        // checkDelete queries with.
        for (int i = 0; i < selectedRows.size(); i++) {
            int idx = startIdx + i;
            ListSelectedRow row = selectedRows.get(i);
            LabelDimensionInfo labelDimensionInfo = idMap.get(row.getPrimaryKeyValue().toString());
            model.setValue("ruleid", row.getPrimaryKeyValue(), idx);
            model.setValue("rulefieldnumber", labelDimensionInfo.getNumber(), idx);
            model.setValue("rulefieldname", labelDimensionInfo.getName(), idx);
            model.setValue("ruleentityname", labelDimensionInfo.getEntityName(), idx);
            model.setValue("ruleentitynumber", labelDimensionInfo.getEntityNumber(), idx);
            model.setValue("ruleentitynumberalias", labelDimensionInfo.getEntityNumberAlias(), idx);
        }
    }

    /**
     * 手动打标
     *
     * @param model        模型数据
     * @param startIdx     起始行
     * @param selectedRows 字段信息
     */
    private void createManual(AbstractFormDataModel model, int startIdx, ListSelectedRowCollection selectedRows,Map<String, LabelDimensionInfo> idMap) {
        // Same mapping as createRule for the manual grid; manualentitynumberalias is what the save
        // check compares with the main entity.
        for (int i = 0; i < selectedRows.size(); i++) {
            int idx = startIdx + i;
            ListSelectedRow row = selectedRows.get(i);
            LabelDimensionInfo labelDimensionInfo = idMap.get(row.getPrimaryKeyValue().toString());
            model.setValue("manualid", row.getPrimaryKeyValue(), idx);
            model.setValue("manualfieldnumber", labelDimensionInfo.getNumber(), idx);
            model.setValue("manualfieldname", labelDimensionInfo.getName(), idx);
            model.setValue("manualentityname", labelDimensionInfo.getEntityName(), idx);
            model.setValue("manualentitynumber", labelDimensionInfo.getEntityNumber(), idx);
            model.setValue("manualentitynumberalias", labelDimensionInfo.getEntityNumberAlias(), idx);
        }
    }
    /**
     * 命中结果查看页
     *
     * @param model        模型数据
     * @param startIdx     起始行
     * @param selectedRows 字段信息
     */
    private void createDisplay(AbstractFormDataModel model, int startIdx, ListSelectedRowCollection selectedRows,Map<String, LabelDimensionInfo> idMap) {
        // Locks the field number cell of rows already flagged default before the new rows, which
        // get no default flag here, are filled.
        setDefaultColumnReadOnly();
        for (int i = 0; i < selectedRows.size(); i++) {
            int idx = startIdx + i;
            ListSelectedRow row = selectedRows.get(i);
            LabelDimensionInfo labelDimensionInfo = idMap.get(row.getPrimaryKeyValue().toString());
            // displayentitynumberalias is what the save check compares with the main entity.
            model.setValue("displayid", row.getPrimaryKeyValue(), idx);
            model.setValue("displayfieldnumber", labelDimensionInfo.getNumber(), idx);
            model.setValue("displayfieldname", labelDimensionInfo.getName(), idx);
            model.setValue("displayentityname", labelDimensionInfo.getEntityName(), idx);
            model.setValue("displayentitynumber", labelDimensionInfo.getEntityNumber(), idx);
            model.setValue("displayentitynumberalias", labelDimensionInfo.getEntityNumberAlias(), idx);
        }
    }

    // 列表删除触发事件
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // The entry property name identifies which grid the delete came from.
        String entityKey = e.getEntryProp().getName();
        DynamicObjectCollection selectedCollection = getSelectedDynamicObjectCollection(entityKey);
        // Default display rows are protected only while manual labelling is checked; otherwise
        // display deletions pass with no check. If any selected row is default, the whole deletion
        // is cancelled and their names are listed.
        if (KEY_ENTITY_DISPLAY.equals(entityKey) && getModel().getDataEntity().getBoolean(AP_MANUAL_LABEL)) {
            List<String> fields = selectedCollection.stream().filter(dy -> IS_DEFAULT_TRUE.equals(dy.get(KEY_ENTITY_IS_DEFAULT)))
                    .map(dy -> dy.getString(DISPLAY_FIELD_NAME)).collect(Collectors.toList());
            if (fields.size() > 0) {
                e.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("默认展示字段\"%s\"不允许删除。", "LblObjConfigEditPlugin_2", HRMP_HRCS_FORMPLUGIN,
                        String.join("\"、\"", fields)));
            }
        } else if (KEY_ENTITY_CONDITION.equals(entityKey) && !checkDelete(selectedCollection)) {
            // Condition rows referenced by a stored strategy block the whole deletion; the manual
            // grid gets no check here.
            e.setCancel(true);
        }
    }

    /**
     * Maps the grid's selected row indexes onto the entry collection, in the order the grid
     * reports them, collecting those rows into a new collection.
     */
    private DynamicObjectCollection getSelectedDynamicObjectCollection(String entryEntity) {
        DynamicObjectCollection coll = new DynamicObjectCollection();
        EntryGrid grid = this.getView().getControl(entryEntity);
        DynamicObjectCollection displayRows = getEntityRows(entryEntity);
        for (int row : grid.getSelectRows()) {
            coll.add(displayRows.get(row));
        }
        return coll;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a form opened with a labelObjectId parameter, whose label object has no saved
        // config yet and is found by id, is prefilled.
        Object objectId = getView().getFormShowParameter().getCustomParam("labelObjectId");
        if (objectId != null) {
            Long labelObjectId = (Long) objectId;
            DynamicObject lblObjConfig = LabelObjectServiceHelper.getLblObjConfig(labelObjectId);
            DynamicObject[] lblObjects = LabelObjectServiceHelper.getLabelObjectsByFilter(new QFilter("id", "=", labelObjectId));
            if (lblObjConfig == null && lblObjects != null && lblObjects.length > 0) {
                // The config takes the label object's id as its own id and also references the
                // object through labelobjectid.
                this.getModel().setValue("id", labelObjectId);
                this.getModel().setValue("number", lblObjects[0].get("number"));
                this.getModel().setValue("name", lblObjects[0].get("name"));
                this.getModel().setValue(KEY_LABEL_OBJECT, labelObjectId);
                // 新增时默认展示信息
                addDisplayRows();
                // Locks the field number cells of the default rows just added.
                setDefaultColumnReadOnly();
            }
        }
    }

    // 加载数据触发事件
    @Override
    public void afterLoadData(final EventObject e) {
        // 加载默认表格字段只读
        setDefaultColumnReadOnly();
        // advconap is shown only while the manual label flag is set; propertyChanged keeps it in
        // step afterwards.
        this.getView().setVisible(this.getModel().getDataEntity().getBoolean(AP_MANUAL_LABEL),"advconap");
    }
    
    // 默认字段只读
    private void setDefaultColumnReadOnly() {
        DynamicObjectCollection displayRows = getEntityRows(KEY_ENTITY_DISPLAY);
        if (displayRows == null) {
            return;
        }
        // Only the displayfieldnumber cell of rows whose isdefault equals "1" is disabled; other
        // rows keep their current state.
        for (int idx = 0; idx < displayRows.getRowCount(); idx++) {
            if (IS_DEFAULT_TRUE.equals(displayRows.get(idx).get(KEY_ENTITY_IS_DEFAULT))) {
                this.getView().setEnable(false, idx, new String[]{DISPLAY_FIELD_NUMBER});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String changeKey = args.getProperty().getName();
        // Reads the first change set entry's new value, later cast to Boolean for the manual label
        // flag.
        Object newValue = args.getChangeSet()[0].getNewValue();
        if (AP_MANUAL_LABEL.equals(changeKey)) {
            if((Boolean) newValue) {
                // Turning manual labelling on inserts a "LabelPerson" row at index 2, flags it
                // default and locks its field number cell, so it is protected like the rows
                // addDisplayRows creates.
                getModel().insertEntryRow(KEY_ENTITY_DISPLAY, 2);
                getModel().setValue(DISPLAY_FIELD_NUMBER, "LabelPerson", 2);
                getModel().setValue(DISPLAY_FIELD_NAME, ResManager.loadKDString("打标人", "LblObjConfigEditPlugin_12", HRMP_HRCS_FORMPLUGIN), 2);
                getModel().setValue(KEY_ENTITY_IS_DEFAULT, IS_DEFAULT_TRUE, 2);
                this.getView().setEnable(false, 2, new String[]{DISPLAY_FIELD_NUMBER});
            }else {
                DynamicObjectCollection displayRows = getEntityRows(KEY_ENTITY_DISPLAY);
                // Turning it off removes every "LabelPerson" row; seq is 1-based, so one is
                // subtracted to get the row index, e.g. seq 3 becomes index 2.
                List<Integer> seq = displayRows.stream().filter(dy ->"LabelPerson".equals(dy.getString(DISPLAY_FIELD_NUMBER)))
                        .map(dy -> dy.getInt("seq")).collect(Collectors.toList());
                int[] indexes = new int[seq.size()];
                for(int i = 0;i<seq.size();i++) {
                    indexes[i]=seq.get(i)-1;
                }
                getModel().deleteEntryRows(KEY_ENTITY_DISPLAY,indexes);
                // 删除后取消选中状态
                EntryGrid grid = getView().getControl(KEY_ENTITY_DISPLAY);
                grid.setStopSelectRow(false);
                getModel().setEntryCurrentRowIndex(KEY_ENTITY_DISPLAY,0);
                grid.selectRows(-1);
            }
            this.getView().setVisible((Boolean) newValue, new String[]{"advconap"});
        }
    }

    /**
     * 新增时增加默认展示字段（非手动打标时不添加打标人字段）
     */
    private void addDisplayRows() {
        // Default display fields are the label field rows whose labelobjectid is 0, taken in
        // ascending id order.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME_LABEL_FIELD);
        DynamicObject[] lblFields = serviceHelper.query("id,fieldname,fieldalias",
                new QFilter[]{new QFilter("labelobjectid", "=", 0)}, "id asc");
        // 数据没有就不用加了
        if (lblFields == null || lblFields.length == 0) {
            return;
        }
        DynamicObjectCollection displayRows = getEntityRows(KEY_ENTITY_DISPLAY);
        for (DynamicObject lblField : lblFields) {
            // 非手动打标，不默认添加打标人字段
            if (!getModel().getDataEntity().getBoolean(AP_MANUAL_LABEL) && 3L == lblField.getLong("id")) {
                break;
            }
            DynamicObject defaultFieldRow = displayRows.addNew();
            // Each added row is marked business-changed, with flag array {1}, before its values
            // are set.
            defaultFieldRow.getDataEntityState().setBizChanged(true);
            defaultFieldRow.getDataEntityState().setBizChangeFlags(new long[]{1});
            // The row gets the field alias as number, the localized field name, the default flag
            // "1", and the source field id in dispcolumnid.
            defaultFieldRow.set(DISPLAY_FIELD_NUMBER, lblField.getString("fieldalias"));
            defaultFieldRow.set(DISPLAY_FIELD_NAME, lblField.getLocaleString("fieldname"));
            defaultFieldRow.set(KEY_ENTITY_IS_DEFAULT, IS_DEFAULT_TRUE);
            defaultFieldRow.set("dispcolumnid", lblField.getLong("id"));
        }
    }

    private DynamicObjectCollection getEntityRows(String entityKey) {
        return getModel().getEntryEntity(entityKey);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs only when labelObjectId is passed; otherwise this form writes neither page cache
        // entry that the picker, row filling and save check read.
        Long objectId = (Long) this.getView().getFormShowParameter().getCustomParam("labelObjectId");
        if (objectId != null) {
            LabelService labelService = new LabelService();
            List<JoinEntityCommonBo> joinEntityCommonBoList = labelService.getJoinEntityCommonBoList(objectId);
            List<FieldTreeNode> fieldTreeNodeList = new ArrayList<>(10);
            FieldDefineService service = new FieldDefineService();
            String mainEntityAlias = null;
            for (JoinEntityCommonBo joinEntityCommonBo : joinEntityCommonBoList) {
                // Builds one tree node per joined entity, with a flag telling whether the entity
                // is the main one, then lets replaceTitle adjust it.
                FieldTreeNode entityFiledBo = service.getEntityFiledBo(joinEntityCommonBo.getEntityNumber(), joinEntityCommonBo.getEntityAlias(), "main".equals(joinEntityCommonBo.getType()), null);
                service.replaceTitle(joinEntityCommonBo, entityFiledBo);
                // For the main entity, its alias is kept for the name lookups below and its node
                // number and name are cached as the main entity entry.
                if ("main".equals(joinEntityCommonBo.getType())) {
                    mainEntityAlias = joinEntityCommonBo.getEntityAlias();
                    ValueMapItem item = new ValueMapItem();
                    item.setValue(entityFiledBo.getNumber());
                    item.setName(entityFiledBo.getName());
                    getPageCache().put(MAIN_ENTITY_ALIAS, SerializationUtils.toJsonString(item));
                }
                fieldTreeNodeList.add(entityFiledBo);
            }
            List<LabelEntityInfo> labelEntityInfos = getLabelEntityInfo(fieldTreeNodeList);
            DynamicObjectCollection conditionEntry = getModel().getEntryEntity(KEY_ENTITY_CONDITION);
            DynamicObjectCollection manualEntry = getModel().getEntryEntity(KEY_ENTITY_MANUAL);
            DynamicObjectCollection displayEntry = getModel().getEntryEntity(KEY_ENTITY_DISPLAY);
            // Maps each field alias in the tree to its entity name, used to refill the entity name
            // column of every grid row.
            Map<String, String> entityNameMap = getEntityNameMap(fieldTreeNodeList);
            for (DynamicObject dynamicObject : conditionEntry) {
                String entityAlias = dynamicObject.getString("ruleentitynumberalias");
                String filedAlias;
                // A main-entity row uses its bare field number as key, any other row entity alias
                // plus "." plus field number, e.g. "dept" and "name" give "dept.name"; a key
                // absent from the map sets the name to null.
                if(HRStringUtils.equals(entityAlias, mainEntityAlias)) {
                    filedAlias = dynamicObject.getString("rulefieldnumber");
                }else {
                    filedAlias =entityAlias + "." + dynamicObject.getString("rulefieldnumber");
                }
                dynamicObject.set("ruleentityname", entityNameMap.get(filedAlias));
            }
            for (DynamicObject dynamicObject : manualEntry) {
                String entityAlias = dynamicObject.getString("manualentitynumberalias");
                String filedAlias;
                if(HRStringUtils.equals(entityAlias, mainEntityAlias)) {
                    filedAlias = dynamicObject.getString("manualfieldnumber");
                }else {
                    filedAlias =entityAlias + "." + dynamicObject.getString("manualfieldnumber");
                }
                dynamicObject.set("manualentityname", entityNameMap.get(filedAlias));
            }
            for (DynamicObject dynamicObject : displayEntry) {
                String entityAlias = dynamicObject.getString("displayentitynumberalias");
                String filedAlias;
                if(HRStringUtils.equals(entityAlias, mainEntityAlias)) {
                    filedAlias = dynamicObject.getString("displayfieldnumber");
                }else {
                    filedAlias =entityAlias + "." + dynamicObject.getString("displayfieldnumber");
                }
                dynamicObject.set("displayentityname", entityNameMap.get(filedAlias));
            }
            this.getView().updateView(KEY_ENTITY_CONDITION);
            this.getView().updateView(KEY_ENTITY_MANUAL);
            this.getView().updateView(KEY_ENTITY_DISPLAY);
            // Clears the changed flag so the entity names filled in above do not leave the form
            // marked modified.
            this.getModel().setDataChanged(false);
            // Caches the dimension list that getIdMap and the picker read later.
            this.getPageCache().put(LABEL_ENTITY_INFO, SerializationUtils.toJsonString(labelEntityInfos));
        }
    }

    private List<LabelEntityInfo> getLabelEntityInfo(List<FieldTreeNode> fieldTreeNodeList) {
        // One entity info per top-level tree node, named with the node's title; its dimensions
        // come from a depth-first walk of its children, and a node with no children gets no
        // dimension list.
        List<LabelEntityInfo> labelEntityInfos = new ArrayList<>(fieldTreeNodeList.size());
        for (FieldTreeNode fieldTreeNode : fieldTreeNodeList) {
            LabelEntityInfo labelEntityInfo = new LabelEntityInfo();
            labelEntityInfo.setEntityName(fieldTreeNode.getTitle());
            labelEntityInfo.setEntityNumber(fieldTreeNode.getNumber());
            if (!CollectionUtils.isEmpty(fieldTreeNode.getChildren())) {
                List<LabelDimensionInfo> dimensions = new ArrayList<>(fieldTreeNode.getChildren().size());
                for (FieldTreeNode node : fieldTreeNode.getChildren()) {
                    genLabelDimensionInfo(node, dimensions);
                }
                labelEntityInfo.setDimensions(dimensions);
            }
            labelEntityInfos.add(labelEntityInfo);
        }
        return labelEntityInfos;
    }

    private String getEntityAlias(String fieldAlias, String entityNumber) {
        // When the field alias contains the marker character, the text before the first "." is the
        // entity alias; otherwise the entity number is used as alias.
        return fieldAlias.contains("δ") ? fieldAlias.substring(0, fieldAlias.indexOf('.')) : entityNumber;
    }

    private void genLabelDimensionInfo(FieldTreeNode fieldTreeNode, List<LabelDimensionInfo> dimensions) {
        // A sub-entry node is dropped together with its whole subtree.
        if(fieldTreeNode.getSubEntry()) {
            return ;
        }
        if (fieldTreeNode.getField() && !fieldTreeNode.getLabelIgnore()) {
            LabelDimensionInfo labelDimensionInfo = new LabelDimensionInfo();
            // The dimension id is the node key's hashCode widened to long, so it can be negative;
            // getIdMap and the picker rows are matched on its string form.
            labelDimensionInfo.setId((long) fieldTreeNode.getKey().hashCode());
            labelDimensionInfo.setName(fieldTreeNode.getName());
            // Removes every occurrence of the entity number plus "." from the field path: entity
            // "emp" and path "emp.name" give number "name".
            labelDimensionInfo.setNumber(fieldTreeNode.getFieldPath().replace(fieldTreeNode.getEntityNumber() + ".", ""));
            labelDimensionInfo.setEntityName(new LocaleString(fieldTreeNode.getEntityName()));
            labelDimensionInfo.setEntityNumber(fieldTreeNode.getEntityNumber());
            labelDimensionInfo.setEntityNumberAlias(getEntityAlias(fieldTreeNode.getFieldAlias(), fieldTreeNode.getEntityNumber()));
            labelDimensionInfo.setControlProp(fieldTreeNode.getControlProp());
            dimensions.add(labelDimensionInfo);
        }
        // Children are walked even when the node itself is a field, so nested fields are collected
        // too.
        if (!CollectionUtils.isEmpty(fieldTreeNode.getChildren())) {
            for (FieldTreeNode node : fieldTreeNode.getChildren()) {
                genLabelDimensionInfo(node, dimensions);
            }
        }
    }

    private Map<String, String> getEntityNameMap(List<FieldTreeNode> fieldTreeNodeList) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(fieldTreeNodeList.size());
        for (FieldTreeNode fieldTreeNode : fieldTreeNodeList) {
            addName(map, fieldTreeNode);
        }
        return map;
    }

    private void addName(Map<String, String> map, FieldTreeNode fieldTreeNode) {
        // Unlike genLabelDimensionInfo, this walk keeps sub-entry nodes and ignored fields, so
        // every field node's alias is mapped; a later node with the same alias replaces the
        // earlier one.
        if(fieldTreeNode.getField()) {
            map.put(fieldTreeNode.getFieldAlias(), fieldTreeNode.getEntityName());
        }
        List<FieldTreeNode> children = fieldTreeNode.getChildren();
        if(!CollectionUtils.isEmpty(children)) {
            for (FieldTreeNode child : children) {
                addName(map, child);
            }
        }
    }
}
