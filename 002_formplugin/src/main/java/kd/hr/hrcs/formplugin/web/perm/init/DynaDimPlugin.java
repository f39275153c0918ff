/*
 * Shows a permission initialization record as a read-only grid whose columns depend on the
 * dimensions stored in that record. When the form is opened with a "recordId" custom parameter,
 * three hooks share the same column layout. loadCustomControlMetas sends the column metadata to
 * the client, getEntityType registers one text property per column on a cloned entity type, and
 * beforeBindData adds the runtime controls to the "userdimentrymodel" grid and fills it. Filling
 * first writes the fixed columns for every row in one batch, then sets the dimension cells row by
 * row. Without a recordId each hook keeps its inherited behaviour.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

@ExcludeFromJacocoGeneratedReport
public class DynaDimPlugin extends HRDynamicFormBasePlugin {

    private final static Log LOGGER = LogFactory.getLog(DynaDimPlugin.class);

    /**
     * Sends the client the dynamic column layout of the grid. An empty recordId returns early, so
     * the grid keeps only its designed columns.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {

        super.loadCustomControlMetas(args);
        FormShowParameter parameter = (FormShowParameter) args.getSource();
        Map<String, Object> customParams = parameter.getCustomParams();
        String recordId = (String) customParams.get("recordId");
        if (HRStringUtils.isEmpty(recordId)) {
            return;
        }
        EntryAp entryAp = createEntryAp(recordId);

        // The "id" must equal the grid key "userdimentrymodel" so that the "columns" built from
        // the EntryAp are applied to that grid.
        Map<String, Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id", "userdimentrymodel");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    /**
     * Supplies an entity type that has a property for every dynamic column. Properties are
     * registered on a clone of the original type, and the clone is then handed back as the new
     * entity type.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {

        String recordId = (String) getView().getFormShowParameter().getCustomParam("recordId");
        if (HRStringUtils.isEmpty(recordId)) {
            super.getEntityType(args);
        } else {
            // 字动态增加列，需重写方法
            MainEntityType oldMainType = args.getOriginalEntityType();

            MainEntityType newMainType = null;
            try {
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException cloneNotSupportedException) {
                LOGGER.error(cloneNotSupportedException.getMessage());
            }
            registerEntityType(newMainType, recordId);
            args.setNewEntityType(newMainType);

        }
    }

    /**
     * Adds the runtime field controls to the grid and indexes them before paintInitData runs, so
     * the values set during filling can be matched to the added columns by key.
     */
    @Override
    public void beforeBindData(EventObject evt) {

        super.beforeBindData(evt);

        String recordId = (String) getView().getFormShowParameter().getCustomParam("recordId");

        if (HRStringUtils.isNotEmpty(recordId)) {
            EntryAp entryAp = createEntryAp(recordId);
            IFormView formView = this.getView();
            EntryGrid entryGrid = (EntryGrid) formView.getControl("userdimentrymodel");
            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
            entryGrid.getItems().addAll(fieldEdits);
            getView().createControlIndex(entryGrid.getItems());

            // 填充数据
            paintInitData(recordId);
        }
    }

    /**
     * 查询初始化记录并填充维度和维度值
     *
     * @param recordId 初始化记录id
     */
    private void paintInitData(String recordId) {

        // Loads the initialization record by id and passes it to paintDimEntry, which fills both
        // the fixed and the dimension columns.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject initRecord = serviceHelper.queryOne(recordId);
        paintDimEntry(initRecord);
    }

    /**
     * Fills one grid row per "userdimentry" row. Per-row dimension data goes into three parallel
     * lists: dimValList, otDimValList and isAllDimValList. Index i in each list belongs to grid
     * row i because rows are appended in the same loop order. allDimValList merges value ids
     * across all rows so that display names can be resolved in one call later.
     */
    private void paintDimEntry(DynamicObject initRecord) {

        // 获取维度
        DynamicObjectCollection dimCol = initRecord.getDynamicObjectCollection("userdimentry");
        // 初始化表体数据的设置器
        TableValueSetter dimValueSetter = new TableValueSetter(new String[]{"dim_usermodel", "dim_fileorgmodel", "dim_rolemodel", "dim_customenablemodel", "dim_bucafuncmodel", "dim_orgrangemodel", "dim_validstartmodel", "dim_validendmodel"});
        // Values are written inside beginInit/endInit; the same bracket is used again in
        // paintDynaDimCols.
        getModel().beginInit();

        List<Map<Long, List<String>>> dimValList = new ArrayList<>(10);
        Map<Long, List<String>> allDimValList = new HashMap<>(16);
        List<Map<String, List<String>>> otDimValList = new ArrayList<>(10);
        List<List<String>> isAllDimValList = new ArrayList<>(10);
        Map<String, String> customizableInfo = new HashMap<>(2);
        // Maps the stored "dim_customenable" code to display text. "0" shows the role-range text
        // and "1" the custom-range text; any other code leaves the cell null.
        customizableInfo.put("0", ResManager.loadKDString("与角色范围一致", "DynaDimPlugin_10", "hrmp-hrcs-formplugin"));
        customizableInfo.put("1", ResManager.loadKDString("自定义范围", "DynaDimPlugin_11", "hrmp-hrcs-formplugin"));

        // 所有的职能类型
        Map<Long, String> bucaFuncNames = queryAllBucaFuncNames();
        for (DynamicObject dimRow : dimCol) {
            String userName = dimRow.getString("dim_user.name");
            String orgName = dimRow.getString("dim_fileorg.name");
            String roleName = dimRow.getString("dim_role.name");
            // A function id that is not in the lookup shows as a single space instead of a name.
            String buName = bucaFuncNames.getOrDefault(dimRow.getLong("dim_bucafunc.id"), " ");
            DynamicObjectCollection orgRange = dimRow.getDynamicObjectCollection("dim_orgrange");
            // Joins the names of the non-empty org range references with ";". For example, two
            // referenced organizations A and B give "A;B".
            String orgRangeInfo = orgRange.stream()
                    .filter(it -> !ObjectUtils.isEmpty(it.getDynamicObject("fbasedataid")))
                    .map(it -> it.getString("fbasedataid.name"))
                    .collect(Collectors.joining(";"));
            String validStart = dimRow.getString("dim_validstart");
            String validEnd = dimRow.getString("dim_validend");
            // The order of the values must match the field order given to the TableValueSetter
            // above.
            dimValueSetter.addRow(new Object[]{
                    userName, orgName, roleName,
                    customizableInfo.get(dimRow.getString("dim_customenable")),
                    buName, orgRangeInfo,
                    HRStringUtils.isNotEmpty(validStart) ? validStart.substring(0, 10) : validStart,
                    HRStringUtils.isNotEmpty(validEnd) ? validEnd.substring(0, 10) : validEnd});

            // 获取维度值的数据
            DynamicObjectCollection dimValCol = dimRow.getDynamicObjectCollection("userdimvalueentry");
            Map<Long, List<String>> temp = new HashMap<>(16);
            Map<String, List<String>> tempOt = new HashMap<>(16);
            List<String> isAllTemp = new ArrayList<>(dimValCol.size());
            for (DynamicObject dimVal : dimValCol) {
                Long dimId = dimVal.getLong("dim_dimension.id");
                String dimValId = dimVal.getString("dim_dimval");
                String datasource = dimVal.getString("dim_dimension.datasource");
                boolean isAll = dimVal.getBoolean("dim_isall");
                // A dimension marked "all" only records its id, which is later used as the column
                // key for the text "ALL"; its individual value ids are not collected.
                if (isAll) {
                    isAllTemp.add(String.valueOf(dimId));
                } else {
                    // Groups value ids by dimension id for this row. For example, two values of
                    // dimension 100 give {100=[v1, v2]}.
                    List<String> vals = temp.get(dimId);
                    if (null == vals) {
                        vals = new ArrayList<>(10);
                        vals.add(dimValId);
                        temp.put(dimId, vals);
                    } else {
                        vals.add(dimValId);
                    }

                    // Org-team values that have a structure project are also grouped under
                    // "dimId#projectId". For example, dimension 100 with project 7 gives "100#7",
                    // which is the same key queryInitDimensions uses for that column.
                    if (HRStringUtils.equals(datasource, "orgteam")) {
                        String otClassId = dimVal.getString("dim_structproject.id");

                        if (HRStringUtils.isNotEmpty(otClassId)) {
                            String id = dimId + "#" + otClassId;
                            List<String> values = tempOt.get(id);
                            if (null == values) {
                                values = new ArrayList<>(10);
                                values.add(dimValId);
                                tempOt.put(id, values);
                            } else {
                                values.add(dimValId);
                            }
                        }
                    }
                }
            }

            // Merges this row's values into allDimValList. Lists.newArrayList copies the list, so
            // values added later by other rows do not leak into this row's own map in dimValList.
            for (Map.Entry<Long, List<String>> entry : temp.entrySet()) {
                Long key = entry.getKey();
                List<String> value = entry.getValue();
                List<String> dimVals = allDimValList.get(key);
                if (null == dimVals) {
                    allDimValList.put(key, Lists.newArrayList(value));
                } else {
                    dimVals.addAll(value);
                }
            }
            // The three per-row lists are appended only once per row, which keeps the index
            // aligned with the grid row created by the batch below.
            dimValList.add(temp);
            otDimValList.add(tempOt);
            isAllDimValList.add(isAllTemp);
        }

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Creates every row at once from the setter. The dimension cells are filled afterwards by
        // row index.
        model.batchCreateNewEntryRow("userdimentrymodel", dimValueSetter);
        getModel().endInit();
        LOGGER.info("allDimValList = {},  dimValList = {}, otDimValList = {} ", allDimValList, dimValList, otDimValList);
        paintDynaDimCols(allDimValList, dimValList, otDimValList, isAllDimValList);
    }

    /**
     * 动态生成维度列
     *
     * @param allDimValList 所有维度值的ids
     * @param dimValList    选择的维度值的id
     */
    private void paintDynaDimCols(Map<Long, List<String>> allDimValList, List<Map<Long, List<String>>> dimValList,
                                  List<Map<String, List<String>>> otDimValList,
                                  List<List<String>> isAllDimValList) {

        // Resolves value ids to display data per dimension id. Only the key of each Pair is shown,
        // so a value id with no entry in the result is dropped from the cell.
        Map<Long, Map<String, Pair<String, String>>> allDimInfo = PermInitServiceHelper.structDimInfo(allDimValList);
        getModel().beginInit();
        String separator = ";";
        // 是否是所有值
        for (int index = 0; index < dimValList.size(); index++) {
            Map<Long, List<String>> valMap = dimValList.get(index);
            Map<String, List<String>> otValMap = otDimValList.get(index);
            int finalIndex = index;
            // Writes "ALL" into each dimension column that this row selected completely.
            // finalIndex exists because the lambda needs an effectively final index.
            isAllDimValList.get(index).forEach(it -> getModel().setValue(it, "ALL", finalIndex));

            // Dimensions that have org-team entries in this row are skipped by the plain loop
            // below. Their values belong in the "dimId#projectId" columns, not in a column keyed
            // by the bare dimension id.
            List<Long> otDimIds = otValMap.keySet().stream().map(it -> Long.valueOf(it.split("#")[0])).collect(Collectors.toList());
            for (Map.Entry<Long, List<String>> valEntry : valMap.entrySet()) {
                Long dimId = valEntry.getKey();
                Map<String, Pair<String, String>> valInfo = allDimInfo.get(dimId);
                if (!MapUtils.isEmpty(valInfo) && !otDimIds.contains(dimId)) {
                    // Joins the display names of the known ids with ";". For example, ids [a, b]
                    // where only a resolves to "X" give "X".
                    String valStr = valEntry.getValue().stream()
                            .filter(valInfo::containsKey)
                            .map(valInfo::get)
                            .map(Pair::getKey)
                            .collect(Collectors.joining(separator));
                    getModel().setValue(String.valueOf(dimId), valStr, index);
                }
            }

            // Fills each org-team column, keyed "dimId#projectId", for this row. A dimension with
            // no resolved info is skipped.
            for (Map.Entry<String, List<String>> otValEntry : otValMap.entrySet()) {
                String key = otValEntry.getKey();
                String dimIdStr = key.split("#")[0];
                Map<String, Pair<String, String>> valInfo = allDimInfo.get(Long.valueOf(dimIdStr));
                if (MapUtils.isEmpty(valInfo)) {
                    continue;
                }

                String valStr = otValEntry.getValue().stream()
                        .filter(valInfo::containsKey)
                        .map(valInfo::get)
                        .map(Pair::getKey)
                        .collect(Collectors.joining(separator));
                getModel().setValue(key, valStr, index);
            }
        }

        getModel().endInit();
    }

    /**
     * 创建需要展示的列
     */
    private EntryAp createEntryAp(String recordId) {

        // Column order is fixed here: the regular columns in buildRegularColInfo order, then one
        // group per org-team dimension, then the other dimensions in map iteration order.
        // loadCustomControlMetas and beforeBindData each call this method, so the record is
        // queried on every call.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(true);

        Map<String, String> dimensionInfos = new HashMap<>(16);
        Map<String, Map<String, String>> orgTeamDimInfo = new HashMap<>(16);
        queryInitDimensions(recordId, dimensionInfos, orgTeamDimInfo);

        HRBaseServiceHelper initRecord = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordItem = initRecord.queryOne(recordId);

        DynamicObjectCollection userDimCol = recordItem.getDynamicObjectCollection("userdimentry");
        // hasOrg is true if at least one row has an org range entry. When it is false, the org
        // range column is added but hidden.
        boolean hasOrg = userDimCol.stream().anyMatch(it -> it.getDynamicObjectCollection("dim_orgrange").size() > 0);
        Map<String, String> regularColInfo = buildRegularColInfo();
        dynaAddColumn(entryAp, regularColInfo, hasOrg);
        createOtDim(entryAp, orgTeamDimInfo);
        dynaAddColumn(entryAp, dimensionInfos);

        return entryAp;
    }

    /**
     * 组织架构维度
     */
    private void createOtDim(EntryAp entryAp, Map<String, Map<String, String>> orgTeamDimInfo) {

        // Adds one column group per org-team dimension. The group key is "dimId#dimName", and each
        // sub-column is keyed "dimId#projectId" and titled with the project name.
        if (MapUtils.isEmpty(orgTeamDimInfo)) {
            return;
        }

        for (Map.Entry<String, Map<String, String>> dimEntry : orgTeamDimInfo.entrySet()) {

            String key = dimEntry.getKey();
            String[] dimInfos = key.split("#");
            EntryFieldGroupAp otFieldGroupAp = new EntryFieldGroupAp();
            otFieldGroupAp.setId(key);
            otFieldGroupAp.setKey(key);
            // The group title is the second "#"-separated part of the key, which is the dimension
            // name stored by queryInitDimensions.
            otFieldGroupAp.setName(new LocaleString(dimInfos[1]));

            Map<String, String> otMap = dimEntry.getValue();
            for (Map.Entry<String, String> otEntry : otMap.entrySet()) {
                String otKey = otEntry.getKey();
                EntryFieldAp textFieldAp = createTextFieldAp(otKey, otEntry.getValue());
                otFieldGroupAp.getItems().add(textFieldAp);
            }
            entryAp.getItems().add(otFieldGroupAp);
        }
    }

    /**
     * 创建字段
     */
    private EntryFieldAp createTextFieldAp(String key, String name) {
        // Uses one key as the control id, the control key and the field key. This is what lets
        // setValue and registerEntityType address the column by that same string.
        EntryFieldAp apMat = new EntryFieldAp();
        apMat.setId(key);
        apMat.setKey(key);
        LocaleString localeName = new LocaleString(name);
        apMat.setName(localeName);

        TextField textField = new TextField();
        textField.setKey(key);
        textField.setId(key);
        textField.setName(localeName);
        apMat.setField(textField);

        return apMat;
    }

    /**
     * 动态增加列
     */
    private void dynaAddColumn(EntryAp entryAp, Map<String, String> dimInfo) {

        // Adds one plain text column per non-org-team dimension, keyed by the dimension id string
        // and titled with its name.
        for (Map.Entry<String, String> dim : dimInfo.entrySet()) {

            String key = dim.getKey();
            String name = dim.getValue();
            EntryFieldAp apMat = createTextFieldAp(key, name);
            entryAp.getItems().add(apMat);
        }
    }

    /**
     * 动态增加列
     */
    private void dynaAddColumn(EntryAp entryAp, Map<String, String> dimInfo, boolean hasOrg) {
        // Adds the regular columns with visibility rules. The two validity columns are hidden when
        // validity-time control is off, and the org range column is hidden when no row has an org
        // range.
        for (Map.Entry<String, String> dim : dimInfo.entrySet()) {

            String key = dim.getKey();
            String name = dim.getValue();
            EntryFieldAp apMat = createTextFieldAp(key, name);
            //是否启用有效期控制
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            if ((HRStringUtils.equals("dim_validstartmodel", key) || HRStringUtils.equals("dim_validendmodel", key)) && !enableValidateTime) {
                apMat.setInvisible(true);
            }
            if (HRStringUtils.equals("dim_orgrangemodel", key) && !hasOrg) {
                apMat.setInvisible(true);
            }

            entryAp.getItems().add(apMat);
        }
    }

    /**
     * 为动态列注册属性
     */
    private void registerEntityType(MainEntityType newMainType, String recordId) {

        // Registers a text property for every column that createEntryAp builds: the regular
        // columns, each org-team sub-column and each plain dimension. A column without a
        // registered property could not hold values set by key.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("userdimentrymodel");

        Map<String, String> regularColInfo = buildRegularColInfo();

        regularColInfo.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));

        Map<String, String> dynaDimInfos = new HashMap<>(16);
        Map<String, Map<String, String>> orgTeamDimInfo = new HashMap<>(16);
        // Reads the dimension column info through the page cache instead of querying the record
        // directly.
        getInitDims(recordId, dynaDimInfos, orgTeamDimInfo);

        for (Map<String, String> otMap : orgTeamDimInfo.values()) {
            otMap.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
        }

        dynaDimInfos.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
    }

    /**
     * Fills both maps from the page cache under "recordId#dynaDimInfos" and
     * "recordId#orgTeamDimInfo". The cache is used only when both entries are non-empty; otherwise
     * both maps are rebuilt from the record and both entries are stored again.
     */
    private void getInitDims(String recordId, Map<String, String> dynaDimInfos, Map<String, Map<String, String>> orgTeamDimInfo) {
        IPageCache pageCache = this.getPageCache();
        String dynaDimKey = recordId + "#" + "dynaDimInfos";
        String otDimKey = recordId + "#" + "orgTeamDimInfo";
        String dynaDimInfoStr = pageCache.get(dynaDimKey);
        String otDimInfoStr = pageCache.get(otDimKey);
        if (HRStringUtils.isNotEmpty(dynaDimInfoStr) && HRStringUtils.isNotEmpty(otDimInfoStr)) {
            // The JSON is read back as a plain Map, so the nested org-team maps come from the JSON
            // deserializer, not from the Guava factory used when querying.
            dynaDimInfos.putAll(SerializationUtils.fromJsonString(dynaDimInfoStr, Map.class));
            orgTeamDimInfo.putAll(SerializationUtils.fromJsonString(otDimInfoStr, Map.class));
        } else {
            queryInitDimensions(recordId, dynaDimInfos, orgTeamDimInfo);
            pageCache.put(dynaDimKey, SerializationUtils.toJsonString(dynaDimInfos));
            pageCache.put(otDimKey, SerializationUtils.toJsonString(orgTeamDimInfo));
        }
    }

    /**
     * Collects column info from the value entries of every user dimension row, and entries with an
     * empty dimension name are skipped. Non-org-team dimensions map id to name, and a repeated
     * dimension id keeps one entry. Org-team dimensions are grouped under "dimId#dimName", with an
     * inner map of "dimId#projectId" to the project name.
     */
    private void queryInitDimensions(String recordId, Map<String, String> dimInfo, Map<String, Map<String, String>> orgTeamDimInfo) {
        HRBaseServiceHelper initRecord = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordItem = initRecord.queryOne(recordId);
        // 获取所有的维度值
        DynamicObjectCollection userDimCol = recordItem.getDynamicObjectCollection("userdimentry");
        List<DynamicObjectCollection> dimValCol = userDimCol.stream().
                map(rt -> rt.getDynamicObjectCollection("userdimvalueentry")).collect(Collectors.toList());

        // 维度
        for (DynamicObjectCollection col : dimValCol) {
            for (DynamicObject dimRow : col) {
                String dimName = dimRow.getString("dim_dimension.name");
                if (HRStringUtils.isEmpty(dimName)) {
                    continue;
                }
                String datasource = dimRow.getString("dim_dimension.datasource");
                String dimId = dimRow.getString("dim_dimension.id");
                if (!HRStringUtils.equals(datasource, "orgteam")) {
                    dimInfo.put(dimId, dimName);
                } else {

                    // An org-team value without a structure project adds no column.
                    DynamicObject stType = dimRow.getDynamicObject("dim_structproject");
                    if (Objects.nonNull(stType)) {
                        String otId = stType.getString("id");
                        String otName = stType.getString("name");
                        String id = dimId + "#" + dimName;

                        Map<String, String> otMap = orgTeamDimInfo.computeIfAbsent(id, key -> Maps.newHashMapWithExpectedSize(16));
                        otMap.put(dimId + "#" + otId, otName);
                    }
                }
            }
        }
    }

    /**
     * key: id, value:name
     */
    private Map<Long, String> queryAllBucaFuncNames() {

        // An empty QFilter array places no condition, so every function record is loaded and
        // mapped from id to name.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        DynamicObject[] dys = serviceHelper.query(new QFilter[0]);
        return Arrays.stream(dys).collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("name")));
    }

    /**
     * A LinkedHashMap keeps insertion order, and that order becomes the order of the regular
     * columns in the grid. The keys must match the field names given to the TableValueSetter in
     * paintDimEntry.
     */
    private Map<String, String> buildRegularColInfo() {
        Map<String, String> regularColInfo = new LinkedHashMap<>(16);
        regularColInfo.put("dim_usermodel", ResManager.loadKDString("用户", "DynaDimPlugin_2", "hrmp-hrcs-formplugin"));
        regularColInfo.put("dim_fileorgmodel", ResManager.loadKDString("HR管理组织", "DynaDimPlugin_3", "hrmp-hrcs-formplugin"));
        regularColInfo.put("dim_rolemodel", ResManager.loadKDString("角色", "DynaDimPlugin_14", "hrmp-hrcs-formplugin"));
        regularColInfo.put("dim_validstartmodel", ResManager.loadKDString("有效期开始时间", "DynaDimPlugin_4", "hrmp-hrcs-formplugin"));
        regularColInfo.put("dim_validendmodel", ResManager.loadKDString("有效期结束时间", "DynaDimPlugin_5", "hrmp-hrcs-formplugin"));
        regularColInfo.put("dim_customenablemodel", ResManager.loadKDString("成员范围属性", "DynaDimPlugin_6", "hrmp-hrcs-formplugin"));
        regularColInfo.put("dim_bucafuncmodel", ResManager.loadKDString("职能类型", "DynaDimPlugin_7", "hrmp-hrcs-formplugin"));
        regularColInfo.put("dim_orgrangemodel", ResManager.loadKDString("业务组织范围", "DynaDimPlugin_8", "hrmp-hrcs-formplugin"));
        return regularColInfo;
    }
}
