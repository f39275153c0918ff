/*
 * Turns permission dimension values that point at a dynamic condition into fixed values for one
 * user. Every public converter walks its map down to lists of DimValue and hands each list to
 * dimValues2Fixeds. That method looks the condition up in a map of hrcs_dynacond rows built by
 * getDynaCondMap, runs its parser locally by class name or through a microservice call, and puts
 * the parser's values in place of the dynamic entry. The Clone variants build new maps and leave
 * the input maps untouched, while the others overwrite list values in place and return the same
 * map; the hasDynaCond checks report whether any conversion is needed.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.FixedDimValue;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;

/**
 * 动态隔离条件转换为固定值
 */
public class DynaCondConverter {

    private static final Log LOGGER = LogFactory.getLog(DynaCondConverter.class);

    /**
     * 1).出参数据克隆自入参数据结构,业务侧按需调用<br>
     * @param dynaCondMap      内容为hrcs_dynacond的DynamicObject
     */
    public static <K> Map<K, List<DimValue>> dimDynaCondConvertClone(Long userId, Map<K, List<DimValue>> dimValueMap, String dimPropType, Map<Long, DynamicObject> dynaCondMap) {
        // An empty map, as judged by CollectionUtils.isEmpty, is returned as the same instance
        // rather than a new map.
        if (CollectionUtils.isEmpty(dimValueMap)) {
            return dimValueMap;
        }
        // The outer map and the lists are new, but non-dynamic DimValue objects in them are the
        // same instances as in the input, because dimValues2Fixeds adds those unchanged.
        Map<K, List<DimValue>> resultMap = Maps.newHashMapWithExpectedSize(dimValueMap.size());
        for (Map.Entry<K, List<DimValue>> dimValueEntry : dimValueMap.entrySet()) {
            List<DimValue> dimValues = dimValueEntry.getValue();
            // 转为固定值
            List<DimValue> fixedDimValuesResult = dimValues2Fixeds(userId, dimValues, dimPropType, dynaCondMap);
            resultMap.put(dimValueEntry.getKey(), fixedDimValuesResult);
        }
        return resultMap;
    }

    /**
     * 1).出参数据直接使用入参数据结构,业务侧请注意入参数据非原数据<br>
     * @param dynaCondMap      内容为hrcs_dynacond的DynamicObject
     */
    public static <K> Map<K, List<DimValue>> dimDynaCondConvert(Long userId, Map<K, List<DimValue>> dimValueMap, String dimPropType, Map<Long, DynamicObject> dynaCondMap) {
        if (CollectionUtils.isEmpty(dimValueMap)) {
            return dimValueMap;
        }
        for (Map.Entry<K, List<DimValue>> dimValueEntry : dimValueMap.entrySet()) {
            List<DimValue> dimValues = dimValueEntry.getValue();
            // 转为固定值
            List<DimValue> fixedDimValuesResult = dimValues2Fixeds(userId, dimValues, dimPropType, dynaCondMap);
            // Entry.setValue swaps the list inside dimValueMap itself, so the caller's map now
            // holds the converted lists and the old lists are no longer reachable from it.
            dimValueEntry.setValue(fixedDimValuesResult);
        }
        return dimValueMap;
    }


    /**
     * 1).出参数据克隆自入参数据结构,业务侧按需调用<br>
     */
    public static <K> Map<K, List<DimValueGroup>> groupDynaCondConvertClone(Long userId, Map<K, List<DimValueGroup>> dimGroupMap, Map<Long, String> dimPropType, Map<Long, DynamicObject> dynaCondMap) {
        if (CollectionUtils.isEmpty(dimGroupMap)) {
            return dimGroupMap;
        }
        Map<K, List<DimValueGroup>> resultMap = Maps.newHashMapWithExpectedSize(dimGroupMap.size());
        for (Map.Entry<K, List<DimValueGroup>> entry : dimGroupMap.entrySet()) {
            List<DimValueGroup> groupList = entry.getValue();
            List<DimValueGroup> resultGroupList = Lists.newArrayListWithExpectedSize(groupList.size());
            for (DimValueGroup group : groupList) {
                // Each group is rebuilt; the new DimValueGroup receives only the converted
                // dim-values map.
                DimValueGroup resultGroup = new DimValueGroup();
                Map<Long, List<DimValue>> dimValuesMap = group.getDimValuesMap();
                Map<Long, List<DimValue>> resultDimValuesMap = Maps.newHashMapWithExpectedSize(dimValuesMap.size());
                for (Map.Entry<Long, List<DimValue>> dimValuesEntry : dimValuesMap.entrySet()) {
                    Long dimId = dimValuesEntry.getKey();
                    // The property type is chosen per dimension id; a dimension missing from
                    // dimPropType yields null, which is passed on to the parser unchanged.
                    String propType = dimPropType.get(dimId);
                    List<DimValue> dimValues = dimValuesEntry.getValue();
                    // 转为固定值
                    List<DimValue> fixedDimValuesResult = dimValues2Fixeds(userId, dimValues, propType, dynaCondMap);
                    resultDimValuesMap.put(dimId, fixedDimValuesResult);
                }
                resultGroup.setDimValuesMap(resultDimValuesMap);
                resultGroupList.add(resultGroup);
            }
            resultMap.put(entry.getKey(), resultGroupList);
        }
        return resultMap;
    }


    /**
     * 1).出参数据直接使用入参数据结构,业务侧请注意入参数据非原数据<br>
     */
    public static <K> Map<K, List<DimValueGroup>> groupDynaCondConvert(Long userId, Map<K, List<DimValueGroup>> dimGroupMap, Map<Long, String> dimPropType, Map<Long, DynamicObject> dynaCondMap) {
        if (CollectionUtils.isEmpty(dimGroupMap)) {
            return dimGroupMap;
        }
        for (Map.Entry<K, List<DimValueGroup>> entry : dimGroupMap.entrySet()) {
            List<DimValueGroup> groupList = entry.getValue();
            for (DimValueGroup group : groupList) {
                Map<Long, List<DimValue>> dimValuesMap = group.getDimValuesMap();
                for (Map.Entry<Long, List<DimValue>> dimValuesEntry : dimValuesMap.entrySet()) {
                    Long dimId = dimValuesEntry.getKey();
                    String propType = dimPropType.get(dimId);
                    List<DimValue> dimValues = dimValuesEntry.getValue();
                    // 转为固定值
                    List<DimValue> fixedDimValuesResult = dimValues2Fixeds(userId, dimValues, propType, dynaCondMap);
                    // Writes back into the group's own map, so the groups inside dimGroupMap are
                    // altered in place.
                    dimValuesEntry.setValue(fixedDimValuesResult);
                }
            }
        }
        return dimGroupMap;
    }

    public static Map<Long, DynamicObject> getDynaCondMap() {
        HRBaseServiceHelper dynaCondHelper = new HRBaseServiceHelper("hrcs_dynacond");
        // Loads every hrcs_dynacond row, since an empty QFilter array applies no filter, selecting
        // only the fields dimValues2Fixeds reads, and indexes them by id; one map can be built
        // once and passed to several conversions.
        DynamicObjectCollection dynaCondColl = dynaCondHelper.queryOriginalCollection("id,number,parsertype,parserclass,mserviceapp.number,mserviceapp.isv,mserviceapp.bizcloud.number,mserviceclass", new QFilter[0]);
        Map<Long, DynamicObject> dynaCondMap = Maps.newHashMapWithExpectedSize(dynaCondColl.size());
        for (DynamicObject dynaCondDyna : dynaCondColl) {
            dynaCondMap.put(dynaCondDyna.getLong("id"), dynaCondDyna);
        }
        return dynaCondMap;
    }


    /**
     * Keeps input order: a fixed value is kept as is, and a dynamic value (valType "2") is
     * replaced inline by its parser's values. For example [A fixed, D dynamic whose parser returns
     * X and Y] becomes [A, X', Y'], where X' and Y' are new DimValues with valType "1", dynaCondId
     * 0 and D's structProjectId. A dynamic value whose condition row is missing, whose parser type
     * is neither "1" nor "2", or whose parsing throws contributes nothing.
     */
    public static List<DimValue> dimValues2Fixeds(Long userId, List<DimValue> dimValues, String dimPropType, Map<Long, DynamicObject> dynaCondMap) {
        List<DimValue> fixedDimValuesResult = Lists.newArrayListWithExpectedSize(16);
        // dimValues must not be null, as the for-each would throw; an empty list gives an empty
        // result.
        for (DimValue dimValue : dimValues) {
            if (HRStringUtils.equals(dimValue.getValType(), "2")) {
                try {
                    DynamicObject dynaCondDyna = dynaCondMap.get(dimValue.getDynaCondId());
                    if (dynaCondDyna == null) {
                        LOGGER.error("HRDataPermService dynaCondConvert error.dynaCond DynamicObject not exist,id:{}", dimValue.getDynaCondId());
                        continue;
                    }
                    String parserType = dynaCondDyna.getString("parsertype");
                    List<FixedDimValue> fixedDimValues = Lists.newArrayListWithExpectedSize(16);
                    // Parser type "1" loads parserclass by name and creates a new instance on
                    // every call; a class that cannot be loaded, instantiated or used as
                    // IDynaCondParser ends in the catch below and the value is dropped.
                    if (HRStringUtils.equals(parserType, "1")) {
                        // 直接本地调用
                        Class<IDynaCondParser> serviceClass = (Class<IDynaCondParser>) Class.forName(dynaCondDyna.getString("parserclass"));
                        IDynaCondParser dynaCondParser = serviceClass.newInstance();
                        // Each parse gets a fresh empty custom-parameter map.
                        fixedDimValues = dynaCondParser.parseDynaCond(dimPropType, userId, Maps.newHashMap());
                    } else if (HRStringUtils.equals(parserType, "2")) {
                        // 微服务调用
                        String appNum = dynaCondDyna.getString("mserviceapp.number");
                        String isvNum = dynaCondDyna.getString("mserviceapp.isv");
                        // A null bizcloud number would throw here, which the catch turns into a
                        // logged error and a dropped value.
                        String cloudNum = dynaCondDyna.getString("mserviceapp.bizcloud.number").toLowerCase();
                        String mserviceClass = dynaCondDyna.getString("mserviceclass");
                        // The isv value only picks between invokeBizService and invokeService;
                        // both call parseDynaCond with the same three arguments.
                        if ("kingdee".equals(isvNum)) {
                            fixedDimValues = (List<FixedDimValue>)HRMServiceHelper.invokeBizService(cloudNum, appNum, mserviceClass, "parseDynaCond", new Object[]{dimPropType, userId, Maps.newHashMap()});
                        }else{
                            fixedDimValues = (List<FixedDimValue>)HRMServiceHelper.invokeService(cloudNum, appNum, mserviceClass, "parseDynaCond", new Object[]{dimPropType, userId, Maps.newHashMap()});
                        }
                    }
                    if (!CollectionUtils.isEmpty(fixedDimValues)) {
                        for (FixedDimValue fixedDimValue : fixedDimValues) {
                            // structProjectId is set on the parser's own FixedDimValue before
                            // copying, so the objects the parser returned are modified too.
                            fixedDimValue.setStructProjectId(dimValue.getStructProjectId());
                            fixedDimValuesResult.add(toDimVal(fixedDimValue));
                        }
                    }
                } catch (Exception ex) {
                    // Errors are logged per value and never rethrown, so one bad condition does
                    // not stop the rest of the list from converting.
                    LOGGER.error("HRDataPermService dynaCondConvert error:{}", dimValue.getDynaCondId(), ex);
                }
            } else {
                fixedDimValuesResult.add(dimValue);
            }
        }
        return fixedDimValuesResult;
    }

    
    /**
     * Builds a fixed entry with valType "1", dynaCondId 0 and both all and empty false, copying
     * the value, both sub flags and structProjectId from the parsed value.
     */
    private static DimValue toDimVal(FixedDimValue fixedDimValue){
        DimValue newDimValue = new DimValue();
        newDimValue.setAll(false);
        newDimValue.setDimVal(fixedDimValue.getValue());
        newDimValue.setContainsSub(fixedDimValue.isContainsSub());
        newDimValue.setAdminContainsSub(fixedDimValue.isDependStructContainsSub());
        newDimValue.setStructProjectId(fixedDimValue.getStructProjectId());
        newDimValue.setEmpty(false);
        newDimValue.setValType("1");
        newDimValue.setDynaCondId(0L);
        return newDimValue;
    }

    /**
     * 是否有动态隔离条件
     * @param dimValues
     * @return
     */
    private static boolean hasDynaCond(List<DimValue> dimValues) {
        // Stops at the first valType "2" entry; a null list would throw.
        for (DimValue dimValue : dimValues) {
            if (HRStringUtils.equals(dimValue.getValType(), "2")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否有动态隔离条件
     * @param dimValueMap
     * @return
     */
    public static boolean hasDynaCondInDimValues(Map<?, List<DimValue>> dimValueMap) {
        // Returns at the first list holding a dynamic value, so a caller can skip getDynaCondMap
        // and the conversion when this is false.
        if (CollectionUtils.isEmpty(dimValueMap)) {
            return false;
        }
        for (Map.Entry<?, List<DimValue>> dimValueEntry : dimValueMap.entrySet()) {
            if (hasDynaCond(dimValueEntry.getValue())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 是否有动态隔离条件
     * @param dimGroupMap
     * @return
     */
    public static boolean hasDynaCondInGroup(Map<?, List<DimValueGroup>> dimGroupMap) {
        // Walks each group down to every dimension's list and returns true at the first dynamic
        // value; an empty map gives false.
        if (CollectionUtils.isEmpty(dimGroupMap)) {
            return false;
        }
        for (Map.Entry<?, List<DimValueGroup>> entry : dimGroupMap.entrySet()) {
            List<DimValueGroup> groupList = entry.getValue();
            for (DimValueGroup group : groupList) {
                Map<Long, List<DimValue>> dimValuesMap = group.getDimValuesMap();
                for (Map.Entry<Long, List<DimValue>> dimValuesEntry : dimValuesMap.entrySet()) {
                    List<DimValue> dimValues = dimValuesEntry.getValue();
                    if(hasDynaCond(dimValues)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
