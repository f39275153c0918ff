/*
 * Builds organization management-strategy records during initialization and writes their history.
 * handleStrategy takes a pair of collections from the base class, adds history for the left one
 * and saves history for the right one. Above 10,000 organizations the work runs on a pooled worker
 * thread. There it runs inside a new transaction, with a page-cache marker set while it runs.
 * Header and entry strategy types are looked up in baseStrategys with keys of the form
 * prefix#businessType#businessObject, using the organization business object id.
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
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.InitStrategySaveModel;

import org.apache.commons.lang3.tuple.Pair;

public class InitOrgStrategyServiceImpl extends InitStrategyServiceImpl {

    private static final Log LOG = LogFactory.getLog(InitOrgStrategyServiceImpl.class);
    /**
     * Bound to the same entity that getEntityNumber returns, and handed to both header and entry
     * construction.
     */
    private static final HRBaseServiceHelper ORG_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_orgstrategy");

    @Override
    public Long getBusinessObjectId() {
        return ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    }

    @Override
    public String getEntityNumber() {
        return "hrcs_orgstrategy";
    }

    @Override
    protected void handleStrategy(InitStrategySaveModel initStrategySaveModel) {
        // 组织数量过大时，在新线程中异步处理
        if(initStrategySaveModel.getOrgTeamIds().size() > 10000){
            // The size test is strict: 10,000 ids stay synchronous and 10,001 go async. The trace
            // id is captured on the request thread for the worker's logs, and the early return
            // means the caller never sees the async outcome.
            String traceId = RequestContext.get().getTraceId();
            processStrategyInNewThread(initStrategySaveModel, traceId);
            return;
        }
        LOG.info("start handleStrategy,orgSize:{}, entityNumber:{}", initStrategySaveModel.getOrgTeamIds().size(), getEntityNumber());
        long startTime = System.currentTimeMillis();
        Pair<DynamicObjectCollection, DynamicObjectCollection> strategys = super.handleStrategy(initStrategySaveModel, getEntityNumber());
        LOG.info("end handleStrategy, start addOrgStrategyHisByList,  strategys.getLeft().size():{},cost1:{}", strategys.getLeft().size(), (System.currentTimeMillis() - startTime));
        // Adding runs before saving. The three logged costs are cumulative milliseconds from one
        // shared start time.
        InitStrategyServiceHelper.notEmptyExecute(strategys.getLeft(), this::addStrategyHisByList);
        LOG.info("end addOrgStrategyHisByList, start saveOrgStrategyHisByList,  strategys.getRight().size():{},cost2:{}", strategys.getRight().size(), (System.currentTimeMillis() - startTime));
        InitStrategyServiceHelper.notEmptyExecute(strategys.getRight(),
            supply -> StrategyServiceHelper.saveOrgStrategyHisByList(supply.toArray(new DynamicObject[0]),"0"));
        LOG.info("finish handleStrategy method, total cost:{}", (System.currentTimeMillis() - startTime));
    }

    /**
     * 批量新增各个策略历史数据
     *
     * @param list List
     */
    @Override
    protected void addStrategyHisByList(List<DynamicObject> list) {
        // Passes the same "0" flag as the save path, after converting the list to an array.
        StrategyServiceHelper.addOrgStrategyHisByList(list.toArray(new DynamicObject[0]),"0");
    }

    private void processStrategyInNewThread(InitStrategySaveModel initStrategySaveModel, String oldTraceId) {
        // The job runs in a fresh transaction on the worker thread. An exception is logged with
        // the originating trace id and marks the transaction for rollback instead of being
        // rethrown.
        ThreadPools.executeOnce("handleStrategy_" + oldTraceId, () -> {
            TXHandle requiresNew = TX.requiresNew();
            try {
                // The key InitOrgStrategyService marks the run as in progress until the finally
                // block removes it.
                getPageCache().put("InitOrgStrategyService", "doing");
                LOG.info("start handleStrategy,orgSize:{}, entityNumber:{},put INIT_CACHE flag, oldTraceId:{} .", initStrategySaveModel.getOrgTeamIds().size(), getEntityNumber(), oldTraceId);
                long startTime = System.currentTimeMillis();
                // 生成入参
                Pair<DynamicObjectCollection, DynamicObjectCollection> strategys = super.handleStrategy(initStrategySaveModel, getEntityNumber());

                LOG.info("end handleStrategy, start addOrgStrategyHisByList,  strategys.getLeft().size():{},cost1:{}, oldTraceId:{} .", strategys.getLeft().size(), (System.currentTimeMillis() - startTime), oldTraceId);
                // 批量新增权限策略历史
                processHisInThreshold(strategys.getLeft());
                LOG.info("end addOrgStrategyHisByList, start saveOrgStrategyHisByList,  strategys.getRight().size():{},cost2:{}, oldTraceId:{} .", strategys.getRight().size(), (System.currentTimeMillis() - startTime), oldTraceId);
                // 批量保存
                InitStrategyServiceHelper.notEmptyExecute(strategys.getRight(), supply -> StrategyServiceHelper.saveOrgStrategyHisByList(supply.toArray(new DynamicObject[0]),"0"));
                LOG.info("finish handleStrategy method, total cost:{}, oldTraceId:{} .", (System.currentTimeMillis() - startTime), oldTraceId);
            } catch (Exception exception) {
                LOG.error(String.format(Locale.ROOT, "oldTraceId:%s, processStrategyInNewThread Exception: ", oldTraceId), exception);
                requiresNew.markRollback();
            } finally {
                // Closing the transaction before removing the marker keeps the flag set until the
                // transaction has ended.
                requiresNew.close();
                getPageCache().remove("InitOrgStrategyService");
                LOG.info("remove INIT_ORG_CACHE_KEY_FLAG flag, oldTraceId:{} .", oldTraceId);
            }
        });

    }

    @Override
    protected DynamicObject genHrBuStrategyObject(InitStrategyOrgModel modelOrg, InitStrategySaveModel initStrategySaveModel, Date theDay, long count, String entrynumber) {
        // An HR business unit points sourceorg, orgteam, inheritedorg and hrbu at its own id, and
        // takes its default type from the prefix-4 all-field key.
        long hrBuTeam = modelOrg.getId();
        // 表头
        DynamicObject orgStrategy = getStrategyObject(entrynumber, initStrategySaveModel, modelOrg.getId(), theDay, count, ORG_STRATEGY_HELPER);
        // 表头特有
        orgStrategy.set("sourceorg", hrBuTeam);
        orgStrategy.set("orgteam", hrBuTeam);
        orgStrategy.set("defstrategytype", baseStrategys.get(fetchOrgKey2DefBu()));
        orgStrategy.set("inheritedorg", hrBuTeam);
        // 当前人力业务组织的人力业务组织，就是当前组织
        orgStrategy.set("hrbu", hrBuTeam);
        // effdt is read from the bsed field of this org's admin-org detail.
        orgStrategy.set("effdt", initStrategySaveModel.getAdminOrgDetails().get(hrBuTeam).get("bsed"));
        // 表体 --　所有该组织缺少的业务类型
        Set<Long> imperfectBusTypeIds = "news".equals(entrynumber)
            ? businessTypeTies.get(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG) // 新人力业务组织 ---> 全部业务类型
            : initStrategySaveModel.getLacks().get(hrBuTeam); // 旧人力业务组织 ---> 补充缺少的业务类型
        // For "news", entries cover every business type tied to the organization business object.
        // Otherwise they cover only this org's lacking types: lacks {A, B} gives entries A and B.
        // No parent strategy is passed in this case.
        super.createEntryDynamicObject(orgStrategy, imperfectBusTypeIds, ORG_STRATEGY_HELPER, null, entrynumber, initStrategySaveModel.getBusinessType2HRBu());
        return orgStrategy;
    }

    @Override
    protected DynamicObject genNotHrBuStrategyObject(InitStrategyOrgModel modelOrg, InitStrategySaveModel initStrategySaveModel, Date theDay, long count, String entrynumber) {
        // 表头
        DynamicObject orgStrategy = getStrategyObject(entrynumber, initStrategySaveModel, modelOrg.getId(), theDay, count, ORG_STRATEGY_HELPER);
        long parentOrg = modelOrg.getParentId();
        // Prefers alreadyStrategy and falls back to the model's existing strategies; the fallback
        // is evaluated eagerly. A parent must be available in one of the two before its child can
        // be built.
        DynamicObject parentStrategy = alreadyStrategy.getOrDefault(parentOrg, initStrategySaveModel.getExistStrategys().get(parentOrg));

        if (parentStrategy == null) {
            LOG.error("genNotHrBuStrategyObject() org's[{}] parentStrategy[{}] is null.", modelOrg.getId(), modelOrg.getParentId());
            // Returns null when no parent strategy exists, discarding the header built above.
            return null;
        }

        // 表头特有
        orgStrategy.set("orgteam", modelOrg.getId());
        orgStrategy.set("defstrategytype", baseStrategys.get(fetchOrgKey2SameParent()));
        orgStrategy.set("inheritedorg", parentOrg);
        // 人力业务组织与父一致
        orgStrategy.set("hrbu", parentStrategy.get("hrbu"));
        // 默认组织与父新管理策略默认组织一致
        orgStrategy.set("sourceorg", parentStrategy.get("sourceorg"));
        if (initStrategySaveModel.getAdminOrgDetails().get(modelOrg.getId()) == null) {
            // A missing admin-org detail is only logged, and effdt is then not set by this method.
            LOG.error("genNotHrBuStrategyObject() orgModel id:{}", modelOrg.getId());
        } else {
            orgStrategy.set("effdt", initStrategySaveModel.getAdminOrgDetails().get(modelOrg.getId()).get("bsed"));
        }
        // 表体 --　所有该组织缺少的业务类型
        Set<Long> imperfectBusTypeIds = "news".equals(entrynumber)
            ? businessTypeTies.get(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG) // 新人力业务组织 ---> 全部业务类型
            : initStrategySaveModel.getLacks().get(modelOrg.getId()); // 旧人力业务组织 ---> 补充缺少的业务类型
        // Uses the same entry rule as the HR-unit case, but hands the parent strategy along.
        super.createEntryDynamicObject(orgStrategy, imperfectBusTypeIds, ORG_STRATEGY_HELPER, parentStrategy, entrynumber, initStrategySaveModel.getBusinessType2HRBu());
        return orgStrategy;
    }


    @Override
    protected String fetchDefEntryStrategyKey(Long busTypeId) {
        // Default entry key: busTypeId 7 gives "4#7#" followed by the organization business object
        // id.
        return "4" + "#" + busTypeId + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    }

    @Override
    protected String fetchSpEntryStrategyKey(Long busTypeId) {
        // Same key format as the default entry key, with prefix 0.
        return "0" + "#" + busTypeId + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    }

    private String fetchOrgKey2DefBu() {
        // Header key for HR business units, using the all-field business type.
        return "4" + "#" + ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    }

    private String fetchOrgKey2SameParent() {
        // Header key for organizations that follow their parent, with prefix 0.
        return "0" + "#" + ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG + "#" + ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    }
}
