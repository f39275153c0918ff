/*
 * Keeps the state of a role-permission editing page in an IPageCache as JSON strings under fixed
 * keys. Getters read a key, deserialize it, and return a new empty collection when the key is
 * absent; the two "all" maps are instead loaded from service helpers on first use and written
 * back, so later reads skip the load. Setters serialize and overwrite a key, while the add, remove
 * and dim-result methods read, merge and write back. Derived views such as getAssignedHrBuCaMap
 * combine an assigned-id key with a full map. Each constructor seeds the extra key list before any
 * other call.
 */
package kd.hr.hrcs.bussiness.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HrbuCaControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

public class PermPageCacheUtil {

    /**
     * Used only to log JSON that Jackson fails to parse in the RoleDataPermModel and
     * entity-function getters.
     */
    private static final Log LOGGER = LogFactory.getLog(PermPageCacheUtil.class);

    //角色已分配的维度信息；
    public static final String ASSIGNED_DIM_INFO = "assignedDimInfo";
    //实时的业务策略维度信息；
    public static final String REAL_TIME_BUCAFUNC_DIM_INFO = "bucaFuncDimInfo";
    //功能权限数据列表；
    public static final String FUNC_PERM_DATA_LIST = "funcPermDataList";
    //功能权限数据列表；之前的列表信息;
    public static final String ORIGINAL_FUNC_PERM_DATA_LIST = "originalFuncPermDataList";
    /**
     * Flag key whose value is "1" when set; getDoNotSaveDimGrp treats any other value, or no
     * value, as false.
     */
    public static final String DO_NOT_SAVE_DIM_GRP = "doNotSaveDimGrp";
    /**
     * Every read and write goes through this cache; setPageCache copies entries into it instead of
     * swapping the object.
     */
    private IPageCache pageCache;
    /**
     * 缓存中存入的 keyList；
     */
    public static final String KEYLIST = "PermPageCache_KeyList";
    /**
     * 缓存中存放的dataPermList；
     */
    public static final String DATA_PERM_LIST = "dataPermList";
    /**
     * 缓存中存放的字段权限缓存数据；
     */
    private static final String FIELD_PERM_CACHE = "fieldPermCache";
    /**
     * 缓存中存放的控制维度结果;
     */
    public static final String CONTROL_MAP = "controlMap";

    /**
     * The given cache is used directly, so other holders of the same IPageCache see every write
     * made here.
     */
    public PermPageCacheUtil(IPageCache cache) {
        this.pageCache = cache;
        addExtraKey();
    }

    /**
     * Builds a PageCache bound to the form's page id, passing batchSave through to it.
     */
    public PermPageCacheUtil(IFormView formView, boolean batchSave) {
        pageCache = new PageCache(formView.getPageId(), batchSave);
        addExtraKey();
    }

    /**
     * Copies all entries of the argument into the wrapped cache; keys not present in the argument
     * keep their current values.
     */
    public void setPageCache(IPageCache pageCache) {
        this.pageCache.put(pageCache.getAll());
    }

    /**
     * Read-through: when "businessList" is empty the map is loaded from HrbuCaControlHelper and
     * stored, so later calls on the same page parse the cached JSON instead. The Map.class
     * deserialization is unchecked, so inner values are whatever the JSON parser produces.
     */
    public Map<String, Map<String, Object>> getAllHrBuCaMap() {
        String allHrBuCaFuncJson = pageCache.get("businessList");

        Map<String, Map<String, Object>> allHrBuCaFuncMap;

        if (HRStringUtils.isEmpty(allHrBuCaFuncJson)) {
            allHrBuCaFuncMap = HrbuCaControlHelper.getAllHRBuCaFuncMap();
            pageCache.put("businessList", SerializationUtils.toJsonString(allHrBuCaFuncMap));
        } else {
            allHrBuCaFuncMap = SerializationUtils.fromJsonString(allHrBuCaFuncJson, Map.class);
        }

        return allHrBuCaFuncMap;
    }

    /**
     * Same read-through pattern as getAllHrBuCaMap, under "allAppBucaMap", loading through
     * RoleServiceHelper with a null argument.
     */
    public Map<String,Map<String,String>> getAllAppHrBuCaMap() {
        String allHrBuCaFuncJson = pageCache.get("allAppBucaMap");

        Map<String,Map<String,String>> allHrBuCaFuncMap;

        if (HRStringUtils.isEmpty(allHrBuCaFuncJson)) {
            allHrBuCaFuncMap = RoleServiceHelper.getAppBuCaFuncMap(null);
            pageCache.put("allAppBucaMap", SerializationUtils.toJsonString(allHrBuCaFuncMap));
        } else {
            allHrBuCaFuncMap = SerializationUtils.fromJsonString(allHrBuCaFuncJson, Map.class);
        }

        return allHrBuCaFuncMap;
    }

    /**
     * Each call deserializes a new set, so changing the result does not touch the cache until
     * setAssignedHrBuCaSet writes it back.
     */
    public Set<String> getAssignedHrBuCaSet() {
        String currentBuCaFuncJson = pageCache.get("assignedBuCaIds");
        Set<String> hrBuCaFuncSet = Sets.newHashSet();

        if (HRStringUtils.isNotEmpty(currentBuCaFuncJson)) {
            hrBuCaFuncSet = SerializationUtils.fromJsonString(currentBuCaFuncJson, Set.class);
        }
        return hrBuCaFuncSet;
    }

    public void setAssignedHrBuCaSet(Set<String> hrBuCaFuncIds) {
        getPageCache().put("assignedBuCaIds", SerializationUtils.toJsonString(hrBuCaFuncIds));
    }


    public Set<String> getAssignedAppSet() {
        String assignedAppJson = pageCache.get("assignedAppIds");
        Set<String> assignedAppIdSet = Sets.newHashSet();

        if (HRStringUtils.isNotEmpty(assignedAppJson)) {
            assignedAppIdSet = SerializationUtils.fromJsonString(assignedAppJson, Set.class);
        }
        return assignedAppIdSet;
    }

    public void setAssignedAppSet(Set<String> appSet) {
        pageCache.put("assignedAppIds", SerializationUtils.toJsonString(appSet));
    }

    public void setAssignedCloudSet(Set<String> cloudSet){
        pageCache.put("assignedCloudIds", SerializationUtils.toJsonString(cloudSet));
    }

    /**
     * Read-modify-write on "assignedCloudIds"; an empty input returns early and leaves the cache
     * untouched. Example: stored {c1}, input {c2} gives {c1, c2}.
     */
    public void addAssignedCloud(Set<String> cloudSet) {
        if(CollectionUtils.isEmpty(cloudSet)){
            return;
        }
        Set<String> assignedCloudSet = getAssignedCloudSet();
        assignedCloudSet.addAll(cloudSet);
        setAssignedCloudSet(assignedCloudSet);
    }

    /**
     * Unlike addAssignedCloud there is no empty check, so the key is always rewritten, even when
     * nothing was removed.
     */
    public void removeAssignedCloud(Set<String> cloudSet) {
        Set<String> assignedCloudSet = getAssignedCloudSet();
        assignedCloudSet.removeAll(cloudSet);
        setAssignedCloudSet(assignedCloudSet);
    }

    public Set<String> getAssignedCloudSet() {
        String assignedCloudJson = pageCache.get("assignedCloudIds");
        Set<String> assignedCloudIdSet = Sets.newHashSet();

        if (HRStringUtils.isNotEmpty(assignedCloudJson)) {
            assignedCloudIdSet = SerializationUtils.fromJsonString(assignedCloudJson, Set.class);
        }
        return assignedCloudIdSet;
    }

    /**
     * Maps each assigned app id to its entry in the full app map, loading that map first if it is
     * not cached. An assigned id missing from the full map gets a null value. Example: assigned
     * {a1}, full {a1: m1, a2: m2} gives {a1: m1}.
     */
    public Map<String,Map<String,String>> getAssignedAppHrBuCaMap() {
        Set<String> assignedAppSet = getAssignedAppSet();
        Map<String,Map<String,String>> allAppBuCaMap = getAllAppHrBuCaMap();
        Map<String,Map<String,String>> resultMap = Maps.newHashMapWithExpectedSize(assignedAppSet.size());
        for (String appId : assignedAppSet) {
            resultMap.put(appId,allAppBuCaMap.get(appId));
        }
        return resultMap;
    }

    /**
     * Same projection as getAssignedAppHrBuCaMap, from assigned business-function ids onto
     * getAllHrBuCaMap, with null for ids the full map lacks.
     */
    public Map<String, Map<String, Object>> getAssignedHrBuCaMap() {
        Set<String> assignedHrBuCaSet = getAssignedHrBuCaSet();
        Map<String, Map<String, Object>> allHrBuCaMap = getAllHrBuCaMap();

        Map<String, Map<String, Object>> resultMap = Maps.newHashMapWithExpectedSize(assignedHrBuCaSet.size());

        for (String buCaId : assignedHrBuCaSet) {
            resultMap.put(buCaId, allHrBuCaMap.get(buCaId));
        }

        return resultMap;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * Seeds seven filter key names only when the stored list is absent or empty, since getKeyList
     * returns a new empty list in both cases. A non-empty stored list is left as it is, so calling
     * this again is harmless.
     */
    public final void addExtraKey() {
        List<String> keyList = this.getKeyList();
        if (keyList != null && keyList.size() == 0) {
            keyList.add("CustomFilter_OrgIds");
            keyList.add("CustomFilter_DimObjIds");
            keyList.add("CustomFilter_UserIds");
            keyList.add("CustomFilter_RoleIds");
            keyList.add("CustomQFilter_DimObjIds");
            keyList.add("CustomQFilter_UserIds");
            keyList.add("CustomQFilter_RoleIds");
            pageCache.put(KEYLIST, SerializationUtils.toJsonString(keyList));
        }
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    /**
     * 读取缓存中的 keyList，没有时返回空列表
     */
    public List<String> getKeyList() {
        String keyListValue = pageCache.get(KEYLIST);
        List<String> keyList;
        // A stored "[]" also deserializes to an empty list, so addExtraKey treats it the same as a
        // missing key.
        if (StringUtils.isNotEmpty(keyListValue)) {
            keyList = SerializationUtils.fromJsonString(keyListValue, List.class);
        } else {
            keyList = new ArrayList<>();
        }
        return keyList;
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    /**
     * 获取缓存中选择角色组保存的角色组id和规则的关系；
     */
    public Map<String, RoleDataPermModel> getDataPermMap() {
        // Jackson with a TypeReference is used so that the values come back as RoleDataPermModel
        // objects rather than raw maps.
        ObjectMapper mapper = new ObjectMapper();
        Map<String, RoleDataPermModel> result = Maps.newHashMapWithExpectedSize(16);
        String json = get("roleDimensionGroup");
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        try {
            result = mapper.readValue(json, new TypeReference<Map<String, RoleDataPermModel>>() {
            });
        } catch (JsonProcessingException e) {
            LOGGER.error("parse roleDimensionGroup error :" + json);
        }
        return result;
    }

    /**
     * 按key读取缓存中的map，没有数据时返回空map
     */
    public <T> T getMapData(String key) {
        // Returns a new empty HashMap both for a missing key and for a stored empty map. The
        // generic cast is unchecked, so nested values keep the raw types the JSON parser produced
        // whatever T the caller declares.
        String json = pageCache.get(key);
        if (HRStringUtils.isEmpty(json)) {
            return (T) new HashMap<>(16);
        }

        Map resultMap = SerializationUtils.fromJsonString(json, Map.class);
        if (CollectionUtils.isEmpty(resultMap)) {
            return (T) new HashMap<>(16);
        }

        return (T) resultMap;
    }

    /**
     * 按key读取缓存中的list，没有数据时返回空list
     */
    public <T> T getListData(String key) {
        // Unlike getMapData, a stored empty list is returned as parsed rather than replaced.
        String json = pageCache.get(key);
        if (HRStringUtils.isEmpty(json)) {
            return (T) Lists.newArrayList();
        }

        return (T) SerializationUtils.fromJsonString(json, List.class);
    }

    /**
     * 把选择的角色组保存的数据放缓存
     */
    public void setDataPerm(Map<String, RoleDataPermModel> roleDimGrpMap) {
        // Writes two keys from one map: DATA_PERM_LIST holds only the values, and
        // "roleDimensionGroup" holds the keyed map that getDataPermMap reads. clearDataPerm
        // removes both keys together.
        List<RoleDataPermModel> list = new ArrayList<>(roleDimGrpMap.values());
        pageCache.put(DATA_PERM_LIST, SerializationUtils.toJsonString(list));
        pageCache.put("roleDimensionGroup", SerializationUtils.toJsonString(roleDimGrpMap));
    }

    public void clearDataPerm() {
        pageCache.remove(DATA_PERM_LIST);
        pageCache.remove("roleDimensionGroup");
    }

    public void setControlMap(Map<String, Map<String, Object>> roleDimGrpMap) {
        pageCache.put(CONTROL_MAP, SerializationUtils.toJsonString(roleDimGrpMap));
    }

    public Map<String, UserRoleFieldPermInfo> getFieldPermData() {
        String jsonStr = pageCache.get(FIELD_PERM_CACHE);
        return FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
    }

    public Map<String, Map<String, Object>> getControlMap() {
        return getMapData(CONTROL_MAP);
    }

    /**
     * 角色组控制的人员组映射；
     */
    public Map<String, List<String>> getGrpControlMap() {
        return getMapData("grpControlMap");
    }

    /**
     * 角色组控制的人员组映射；
     */
    public void setGrpControlMap(Map<String, List<String>> grpControlMap) {
        pageCache.put("grpControlMap", SerializationUtils.toJsonString(grpControlMap));
    }


    //当前缓存的所有管控策略；
    public void setAssignedDimIntoCache(Map<String, Map<String, Object>> dimInfoMap) {
        pageCache.put(ASSIGNED_DIM_INFO, SerializationUtils.toJsonString(dimInfoMap));
    }

    //当前缓存的所有管控策略；
    public Map<String, Map<String, Map<String, Object>>> getRealTimeBuCaFuncDim() {
        return getMapData(REAL_TIME_BUCAFUNC_DIM_INFO);
    }
    //当前缓存的所有管控策略；
    public void setRealTimeBuCaFuncDim(Map<String, Map<String, Map<String, Object>>> dimInfoMap) {
        pageCache.put(REAL_TIME_BUCAFUNC_DIM_INFO, SerializationUtils.toJsonString(dimInfoMap));
    }

    //根据角色查询已分配的维度，存入缓存;
    public void setAssignedDimIntoCache(String roleId) {
        // Queries the hrcs_roledimension rows of the role and replaces ASSIGNED_DIM_INFO with one
        // map per dimension id, keyed by that id. Rows with an empty dimension id are dropped.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject[] dynamicObjects = helper.query(
                "dimension", new QFilter[]{new QFilter("role", "=", roleId)});
        // The merge function keeps the first row when two rows share a dimension id, which avoids
        // the duplicate-key exception of Collectors.toMap.
        Map<String, Map<String, Object>> dimInfoMap = Arrays.stream(dynamicObjects).filter(item -> HRStringUtils.isNotEmpty(item.getString("dimension.id"))).collect(Collectors.toMap((entity) -> entity.getString("dimension.id"), (entity) -> {
            Map<String, Object> dimMap = new HashMap<>(16);
            dimMap.put("dimId", entity.getString("dimension.id"));
            dimMap.put("dimensionNumber", entity.getString("dimension.number"));
            dimMap.put("showType", entity.getString("dimension.showtype"));
            dimMap.put("dataSource", entity.getString("dimension.datasource"));
            dimMap.put("dimensionName", entity.getString("dimension.name"));
            String showType = entity.getString("dimension.showtype");
            // Only checkbox dimensions carry enum entries; enumList and enumIdList come from the
            // same entry collection, so index i in both lists refers to one entry.
            if (HRStringUtils.equals("checkbox", showType)) {
                DynamicObjectCollection dimEnumColl = entity.getDynamicObjectCollection("dimension.entry");
                List<String> valueList = dimEnumColl.stream().map(enumItem -> enumItem.getString("value")).collect(Collectors.toList());
                List<Long> idList = dimEnumColl.stream().map(enumItem -> enumItem.getLong("id")).collect(Collectors.toList());
                dimMap.put("enumList", valueList);
                dimMap.put("enumIdList", idList);
            }
            return dimMap;
        }, (entity1, entity2) -> entity1));

        setAssignedDimIntoCache(dimInfoMap);
    }

    //当前缓存的所有管控策略；
    public Map<String, Map<String, Object>> getAssignedDimInfo() {
        return getMapData(ASSIGNED_DIM_INFO);
    }

    //当前缓存的当前仅功能权限列表；
    public List<Map<String, String>> getFuncPermDataList() {
        return getListData(FUNC_PERM_DATA_LIST);
    }

    //当前缓存的当前仅功能权限列表；
    public void updateFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        pageCache.put(FUNC_PERM_DATA_LIST, SerializationUtils.toJsonString(funcPermDataList));
    }

    //当前缓存的角色功能权限列表；
    public List<Map<String, String>> getRoleFuncPermDataList() {
        return getListData("rolePerms");
    }

    //原始功能权限列表；
    public List<Map<String, String>> getOriginalFuncPermDataList() {
        return getListData(ORIGINAL_FUNC_PERM_DATA_LIST);
    }
    //原始功能权限列表；
    public void setOriginalFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        pageCache.put(ORIGINAL_FUNC_PERM_DATA_LIST,SerializationUtils.toJsonString(funcPermDataList));
    }

    /**
     * 已经选中的功能权限；
     */
    public Map<String, Map<String, Map<String, Object>>> getAssignedHrBuCaDim() {
        return getMapData("hrBuFuncDimMap");
    }

    /**
     * 读取库中的已经选中的功能权限；
     */
    public Map<String, Map<String, Map<String, Object>>> getOriginalHrBuCaDim() {
        return getMapData("originalHrBuFuncDimMap");
    }

    /**
     * Cached JSON arrays come back as lists, so each value is rebuilt as a HashSet, and null
     * values stay null. Example: {"r1":["d1","d1"]} becomes r1 mapped to {d1}.
     */
    public Map<String, Set<String>> getRoleDimData() {
        Map<String, Object> rawMap = getMapData("roleDimMapInDb");
        Map<String, Set<String>> result = Maps.newHashMapWithExpectedSize(rawMap.size());
        rawMap.forEach((key, value) -> result.put(key, value == null ? null : Sets.newHashSet((Iterable<String>) value)));
        return result;
    }

    public void setRoleDimData(Map<String, Set<String>> roleDimData) {
        pageCache.put("roleDimMapInDb", SerializationUtils.toJsonString(roleDimData));
    }

    /**
     * Flattens the nested map of business function, then dimension key, then info into one map
     * keyed by dimId + "#" + buCaFuncId; the middle key itself is dropped. Example:
     * {f1:{k:{dimId:d1, dimensionNumber:n1}}} gives "d1#f1" mapped to {buCaFuncId:f1, dimId:d1,
     * dimensionNumber:n1}. The same dimension under two functions yields two entries.
     */
    public Map<String, Map<String, String>> getAssignedDim() {
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = getAssignedHrBuCaDim();
        Map<String, Map<String, String>> assignedDimMap = Maps.newHashMapWithExpectedSize(16);
        assignedHrBuCaDim.forEach(
                (hrBuCaFuncId, dimMap) -> {
                    dimMap.forEach(
                            (key, dimInfo) -> {
                                String dimId = (String) dimInfo.get("dimId");
                                Map<String, String> tempMap = Maps.newHashMapWithExpectedSize(3);
                                tempMap.put("buCaFuncId", hrBuCaFuncId);
                                tempMap.put("dimId", dimId);
                                tempMap.put("dimensionNumber", (String) dimInfo.get("dimensionNumber"));
                                assignedDimMap.put(dimId + '#' + hrBuCaFuncId, tempMap);
                            }
                    );
                }
        );

        return assignedDimMap;
    }

    public void setAssignedHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaFuncDimMap) {
        pageCache.put("hrBuFuncDimMap", SerializationUtils.toJsonString(hrBuCaFuncDimMap));
    }

    /**
     * 库中读取出来的，原始数据；
     */
    public void setOriginalHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaFuncDimMap) {
        pageCache.put("originalHrBuFuncDimMap", SerializationUtils.toJsonString(hrBuCaFuncDimMap));
    }


    public void clearAssignedHrBuCaDim() {
        pageCache.remove("hrBuFuncDimMap");
    }

    public void setAssignedAppEntity(Map<String, List<String>> appEntityMap) {
        pageCache.put("assignedAppEntityMap", SerializationUtils.toJsonString(appEntityMap));
    }

    public Map<String, List<String>> getAssignedAppEntity() {
        return getMapData("assignedAppEntityMap");
    }

    /**
     * 标记不保存维度组；
     */
    public void setDoNotSaveDimGrp() {
        pageCache.put(DO_NOT_SAVE_DIM_GRP, "1");
    }

    public boolean getDoNotSaveDimGrp() {
        return HRStringUtils.equals("1", pageCache.get(DO_NOT_SAVE_DIM_GRP));
    }

    /**
     * Unions the sets of all clouds into one set. When the union is empty the cache is not
     * written, so the previously assigned set stays in place.
     */
    public void updateAssignedBuCaFunc(Map<String, Set<String>> assignedCloudBuCaFunc) {
        Set<String> assignedBuCaFuncSet = Sets.newHashSetWithExpectedSize(16);
        assignedCloudBuCaFunc.values().forEach(assignedBuCaFuncSet::addAll);
        if (!CollectionUtils.isEmpty(assignedBuCaFuncSet)) {
            this.setAssignedHrBuCaSet(assignedBuCaFuncSet);
        }
    }

    /**
     * 写缓存，实体分配功能权限中的，数据规则用
     */
    public void setEntityBuCaFuncMap(Map<String,Map<String,String>> entityBuCaFuncMap) {
        // An empty map removes the key instead of storing "{}", so getAssignedEntityBuCaFuncMap
        // then returns its new empty map.
        if(CollectionUtils.isEmpty(entityBuCaFuncMap)){
            this.remove("assignedEntityBuCaFuncMap");
        } else {
            this.put("assignedEntityBuCaFuncMap", SerializationUtils.toJsonString(entityBuCaFuncMap));
        }
    }

    /**
     * 视图已经选中的实体数据规则中的功能权限
     */
    public Map<String,Map<String,String>> getAssignedEntityBuCaFuncMap(){
        // Parsed with Jackson like getDataPermMap; on a parse error the empty map is returned
        // after logging.
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Map<String,String>> result = Maps.newHashMapWithExpectedSize(16);
        String json = this.get("assignedEntityBuCaFuncMap");
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        try {
            result = mapper.readValue(json, new TypeReference<Map<String, Map<String,String>>>(){});
        } catch (JsonProcessingException e) {
            LOGGER.error("parse assignedEntityBuCaFuncMap error :" + json);
        }
        return result;
    }

    /**
     * Stored apart from "roleDimensionGroup" so that setDataPerm and clearDataPerm do not
     * overwrite this copy.
     */
    public void setOriginalDataPerm(Map<String, RoleDataPermModel> roleDataPermModelMap) {
        pageCache.put("originalRoleDimensionGroup", SerializationUtils.toJsonString(roleDataPermModelMap));
    }

    /**
     * Same parsing and error handling as getDataPermMap, reading "originalRoleDimensionGroup".
     */
    public Map<String, RoleDataPermModel> getOriginalDataPermMap() {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, RoleDataPermModel> result = Maps.newHashMapWithExpectedSize(16);
        String json = get("originalRoleDimensionGroup");
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        try {
            result = mapper.readValue(json, new TypeReference<Map<String, RoleDataPermModel>>() {
            });
        } catch (JsonProcessingException e) {
            LOGGER.error("parse originalRoleDimensionGroup error :" + json);
        }
        return result;
    }

    public Map<String,Map<String,String>> getParentNodeMap() {
        // This key is only read here; an empty value yields a new HashMap, otherwise an unchecked
        // Map.class parse.
        String parentNodeMapJson = pageCache.get("parentMap$tree_funcperm");
        return HRStringUtils.isEmpty(parentNodeMapJson) ? new HashMap<>() : SerializationUtils.fromJsonString(parentNodeMapJson,Map.class);
    }

    /**
     * 业务策略结果选择的保存结果集
     */
    public Set<String> getDimResultSet(){
        String idsJson = pageCache.get("dimResultIds");
        Set<String> hrBuCaFuncSet = Sets.newHashSet();
        if (HRStringUtils.isNotEmpty(idsJson)) {
            hrBuCaFuncSet = SerializationUtils.fromJsonString(idsJson, Set.class);
        }
        return hrBuCaFuncSet;
    }

    /**
     * 业务策略结果选择的拼接策略集合
     */
    public void setDimResultSet(Set<String> dimResultIds){
        // Merges into the stored set rather than replacing it, so ids can be added but never
        // removed through this method. Example: stored {a}, argument {b} stores {a, b}.
        Set<String> dimResultSet = getDimResultSet();
        dimResultSet.addAll(dimResultIds);
        getPageCache().put("dimResultIds", SerializationUtils.toJsonString(dimResultSet));
    }

}
