/*
 * Shows, for one permission init record, a grid whose rows are role and function-type pairs and
 * whose columns are the dimensions those pairs use, with a check mark where a pair uses a
 * dimension. The record id comes from the form's custom parameter recordId; when it is empty the
 * form keeps its designed layout and no rows are filled. The same column set, two fixed text
 * columns followed by one text column per dimension id from getDimMap, is produced three times: as
 * client column metadata, as entity properties and as runtime controls. These must agree, because
 * cells are filled by property name equal to the column key.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

import org.jetbrains.annotations.NotNull;

/**
 * <p> 权限设置_初始化角色授权纬度 </p>
 *
 */
public class PermRoleInitDimPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(PermRoleInitFuncPlugin.class);

    /**
     * Supplies the client column layout for the roledimentrymodel grid, built from the same
     * EntryAp that beforeBindData later turns into runtime controls.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        Map<String, Object> customParams = ((FormShowParameter) args.getSource()).getCustomParams();
        String recordId = (String) customParams.get("recordId");
        if (HRStringUtils.isEmpty(recordId)) {
            return;
        }
        EntryAp entryAp = createEntryAp(recordId);
        // mapEntry holds the entrymodel information
        Map<String, Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id", "roledimentrymodel");
        // Only the columns list of the generated control metadata is sent, keyed by the existing
        // grid id roledimentrymodel.
        mapEntry.put("columns", entryAp.createControl().get("columns"));

        List<Map<String, Object>> entrys = args.getItems();
        entrys.add(mapEntry);
    }

    /**
     * Replaces the form's entity type with a clone that carries a text property for every
     * generated column, so the model can hold values under the dimension-id column keys while the
     * original type stays unchanged.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        String recordId = (String) getView().getFormShowParameter().getCustomParam("recordId");
        if (HRStringUtils.isEmpty(recordId)) {
            super.getEntityType(args);
        } else {
            MainEntityType oldMainType = args.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException cloneNotSupportedException) {
                LOGGER.error(cloneNotSupportedException.getMessage());
            }

            registerDynamicProps(newMainType, recordId);
            // 3. 设置新的entityType
            args.setNewEntityType(newMainType);
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The two fixed columns are frozen whether or not a recordId is present.
        freezeColumn();
        String recordId = (String) getView().getFormShowParameter().getCustomParam("recordId");
        if (HRStringUtils.isNotEmpty(recordId)) {
            EntryAp entryAp = createEntryAp(recordId);
            IFormView formView = getView();
            EntryGrid entryGrid = (EntryGrid) formView.getControl("roledimentrymodel");
            // The runtime column controls are appended to the grid and the control index is
            // rebuilt, so the view can resolve each new column by key before rows are painted.
            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
            entryGrid.getItems().addAll(fieldEdits);
            getView().createControlIndex(entryGrid.getItems());
            paintInitData(recordId);
        }
    }

    /**
     * Marks the role and function-type columns as fixed, so they stay in place beside the variable
     * number of dimension columns.
     */
    private void freezeColumn() {
        EntryGrid grid =  (EntryGrid) getControl("roledimentrymodel");
        grid.setColumnProperty("rdim_rolename", "isFixed", true);
        grid.setColumnProperty("rdim_bucafunc", "isFixed", true);
    }

    private void paintInitData(String recordId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject initRecord = serviceHelper.queryOne(recordId);
        paintDimEntry(initRecord, recordId);
    }

    /**
     * Rows are sorted by role number plus function name, then grouped by role number and function
     * id; each group becomes one grid row holding the role name and function name, with a check
     * mark under each of its dimension columns.
     */
    private void paintDimEntry(DynamicObject initRecord, String recordId) {
        // 权限组合是由roleNumber + bucafuncId决定的
        List<DynamicObject> dimCol = initRecord.getDynamicObjectCollection("roledimentry")
                .stream().sorted(Comparator.comparing(dy -> dy.getString("rdim_rolenumber")
                        + dy.getString("rdim_bucafunc.fname"))).collect(Collectors.toList());
        TableValueSetter dimValueSetter = new TableValueSetter(new String[]{"rdim_rolename", "rdim_bucafunc"});
        // 不同的功能不同的纬度
        Map<String, Set<String>> roleDimMap = Maps.newLinkedHashMapWithExpectedSize(16);
        Map<String, String> roleFuncMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : dimCol) {
            String roleNumber = dynamicObject.getString("rdim_rolenumber");
            String funcId = dynamicObject.getString("rdim_bucafunc.id");
            String funcName = dynamicObject.getString("rdim_bucafunc.fname");
            String dimName = dynamicObject.getString("rdim_dimension.name");
            String dimId = dynamicObject.getString("rdim_dimension.id");
            // Example: role number R01 with function id 7 gives key R01#7; rows (R01,7,d1),
            // (R01,7,d2) and (R02,7,d1) give R01#7 -> {d1,d2} and R02#7 -> {d1}.
            String key = roleNumber + "#" + funcId;
            // A new key gets a fresh set that the put then stores; an existing key reuses its set,
            // so dimensions accumulate per role-function pair.
            Set<String> dimSet = roleDimMap.getOrDefault(key, new HashSet<>(16));
            dimSet.add(dimId);
            roleDimMap.put(key, dimSet);
            // roleFuncMap is filled in sorted order and keeps insertion order, so its key order
            // fixes the row order for both loops below.
            roleFuncMap.put(key, funcName);
        }
        // dimSet中存放的是维度id，roleNameMap中存放的是根据角色号拿到的角色名称
        Map<String, String> roleNameMap = getRoleNameMap(recordId);
        for (Map.Entry<String, String> entry : roleFuncMap.entrySet()) {
            // The role number is the part of the key before '#'; a number missing from the role
            // base rows yields null, leaving the role cell blank.
            String roleName = roleNameMap.get(entry.getKey().split("#")[0]);
            String funcName = entry.getValue();
            dimValueSetter.addRow(new Object[]{roleName, funcName});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.batchCreateNewEntryRow("roledimentrymodel", dimValueSetter);
        Map<String, String> dimMap = getDimMap(recordId);
        int index = 0;
        // index counts rows in the same key order that addRow used, so it matches each created
        // row. With the example above, row 0 gets marks under d1 and d2, and row 1 gets a mark
        // only under d1.
        for (String key : roleFuncMap.keySet()) {
            Set<String> dimSet = roleDimMap.get(key);
            for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                String dimId = entry.getKey();
                // Only dimensions that are both used by this pair and present in dimMap are
                // marked, since only dimMap ids were registered as properties; the record's
                // rdim_dimension.id is compared with dimMap's keys.
                if (CollectionUtils.isNotEmpty(dimSet) && dimSet.contains(dimId)) {
                        getModel().setValue(dimId, "√", index);
                }
            }
            ++index;
        }
        getModel().beginInit();
    }


    /**
     * Registers one TextProp per column key on the cloned entry type: the two fixed columns first,
     * then each dimension id. These are the same keys createEntryAp uses for columns.
     */
    private void registerDynamicProps(MainEntityType newMainType, String recordId) {
        // 通过维度id来作为属性名
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("roledimentrymodel");
        // 1. 固定字段
        Map<String, String> regularColInfo = buildRegularColInfo();
        regularColInfo.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
        // 2. 动态字段
        Map<String, String> dimMap = getDimMap(recordId);
        dimMap.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
    }

    /**
     * Builds the entry layout with a sequence column, the two fixed text columns, and then one
     * text column per dimension in getDimMap order.
     */
    private EntryAp createEntryAp(String recordId) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(true);
        // 1. 动态的角色纬度 Map<纬度Id, 维度名称>
        Map<String, String> dimMap = getDimMap(recordId);
        // 2. 固定不变的列
        Map<String, String> regularColInfo = buildRegularColInfo();
        // 3. 增加固定列
        dynaAddColumn(entryAp, regularColInfo);
        // 4. 动态增加纬度列
        dynaAddColumn(entryAp, dimMap);
        return entryAp;
    }

    /**
     * 根据 初始化记录id 获取与之相对应的所有 角色授权纬度
     *
     * @param recordId 需要根据 初始化记录id获取在 初始化记录单据体中 所有 角色授权纬度
     * @return Map<纬度Id, 纬度名称>
     */
    private Map<String, String> getDimMap(String recordId) {
        // The record is queried again on each call, and getDimMap runs for the metadata, the
        // entity type and the painting.
        HRBaseServiceHelper initRecord = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordItem =  initRecord.queryOne(recordId);
        DynamicObjectCollection dimCol = recordItem.getDynamicObjectCollection("roledimentry");
        // roleDimMap格式是：[纬度Id, 纬度名称]
        Map<String, String> roleDimMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // 临时存放初始化记录中维度数据
        // tempRoleDimMap格式[id, 实际纬度名称]
        Map<String, String> tempRoleDimMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // 存放纬度编码，用于查询系统中实际可用的纬度
        Set<String> dimNum = Sets.newHashSetWithExpectedSize(dimCol.size());
        for (DynamicObject dynamicObject : dimCol) {
            String dimId = dynamicObject.getString("rdim_dimension.id");
            String dimName = dynamicObject.getString("rdim_dimension.name");
            dimNum.add(dynamicObject.getString("rdim_dimension.number"));
            // A row without an id or name is left out of the name lookup, but its number still
            // joins the filter for live dimensions.
            if (HRStringUtils.isNotEmpty(dimId) && HRStringUtils.isNotEmpty(dimName)) {
                tempRoleDimMap.put(dimId, dimName);
            }
        }
        // 获取维度实际配置信息
        List<DynamicObject> dimList = getDimList(dimNum);
        // 从维度实际配置中检索符合纬度信息，再展示
        for (DynamicObject dim : dimList) {
            String dimName = dim.getString("name");
            String dimId = dim.getString("id");
            // Live dimensions are matched to the record by name, not by id, and the live
            // dimension's id becomes the column key. Example: record names {A, B} with live
            // dimensions A (id 11) and B (id 12) give {11=A, 12=B}, ordered as getDimList returns
            // them.
            if (tempRoleDimMap.containsValue(dimName)) {
                roleDimMap.put(dimId, dimName);
            }
        }
        return roleDimMap;
    }

    /**
     * 根据纬度编码集合获取实际可维护的纬度
     * @param dimNumberSet 纬度编码
     * @return List<DynamicObject> 纬度数据
     */
    public List<DynamicObject> getDimList(Set<String> dimNumberSet) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
        QFilter qFilter = new QFilter("enable", "=", "1");
        if (null != dimNumberSet) {
            qFilter.and(new QFilter("number", "in", dimNumberSet));
        }
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        List<String> typeListWithSort = Lists.newArrayList("orgteam", "basedata", "hrbu", "enum");
        // Groups are keyed by datasource and ordered by position in typeListWithSort: orgteam,
        // basedata, hrbu, enum.
        Map<String, List<DynamicObject>> dimGroup = Maps.newTreeMap((k1, k2) -> {
            int index1 = typeListWithSort.indexOf(k1);
            int index2 = typeListWithSort.indexOf(k2);
            // Types not in the list rank 999, so any two of them compare equal and the TreeMap
            // puts them under one key, the first such type seen.
            index1 = index1 == -1 ? 999 : index1;
            index2 = index2 == -1 ? 999 : index2;
            return index1 - index2;
        });
        for (DynamicObject result : results) {
            String type = result.getString("datasource");
            // As above, a missing group gets a new list that the following put stores.
            List<DynamicObject> dimList = dimGroup.getOrDefault(type,
                    Lists.newArrayListWithExpectedSize(results.length));
            dimList.add(result);
            dimGroup.put(type, dimList);
        }
        List<DynamicObject> dimList = Lists.newArrayListWithExpectedSize(results.length);
        for (Map.Entry<String, List<DynamicObject>> entry : dimGroup.entrySet()) {
            // Within a group, system-preset dimensions come before others, and ties are broken by
            // ascending createtime.
            entry.getValue().sort((x1, x2) -> {
                boolean x1Sys = x1.getBoolean("issyspreset");
                boolean x2Sys = x2.getBoolean("issyspreset");
                Date createTime1 = x1.getDate("createtime");
                Date createTime2 = x2.getDate("createtime");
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
     * Maps role number to role name from the record's rolebaseentry rows, and caches the result as
     * JSON in the page cache so later calls skip the query.
     */
    @NotNull
    private Map<String, String> getRoleNameMap(String recordId) {
        IPageCache pageCache = getPageCache();
        // For example, record 42 uses the cache key 42#roleNameInfo.
        String roleNameKey = recordId + "#" + "roleNameInfo";
        if (Objects.nonNull(pageCache) && HRStringUtils.isNotEmpty(pageCache.get(roleNameKey))){
            // The cached JSON is read back as a plain Map of string pairs.
            return SerializationUtils.fromJsonString(pageCache.get(roleNameKey), Map.class);
        }
        HRBaseServiceHelper initRecord = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordItem =  initRecord.queryOne(recordId);
        DynamicObjectCollection roleBaseCol = recordItem.getDynamicObjectCollection("rolebaseentry");
        // [角色号， 角色名称]
        Map<String, String> roleNameMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : roleBaseCol) {
            String rbaseName = dynamicObject.getString("rbase_name");
            String rbaseNumber = dynamicObject.getString("rbase_number");
            roleNameMap.put(rbaseNumber, rbaseName);
        }
        // 回传缓存
        if (Objects.nonNull(pageCache)){
            pageCache.put(roleNameKey, SerializationUtils.toJsonString(roleNameMap));
        }
        return roleNameMap;
    }

    /**
     * The insertion order makes role the first column and function type the second; captions are
     * loaded as localised strings by resource key.
     */
    private Map<String, String> buildRegularColInfo() {
        Map<String, String> regularColInfo = new LinkedHashMap<>(16);
        regularColInfo.put("rdim_rolename", ResManager.loadKDString("角色", "PermRoleInitDimPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("rdim_bucafunc", ResManager.loadKDString("职能类型", "PermRoleInitDimPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
        return regularColInfo;
    }

    /**
     * Appends one text column per entry in the map's iteration order, with the map key as the
     * column key and the value as its caption.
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
     * The key serves as the id and key of both the column and its text field, matching the
     * property name registered on the entity type.
     */
    private EntryFieldAp createTextFieldAp(String key, String name) {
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


}
