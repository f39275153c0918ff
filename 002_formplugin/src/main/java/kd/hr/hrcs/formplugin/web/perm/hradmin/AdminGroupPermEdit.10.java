package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRAdminOrgServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;

import org.apache.commons.collections.ListUtils;

public class AdminGroupPermEdit extends HRDataBaseEdit implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin {
    /**
     * 判断已分配的事务组中是否存在范围为空的行
     */
    private boolean checkBuEntryEmpty(DynamicObject dataEntity) {
        String allAssignedHRBuCaStr = (String) getPageCache().get("allAssignedHRBuCa");
        List<String> allAssignedHRBuCa = SerializationUtils.fromJsonString(allAssignedHRBuCaStr, List.class);
        DynamicObjectCollection buColl = dataEntity.getDynamicObjectCollection("buentry");
        // Only types listed in the cached "allAssignedHRBuCa" are checked. The result is true if
        // any of those rows has an empty range.
        return buColl.stream().filter(it -> allAssignedHRBuCa.contains(it.getString("butype.id")))
                .anyMatch(it -> org.apache.commons.collections.CollectionUtils.isEmpty(it.getDynamicObjectCollection("bucarange")));
    }

    /**
     * 判断是否配置了业务应用
     */
    private boolean hasAppPerm(long adminGroupId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroupapp");
        QFilter filter = new QFilter("usergroup.id", "=", adminGroupId);
        // True when at least one app row exists for the group.
        return serviceHelper.query("id", new QFilter[]{filter}).length > 0;
    }

    /**
     * 获取表单状态
     */
    private OperationStatus getPageStatus() {
        String pageStatus = (String) getView().getPageCache().get("PAGE_STATUS");
        // The cache flag overrides the show parameter, so a page opened as ADDNEW but marked EDIT
        // takes the update branch in saveBaseInfo.
        if (HRStringUtils.equals(pageStatus, "EDIT")) {
            return OperationStatus.EDIT;
        }
        return getView().getFormShowParameter().getStatus();
    }

    /**
     * 保存基础信息
     *
     * @param adminGroupId 当前管理员组ID
     * @param number       组编码
     * @param level        级别
     * @param longNumber   组长编码
     * @return 保存是否成功
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean saveBaseInfo(long adminGroupId, String number, long level, String longNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
        DynamicObject dataEntity = getModel().getDataEntity();
        String name = dataEntity.getString("name");
        String description = dataEntity.getString("description");
        // The ADDNEW branch reads scheme and type from this parent, so a new group needs a parent
        // group or it fails with a null pointer.
        DynamicObject adminParentGroup = dataEntity.getDynamicObject("parentgroupid");

        OperationStatus status = getPageStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();// 保存人员管理范围基础信息

            long adminScheme = adminParentGroup.getLong("adminscheme.id");// 方案ID
            long adminType = adminParentGroup.getLong("admintype.id");// 类别ID

            // The id comes from the caller, and the sub-records saved after this one reference it.
            dynamicObject.set("id", Long.valueOf(adminGroupId));// id
            dynamicObject.set("description", description);// 描述
            dynamicObject.set("number", number);// 人员管理组编码
            dynamicObject.set("longnumber", longNumber);// 人员管理组长编码
            dynamicObject.set("name", name);// 人员管理组名称
            dynamicObject.set("fullname", name);// 人员管理组长名称，为默认给出当前名称
            dynamicObject.set("level", Long.valueOf(level));// 级别
            dynamicObject.set("parent", adminParentGroup);// 父级人员管理组
            dynamicObject.set("adminscheme", Long.valueOf(adminScheme));// 人员管理方案
            dynamicObject.set("admintype", Long.valueOf(adminType));// 人员管理类型
            dynamicObject.set("isdomain", Integer.valueOf(1));// 是否为域人员管理范围
            dynamicObject.set("domain", Long.valueOf(1386267129346523136L));// 所属域
            dynamicObject.set("enable", "1");// 是否有效
            dynamicObject.set("status", "C");// 状态

            // 保存人员管理范围基础信息
            OperationResult opResult = OperationServiceHelper.executeOperate("save", "perm_admingroup", new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (!opResult.isSuccess()) {
                // On a failed save the caller gets false, and no related data has been written
                // yet.
                getView().showErrorNotification(opResult.getMessage());
                return false;
            }
        } else {
            // Editing changes only name and description; number, level and parent stay as stored.
            // This branch always reports success.
            DynamicObject dynamicObject = serviceHelper.loadDynamicObject(new QFilter("id", "=", Long.valueOf(adminGroupId)));

            dynamicObject.set("name", name);
            dynamicObject.set("description", description);

            serviceHelper.updateOne(dynamicObject);// 保存人员管理范围基础信息
        }
        return true;
    }

    /**
     * 保存事务组
     *
     * @param adminGroupId  当前主体的管理员id
     * @param adminGroupIds 当前能够操作的管理员范围
     */
    @ExcludeFromJacocoGeneratedReport
    private void saveBuRange(long adminGroupId, List<Long> adminGroupIds) {
        String buRangeStr = (String) getPageCache().get("orignBuData" + adminGroupId);
        Map<String, List<Object>> originBuData;
        if (buRangeStr != null) {
            originBuData = SerializationUtils.fromJsonString(buRangeStr, Map.class);
        } else {
            originBuData = new HashMap<>(16);
        }

        // The copy matters: removeAll on the key set view itself would also drop those entries
        // from originBuData, which is still read below to find each type's earlier range.
        Set<String> originBuTypes = new HashSet<>(originBuData.keySet());// 型态深拷贝一份
        DynamicObjectCollection buEntry = getModel().getDataEntity(true).getDynamicObjectCollection("buentry");
        Map<String, List<Object>> newBuData = new HashMap<>(buEntry.size());

        // 转一下数据结构，key型态，value为选中的id
        for (DynamicObject row : buEntry) {
            String buType = row.getString("butype.id");
            if (buType == null) {
                continue;
            }
            List<Object> buRange = row.getDynamicObjectCollection("bucarange").stream().map(it -> ((DynamicObject) it).getDynamicObject("fbasedataid").get("id")).collect(Collectors.toList());
            // A row whose range was cleared is treated like a removed type, and its stored data
            // gets deleted.
            if (org.apache.commons.collections.CollectionUtils.isEmpty(buRange)) {
                continue;
            }

            newBuData.put(buType, buRange);
        }

        // 求出删除的部分
        Set<String> newBuTypes = newBuData.keySet();
        originBuTypes.removeAll(newBuTypes);
        // 删除业务单元范围
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        if (originBuTypes.size() > 0) {
            Set<Long> ids = originBuTypes.stream().map(it -> Long.valueOf(it)).collect(Collectors.toSet());
            // A removed type is deleted for every group in adminGroupIds, not only the current
            // one.
            serviceHelper.deleteByFilter(new QFilter[]{
                    new QFilter("admingroup", "in", adminGroupIds)
                            .and("bucafunc.id", "in", ids)
            });
        }


        // 求出新增的部分
        Map<String, List<Long>> toBeDeletedBuRange = new HashMap<>(16);
        List<DynamicObject> updateList = new ArrayList<>(newBuData.size());
        List<DynamicObject> addList = new ArrayList<>(newBuData.size());
        // 直接更新行数据即可
        for (Map.Entry<String, List<Object>> entry : newBuData.entrySet()) {
            String buType = entry.getKey();
            // Cached ids come back from JSON without a fixed number type, so they go through
            // String before Long; both sides must match for equals and removeAll.
            List<Long> buRange = entry.getValue().stream().map(it -> Long.valueOf(String.valueOf(it))).collect(Collectors.toList());
            List<Object> originBu = originBuData.get(buType);
            // 已有的事务类型
            if (originBu != null) {
                List<Long> originBuRange = originBuData.get(buType).stream().map(it -> Long.valueOf(String.valueOf(it))).collect(Collectors.toList());
                // 更改了值的就需要更新
                if (!originBuRange.equals(buRange)) {

                    // 求出删除的部分
                    originBuRange.removeAll(buRange);
                    if (originBuRange.size() > 0) {
                        toBeDeletedBuRange.put(buType, originBuRange);
                    }

                    // 加入到待更新集合
                    DynamicObject dynamicObject = serviceHelper.queryOne("id,bucafunc,entryentity.org", new QFilter("admingroup", "=", Long.valueOf(adminGroupId)).and("bucafunc", "=", Long.valueOf(buType)));
                    DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
                    collection.clear();// 清理原数据
                    for (Object orgId : buRange) {
                        DynamicObject row = collection.addNew();
                        row.set("org", orgId);
                    }
                    dynamicObject.set("entryentity", (collection));
                    updateList.add(dynamicObject);

                }
            } else {
                // 添加到新增集合
                DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
                // Only the current group gets new rows; subordinate groups are never added to.
                dynamicObject.set("admingroup", Long.valueOf(adminGroupId));// 管理员组
                dynamicObject.set("bucafunc", Long.valueOf(buType));// 事务组
                DynamicObjectCollection collection = serviceHelper.generateEmptyEntryCollection(dynamicObject, "entryentity");// 行集合
                for (Object orgId : buRange) {
                    DynamicObject row = collection.addNew();
                    row.set("org", orgId);// 行明细
                }
                dynamicObject.set("entryentity", (collection));
                addList.add(dynamicObject);
            }
        }

        serviceHelper.save(updateList.toArray(new DynamicObject[0]));
        serviceHelper.save((addList.toArray(new DynamicObject[0])));
        // The cache now holds what was just saved, so the next save on this page diffs against it.
        getPageCache().put("orignBuData" + adminGroupId, SerializationUtils.toJsonString(newBuData));

        // Runs after the cache update. It strips the orgs this group dropped from every group in
        // scope, including subordinate groups.
        deleteBuExcessData(adminGroupIds, toBeDeletedBuRange, serviceHelper);
    }

    @ExcludeFromJacocoGeneratedReport
    private void deleteBuExcessData(List<Long> adminGroupIds, Map<String, List<Long>> toBeDeletedBuRange, HRBaseServiceHelper serviceHelper) {
        Set<Long> buIds = toBeDeletedBuRange.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
        QFilter filter = new QFilter("admingroup.id", "in", adminGroupIds).and("bucafunc.id", "in", buIds);
        DynamicObject[] excessData = serviceHelper.query("id,bucafunc,entryentity.org", new QFilter[]{filter});
        for (DynamicObject excessDatum : excessData) {
            String buId = excessDatum.getString("bucafunc.id");
            List<Long> deleteRange = toBeDeletedBuRange.get(buId);
            DynamicObjectCollection collection = excessDatum.getDynamicObjectCollection("entryentity");
            List<DynamicObject> toDeleteRow = new ArrayList<>(16);
            for (DynamicObject dynamicObject : collection) {
                Object orgIdStr = dynamicObject.get("org.id");
                if (null == orgIdStr) {
                    continue;
                }
                long orgId = Long.parseLong(String.valueOf(orgIdStr));
                if (deleteRange.contains(orgId)) {
                    toDeleteRow.add(dynamicObject);
                }
            }
            collection.removeAll(toDeleteRow);
        }
        serviceHelper.save(excessData);
    }

    /**
     * 保存管控范围
     */
    @ExcludeFromJacocoGeneratedReport
    private void saveOrg(long adminGroupId, List<Long> adminGroupIds) {

        String originOrgRangeStr = (String) getPageCache().get("orignAdminOrgIds");
        // 没有修改组织范围，则忽略
        if (!Boolean.TRUE.toString().equals(originOrgRangeStr)) {
            return;
        }

        DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupId);
        Map<Long, List<Long>> orgGroupInDb = Maps.newHashMapWithExpectedSize(16);
        Map<String, Long> structOrgToIdMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long structId = dynamicObject.getLong("struct.id");
            long adminOrgId = dynamicObject.getLong("adminorg.id");
            List<Long> orgIdList = orgGroupInDb.getOrDefault(structId, Lists.newArrayListWithExpectedSize(16));
            orgIdList.add(adminOrgId);
            orgGroupInDb.put(structId, orgIdList);
            // The key is "structId#orgId", e.g. struct 10 and org 200 give "10#200", and it maps
            // to the stored row id used for deletion.
            structOrgToIdMap.put(structId + "#" + adminOrgId, dynamicObject.getLong("id"));
        }

        // 构建的行集合
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("orgentry");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingrouporg");
        DynamicObjectCollection addDynCol = new DynamicObjectCollection();
        Map<Long, List<Long>> targetOrgIdsGroup = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : collection) {
            String orgRangeStr = dynamicObject.getString("orgrange");
            if (HRStringUtils.isBlank(orgRangeStr)) {
                continue;
            }
            String[] orgRange = orgRangeStr.split(";");// 以分号分隔的组织id
            long structId = dynamicObject.getLong("struct.id");// 结构id

            // Null means the structure has no stored rows, so every org in the row is inserted.
            List<Long> orgIdList = orgGroupInDb.get(structId);
            for (String object : orgRange) {
                // Ids are ';'-separated numbers, and a non-numeric segment throws
                // NumberFormatException.
                long orgId = Long.parseLong(object);

                List<Long> targetOrgIds = targetOrgIdsGroup.getOrDefault(structId, Lists.newArrayListWithExpectedSize(16));
                targetOrgIds.add(orgId);
                targetOrgIdsGroup.put(structId, targetOrgIds);
                if (orgIdList == null || !orgIdList.contains(orgId)) {
                    DynamicObject newOrg = serviceHelper.generateEmptyDynamicObject();
                    newOrg.set("admingroup", Long.valueOf(adminGroupId));
                    newOrg.set("struct", Long.valueOf(structId));// 结构
                    newOrg.set("adminorg", Long.valueOf(orgId));// 组织
                    addDynCol.add(newOrg);
                }
            }
        }
        // New rows are saved before any deletion, so a failure in the delete step leaves additions
        // in place.
        serviceHelper.save(addDynCol);

        Set<Long> selfToDeleteIds = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<Long, List<Long>> entry : orgGroupInDb.entrySet()) {
            Long structId = entry.getKey();
            List<Long> originIdList = entry.getValue();
            if (originIdList == null) {
                originIdList = Lists.newArrayListWithExpectedSize(0);
            }
            List<Long> targetOrgIds = targetOrgIdsGroup.getOrDefault(structId, Lists.newArrayListWithExpectedSize(0));
            // Stored minus kept, per structure. A structure missing from the page yields an empty
            // target, so all its rows are deleted.
            List<Long> toDeleteOrgIds = ListUtils.subtract(originIdList, targetOrgIds);
            for (Long toDeleteOrgId : toDeleteOrgIds) {
                selfToDeleteIds.add(structOrgToIdMap.get(structId + "#" + toDeleteOrgId));
            }
        }

        // Subordinate groups are pruned only when the current group actually lost an org. Their
        // rows stay only if their org equals, or sits below, an org the current group still keeps
        // in the same structure.
        if (selfToDeleteIds.size() > 0) {
            List<Long> subGroupIds = Lists.newArrayList(adminGroupIds);
            subGroupIds.remove(Long.valueOf(adminGroupId));
            DynamicObjectCollection subAdminGroupOrgDynaColl = serviceHelper.queryOriginalCollection("id,struct.id,adminorg.id", new QFilter[]{
                    new QFilter("admingroup", "in", subGroupIds)
            });
            Map<Long, List<Long>> toGetLongNumberStrut = Maps.newHashMapWithExpectedSize(16);
            // One lookup serves both this group's stored orgs and the subordinate orgs. Keys come
            // back as "structId#orgId", matching structOrgToIdMap.
            toGetLongNumberStrut.putAll(orgGroupInDb);
            for (DynamicObject dyna : subAdminGroupOrgDynaColl) {
                List<Long> orgIds = toGetLongNumberStrut.getOrDefault(dyna.getLong("struct.id"), Lists.newArrayListWithExpectedSize(dynamicObjects.length));
                orgIds.add(dyna.getLong("adminorg.id"));
                toGetLongNumberStrut.put(dyna.getLong("struct.id"), orgIds);
            }
            Map<String, String> longNumberMap = HRAdminOrgServiceHelper.queryCurStructLongNumberByStructAndOrgIds(toGetLongNumberStrut);
            List<Long> subToDeleteIds = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject dyna : subAdminGroupOrgDynaColl) {
                long structId = dyna.getLong("struct.id");
                long orgId = dyna.getLong("adminorg.id");
                String longNumber = longNumberMap.get(structId + "#" + orgId);

                List<Long> targetOrgIds = targetOrgIdsGroup.getOrDefault(structId, Lists.newArrayListWithExpectedSize(0));
                // Orgs with no long number in the map add null to this set.
                Set<String> longNumberSet = targetOrgIds.stream().map(targetOrgId -> longNumberMap.get(structId + "#" + targetOrgId)).collect(Collectors.toSet());
                if (!isSubByLongNumber(longNumber, longNumberSet)) {
                    subToDeleteIds.add(dyna.getLong("id"));
                }
            }

            Set<Long> toDeleteIds = Sets.newHashSet(selfToDeleteIds);
            toDeleteIds.addAll(subToDeleteIds);
            QFilter toDeleteQfilter = new QFilter("id", "in", toDeleteIds);
            DeleteServiceHelper.delete("hrcs_admingrouporg", new QFilter[]{toDeleteQfilter});
        }
    }

    private boolean isSubByLongNumber(String longNumber, Set<String> targetLongNumberSet) {
        // An empty target set or a missing long number returns false, so the caller deletes that
        // subordinate row.
        if (CollectionUtils.isEmpty(targetLongNumberSet) || HRStringUtils.isEmpty(longNumber)) {
            return false;
        }
        for (String targetLongNumber : targetLongNumberSet) {
            // A row counts as covered when its long number equals a kept org's long number or
            // starts with it followed by "!". For example, "A!B" covers "A!B" and "A!B!C" but not
            // "A!BC".
            if (!HRStringUtils.equals(longNumber, targetLongNumber) && !longNumber.startsWith(targetLongNumber + "!")) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * 业务应用保存时要处理的事情：
     * 1.如果页面取消了某个应用，则数据库应移除该应用
     * 2.选中的应用，应判断之前是否赋有权限，若未赋予过权限，则新增
     *
     * @param adminGroupId  当前的操作组
     * @param adminGroupIds 当前能够操作的组
     */
    @ExcludeFromJacocoGeneratedReport
    private void saveApp(Long adminGroupId, List<Long> adminGroupIds) {
        IPageCache pageCache = getPageCache();
        String app_add_set = (String) pageCache.get("app_add_ids");
        String app_del_set = (String) pageCache.get("app_del_ids");
        String originAppDataStr = (String) pageCache.get("Origin_AppData");
        Set<String> originApp;
        if (originAppDataStr != null) {
            originApp = SerializationUtils.fromJsonString(originAppDataStr, Set.class);
        } else {
            originApp = new HashSet<>(16);
        }


        if (StringUtils.isNotEmpty(app_del_set)) {
            Set<String> appFilter = new HashSet<>(16);
            Set<String> delApps = SerializationUtils.fromJsonString(app_del_set, Set.class);
            for (String app : delApps) {
                // Entries have the form "x|appId". Only the part after the first "|" is used, and
                // an entry without "|" throws ArrayIndexOutOfBoundsException.
                String[] info = app.split("\\|");
                appFilter.add(info[1]);
            }
            if (appFilter.size() > 0) {
                // 删除应用
                DeleteServiceHelper.delete("perm_admingroupapp",
                        new QFilter[]{
                                new QFilter("usergroup", "in", adminGroupIds).and("app", "in", appFilter)
                        });// 不能超范围删除业务应用
            }
        }

        if (StringUtils.isNotEmpty(app_add_set)) {// 新增权限
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupapp");
            Set<String> addApps = SerializationUtils.fromJsonString(app_add_set, Set.class);
            // Full entry strings are compared, so apps present when the page loaded are not
            // inserted again.
            addApps.removeAll(originApp);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String app : addApps) {
                String[] info = app.split("\\|");
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                // New apps are granted to the current group only.
                dynamicObject.set("usergroup", adminGroupId);// 管理员组
                dynamicObject.set("app", info[1]);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
            // With only the current group in scope there are no subordinates to prune. This
            // pruning also runs only when something was added.
            if (adminGroupIds.size() > 1) {
                Map<String, Object> excessData = getExcessData(4, adminGroupId, adminGroupIds);// 获取需要删除的业务应用+下级
                Set<Long> groupFilter = (Set<Long>) excessData.get("key_group");
                if (!CollectionUtils.isEmpty(groupFilter)) {
                    Set<Long> appFilter = (Set<Long>) excessData.get("key_bizapp");
                    DeleteServiceHelper.delete("perm_admingroupapp",
                            new QFilter[]{
                                    new QFilter("usergroup", "in", adminGroupIds).and("app", "in", appFilter)
                            });// 不能超范围删除业务应用
                }
            }
        }
    }
}
