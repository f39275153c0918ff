/*
 * Shows the role data of one permission initialization record (an hrcs_perminitrecord row chosen
 * by the recordId custom parameter) in the entry grid roledataentrymodel, adding one text column
 * per dimension at runtime. The same column keys are built in three places and must agree: client
 * control metadata in loadCustomControlMetas, entity properties in getEntityType, and runtime
 * controls in beforeBindData. Keys are the three regular keys, dimId#schemeId for each orgteam
 * scheme, and dimId for every other dimension. Once the columns exist, beforeBindData creates one
 * row per role data entry and writes the joined dimension value names into the matching columns.
 * Role names and dimension info are kept in the page cache under keys prefixed with the recordId.
 * Without a recordId, no dynamic columns or rows are added.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class PermRoleInitDrPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(PermRoleInitDrPlugin.class);

    /**
     * Sends the dynamic column definitions to the client for the grid. createEntryAp queries the
     * record again on each call, because queryInitDimensions does not use the page cache.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String recordId = (String) customParams.get("recordId");

        if (HRStringUtils.isEmpty(recordId)) {
            return;
        }

        // The ids of the dynamic EntryFieldAp objects must equal the property keys registered in
        // getEntityType, or the columns have no data field to bind to.
        EntryAp entryAp = createEntryAp(recordId);
        // 将动态创建的分录列映射到分录控件
        Map<String, Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id", "roledataentrymodel");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String recordId = (String) formShowParameter.getCustomParam("recordId");
        if (HRStringUtils.isEmpty(recordId)) {
            super.getEntityType(args);
        } else {
            // A clone receives the extra properties, so the type returned by getOriginalEntityType
            // is not changed.
            MainEntityType oldMainType = args.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException cloneNotSupportedException) {
                LOGGER.error(cloneNotSupportedException.getMessage());
            }
            // Registers one TextProp per column key that createEntryAp builds, so each dynamic
            // column has a data property of the same name.
            registerDynamicProps(newMainType, recordId);
            args.setNewEntityType(newMainType);
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // Runs whether or not a recordId is given; the three regular columns are declared on the
        // grid itself.
        freezeColumn();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String recordId = (String) formShowParameter.getCustomParam("recordId");
        if (HRStringUtils.isNotEmpty(recordId)) {
            // The controls are rebuilt here because the column metadata sent to the client in
            // loadCustomControlMetas does not add them to the server-side grid.
            EntryAp entryAp = createEntryAp(recordId);
            // 将控件映射为实际控件
            IFormView formView = this.getView();
            EntryGrid entryGrid = (EntryGrid) formView.getControl("roledataentrymodel");
            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
            entryGrid.getItems().addAll(fieldEdits);
            // Re-indexing the new items lets getControl and setValue find the dynamic fields by
            // key; paintInitData depends on this when it writes values into those columns.
            this.getView().createControlIndex(entryGrid.getItems());
            paintInitData(recordId);
        }
    }

    /**
     * Pins the role, function type and organization range columns so they stay visible while the
     * dimension columns scroll.
     */
    private void freezeColumn() {
        EntryGrid grid = (EntryGrid) this.getControl("roledataentrymodel");
        grid.setColumnProperty("rdata_rolename", "isFixed", true);
        grid.setColumnProperty("rdata_bucafunc", "isFixed", true);
        grid.setColumnProperty("rdata_orgrange", "isFixed", true);
    }

    /**
     * 渲染数据
     *
     * @param recordId 初始化批次记录
     */
    private void paintInitData(String recordId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        // 查询初始化数据记录
        DynamicObject initRecord = serviceHelper.queryOne(recordId);
        // 动态维度分录
        paintDimEntry(initRecord, recordId);
    }

    /**
     * Builds the grid rows in two passes. First it collects the row text and per-row dimension
     * values, then it creates all rows in one batch and fills the dimension columns by row index.
     * So index i in the three lists passed on to paintDynaDimCols belongs to grid row i.
     */
    private void paintDimEntry(DynamicObject initRecord, String recordId) {
        // Sorts by role number concatenated with function name, for example "R01"+"HR" before
        // "R02"+"Admin", so rows of the same role stay together.
        List<DynamicObject> dimCol = initRecord.getDynamicObjectCollection("roledataentry")
            .stream().sorted(Comparator
                .comparing(dy -> dy.getString("rdata_rolenumber")
                    + dy.getString("rdata_bucafunc.fname")))
            .collect(Collectors.toList());

        // 父主建值
        TableValueSetter dataValueSetter =
            new TableValueSetter("rdata_rolename", "rdata_bucafunc",
                "rdata_orgrange");
        // 角色编码,角色名称
        Map<String, String> roleNameMap = getRoleNameMap(recordId);

        // key为维度id
        List<Map<Long, List<String>>> dimValList = new ArrayList<>(10);
        // 所有维度的值，后续方便通过值来获取维度名称和编码。
        Map<Long, List<String>> allDimValList = new HashMap<>(16);

        List<Map<String, List<String>>> otDimValList = new ArrayList<>(10);
        List<List<String>> isAllDimValList = new ArrayList<>(10);

        // Each pass adds one row to dataValueSetter and one element to each of dimValList,
        // otDimValList and isAllDimValList; the four lists stay index-aligned.
        for (DynamicObject dataRow : dimCol) {
            String roleNumber = dataRow.getString("rdata_rolenumber");
            String funcId = dataRow.getString("rdata_bucafunc.id");
            String funcName = dataRow.getString("rdata_bucafunc.fname");

            // An empty collection, or one whose base data are all empty, gives an empty string in
            // the organization range column.
            DynamicObjectCollection orgRange = dataRow.getDynamicObjectCollection("rdata_orgrange");

            // 组织范围赋值，若该对象为空，则是该角色无组织范围权限。
            String orgRangeInfo = orgRange.stream().filter(it -> !ObjectUtils.isEmpty(it
                .getDynamicObject("fbasedataid")))
                .map(it -> it.getString("fbasedataid.name"))
                .collect(Collectors.joining(";"));
            // A role number missing from rolebaseentry gives a null role name in the row.
            dataValueSetter.addRow(new Object[] {roleNameMap.get(roleNumber), funcName, orgRangeInfo});

            DynamicObjectCollection dimValCol = dataRow.getDynamicObjectCollection("roledatavalentry");
            // 同一个角色，相同维度的值。
            Map<Long, List<String>> temp = new HashMap<>(16);
            // 同一个角色，业务团队维度按 维度id#方案id 记录的值
            Map<String, List<String>> tempOt = new HashMap<>(16);
            // 是否包括所有
            List<String> isAllTemp = new ArrayList<>(dimValCol.size());
            for (DynamicObject dimVal : dimValCol) {
                Long dimId = dimVal.getLong("rdata_dimension.id");
                String dimValId = dimVal.getString("rdata_dimval");
                String datasource = dimVal.getString("rdata_dimension.datasource");

                // An "all values" row is recorded only by its column key, for example "12" or, for
                // orgteam, "12#300", and its rdata_dimval is not added to the value maps.
                boolean isAll = dimVal.getBoolean("rdata_isall");
                // 是否全部有，需要后续设值
                if (isAll) {
                    isAllTemp.add(HRStringUtils.equals(datasource, "orgteam")
                        ? dimId + "#" + dimVal.getString("rdata_structproject.id") : String.valueOf(dimId));
                    continue;
                }

                // Values are grouped by dimension id, so a role with values 20 and 21 for
                // dimension 12 gives {12: [20, 21]}.
                List<String> vals = temp.get(dimId);
                if (null == vals) {
                    vals = new ArrayList<>(10);
                    vals.add(dimValId);
                    temp.put(dimId, vals);
                } else {
                    vals.add(dimValId);
                }

                // Orgteam values are also grouped per dimension id and scheme id, because each
                // scheme has its own column; they stay in temp too, which feeds the lookup in
                // allDimValList.
                if (HRStringUtils.equals(datasource, "orgteam")) {
                    String structprojectId = dimVal.getString("rdata_structproject.id");
                    String id = dimId + "#" + structprojectId;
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

            // 所有维度的值，后续方便通过值来获取维度名称和编码。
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

            dimValList.add(temp);
            otDimValList.add(tempOt);
            isAllDimValList.add(isAllTemp);
        }

        // All rows are created before any dimension value is written, because paintDynaDimCols
        // addresses rows by index.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("roledataentrymodel", dataValueSetter);

        this.getModel().beginInit();
        paintDynaDimCols(allDimValList, dimValList, otDimValList, isAllDimValList);
    }

    /**
     * Resolves the stored value ids to display text through
     * PermInitServiceHelper.structDimInfoById, which returns dimId -> (valueId -> Pair), and
     * writes the Pair keys joined by ";" into the row at the same index.
     */
    private void paintDynaDimCols(Map<Long, List<String>> allDimValList, List<Map<Long, List<String>>> dimValList,
        List<Map<String, List<String>>> otDimValList, List<List<String>> isAllDimValList) {
        // 获取组织团队的ID号集合
        List<Long> orgteamIds = Lists.newArrayListWithCapacity(16);
        for (Map<String, List<String>> map : otDimValList) {
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                // Every orgteam value id must parse as a long, or Long.valueOf throws
                // NumberFormatException.
                orgteamIds.addAll(entry.getValue().stream().map(it -> Long.valueOf(it)).collect(Collectors.toList()));
            }
        }
        // 查询所有值
        Map<Long, Map<String, Pair<String, String>>> allDimInfo =
            PermInitServiceHelper.structDimInfoById(allDimValList, orgteamIds);

        this.getModel().beginInit();
        String separator = ";";
        // index is both the position in the aligned lists and the grid row index.
        for (int index = 0; index < dimValList.size(); index++) {

            // <datetime, 20,21> <业务团队维度，业务团队id>
            Map<Long, List<String>> valMap = dimValList.get(index);
            Map<String, List<String>> otValMap = otDimValList.get(index);

            // 设置all值
            int finalIndex = index;
            // "ALL" is written into the column whose key is the dimension id; orgteam dimensions
            // have no column under a plain id, so theirs is keyed by dimension id#scheme id.
            isAllDimValList.get(index).forEach(it -> this.getModel().setValue(it, "ALL", finalIndex));

            // 业务团队维度不在此处赋值，下面按方案分列赋值。
            List<Long> otDimIds = otValMap.keySet().stream().map(it -> Long.valueOf(it.split("#")[0]))
                .collect(Collectors.toList());
            for (Map.Entry<Long, List<String>> valEntry : valMap.entrySet()) {
                Long dimId = valEntry.getKey();
                Map<String, Pair<String, String>> valInfo = allDimInfo.get(dimId);
                // Orgteam dimensions are skipped here because they have no column keyed by the
                // plain dimension id; their values go into the per-scheme columns below.
                if (!MapUtils.isEmpty(valInfo) && !otDimIds.contains(dimId)) {
                    // Ids with no entry in the lookup are dropped, so if values 20 and 21 resolve
                    // to "A" and "B" and 22 is unknown, the cell shows "A;B".
                    String valStr = valEntry.getValue().stream().filter(valInfo::containsKey).map(valInfo::get)
                        .map(Pair::getKey).collect(Collectors.joining(separator));
                    this.getModel().setValue(String.valueOf(dimId), valStr, index);
                }
            }

            // The entry key, for example "12#300", is itself the column key; the lookup uses only
            // the dimension id before the "#".
            for (Map.Entry<String, List<String>> otValEntry : otValMap.entrySet()) {
                String key = otValEntry.getKey();
                String dimIdStr = key.split("#")[0];
                Map<String, Pair<String, String>> valInfo = allDimInfo.get(Long.valueOf(dimIdStr));
                if (MapUtils.isEmpty(valInfo)) {
                    continue;
                }
                String valStr = otValEntry.getValue().stream().filter(valInfo::containsKey).map(valInfo::get)
                    .map(Pair::getKey).collect(Collectors.joining(separator));
                this.getModel().setValue(key, valStr, index);
            }

        }
        this.getModel().endInit();
    }

    /**
     * Maps role number to role name from the record's rolebaseentry. The map is cached as JSON in
     * the page cache, and an empty map is cached as well. If a number appears twice, the later
     * name wins.
     */
    @NotNull
    private Map<String, String> getRoleNameMap(String recordId) {
        IPageCache pageCache = this.getPageCache();
        String roleNameKey = recordId + "#" + "roleNameInfo";
        // Without a page cache the map is queried on every call and never stored.
        if (Objects.nonNull(pageCache) && HRStringUtils.isNotEmpty(pageCache.get(roleNameKey))) {
            return SerializationUtils.fromJsonString(pageCache.get(roleNameKey), Map.class);
        }
        // 查询角色编码 name映射表
        HRBaseServiceHelper initRecord = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordItem = initRecord.queryOne(recordId);
        DynamicObjectCollection roleBaseCol = recordItem.getDynamicObjectCollection("rolebaseentry");
        Map<String, String> roleNameMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : roleBaseCol) {
            String rbaseName = dynamicObject.getString("rbase_name");
            String rbaseNumber = dynamicObject.getString("rbase_number");
            roleNameMap.put(rbaseNumber, rbaseName);
        }
        if (Objects.nonNull(pageCache)) {
            pageCache.put(roleNameKey, SerializationUtils.toJsonString(roleNameMap));
        }
        return roleNameMap;
    }

    /**
     * 动态注册属性
     *
     * @param newMainType 复制后的实体类型
     * @param recordId 初始化批次记录
     */
    private void registerDynamicProps(MainEntityType newMainType, String recordId) {
        // Keys registered here must match the EntryFieldAp ids from createEntryAp: regular keys,
        // dimId#schemeId keys and dimId keys.
        EntryType entryType =
            (EntryType) newMainType.getAllEntities().get("roledataentrymodel");
        // 常规维度
        Map<String, String> regularColInfo = buildRegularColInfo();

        // 注册属性
        regularColInfo.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));

        // 查询初始化数据(结果保存在页面缓存中)
        // 维度id，维度名称
        Map<String, String> dynaDimInfos = new HashMap<>(16);
        // 维度id#维度名称 -> (维度id#方案id -> 方案名称)
        LinkedHashMap<String, LinkedHashMap<String, String>> orgTeamDimInfo =
            new LinkedHashMap<String, LinkedHashMap<String, String>>(16);
        // Fills both maps from the page cache when present; otherwise queries them and stores
        // them.
        getInitDims(recordId, dynaDimInfos, orgTeamDimInfo);
        // orgteam维度
        for (Map<String, String> otMap : orgTeamDimInfo.values()) {
            // Only the inner keys (dimId#schemeId) become properties; the outer dimId#dimName key
            // is used only as a column group.
            otMap.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
        }
        // 动态维度
        dynaDimInfos.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
    }

    /**
     * 创建EntryAp，注册动态AP属性。
     *
     * @param recordId 初始化批次记录
     * @return 分录控件元数据
     */
    private EntryAp createEntryAp(String recordId) {
        // Columns are added in map order: regular columns, then one group per orgteam dimension,
        // then the other dimensions in the order getDimList returns.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(true);

        // 维度id，维度名称
        Map<String, String> dimensionInfos = new LinkedHashMap<>(16);
        // 维度id#维度名称 -> (维度id#方案id -> 方案名称)
        LinkedHashMap<String, LinkedHashMap<String, String>> orgTeamDimInfo = new LinkedHashMap<>(16);
        // Uses a LinkedHashMap, so the dimension column order follows getDimList's sort.
        queryInitDimensions(recordId, dimensionInfos, orgTeamDimInfo);

        // 常规维度
        Map<String, String> regularColInfo = buildRegularColInfo();

        // 常规维度排在前面，动态维度在后面。
        dynaAddColumn(entryAp, regularColInfo);
        createOtDim(entryAp, orgTeamDimInfo);
        dynaAddColumn(entryAp, dimensionInfos);

        return entryAp;
    }

    /**
     * Adds one column group per orgteam dimension, holding one text column per scheme in the map's
     * order. An empty map adds nothing.
     */
    private void createOtDim(EntryAp entryAp, LinkedHashMap<String, LinkedHashMap<String, String>> orgTeamDimInfo) {
        if (MapUtils.isEmpty(orgTeamDimInfo)) {
            return;
        }
        // 维度id#维度名称，维度id#方案id -> 方案名称
        for (Map.Entry<String, LinkedHashMap<String, String>> dimEntry : orgTeamDimInfo.entrySet()) {
            String key = dimEntry.getKey();
            String[] dimInfos = key.split("#");

            EntryFieldGroupAp otFieldGroupAp = new EntryFieldGroupAp();
            otFieldGroupAp.setId(key);
            otFieldGroupAp.setKey(key);
            // The group's caption is the text after the first "#" in dimId#dimName, and text after
            // any later "#" is not shown.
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
     * The cache is used only when both entries are non-empty; if either is missing, both are
     * queried again and both are overwritten.
     */
    private void getInitDims(String recordId, Map<String, String> dynaDimInfos,
        LinkedHashMap<String, LinkedHashMap<String, String>> orgTeamDimInfo) {
        IPageCache pageCache = this.getPageCache();
        String dynaDimKey = recordId + "#" + "dynaDimInfos";
        String otDimKey = recordId + "#" + "orgTeamDimInfo";

        String dynaDimInfoStr = pageCache.get(dynaDimKey);
        String otDimInfoStr = pageCache.get(otDimKey);
        // 缓存存在
        if (HRStringUtils.isNotEmpty(dynaDimInfoStr) && HRStringUtils.isNotEmpty(otDimInfoStr)) {
            // The orgteam map is rebuilt from JSON here; only its keys and the keys of its inner
            // maps are read by registerDynamicProps.
            dynaDimInfos.putAll(SerializationUtils.fromJsonString(dynaDimInfoStr, Map.class));
            orgTeamDimInfo.putAll(SerializationUtils.fromJsonString(otDimInfoStr, Map.class));
        } else {
            queryInitDimensions(recordId, dynaDimInfos, orgTeamDimInfo);
            pageCache.put(dynaDimKey, SerializationUtils.toJsonString(dynaDimInfos));
            pageCache.put(otDimKey, SerializationUtils.toJsonString(orgTeamDimInfo));
        }
    }

    /*
     * 查询初始化记录维度对应的值
     */
    private void queryInitDimensions(String recordId, Map<String, String> dimInfo,
        LinkedHashMap<String, LinkedHashMap<String, String>> orgTeamDimInfo) {
        HRBaseServiceHelper initRecord = new HRBaseServiceHelper("hrcs_perminitrecord");
        // 查询初始化数据记录
        DynamicObject record = initRecord.queryOne(recordId);
        // Gathers dimension ids, names and orgteam schemes from every role's roledatavalentry
        // rows.
        DynamicObjectCollection dataCol = record.getDynamicObjectCollection("roledataentry");
        // recordId下所有角色值
        List<DynamicObjectCollection> dimValCol = dataCol.stream()
            .map(rt -> rt.getDynamicObjectCollection("roledatavalentry"))
            .collect(Collectors.toList());
        Set<String> dimNum = Sets.newHashSetWithExpectedSize(dimValCol.size());
        Map<String, String> tempDimInfo = Maps.newHashMapWithExpectedSize(dimValCol.size());
        List<Long> structIds = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObjectCollection col : dimValCol) {
            for (DynamicObject dimRow : col) {
                String dimName = dimRow.getString("rdata_dimension.name");
                // The number is collected even when the name is empty, so such dimensions still
                // take part in the getDimList query.
                dimNum.add(dimRow.getString("rdata_dimension.number"));
                if (HRStringUtils.isEmpty(dimName)) {
                    continue;
                }
                String datasource = dimRow.getString("rdata_dimension.datasource");
                String dimId = dimRow.getString("rdata_dimension.id");
                // 非业务团队维度
                if (!HRStringUtils.equals(datasource, "orgteam")) {
                    // Duplicate dimension ids across roles collapse to one entry.
                    tempDimInfo.put(dimId, dimName);
                } else {
                    // Orgteam rows without a structure project add no scheme column.
                    DynamicObject stType = dimRow.getDynamicObject("rdata_structproject");
                    if (Objects.nonNull(stType)) {
                        // 维度id+#+维度名称
                        String otId = stType.getString("id");
                        String otName = stType.getString("name");
                        String id = dimId + "#" + dimName;
                        LinkedHashMap<String, String> otMap = orgTeamDimInfo.computeIfAbsent(id,
                            key -> Maps.newLinkedHashMapWithExpectedSize(16));
                        otMap.put(dimId + "#" + otId, otName);
                        // Scheme ids must parse as long values for the haos_structproject query.
                        structIds.add(Long.valueOf(otId));
                    }
                }
            }
        }
        // 使用这些维度编码，从hrcs_dimension中查询动态维度信息
        List<DynamicObject> dimList = getDimList(dimNum);
        // A dimension from getDimList is kept only if its name equals the name of some non-orgteam
        // dimension seen in the record. The match is by name, and the id is taken from
        // hrcs_dimension.
        for (DynamicObject dim : dimList) {
            String dimName = dim.getString("name");
            String dimId = dim.getString("id");
            if (tempDimInfo.containsValue(dimName)) {
                dimInfo.put(dimId, dimName);
            }

        }

        // 方案名称是原始值，结构数据需要按照方案来。
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject[] sortedStruct =
            serviceHelper.query("id,name,number,otclassify.teamtype", new QFilter[] {
                new QFilter("id", "in", structIds), new QFilter("enable", "!=", "10")},
                "createtime");
        LinkedHashMap<String, LinkedHashMap<String, String>> tempOrgTeamDimInfo = Maps.newLinkedHashMapWithExpectedSize(16);
        // For each structure project, every dimension group gets an entry, possibly empty, and
        // each scheme whose name equals the project's name is added. If the query returns nothing,
        // the rebuilt map is empty and no orgteam columns are created.
        for (DynamicObject dynamicObject : sortedStruct) {
            String structName = dynamicObject.getString("name");
            for (Map.Entry<String, LinkedHashMap<String, String>> entry : orgTeamDimInfo.entrySet()) {
                String dimId = entry.getKey();
                LinkedHashMap<String, String> otMap = tempOrgTeamDimInfo.computeIfAbsent(dimId,
                    key -> Maps.newLinkedHashMapWithExpectedSize(16));
                for (Map.Entry<String, String> structEntry : entry.getValue().entrySet()) {
                    String value = structEntry.getValue();
                    // Schemes are matched by name, so a scheme with no project of the same name in
                    // the result is left out. For example {"5#Team": {"5#100": "Sales", "5#200":
                    // "HR"}}, with projects returned HR then Sales, becomes {"5#Team": {"5#200":
                    // "HR", "5#100": "Sales"}}.
                    if (HRStringUtils.equals(structName, value)) {
                        otMap.put(structEntry.getKey(), structName);
                    }
                }
            }
        }
        // The caller's map is replaced by the rebuilt one: struct projects in createtime order,
        // those with enable 10 left out.
        orgTeamDimInfo.clear();
        orgTeamDimInfo.putAll(tempOrgTeamDimInfo);
    }

    /**
     * 获取维度列表数据，排序规则：
     * 1、按数据来源 orgteam、basedata、hrbu、enum 排序，其他类型在最后；
     * 2、同类数据系统预置在前，其余按创建时间排序。
     */
    public List<DynamicObject> getDimList(Set<String> dimNumberSet) {
        // Returns the enabled dimensions, restricted to the given numbers when the set is not
        // null, grouped by datasource rank and then sorted within each group.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
        QFilter qFilter = new QFilter("enable", "=", "1");
        if (null != dimNumberSet) {
            qFilter.and(new QFilter("number", "in", dimNumberSet));
        }

        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
        // 动态维度按照类型排序orgteam,basedata,hrbu,enum
        List<String> typeListWithSort = Lists.newArrayList("orgteam",
            "basedata", "hrbu", "enum");
        // Ranks orgteam 0, basedata 1, hrbu 2 and enum 3, and any other value (including null)
        // 999. All other datasources therefore compare equal and share one TreeMap bucket, which
        // comes last.
        Map<String, List<DynamicObject>> dimGroup = Maps.newTreeMap((k1, k2) -> {
            int index1 = typeListWithSort.indexOf(k1);
            int index2 = typeListWithSort.indexOf(k2);
            index1 = index1 == -1 ? 999 : index1;
            index2 = index2 == -1 ? 999 : index2;
            return index1 - index2;
        });
        for (DynamicObject result : results) {
            String type = result.getString("datasource");
            // The list from getOrDefault is put back each time, so the first dimension of a
            // datasource creates its bucket.
            List<DynamicObject> dimList = dimGroup.getOrDefault(type, Lists.newArrayListWithExpectedSize(results.length));
            dimList.add(result);
            dimGroup.put(type, dimList);
        }

        List<DynamicObject> dimList = Lists.newArrayListWithExpectedSize(results.length);

        for (Map.Entry<String, List<DynamicObject>> entry : dimGroup.entrySet()) {
            // 同类数据，系统内置在前，自定义在后。
            entry.getValue().sort((x1, x2) -> {
                boolean x1Sys = x1.getBoolean("issyspreset");
                boolean x2Sys = x2.getBoolean("issyspreset");
                Date createTime1 = x1.getDate("createtime");
                Date createTime2 = x2.getDate("createtime");

                // Preset dimensions come before custom ones, and each of those two sets is ordered
                // by ascending createtime.
                if (x1Sys == x2Sys) {
                    return createTime1.compareTo(createTime2);
                } else if (x1Sys) {
                    return -1;
                } else {
                    return 1;
                }
            });
            dimList.addAll(entry.getValue());
        }

        return dimList;
    }

    /**
     * The LinkedHashMap fixes the order of the three leading columns; values are localized
     * captions and keys are the property and column keys used by freezeColumn and the row data.
     */
    private Map<String, String> buildRegularColInfo() {
        // 固定维度，名称映射关系
        Map<String, String> regularColInfo = new LinkedHashMap<>(16);
        regularColInfo.put("rdata_rolename", ResManager.loadKDString("角色", "PermRoleInitDrPlugin_0",
            "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("rdata_bucafunc", ResManager.loadKDString("职能类型",
            "PermRoleInitDrPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("rdata_orgrange", ResManager.loadKDString("业务组织范围",
            "PermRoleInitDrPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
        return regularColInfo;
    }

    /**
     * Adds one text column per map entry, in the map's iteration order.
     */
    private void dynaAddColumn(EntryAp entryAp, Map<String, String> colInfo) {

        for (Map.Entry<String, String> col : colInfo.entrySet()) {

            String key = col.getKey();
            String name = col.getValue();

            EntryFieldAp apMat = createTextFieldAp(key, name);
            entryAp.getItems().add(apMat);
        }
    }

    /**
     * The column id, the column key and the field key are all the same key, which ties the column
     * to the registered property and to the key used in setValue.
     */
    private EntryFieldAp createTextFieldAp(String key, String name) {
        EntryFieldAp apMat = new EntryFieldAp();
        apMat.setId(key);
        apMat.setKey(key);
        LocaleString localeName = new LocaleString(name);
        apMat.setName(localeName);

        // 字段元模型【TextField】
        TextField textField = new TextField();
        textField.setKey(key);
        textField.setId(key);
        textField.setName(localeName);
        apMat.setField(textField);
        return apMat;
    }

}
