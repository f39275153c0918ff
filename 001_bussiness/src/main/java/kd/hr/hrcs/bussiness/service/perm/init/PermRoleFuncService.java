/*
 * Gathers and filters the data that role generation reads: the entity numbers of the function
 * permission tree grouped by app, the HR apps of all clouds, function items grouped by entity,
 * related function items, entity dimension settings and the enabled dimensions in a fixed order.
 * Each method builds its own HRBaseServiceHelper and queries on each call, and the class keeps no
 * state between calls. The entity forbid records are read in three places, and each place uses one
 * forbidtype: type 3 drops entities inside getEntityGroup, type 4 prunes a map that
 * getHRFuncItemGroup returned, and type 5 is only collected for the caller. Relation lookups key
 * their maps as "appId#entityId" strings, and getRelItemMap expects its input keys in the same
 * form.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermTreeService;

/**
 * 角色导入过程工具类
 */
public class PermRoleFuncService {

    /**
     * 功能权限树中的实体编码按照应用ID分组，只保留指定应用并去掉禁用的实体
     * @Param hrAppIdList 要生成角色的应用ID集合
     */
    public Map<String, List<String>> getEntityGroup(Set<String> hrAppIdList) {
        // The whole tree is read for all apps, and filtering by hrAppIdList happens only after
        // grouping.
        HRPermTreeService hrPermTreeService = new HRPermTreeService();
        DataSet allFuncPermTreeByText = hrPermTreeService.getAllFuncPermTree();
        Map<String, List<String>> entityGroup = Maps.newLinkedHashMapWithExpectedSize(16);
        while (allFuncPermTreeByText.hasNext()) {
            Row next = allFuncPermTreeByText.next();
            String appId = next.getString("burf_appid");
            String entityNum = next.getString("entd_num");
            // getOrDefault does not store the new list, so the put below is what adds a first-seen
            // app to the map.
            List<String> entityIdList = entityGroup.getOrDefault(appId, Lists.newArrayListWithExpectedSize(128));
            // Duplicate tree rows for the same entity are dropped by a linear contains check, so
            // each app keeps the order in which its entities first appear.
            if(!entityIdList.contains(entityNum)){
                entityIdList.add(entityNum);
            }
            entityGroup.put(appId,entityIdList);
        }
        // An app that is requested but has no tree rows never gets a key, so callers must not
        // assume every requested id is present.
        entityGroup.entrySet().removeIf(entry -> !hrAppIdList.contains(entry.getKey()));
        // This runs after the app filter, so forbid records only touch the apps being generated,
        // and it may remove apps whose lists end up empty.
        removeForbid(entityGroup);
        return entityGroup;
    }

    /**
     * 获取本次生成的HR应用id与应用动态数据对象的映射
     */
    public Map<String, DynamicObject> getHRAppMap() {
        HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper("hrcs_hrcloud");
        // The empty filter array loads every cloud, sorted by its index field.
        DynamicObjectCollection cloudResults = cloudHelper.queryOriginalCollection("id,number,index", new QFilter[]{}, "index");
        List<String> cloudIdList = cloudResults.stream().map(cl -> cl.getString("id")).collect(Collectors.toList());
        List<DynamicObject> appDynByCloudIds = HRAppServiceHelper.getAPPDynByCloudIds(cloudIdList);
        // Collectors.toMap throws IllegalStateException if two app objects share an id.
        return appDynByCloudIds.stream().collect(Collectors.toMap(dyn -> dyn.getString("id"), dyn -> dyn));
    }

    /**
     * 获取本次生成的所有功能点，根据实体编码进行分组
     * @Param entityNumSet 实体编码集合
     */
    public Map<String,List<DynamicObject>> getHRFuncItemGroup(Set<String> entityNumSet){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
        // Sorting by seq keeps each entity's item list in seq order, and the linked map keeps the
        // entities in the order they are first met.
        DynamicObject[] items = serviceHelper.queryOriginalArray("id,permitem.number,permitem.name,entitytype,permitem.id,entitytypeid",
                new QFilter[]{new QFilter("entitytype","in",entityNumSet)},"seq");
        Map<String,List<DynamicObject>> itemGroup = Maps.newLinkedHashMapWithExpectedSize(16);
        for(DynamicObject item : items){
            String entityNum = item.getString("entitytype");
            List<DynamicObject> itemList  = itemGroup.getOrDefault(entityNum,Lists.newArrayListWithExpectedSize(128));
            itemList.add(item);
            itemGroup.put(entityNum,itemList);
        }
        return itemGroup;
    }

    /**
     * 配置关联功能点功能调用
     * @Param entityGroup 本次生成的实体编码，按应用ID分组
     * @return 需要移除的关联功能点集合Map，key=应用id#实体id，value=功能点集合，其中功能点集合就是本应用下所有功能指定的功能点集合，
     * 不用在细化到具体功能配置
     */
    public Map<String,List<String>> getRemoveRelItemMap(Map<String, List<String>> entityGroup){
        // All entity numbers of every app are merged into one set for the relation query.
        Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(entityGroup.size());
        entityGroup.forEach((key,value) ->{
            entityNumSet.addAll(value);
        });
        HRBaseServiceHelper cfgServiceHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        // Assigned configs build app#entity to item numbers, and any key found here marks that app
        // and entity as configured by hand, so its relation items are not collected below.
        DynamicObject[] results = cfgServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("isassign","=","1")});
        Map<String,List<String>> diyItemMap = Maps.newHashMapWithExpectedSize(16);
        for(DynamicObject result : results){
            String appId = result.getString("app.id");
            String entityId = result.getString("entitytype.id");
            String itemNum = result.getString("permitem.number");
            String key = appId + "#" + entityId;
            List<String> itemList = diyItemMap.getOrDefault(key,Lists.newArrayListWithExpectedSize(results.length));
            itemList.add(itemNum);
            diyItemMap.put(key,itemList);
        }
        HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        // Relations are matched on their entry rows by app and by entity, and one relation can
        // hold several entries.
        DynamicObject[] relResults = relServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("entryentity.app","in",entityGroup.keySet())
                ,new QFilter("entryentity.entitytypeid","in",entityNumSet)});
        Map<String,List<String>> removeItemMap = Maps.newHashMapWithExpectedSize(16);
        for(DynamicObject relResult : relResults){
            DynamicObjectCollection dynamicObjectCollection = relResult.getDynamicObjectCollection("entryentity");
            for(DynamicObject dynamicObject : dynamicObjectCollection){
                String appId = dynamicObject.getString("app.id");
                String entityId = dynamicObject.getString("entitytypeid.id");
                String itemNumStr = dynamicObject.getString("permitemid");
                String key = appId + "#" + entityId;
                List<String> itemList = diyItemMap.get(key);
                // Only app and entity pairs without an assigned config contribute.
                if(itemList == null){
                    // permitemid holds comma-separated item numbers, so "a,b" under key "1#2" adds
                    // a and b to that key. Repeats across entries are kept.
                    String[] split = itemNumStr.split(",");
                    for(String itemNum : split){
                        List<String> removeItemList = removeItemMap.getOrDefault(key,Lists.newArrayListWithExpectedSize(results.length));
                        removeItemList.add(itemNum);
                        removeItemMap.put(key,removeItemList);
                    }
                }
            }
        }
        return removeItemMap;
    }

    /**
     *  关联功能点功能调用
     * @Param entityPermItemGroup 主功能点集合，key=应用id#实体id
     * @return 需要配置关联关系的功能点集合Map，key=应用id#实体id，value=功能点集合，其中功能点集合就是本应用下所有功能指定的功能点集合，
     * 不用在细化到具体功能配置
     */
    public Map<String,List<String>> getRelItemMap(Map<String, List<String>> entityPermItemGroup){
        Set<String> appIdSet = Sets.newHashSetWithExpectedSize(entityPermItemGroup.size());
        Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(entityPermItemGroup.size());
        for(Map.Entry<String, List<String>> entry : entityPermItemGroup.entrySet()){
            // A key such as "100#200" gives app 100 and entity 200, and a key without '#' throws
            // ArrayIndexOutOfBoundsException.
            String[] split = entry.getKey().split("#");
            appIdSet.add(split[0]);
            entityNumSet.add(split[1]);
        }
        HRBaseServiceHelper cfgServiceHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        // This is the same assigned-config map as in getRemoveRelItemMap, rebuilt on each call.
        DynamicObject[] results = cfgServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("isassign","=","1")});
        Map<String,List<String>> diyItemMap = Maps.newHashMapWithExpectedSize(16);
        for(DynamicObject result : results){
            String appId = result.getString("app.id");
            String entityId = result.getString("entitytype.id");
            String itemNum = result.getString("permitem.number");
            String key = appId + "#" + entityId;
            List<String> itemList = diyItemMap.getOrDefault(key,Lists.newArrayListWithExpectedSize(results.length));
            itemList.add(itemNum);
            diyItemMap.put(key,itemList);
        }
        HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        // Here relations are matched on their header app and entity, not on their entries.
        DynamicObject[] relResults = relServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("bizapp","in",appIdSet)
                ,new QFilter("entitytype.id","in",entityNumSet)});
        Map<String,List<String>> removeItemMap = Maps.newHashMapWithExpectedSize(16);
        for(DynamicObject relResult : relResults){
            String appMainId = relResult.getString("bizapp.id");
            String entityMainId = relResult.getString("entitytype.id");
            String mainPermItem = relResult.getString("mainpermitem");
            List<String> mainPermItemList = entityPermItemGroup.get(appMainId + "#" + entityMainId);
            // A relation counts only when its main item is among the caller's items for the same
            // app#entity.
            if(mainPermItemList != null && mainPermItemList.contains(mainPermItem)){
                DynamicObjectCollection  dynamicObjectCollection = relResult.getDynamicObjectCollection("entryentity");
                for(DynamicObject dynamicObject : dynamicObjectCollection){
                    String appId = dynamicObject.getString("app.id");
                    String entityId = dynamicObject.getString("entitytypeid.id");
                    String itemNumStr = dynamicObject.getString("permitemid");
                    String key = appId + "#" + entityId;
                    List<String> itemList = diyItemMap.get(key);
                    // Entry items are added only when the entry's own app and entity have no
                    // assigned config, and this may be a different pair from the main one.
                    if(itemList == null){
                        String[] split = itemNumStr.split(",");
                        for(String itemNum : split){
                            List<String> removeItemList = removeItemMap.getOrDefault(key,Lists.newArrayListWithExpectedSize(results.length));
                            removeItemList.add(itemNum);
                            removeItemMap.put(key,removeItemList);
                        }
                    }
                }
            }
        }
        return removeItemMap;
    }

    /**
     * 实体维度配置：根据本次生成的实体ID，找出对应的维度配置
     * @Param entityNumSet 实体编码
     * @return 实体动态数据对象与实体id的映射
     */
    public Map<String, DynamicObject> getDimMap(Set<String> entityNumSet) {
        HRBaseServiceHelper dimServiceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Each row carries its dimension entries and their must flags.
        DynamicObject[] dimResults = dimServiceHelper.query("id,entryentity.dimension,entryentity.ismust,entitytype", new QFilter[]{new QFilter("entitytype", "in", entityNumSet)});
        Map<String, DynamicObject> dimMap = Maps.newHashMapWithExpectedSize(dimResults.length);
        for(DynamicObject dimResult : dimResults){
            // The key is entitytype.id, so if two rows share an entity the later row replaces the
            // earlier one.
            dimMap.put(dimResult.getString("entitytype.id"),dimResult);
        }
        return dimMap;
    }

    /**
     * 维度：根据维度编码过滤出启用的维度，并按数据源类型排序
     * @Param dimNumberSet 维度编码，为null时不按编码过滤
     * @return List<DynamicObject>
     */
    public List<DynamicObject> getDimList(Set<String> dimNumberSet) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");

        // Only enabled dimensions are loaded, and the number filter is added only when a set is
        // given.
        QFilter qFilter =  new QFilter("enable","=","1");
        if (null != dimNumberSet) {
            qFilter.and(new QFilter("number","in",dimNumberSet));
        }
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        //数据源类型的排序顺序
        List<String> typeListWithSort = Lists.newArrayList("orgteam","basedata","hrbu","enum");
        //按数据源类型排序的分组，未列出的类型排在最后
        Map<String,List<DynamicObject>> dimGroup = Maps.newTreeMap((k1,k2) ->{
            // The rank is the position in typeListWithSort, so orgteam is 0, basedata 1, hrbu 2
            // and enum 3.
            int index1 = typeListWithSort.indexOf(k1);
            int index2 = typeListWithSort.indexOf(k2);
            // Unlisted or null types get 999. Comparing basedata with an unlisted type gives 1 -
            // 999, so basedata comes first.
            index1 = (index1 == -1 ? 999 : index1);
            index2 = (index2 == -1 ? 999 : index2);
            // Any two unlisted types compare equal, so the TreeMap keeps them under one key and
            // they share one group.
            return index1 - index2;
        });

        for (DynamicObject result : results) {
            String type = result.getString("datasource");
            // The same getOrDefault-then-put pattern is used here, so the first dimension of a
            // type creates its group.
            List<DynamicObject> dimList = dimGroup.getOrDefault(type,Lists.newArrayListWithExpectedSize(results.length));
            dimList.add(result);
            dimGroup.put(type,dimList);
        }
        List<DynamicObject> dimList = Lists.newArrayListWithExpectedSize(results.length);
        for(Map.Entry<String,List<DynamicObject>> entry : dimGroup.entrySet()){
            //组内按照系统预置在前，然后是非系统，创建时间正序
            entry.getValue().sort((x1,x2) ->{
                // When both rows have the same preset flag, they are ordered by createtime, so
                // createtime must not be null in that case.
                boolean x1Sys = x1.getBoolean("issyspreset");
                boolean x2Sys = x2.getBoolean("issyspreset");
                Date createTime1 = x1.getDate("createtime");
                Date createTime2 = x2.getDate("createtime");
                if(x1Sys == x2Sys){
                    return createTime1.compareTo(createTime2);
                }
                if(x1Sys){
                    return -1;
                }
                return 1;
            });
            // Groups are appended in rank order, which gives the type-then-preset-then-time order
            // of the result.
            dimList.addAll(entry.getValue());
        }
        return dimList;
    }

    /**
     * 过滤禁用的，forbidtype=3的实体
     * @Param entityGroup 按应用ID分组的实体编码
     */
    private void removeForbid(Map<String, List<String>> entityGroup) {
        HRBaseServiceHelper forBidServiceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        // Every forbid record is loaded, and the loop keeps only type 3.
        DynamicObject[] forBidResults = forBidServiceHelper.loadDynamicObjectArray(new QFilter[]{});
        for(DynamicObject forBidResult : forBidResults){
            String forbidType = forBidResult.getString("forbidtype");
            String entityNum = forBidResult.getString("entitytypeid.number");
            String appId = forBidResult.getString("app.id");
            if("3".equals(forbidType)){
                // Type 3 is bound to an app, so only that app's list loses the entity number.
                List<String> entityNumList = entityGroup.get(appId);
                if(entityNumList != null){
                    entityNumList.removeIf(entityNum2 ->{
                        return HRStringUtils.equals(entityNum,entityNum2);
                    });
                    // An app left with no entities is removed, so the result never has empty
                    // lists.
                    if(entityNumList.isEmpty()){
                        entityGroup.remove(appId);
                    }
                }
            }
        }
    }

    /**
     * 过滤禁用的功能点，forbidtype=4的功能点
     * @Param hrFuncItemGroup 所有功能点分组
     */
    public void removeFuncItemByForbid(Map<String, List<DynamicObject>> hrFuncItemGroup){
        HRBaseServiceHelper forBidServiceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        DynamicObject[] forBidResults = forBidServiceHelper.loadDynamicObjectArray(new QFilter[]{});
        for(DynamicObject forBidResult : forBidResults){
            String forbidType = forBidResult.getString("forbidtype");
            String entityNum = forBidResult.getString("entitytypeid.number");
            // A type 4 record matches items by permitem.id, so the item objects must include that
            // field.
            String permItemId = forBidResult.getString("permitem.id");
            if("4".equals(forbidType)){
                // The lookup is by entity number only, so a type 4 record prunes that entity's
                // items whatever its app.
                List<DynamicObject> funcItems = hrFuncItemGroup.get(entityNum);
                if(funcItems != null){
                    funcItems.removeIf(fi ->{
                        return HRStringUtils.equals(permItemId, fi.getString("permitem.id"));
                    });
                    // An entity left with no items is dropped from the caller's map in place.
                    if(funcItems.isEmpty()){
                        hrFuncItemGroup.remove(entityNum);
                    }
                }
            }
        }
    }

    /**
     * 获取forbidtype=5的禁用功能点，按应用id、实体编码分组
     */
    public Map<String,Map<String,List<String>>> getRemoveFuncItemByForbid(){
        HRBaseServiceHelper forBidServiceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        DynamicObject[] forBidResults = forBidServiceHelper.loadDynamicObjectArray(new QFilter[]{});
        Map<String,Map<String,List<String>>> forBidItems = Maps.newHashMapWithExpectedSize(forBidResults.length);
        for(DynamicObject forBidResult : forBidResults){
            String forbidType = forBidResult.getString("forbidtype");
            String entityNum = forBidResult.getString("entitytypeid.number");
            String permItemId = forBidResult.getString("permitem.id");
            String appId = forBidResult.getString("app.id");
            if("5".equals(forbidType)){
                // Type 5 records need app, entity and item all non-empty, and any other record is
                // skipped.
                boolean entityNotEmpty = HRStringUtils.isNotEmpty(entityNum);
                boolean appNotEmpty = HRStringUtils.isNotEmpty(appId);
                boolean permNotEmpty = HRStringUtils.isNotEmpty(permItemId);
                if(entityNotEmpty && appNotEmpty && permNotEmpty){
                    // The result nests app id, then entity number, then permitem ids. For example,
                    // app A with entity E and items 1 and 2 gives {A:{E:[1,2]}}.
                    Map<String,List<String>> entityItemMap = forBidItems.getOrDefault(appId,Maps.newHashMapWithExpectedSize(forBidResults.length));
                    List<String> items = entityItemMap.getOrDefault(entityNum,Lists.newArrayListWithExpectedSize(forBidResults.length));
                    items.add(permItemId);
                    entityItemMap.put(entityNum,items);
                    forBidItems.put(appId,entityItemMap);
                }
            }
        }
        return forBidItems;
    }
}
