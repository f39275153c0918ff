/*
 * Builds new permission strategies, and adds missing business types to existing ones, for enabled
 * administrative organisations. initStrategy loads enabled orgs and existing strategies and fills
 * the businessTypeTies and baseStrategys caches once per instance. It then splits orgs into
 * complete, lacking and new, looks up HR business units per business type, and passes an
 * InitStrategySaveModel to the subclass's handleStrategy. The two-argument handleStrategy is the
 * shared helper: it runs assembleSupplyStrategy for lacking and for new orgs. That method groups
 * orgs by HR business unit status, calls the abstract builders and records each result in
 * alreadyStrategy. createEntryDynamicObject fills one entry row per business type, either
 * inheriting from a parent strategy or using the org's own defaults.
 */
package kd.hr.hrcs.bussiness.strategy.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyService;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.InitStrategySaveModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Subclasses choose the entity, the business object, the default and inherited strategy key
 * formats, and how strategy objects are built and saved.
 */
public abstract class InitStrategyServiceImpl implements InitStrategyService {
    private static final Log LOGGER = LogFactory.getLog(InitStrategyServiceImpl.class);
    /**
     * Group keys used by assembleSupplyStrategy to split orgs that are HR business units for every
     * business type from all others.
     */
    private static final String HR_BU_ORG = "hrBuOrg";
    private static final String NOT_HR_BU_ORG = "notHrBuOrg";

    // 权限业务类型TIES
    protected final Map<Long, Set<Long>> businessTypeTies = new ConcurrentHashMap<>(16);
    // 策略类型#业务字段#业务对象 - 安全策略
    protected final Map<String, DynamicObject> baseStrategys = new ConcurrentHashMap<>(16);
    /*注意invoker的执行线程，如果存在多线程执行不能用map*/
    protected final Map<Long, DynamicObject> alreadyStrategy = Maps.newHashMapWithExpectedSize(16);

    protected IPageCache pageCache;

    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    @Override
    public void initStrategy() {
        // 区分启用的行政组织以及hr行政组织
        List<DynamicObject> enableHROrgDys = InitStrategyServiceHelper.getEnableAdminOrg();
        LOGGER.info("initStrategy() enableAdminOrgs.length is {}", enableHROrgDys.size());
        // 查询已经存在的权限策略
        Map<Long, DynamicObject> existStrategys = getExistStrategy();
        LOGGER.info("initStrategy() existStrategys.length is {}", existStrategys.size());
        // 权限业务类型设置
        setBusinessTypeReal();
        // Both caches are filled only while empty, so a reused instance keeps its first load; they
        // must be filled before any entry row reads baseStrategys.
        setStrategyType();
        // 比完后，补齐没有的行政组织(已启用的)
        Pair<Set<Long>, Map<Long, Set<Long>>> completeAndLacks = InitStrategyServiceHelper
            .compareStrategy(existStrategys, businessTypeTies.get(getBusinessObjectId()));
        // Ids of orgs whose strategies already hold every business type of this object.
        Set<Long> left = completeAndLacks.getLeft();
        LOGGER.info("initStrategy() completed org length:{}", left.size());
        // 基于需要补充的行政组织Id，回查租户中的组织
        Map<Long, DynamicObject> hrOrgId2Dy =
            enableHROrgDys.stream().filter(orgDy -> !left.contains(orgDy.getLong("id")))
                .collect(Collectors.toMap(orgDy -> orgDy.getLong("id"), Function.identity()));
        // hrOrgId2Dy holds enabled orgs that still need work: both lacking and strategy-less ones.
        // A duplicate org id in the enabled list makes toMap throw IllegalStateException.
        LOGGER.info("initStrategy() hrOrgId2Dy length:{}", hrOrgId2Dy.size());

        // A copy is required, because removeAll below would otherwise act on the keySet view and
        // delete entries from hrOrgId2Dy, which is still needed for getInitModel and
        // adminOrgDetails.
        Set<Long> hrOrgIds = Sets.newHashSet(hrOrgId2Dy.keySet());
        List<InitStrategyOrgModel> initOrgModels =
            InitStrategyServiceHelper.getInitModel(hrOrgIds, hrOrgId2Dy);
        // After this, hrOrgIds holds only orgs with no strategy at all; they become orgTeamIds in
        // the save model.
        hrOrgIds.removeAll(existStrategys.keySet());
        LOGGER.info("initStrategy() length of complete new org:{}", hrOrgIds.size());
        // 需要补漏和新建的行政组织
        Set<Long> adminOrgIds = Sets.newHashSet();
        // Example: enabled {1,2,3}, complete {1}, existing {1,2} with lacks keyed {2} gives
        // hrOrgId2Dy {2,3}, hrOrgIds {3} and adminOrgIds {2,3}.
        adminOrgIds.addAll(hrOrgIds);
        adminOrgIds.addAll(completeAndLacks.getRight().keySet());
        LOGGER.info("initStrategy()_adminOrgIds length:{}", adminOrgIds.size());
        // 根据行政组织id，查询出各个业务对象的hr业务单元
        Map<Long, List<Long>> hrBuByAdminOrg =
            InitStrategyServiceHelper.getHrBuByAdminOrg(adminOrgIds, getBusinessObjectId());
        // The whole map is logged only when it has fewer than 100 entries, which keeps the log
        // bounded.
        if (hrBuByAdminOrg.size() < 100) {
            LOGGER.info("initStrategy()_hrBuByAdminOrg：{}", hrBuByAdminOrg);
        }
        LOGGER.info("initStrategy()_hrBuByAdminOrg length:{}", hrBuByAdminOrg.size());

        // orgTeamIds selects orgs for new strategies and lacks selects those to supplement; the
        // two-argument handleStrategy filters initOrgModels by these.
        InitStrategySaveModel model = new InitStrategySaveModel().setOrgTeamIds(hrOrgIds)
            .setLacks(completeAndLacks.getRight()).setBusinessType2HRBu(hrBuByAdminOrg)
            .setInitOrgModels(initOrgModels).setExistStrategys(existStrategys)
            .setAdminOrgDetails(hrOrgId2Dy);
        handleStrategy(model);
    }

    /**
     * Passes the rows to addStrategyHisByList in batches of up to 10,000.
     */
    protected void processHisInThreshold(DynamicObjectCollection leftCollection) {
        LOGGER.info("start processHisInThreshold, size large than Threshold, leftCollection.size():{}",
            leftCollection.size());
        long start = System.currentTimeMillis();
        List<DynamicObject> leftList = Lists.newArrayListWithExpectedSize(10_000);
        for (int i = 0; i < leftCollection.size(); i++) {
            // A batch is flushed before row i is added whenever i is a multiple of 10,000; at i =
            // 0 the list is still empty. Example: 25,000 rows flush rows 0–9999 at i = 10000 and
            // 10000–19999 at i = 20000, and the final call takes 20000–24999.
            if (i % 10_000 == 0) {
                LOGGER.info("process processHisInThreshold, leftCollection index :{},leftList.size():{},cost timeMillis:{}",
                    i, leftList.size(), System.currentTimeMillis() - start);
                InitStrategyServiceHelper.notEmptyExecute(leftList, this::addStrategyHisByList);
                // The same list is cleared and reused, so addStrategyHisByList must not keep the
                // reference after returning.
                leftList.clear();
            }
            leftList.add(leftCollection.get(i));
        }
        LOGGER.info(
            "last time process processHisInThreshold, leftList.size():{},cost timeMillis:{}",
            leftList.size(), System.currentTimeMillis() - start);
        InitStrategyServiceHelper.notEmptyExecute(leftList, this::addStrategyHisByList);
        LOGGER.info("end processHisInThreshold,cost timeMillis:{}",
            System.currentTimeMillis() - start);
    }

    /**
     * 获取已存在的安全策略
     *
     * @return 安全策略 Map<职能组织ID,DynamicObject>
     */
    protected Map<Long, DynamicObject> getExistStrategy() {
        return InitStrategyServiceHelper.getExistsStrategy(getEntityNumber());
    }

    /**
     * 启用时保存安全策略和安全策略明细
     */
    protected abstract void handleStrategy(InitStrategySaveModel saveModel);

    protected abstract void addStrategyHisByList(List<DynamicObject> dyList);

    /**
     * 组织业务共同代码
     */
    protected Pair<DynamicObjectCollection, DynamicObjectCollection>
        handleStrategy(InitStrategySaveModel saveModel, String entityNumber) {
        // Orgs with lacks keys are supplemented here; when none match, supplys stays an empty
        // collection.
        List<InitStrategyOrgModel> supplyModels = saveModel.getInitOrgModels().stream()
            .filter(model -> saveModel.getLacks().containsKey(model.getId()))
            .collect(Collectors.toList());
        DynamicObjectCollection supplys = new DynamicObjectCollection();
        if (!CollectionUtils.isEmpty(supplyModels)) {
            LOGGER.info("supplyModels is not empty, assembleSupplyStrategy,supplyModels.size():{}",
                supplyModels.size());
            supplys = assembleSupplyStrategy(supplyModels, saveModel, entityNumber, "supply");
        }

        // Orgs in orgTeamIds get brand-new strategies.
        List<InitStrategyOrgModel> orgModels = saveModel.getInitOrgModels().stream()
            .filter(model -> saveModel.getOrgTeamIds().contains(model.getId()))
            .collect(Collectors.toList());
        DynamicObjectCollection news = new DynamicObjectCollection();
        if (!CollectionUtils.isEmpty(orgModels)) {
            LOGGER.info("orgModels is not empty, assembleSupplyStrategy,orgModels.size():{}",
                orgModels.size());
            news = assembleSupplyStrategy(orgModels, saveModel, entityNumber, "news");
        }
        // Left holds new strategies and right the supplemented ones, the reverse of the order in
        // which they are built.
        return Pair.of(news, supplys);
    }

    /**
     * 补充和新建策略
     */
    protected DynamicObjectCollection assembleSupplyStrategy(List<InitStrategyOrgModel> orgModels,
        InitStrategySaveModel saveModel, String entityNumber, String flag) {
        // 业务类型
        Set<Long> businessTypeTiesIds = businessTypeTies.get(getBusinessObjectId());
        Map<Long, List<Long>> businessType2HRBu = saveModel.getBusinessType2HRBu();
        // 组织分组
        Map<String, List<InitStrategyOrgModel>> orgGroups =
            orgModels.stream().collect(Collectors.groupingBy(model -> {
                // An org counts as an HR business unit only if every business type of this object
                // lists it. Example: types {5,6} with 5→[100] and 6→[100,200] puts 100 in
                // HR_BU_ORG and 200 in NOT_HR_BU_ORG. An empty type set makes allMatch true for
                // all orgs.
                if (businessTypeTiesIds.stream()
                    .allMatch(id -> businessType2HRBu.get(id) != null
                        && businessType2HRBu.get(id).contains(model.getId()))) {
                    return HR_BU_ORG;
                }
                return NOT_HR_BU_ORG;
            }));

        DynamicObjectCollection saveColl = new DynamicObjectCollection();
        // Either group is null when no org falls into it; the isEmpty checks below cover that.
        List<InitStrategyOrgModel> hrBuOrgs = orgGroups.get(HR_BU_ORG);
        List<InitStrategyOrgModel> notHrBuOrgs = orgGroups.get(NOT_HR_BU_ORG);
        // Ids are pre-generated only for new strategies, one per org model; supplements pass 0 and
        // keep their stored ids.
        long[] ids = null;
        if ("news".equals(flag)) {
            ids = ORM.create().genLongIds(entityNumber, orgModels.size());
        }
        // 新建时预生成id的下标
        int index = 0;
        // One timestamp is shared by every strategy assembled in this call.
        Date date = new Date();
        if (!CollectionUtils.isEmpty(hrBuOrgs)) {
            LOGGER.info("start assembleSupplyStrategy() hrBuOrgs.size():[{}]", hrBuOrgs.size());
            long timeStart = System.currentTimeMillis();
            for (InitStrategyOrgModel orgModel : hrBuOrgs) {
                // index runs on across both loops and is advanced even when the builder returns
                // null, so each org model always consumes its own pre-generated id.
                DynamicObject strategyObject = genHrBuStrategyObject(orgModel, saveModel, date,
                    ids != null ? ids[index++] : 0, flag);
                // A null result is neither saved nor recorded in alreadyStrategy.
                if (strategyObject == null) {
                    continue;
                }
                alreadyStrategy.put(orgModel.getId(), strategyObject);
                saveColl.add(strategyObject);
            }
            LOGGER.info("end assembleSupplyStrategy() hrBuOrgs.size():[{}],cost:{}",
                hrBuOrgs.size(), System.currentTimeMillis() - timeStart);
        }

        if (!CollectionUtils.isEmpty(notHrBuOrgs)) {
            // Sorted by ascending level, so lower-level orgs are built and put into
            // alreadyStrategy before higher-level ones.
            List<InitStrategyOrgModel> sorted = notHrBuOrgs.stream()
                .sorted(Comparator.comparing(InitStrategyOrgModel::getLevel))
                .collect(Collectors.toList());
            LOGGER.info("start assembleSupplyStrategy() notHrBuOrgs.size() sorted:[{}]",
                notHrBuOrgs.size());
            long timeStart = System.currentTimeMillis();
            for (InitStrategyOrgModel orgModel : sorted) {
                DynamicObject strategyObject = genNotHrBuStrategyObject(orgModel, saveModel, date,
                    ids != null ? ids[index++] : 0, flag);
                if (strategyObject == null) {
                    continue;
                }
                alreadyStrategy.put(orgModel.getId(), strategyObject);
                saveColl.add(strategyObject);
            }
            LOGGER.info("end assembleSupplyStrategy() notHrBuOrgs.size() sorted:[{}],cost:{}",
                notHrBuOrgs.size(), System.currentTimeMillis() - timeStart);
        }
        return saveColl;
    }

    /**
     * 构建hr业务单元类型的动态对象
     */
    protected abstract DynamicObject genHrBuStrategyObject(InitStrategyOrgModel orgModel,
        InitStrategySaveModel saveModel, Date date, long id, String flag);

    /**
     * 构建非hr业务单元类型的动态对象
     */
    protected abstract DynamicObject genNotHrBuStrategyObject(InitStrategyOrgModel orgModel,
        InitStrategySaveModel saveModel, Date date, long id, String flag);

    /**
     * Adds one entry row per business type, in ascending type order, to orgStrategy. Supply mode
     * appends to the stored entries; otherwise rows go into a freshly generated collection. seq
     * starts at 1 in every call.
     */
    protected void createEntryDynamicObject(DynamicObject orgStrategy, Set<Long> typeReals,
        HRBaseServiceHelper strategyHelper, DynamicObject parentStrategy, String flag,
        Map<Long, List<Long>> businessType2HRBu) {
        int seq = 1;
        DynamicObjectCollection entryColl;
        if ("supply".equals(flag)) {
            entryColl = orgStrategy.getDynamicObjectCollection("entryentity");
        } else {
            entryColl = strategyHelper.generateEmptyEntryCollection(orgStrategy,
                "entryentity");
        }
        Map<Long, DynamicObject> parentEntryMap = null;
        if (parentStrategy != null) {
            // 父策略明细
            DynamicObjectCollection parentEntry =
                parentStrategy.getDynamicObjectCollection("entryentity");
            // Parent rows are keyed by business field id; two parent rows with the same field make
            // toMap throw IllegalStateException.
            parentEntryMap = parentEntry.stream().collect(
                Collectors.toMap(
                    parentEntryItem -> HistoryEntityUtils.getDynamicObjectFieldId(parentEntryItem,
                        "bussinessfield"),
                    Function.identity()));
        }

        // 1：继承父组织策略，2：使用自身策略；两者并存时清空默认策略类型和继承组织
        Set<String> isAllMatch = new HashSet<>(2);
        // 按业务类型排序
        List<Long> storedTypeReals =
            typeReals.stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
        for (Long type : storedTypeReals) {
            DynamicObject entry = strategyHelper
                .generateEmptyEntryDynamicObject("entryentity");
            entry.set("bussinessfield", type);
            entry.set("seq", seq++);
            // 处理明细
            if (parentEntryMap == null || parentEntryMap.isEmpty()) {
                // Without parent rows the org uses its own settings: its hrbu as both HR unit and
                // source, itself as inherited org, and the default key.
                Object hrBuDy = orgStrategy.get("hrbu");
                entry.set("entryhrbu", hrBuDy);
                entry.set("entrydefstrategy",
                    baseStrategys.get(fetchDefEntryStrategyKey(type)));
                entry.set("entrysourceorg", hrBuDy);
                entry.set("entryinheritedorg", orgStrategy.getLong("orgteam"));

                isAllMatch.add("2");
            } else {
                DynamicObject parentTypeEntry = parentEntryMap.get(type);
                // With no parent row for this type, the row keeps only its field, seq and the
                // common fields below, and adds no mark to isAllMatch.
                if (parentTypeEntry == null) {
                    LOGGER.error(
                        "createEntryDynamicObject() parentTypeEntry is null. orgTeamId:{},parentOrgTeamId:{}",
                        orgStrategy.get("orgteam"), parentStrategy.get("orgteam"));
                } else {
                    // 判断是否为hr业务单元
                    if (businessType2HRBu.get(type) != null
                        && businessType2HRBu.get(type).contains(orgStrategy.getLong("orgteam"))) {
                        // When the org itself is an HR business unit for this type, it stands as
                        // its own unit, source and inherited org, with the default key.
                        Object hrBuDy = orgStrategy.get("orgteam");
                        entry.set("entryhrbu", hrBuDy);
                        entry.set("entrydefstrategy",
                            baseStrategys.get(fetchDefEntryStrategyKey(type)));
                        entry.set("entrysourceorg", hrBuDy);
                        entry.set("entryinheritedorg", orgStrategy.getLong("orgteam"));

                        isAllMatch.add("2");
                    } else {
                        // 继承父组织策略的
                        // hr业务单元
                        entry.set("entryhrbu",
                            parentTypeEntry.get("entryhrbu"));
                        // 源组织
                        entry.set("entrysourceorg", parentTypeEntry.get("entrysourceorg"));
                        // 继承自职能组织
                        entry.set("entryinheritedorg", orgStrategy.get("inheritedorg"));
                        // The parent's seq replaces the counter value for an inherited row.
                        entry.set("seq", parentTypeEntry.get("seq"));

                        // Inherited rows take the strategy found through fetchSpEntryStrategyKey
                        // instead of the default key.
                        entry.set("entrydefstrategy",
                            baseStrategys.get(fetchSpEntryStrategyKey(type)));
                        isAllMatch.add("1");
                    }
                }
            }

            // Effective date, enable flag and org come from the header; sourceentry is the
            // pre-generated id for new strategies and the stored id for supplements.
            entry.set("entryeffdt", orgStrategy.get("effdt"));
            entry.set("entryenable", orgStrategy.get("enable"));

            entry.set("strategyentrytype", "0");
            entry.set("entryorgteam", orgStrategy.get("orgteam"));
            entry.set("sourceentry", orgStrategy.get("id"));
            entryColl.add(entry);
        }
        // Example: type 5 uses its own strategy ("2") and type 6 inherits ("1"), so the set has
        // two marks and the header's default type and inherited org are cleared.
        if (isAllMatch.size() > 1) {
            orgStrategy.set("defstrategytype", null);
            orgStrategy.set("inheritedorg", null);
        }
    }

    /**
     * 收集未完整组织及其上级组织的id
     */
    private Set<Long> filterAdminOrgIdParam(List<InitStrategyOrgModel> initOrgModels,
        Set<Long> complete) {
        // Collects every org not in complete, together with its parent org's id when a parent is
        // set.
        Set<Long> result = Sets.newHashSetWithExpectedSize(16);
        initOrgModels.forEach(model -> {
            if (!complete.contains(model.getId())) {
                result.add(model.getId());
                Optional.ofNullable(model.getParent()).ifPresent(parent -> {
                    result.add(parent.getLong("id"));
                });
            }
        });
        LOGGER.info("filterAdminOrgIdParam() result.size():{}", result.size());
        return result;
    }

    /**
     * Fills businessTypeTies only once per instance, mapping each business object id to the set of
     * its admin-org business type ids.
     */
    private void setBusinessTypeReal() {
        // 假如为空就执行
        if (CollectionUtils.isEmpty(businessTypeTies)) {
            DynamicObject[] allBusinessTypeReals = InitStrategyServiceHelper
                .getAllBusinessTypeReal(ManageStrategyConstants.LONG_ORGTYPE_ADMINORG);
            // Example: types 11 and 12 of object 7 and type 13 of object 8 give {7:{11,12},
            // 8:{13}}.
            businessTypeTies.putAll(Arrays.stream(allBusinessTypeReals).collect(Collectors.groupingBy(
                dy -> dy.getLong("bussinessobject.id"),
                Collectors.mapping(dy -> dy.getLong("id"), Collectors.toSet()))));
            LOGGER.info("InitStrategyServiceImpl.setBusinessTypeReal()," +
                "businessTypeTies：{}", businessTypeTies);
        }
    }

    private void setStrategyType() {
        // Fills baseStrategys only once per instance; when several strategy types share a key, the
        // first in the loaded array is kept.
        if (CollectionUtils.isEmpty(baseStrategys)) {
            DynamicObject[] allStrategyTypes = InitStrategyServiceHelper.getAllStrategyType();
            baseStrategys.putAll(Arrays.stream(allStrategyTypes).collect(Collectors
                .groupingBy(this::fetchKey, Collectors.collectingAndThen(Collectors.toList(), value -> {
                    return value.get(0);
                }))));
        }
    }

    /**
     * 在组织业务中，拼装注册的安全策略key
     */
    private String fetchKey(DynamicObject dy) {
        // The key has the form strategytype#field id#business object id. The keys from
        // fetchDefEntryStrategyKey and fetchSpEntryStrategyKey must match this format exactly, or
        // baseStrategys returns null for the entry's strategy.
        return dy.getString("strategytype") + "#"
            + HistoryEntityUtils.getDynamicObjectFieldId(dy, "bussinessfield.id") + "#" + HistoryEntityUtils
            .getDynamicObjectFieldId(dy, "bussinessfield.bussinessobject");
    }

    protected abstract String fetchDefEntryStrategyKey(Long type);

    protected abstract String fetchSpEntryStrategyKey(Long type);

    /**
     * 获取策略对象
     */
    protected DynamicObject getStrategyObject(String flag, InitStrategySaveModel saveModel, long orgId, Date date, long objId, HRBaseServiceHelper serviceHelper) {
        // Supply mode reuses the stored strategy of orgId and stamps only its modifier fields. New
        // mode creates an empty object with the pre-generated id and sets common fields, using the
        // org's enable value from adminOrgDetails.
        DynamicObject strategy;
        if ("supply".equals(flag)) {
            strategy = saveModel.getExistStrategys().get(orgId);
            setSupplyCommonField(strategy, date);
        } else {
            strategy = serviceHelper.generateEmptyDynamicObject();
            strategy.set("id", objId);

            InitStrategyServiceHelper.setCommonField(strategy, date,
                    saveModel.getAdminOrgDetails().get(orgId).get("enable"));
        }
        return strategy;
    }

    /**
     * 补齐和新建策略共同字段
     */
    protected void setSupplyCommonField(DynamicObject dynamicObject, Date date) {
        dynamicObject.set("modifytime", date);
        // The modifier is the user of the current request context.
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
    }

}
