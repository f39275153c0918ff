/*
 * Creates missing permission strategies for enabled project teams and adds missing business types
 * to incomplete ones. initStrategy loads the enabled team ids. For large counts it hands the work
 * to beginInitStrategy in a one-time pool task with its own transaction and a page-cache flag;
 * otherwise it calls beginInitStrategy directly. beginInitStrategy compares existing strategies
 * with the project business types of the current business object. It then asks
 * ProjStrategyServiceHelper to supplement incomplete strategies and create absent ones.
 * getEntityNumber and getBusinessObjectId, not defined here, choose the entity and business
 * object.
 */
package kd.hr.hrcs.bussiness.strategy.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyService;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

import org.apache.commons.lang3.tuple.Pair;

@ExcludeFromJacocoGeneratedReport
public abstract class InitProjStrategyServiceImpl implements InitStrategyService {

    private static final Log LOG = LogFactory.getLog(InitProjStrategyServiceImpl.class);

    /**
     * Supplied through setPageCache and used only on the background path, so it must be set before
     * initStrategy handles more than 10000 teams.
     */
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
        // 获取启用的项目管理团队
        List<Long> enableProjectTeam = InitStrategyServiceHelper.getEnableProjectTeam();

        // Above 10000 teams a background task does the work; otherwise it runs in the calling thread.
        LOG.info("begin to init strategy, enabled projectTeam size :{}", enableProjectTeam.size());
        // 管理团队比较多时，另在后台线程中以新事务执行一次
        if (enableProjectTeam.size() > 10000) {
            // Read in the calling thread, because the pool task runs elsewhere; it names the
            // once-only task and tags its error log.
            String oldTraceId = RequestContext.get().getTraceId();
            ThreadPools.executeOnce("handleStrategy_" + oldTraceId, () -> {
                // A new transaction lets the background work commit or roll back on its own, apart
                // from any transaction the caller holds.
                TXHandle txHandle = TX.requiresNew();
                try {
                    // The cache entry the init button reads is "doing" only while the background
                    // run is active. It is removed in the finally block even after a failure.
                    getPageCache().put("InitEmpStrategyService", "doing");
                    beginInitStrategy(enableProjectTeam);
                } catch (Exception ex) {
                    LOG.error(String.format(Locale.ROOT, "oldTraceId:%s, processStrategyInNewThread Exception: ",
                            oldTraceId), ex);
                    // The exception is logged and not rethrown, so a failure rolls back all the
                    // background work and shows up only in the log.
                    txHandle.markRollback();
                } finally {
                    // Closing first means the flag disappears only after the transaction has
                    // ended.
                    txHandle.close();
                    getPageCache().remove("InitEmpStrategyService");
                    LOG.info("remove INIT_EMP_CACHE_KEY_FLAG flag, oldTraceId:{} .", oldTraceId);
                }
            });
            // Returning here keeps the work from also running synchronously below.
            return;
        }
        beginInitStrategy(enableProjectTeam);
    }

    /**
     * Each team falls into one of three cases. If every type is present, the team is skipped. If
     * some types are missing, the strategy is supplemented (last argument false). If it has no
     * strategy, one is created (true). Example: enabled {10,20,30}, intact {10}, lacks keyed {20}
     * gives supplement [20], create [30], and 10 untouched.
     */
    private void beginInitStrategy(List<Long> enableProjectTeam) {
        LOG.info("beginInitStrategy, enabled projectTeam size :{}", enableProjectTeam.size());
        // 查询已经存在的权限策略
        Map<Long, DynamicObject> existStrategy = getExistStrategy();
        // 权限业务类型
        DynamicObject[] allBusinessTypeReals = InitStrategyServiceHelper
                .getAllBusinessTypeReal(ManageStrategyConstants.LONG_ORGTYPE_PROJECT);
        // Only business types linked to this business object count as required, so a type of
        // another object never makes a strategy incomplete.
        Long businessObjectId = getBusinessObjectId();
        // 获取项目管理策略的项目权限业务类型
        Set<Long> existTypesReals = Arrays.stream(allBusinessTypeReals)
                .filter(dy -> businessObjectId.longValue() == dy.getLong("bussinessobject.id"))
                .map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        // existStrategy 和 businessType比较，求出完整的以及欠缺的
        Pair<Set<Long>, Map<Long, Set<Long>>> completeAndLacks = InitStrategyServiceHelper
                .compareStrategy(existStrategy, existTypesReals);

        // completed existOrgTeamIds
        Set<Long> intactIds = completeAndLacks.getLeft();
        // lack orgTeamIds
        Set<Long> modifyIds = completeAndLacks.getRight().keySet();

        // 补充不完整的策略
        ProjStrategyServiceHelper.addStrategyByProjectTeam(
                enableProjectTeam.stream().filter(modifyIds::contains).collect(Collectors.toList()),
                getEntityNumber(), false);
        // 新建策略
        ProjStrategyServiceHelper.addStrategyByProjectTeam(
                enableProjectTeam.stream().filter(id -> !modifyIds.contains(id) && !intactIds.contains(id))
                        .collect(Collectors.toList()),
                getEntityNumber(), true);
    }

    /**
     * 获取已存在的安全策略
     *
     * @return 安全策略 Map<职能组织ID,DynamicObject>
     */
    protected Map<Long, DynamicObject> getExistStrategy() {
        // The keys are matched against enabled project team ids in beginInitStrategy.
        return InitStrategyServiceHelper.getExistsStrategy(getEntityNumber());
    }

}
