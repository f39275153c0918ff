/*
 * Builds employee management-strategy records for organizations during initialization and writes
 * their history. handleStrategy asks the base class for a pair of collections, then sends the left
 * one to the add-history call and the right one to the save-history call. When there are more than
 * 10,000 organizations, the same work moves to a pooled worker thread. That thread runs in its own
 * transaction and holds a page-cache marker while it runs. The two gen methods build one header
 * per organization, and every lookup key into baseStrategys has the form
 * prefix#businessType#businessObject.
 */
package kd.hr.hrcs.bussiness.strategy.impl;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.InitStrategySaveModel;

import org.apache.commons.lang3.tuple.Pair;

@ExcludeFromJacocoGeneratedReport
public class InitEmpStrategyServiceImpl extends InitStrategyServiceImpl {

    private static final Log LOG = LogFactory.getLog(InitEmpStrategyServiceImpl.class);
    /**
     * Bound to the same entity that getEntityNumber returns, and passed to both header and entry
     * construction, so every object built here belongs to that entity.
     */
    private static final HRBaseServiceHelper EMP_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_empstrategy");


    @Override
    public Long getBusinessObjectId() {
        return ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }

    @Override
    public String getEntityNumber() {
        return "hrcs_empstrategy";
    }

    @Override
    protected void handleStrategy(InitStrategySaveModel initStrategySaveModel) {
        // 组织数量过大时，在新线程中异步处理
        if(initStrategySaveModel.getOrgTeamIds().size() > 10000){
            // The size test is strict: 10,000 ids stay on the calling thread and 10,001 go async.
            // The trace id is read here on the request thread so the worker's log lines can carry
            // it. The method then returns at once, so the caller sees neither the result nor any
            // failure of the async run.
            String traceId = RequestContext.get().getTraceId();
            processStrategyInNewThread(initStrategySaveModel, traceId);
            return;
        }
        LOG.info("start handleStrategy,complete new orgSize:{}, entityNumber:{}", initStrategySaveModel.getOrgTeamIds().size(), getEntityNumber());
        long startTime = System.currentTimeMillis();
        Pair<DynamicObjectCollection, DynamicObjectCollection> strategys = super.handleStrategy(initStrategySaveModel, getEntityNumber());
        LOG.info("end handleStrategy, start addEmpStrategyHisByList,  strategys.getLeft().size():{},cost1:{}", strategys.getLeft().size(), (System.currentTimeMillis() - startTime));
        // Adds history first and saves afterwards. All three timings share one start time, so they
        // are cumulative: cost1 300 and cost2 900 mean the add step took 600 ms.
        InitStrategyServiceHelper.notEmptyExecute(strategys.getLeft(), this::addStrategyHisByList);
        LOG.info("end addEmpStrategyHisByList, start saveEmpStrategyHisByList,  strategys.getRight().size():{},cost2:{}", strategys.getRight().size(), (System.currentTimeMillis() - startTime));
        InitStrategyServiceHelper.notEmptyExecute(strategys.getRight(),
            supply -> StrategyServiceHelper.saveEmpStrategyHisByList(supply.toArray(new DynamicObject[0]),"0"));
        LOG.info("finish handleStrategy method, total cost:{}", (System.currentTimeMillis() - startTime));
    }

    /**
     * 批量新增各个策略历史数据
     *
     * @param list List
     */
    @Override
    protected void addStrategyHisByList(List<DynamicObject> list) {
        // Converts the list to an array for the helper and passes the same "0" flag as the save
        // path.
        StrategyServiceHelper.addEmpStrategyHisByList(list.toArray(new DynamicObject[0]),"0");
    }

    private void processStrategyInNewThread(InitStrategySaveModel initStrategySaveModel, String oldTraceId) {
        // The whole job runs inside a new transaction opened on the worker thread. Any exception
        // is logged with the originating trace id and marks that transaction for rollback instead
        // of propagating.
        ThreadPools.executeOnce("handleStrategy_" + oldTraceId, () -> {
            TXHandle requiresNew = TX.requiresNew();
            try {
                // The key InitEmpStrategyService marks the async run as in progress, and the
                // finally block removes it whether the run succeeds or fails.
                getPageCache().put("InitEmpStrategyService", "doing");
                LOG.info("start handleStrategy,orgSize:{}, entityNumber:{},put INIT_CACHE flag, oldTraceId:{} .", initStrategySaveModel.getOrgTeamIds().size(), getEntityNumber(), oldTraceId);
                long startTime = System.currentTimeMillis();
                // 生成入参
                Pair<DynamicObjectCollection, DynamicObjectCollection> strategys = super.handleStrategy(initStrategySaveModel, getEntityNumber());

                LOG.info("end handleStrategy, start addEmpStrategyHisByList,  strategys.getLeft().size():{},cost1:{}, oldTraceId:{} .", strategys.getLeft().size(), (System.currentTimeMillis() - startTime), oldTraceId);
                // 批量新增权限策略历史
                processHisInThreshold(strategys.getLeft());
                LOG.info("end addEmpStrategyHisByList, start saveEmpStrategyHisByList,  strategys.getRight().size():{},cost2:{}, oldTraceId:{} .", strategys.getRight().size(), (System.currentTimeMillis() - startTime), oldTraceId);
                // 批量保存
                InitStrategyServiceHelper.notEmptyExecute(strategys.getRight(), supply -> StrategyServiceHelper.saveEmpStrategyHisByList(supply.toArray(new DynamicObject[0]),"0"));
                LOG.info("finish handleStrategy method, total cost:{}, oldTraceId:{} .", (System.currentTimeMillis() - startTime), oldTraceId);
            } catch (Exception exception) {
                LOG.error(String.format(Locale.ROOT, "oldTraceId:%s, processStrategyInNewThread Exception: ", oldTraceId), exception);
                requiresNew.markRollback();
            } finally {
                // The handle is closed before the marker is removed, so the flag stays set until
                // the transaction has ended.
                requiresNew.close();
                getPageCache().remove("InitEmpStrategyService");
                LOG.info("remove INIT_EMP_CACHE_KEY_FLAG flag, oldTraceId:{} .", oldTraceId);
            }
        });

    }


    @Override
    protected DynamicObject genHrBuStrategyObject(InitStrategyOrgModel modelOrg, InitStrategySaveModel initStrategySaveModel, Date theDay, long count, String entrynumber) {
        // For an organization that is its own HR business unit, sourceorg, orgteam, inheritedorg
        // and hrbu all hold its own id. The default strategy type comes from the all-field key
        // with prefix 4.
        long hrBuTeam = modelOrg.getId();
        // 表头
        DynamicObject strategy = getStrategyObject(entrynumber, initStrategySaveModel, hrBuTeam, theDay, count, EMP_STRATEGY_HELPER);
        // 表头特有
        strategy.set("sourceorg", hrBuTeam);
        strategy.set("orgteam", hrBuTeam);
        strategy.set("defstrategytype", baseStrategys.get(fetchEmpKey2DefBu()));
        strategy.set("inheritedorg", hrBuTeam);
        // 当前人力业务组织的人力业务组织，就是当前组织
        strategy.set("hrbu", hrBuTeam);
        DynamicObject orgStrategy = initStrategySaveModel.getAdminOrgDetails().get(hrBuTeam);
        // A missing admin-org detail is only logged. The header is still returned, with effdt not
        // set by this method.
        if (orgStrategy == null) {
            LOG.info("InitEmpStrategyServiceImpl.genHrBuStrategyObject()_getAdminOrgDetails() is null,orgId:{}", hrBuTeam);
        } else {
            strategy.set("effdt", orgStrategy.get("bsed"));
        }
        // 表体 --　所有该组织缺少的业务类型
        Set<Long> imperfectBusTypeIds = "news".equals(entrynumber)
            ? businessTypeTies.get(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP) // 新人力业务组织 ---> 全部业务类型
            : initStrategySaveModel.getLacks().get(hrBuTeam); // 旧人力业务组织 ---> 补充缺少的业务类型
        // For entrynumber "news", every business type tied to the employee business object gets an
        // entry. Otherwise only the types listed as lacking for this org do, so lacks {A, B}
        // yields entries A and B. No parent strategy is passed in this case.
        super.createEntryDynamicObject(strategy, imperfectBusTypeIds, EMP_STRATEGY_HELPER, null, entrynumber, initStrategySaveModel.getBusinessType2HRBu());
        return strategy;
    }

    @Override
    protected DynamicObject genNotHrBuStrategyObject(InitStrategyOrgModel modelOrg, InitStrategySaveModel initStrategySaveModel, Date theDay, long count, String entrynumber) {
        long parentOrg = modelOrg.getParentId();

        // 表头
        DynamicObject strategy = getStrategyObject(entrynumber, initStrategySaveModel, modelOrg.getId(), theDay, count, EMP_STRATEGY_HELPER);
        //获取新策略表
        DynamicObject parentStrategy = alreadyStrategy.getOrDefault(parentOrg, initStrategySaveModel.getExistStrategys().get(parentOrg));
        if (parentStrategy == null) {
            LOG.error("genNotHrBuStrategyObject() org's[{}] parentOrg[{}] is null.", modelOrg.getId(), modelOrg.getParentId());
            // Returns null when no parent strategy is found, discarding the header already built
            // above.
            return null;
        }


        // 表头特有
        strategy.set("orgteam", modelOrg.getId());
        strategy.set("defstrategytype", baseStrategys.get(fetchEmpKey2SameParent()));

        strategy.set("inheritedorg", parentOrg);
        // 人力业务组织与父一致
        strategy.set("hrbu", parentStrategy.get("hrbu"));
        if (initStrategySaveModel.getAdminOrgDetails().get(modelOrg.getId()) == null) {
            LOG.error("genNotHrBuStrategyObject() orgModel id:{}", modelOrg.getId());
        } else {
            // 生效日期
            strategy.set("effdt", initStrategySaveModel.getAdminOrgDetails().get(modelOrg.getId()).get("bsed"));
        }
        // 默认组织与父新管理策略默认组织一致
        strategy.set("sourceorg", parentStrategy.get("sourceorg"));

        // 表体 --　所有该组织缺少的业务类型
        Set<Long> imperfectBusTypeIds = "news".equals(entrynumber)
            ? businessTypeTies.get(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP) // 新人力业务组织 ---> 全部业务类型
            : initStrategySaveModel.getLacks().get(modelOrg.getId()); // 旧人力业务组织 ---> 补充缺少的业务类型

        // Same entry rule as the HR-unit case, but the parent strategy is passed along.
        super.createEntryDynamicObject(strategy, imperfectBusTypeIds, EMP_STRATEGY_HELPER, parentStrategy, entrynumber, initStrategySaveModel.getBusinessType2HRBu());
        return strategy;
    }

    @Override
    protected String fetchDefEntryStrategyKey(Long busTypeId) {
        // Entry key for a business type: busTypeId 7 gives "4#7#" followed by the employee
        // business object id.
        return "4" + "#" + busTypeId + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }

    @Override
    protected String fetchSpEntryStrategyKey(Long busTypeId) {
        // Same format as the default entry key but with prefix 0.
        return "0" + "#" + busTypeId + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }

    private String fetchEmpKey2DefBu() {
        // Header key for HR business units, using the all-field business type in place of a
        // specific one.
        return "4" + "#" + ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }

    private String fetchEmpKey2SameParent() {
        // Header key for organizations that follow their parent, in the same format with prefix 0.
        return "0" + "#" + ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }
}
