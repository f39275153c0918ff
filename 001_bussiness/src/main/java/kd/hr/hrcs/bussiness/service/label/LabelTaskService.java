/*
 * Runs one label-generation task for a label policy, identified by policy ID and task number. The
 * constructor builds the query, storage and process services and immediately deletes search
 * indexes left by older tasks of the same policy. execute proceeds only when the task record is in
 * status "0" and a per-policy distributed lock is obtained. It then counts the business IDs,
 * writes them page by page into an ID index, runs a fixed number of splits asynchronously on a
 * shared pool, sums their result counts and publishes a finish message. The storage and process
 * services are shared by every split thread, while each split gets its own query service.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.label.LabelResultInfo;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;
import kd.hr.hrcs.bussiness.util.LruPolicyCacheMap;

/**
 * <p>标签任务处理</p>
 */
public class LabelTaskService implements ILabelTaskService {

    private static final Log logger = LogFactory.getLog(LabelTaskService.class);
    /**
     * Step of the ID paging loop in execute; 450000 IDs give pages starting at 0, 200000 and
     * 400000.
     */
    private static final int PAGESIZE_ID = 200000; //ES查询ID每页时最大20W条

    /**
     * Values of the task record's taskstatus field; execute proceeds only on "0", writes "1" when
     * work starts and "3" on failure.
     */
    public static final String TASK_STATUS_INIT = "0";
    public static final String TASK_STATUS_DOING = "1";
    public static final String TASK_STATUS_SUCCESS = "2";
    public static final String TASK_STATUS_FAIL = "3";
    public static final String TASK_STATUS_CANCEL = "4";

    /**** 用于拆分的的线程数量控制 */
    private static final int SPLIT_MIN_COUNT = 2;
    private static final int SPLIT_MAX_COUNT = 5;
    private static final int THREAD_PROCESS_COUNT = 10000;
    //任务表名
    private static final String POLICY_TASK_ENTRY = "hrcs_labelpolicytask";
    //任务表辅助类
    private static final HRBaseServiceHelper policyTaskServiceHelper = new HRBaseServiceHelper(POLICY_TASK_ENTRY);

    private Long policyId;
    private String taskNumber;
    private ILabelTaskQueryService taskQueryService;
    private ILabelTaskStorageService taskStorageService;
    private ILabelTaskProcessService taskProcessService;
    private DLock lock;
    /**
     * Static, so one pool is shared by every instance and every policy; each split's work runs on
     * it.
     */
    private static final ExecutorService executorServiceCustom = ThreadPools.newCachedExecutorService("hrcs-label-Thread", 20, 50);


    public LabelTaskService(Long policyId, String taskNumber) {
        this.policyId = policyId;
        this.taskNumber = taskNumber;
        init();
    }

    private void init() {
        // Lock key depends only on the policy ID, so two tasks of the same policy cannot process
        // at once; it is only created here and is tried in execute.
        this.lock = DLock.create("lbl_" + policyId, "label process lock");
        taskQueryService = new LabelTaskQueryService(policyId, taskNumber);
        taskStorageService = new LabelTaskStorageService(policyId, taskNumber);
        taskProcessService = new ComplexLabelTaskProcessService(policyId, taskNumber);
        // Runs in the constructor, so merely creating this service deletes indexes even if execute
        // later returns early.
        clearHisEs();
    }

    /**
     * 清理历史ES及记录信息
     *
     */
    private void clearHisEs() {
        //删除策略的历史任务索引，保留本次任务生成的索引 ，保留最新的lasttasknumber
        DynamicObject labelPolicy = LabelPolicyServiceHelper.getPolicyDy(this.policyId);
        // History tasks of this policy are selected when their esstatus is not 1 and they are
        // neither the current task nor the policy's lasttasknumber.
        QFilter[] filters = new QFilter[3];
        List<String> taskNumbers = new ArrayList<>();
        taskNumbers.add(this.taskNumber);
        taskNumbers.add(labelPolicy.getString("lasttasknumber"));
        filters[0] = new QFilter("labelpolicy.id", "=", this.policyId);
        filters[1] = new QFilter("esstatus", "!=", 1);
        filters[2] = new QFilter("number", "not in", taskNumbers);
        DynamicObject[] hisTasks = LabelPolicyServiceHelper.listNeedClearEsPolicyTask(filters);
        for (DynamicObject dynamicObject : hisTasks) {
            // Each old task owns two indexes named from the policy ID and its task number, the
            // label index and the ID index; both are deleted before its record is updated.
            taskStorageService.deleteIndex("hrcs_label_" + this.policyId + "_" + dynamicObject.getString("number"));
            taskStorageService.deleteIndex("hrcs_label_id_" + this.policyId + "_" + dynamicObject.getString("number"));
            LabelPolicyServiceHelper.updateEsStatusPolicyTask(dynamicObject);
        }
    }

    /**
     * 计算拆分成多少线程进行处理，
     * 默认最小2线程
     * 最大5线程
     * 按每线程1W处理标签规则记录进行测算线程数
     *
     * @param totalCount 处理的总记录数
     * @return 返回拆分的线程数
     */
    private int getTaskSplitCount(int totalCount) {
        // Integer division by 10000 then clamped to 2..5: 35000 records give 3, 5000 or 0 give 2,
        // 80000 give 5.
        int tempCount = totalCount / THREAD_PROCESS_COUNT;
        if (tempCount > SPLIT_MAX_COUNT) {
            return SPLIT_MAX_COUNT;
        }
        if (tempCount < SPLIT_MIN_COUNT) {
            return SPLIT_MIN_COUNT;
        }
        return tempCount;
    }

    /**
     * 获取策略任务
     *
     * @return 任务单据
     */
    private DynamicObject getLabelPolicyTask() {
        QFilter qFilter = new QFilter("labelpolicy", "=", policyId);
        QFilter taskNumberFilter = new QFilter("number", "=", taskNumber);
        // May return null when no task matches; execute treats that like a non-initial status.
        return policyTaskServiceHelper.queryOne("labelpolicy,creator,createtime,modifier,modifytime,taskstatus,taskmessage", new QFilter[]{qFilter, taskNumberFilter});
    }

    @Override
    public void execute() {
        boolean exeFlag = false;
        try {
            DynamicObject labelPolicyTask = getLabelPolicyTask();
            // Only an untouched task runs, so a repeated trigger for a started or finished task
            // ends here before the lock is tried.
            if (labelPolicyTask == null || !TASK_STATUS_INIT.equals(labelPolicyTask.get("taskstatus"))) {
                logger.info("executeLabelPolicyTask taskstatus is not 0, task end. policyId:{},taskNumber:{}", policyId, taskNumber);
                return;
            }
            //是否表标签生成中或处理中
            if (getPolicyProcessFlag()) {
                // Records lock ownership so the finally block unlocks and drops the ID index only
                // when this call holds the lock.
                exeFlag = true;
            } else {
                logger.info("executeLabelPolicyTask tryLock fail.policyId:{},taskNumber:{}", policyId, taskNumber);
            }
            if (exeFlag) {
                logger.info("executeLabelPolicyTask Begin,taskNumber:{}", taskNumber);
                LabelPolicyServiceHelper.updatePolicyTask(policyId, taskNumber, TASK_STATUS_DOING, null);
                //获取需处理的业务数据总数
                int idCount = taskQueryService.getBizIdCount();
                logger.info("executeLabelPolicyTask getIdcount ,idCount:{}", idCount);
                LabelPolicyServiceHelper.updatePolicyTaskTotalQuantity(policyId, taskNumber, idCount);
                //计算需要拆分的线程
                int taskSplitCount = getTaskSplitCount(idCount);
                //清理并生成所需的索引
                taskStorageService.createLabelIndex(true);
                // Captured on the calling thread because pool threads do not carry it; each split
                // installs a copy.
                RequestContext requestContext = RequestContext.get();//提交给线程处理使用
                //逐页处理，保存ID到ES索引
                for (int start = 0; start < idCount; start = start + PAGESIZE_ID) {
                    List<Map<String, Object>> idList = taskQueryService.getBizIds(start, PAGESIZE_ID);
                    // IDs are stored with status "0" and the split count, which is what lets each
                    // split later fetch its own pages by split number.
                    taskStorageService.saveIdList(idList, "0", taskSplitCount);
                    // Adds zero processed and zero results once per saved page.
                    LabelPolicyServiceHelper.addPolicyTaskQuantity(policyId, taskNumber, 0, 0);//避免分页大，初始化任务未完成，逐次初始进行加1
                }
                logger.info("executeLabelPolicyTask saveId2ES ");
                //拆分任务后提交线程池进行处理
                List<CompletableFuture<Long>> futureList = new ArrayList<>(taskSplitCount);
                for (int splitNo = 0; splitNo < taskSplitCount; splitNo++) {
                    // Each split gets a fresh query service rather than the shared one held in the
                    // field.
                    futureList.add(intSplitTask(splitNo, requestContext));
                }
                logger.info("executeLabelPolicyTask task trigger ,splitCount:{}", taskSplitCount);
                // Wait until every split has ended, whether normally or with an exception.
                CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).exceptionally(ex -> null).join();
                //结束处理
                boolean succussFlag = true;
                //获取线程处理结果
                long resultCount = 0;
                for (int splitNo = 0; splitNo < taskSplitCount; splitNo++) {
                    // Every split has ended by now. An exception thrown inside a split
                    // surfaces here as an ExecutionException and is handled by the catch block
                    // below.
                    long curResultCount = futureList.get(splitNo).get();
                    // A count of -1 or lower stops summing and skips finish and the publish step,
                    // leaving the status at "1".
                    if (curResultCount <= -1) {
                        succussFlag = false;
                        break;
                    }
                    resultCount = resultCount + curResultCount;
                }
                logger.info("executeLabelPolicyTask splitTask finished! ");
                if (succussFlag) {
                    // Reached only when every split returned a non-negative count; the published
                    // total is the sum of their result counts.
                    taskProcessService.finish();
                    //发事件，通知成功
                    DynamicObject labelPolicy = LabelPolicyServiceHelper.getPolicyDy(policyId);
                    LabelPublishService.publishPolicyFinishMsg(policyId, taskNumber, resultCount,
                            labelPolicy.getLong("labelobject.id"), labelPolicy.getLong("label.id"));
                }
            } else {
                return;
            }
        } catch (Exception exp) {
            logger.error(exp);
            logger.error("executeLabelPolicyTask error ,{}", exp.getMessage());
            // When getMessage is null, string concatenation stores the text "null"; longer
            // messages are cut to 1500 characters.
            String errorMsg = "";
            if (exp != null) {
                errorMsg += exp.getMessage();
                if (errorMsg.length() > 1500) {
                    errorMsg = errorMsg.substring(0, 1500);
                }
            }
            LabelPolicyServiceHelper.updatePolicyTask(policyId, taskNumber, TASK_STATUS_FAIL, errorMsg);
            // Only the label index is dropped here; the ID index is dropped in finally on success
            // and on failure alike.
            taskStorageService.deleteIndex(taskStorageService.getLabelIndexName());//异常结束后删除本次任务的索引
        } finally {
            if (exeFlag) {
                taskStorageService.deleteIndex(taskStorageService.getLabelIdIndexName());
                releasePolicyProcessFlag();
            }
        }
    }

    /**
     * 提交线程处理
     *
     * @param splitNo 线程编号
     * @param requestContext 提交线程使用的请求上下文
     * @return 线程处理结果数量
     */
    private CompletableFuture<Long> intSplitTask(int splitNo, RequestContext requestContext) {
        ILabelTaskQueryService curQuery = new LabelTaskQueryService(policyId, taskNumber);
        return CompletableFuture.supplyAsync(() -> executeSplitTask(splitNo, curQuery, requestContext), executorServiceCustom);
    }

    private Map<Long, List<Map<String, Object>>> getGroupMapById(List<Map<String, Object>> paramsList) {
        // Groups query rows by their "id" value and keeps at most 500 rows per ID; for example 600
        // rows with the same ID leave a list of 500 and the last 100 are dropped.
        Map<Long, List<Map<String, Object>>> resultMap = new HashMap<>(16);
        List<Map<String, Object>> curParams;
        for (Map<String, Object> params : paramsList) {
            Long id = Long.parseLong(String.valueOf(params.get("id")));
            curParams = resultMap.get(id);
            if (curParams == null) {
                curParams = new ArrayList<>();
                resultMap.put(id, curParams);
            }
            if (curParams.size() < 500) {
                curParams.add(params);
            }
        }
        return resultMap;
    }

    /**
     * 执行线程处理任务
     *
     * @param splitNo 线程编号
     * @return 处理数量
     */
    private Long executeSplitTask(Integer splitNo, ILabelTaskQueryService taskQueryService, RequestContext requestContext) {
        // Installs the caller's request context on this pool thread before any service call.
        RequestContext.copyAndSet(requestContext);//提交的线程自定义线程设置
        long resultCount = 0;
        long exeCount = 0;
        // pkIds is flushed to a query every 1000 IDs or at the last ID of a page: a page of 2000
        // flushes at 1000 and 2000, a page of 1500 at 1000 and 1500.
        int queryIdCnt = 1000;//人员ID查询批量大小
        int curCnt = 0;//人员ID查询批量循环使用
        List<Long> pkIds = new ArrayList<>(10);//人员ID批量
        // Per-split cache of 200 entries, kept across all pages this split processes and passed to
        // the rule evaluation.
        Map<String, List<PolicyResult>> lruCacheMap = new LruPolicyCacheMap(200);//缓存LRU
        List<Map<String, Object>> idList = taskStorageService.getProcessDataList(splitNo, 2000);
        // Keeps fetching pages of up to 2000 IDs for this split until an empty or null page comes
        // back; each page is re-saved with status "1" before the next fetch.
        while (idList != null && idList.size() > 0) {
            logger.info("executeLabelPolicyTask splitTask loop begin,splitNo:{}", splitNo);
            List<LabelResultInfo> resultList = new ArrayList<>(idList.size());
            for (Map<String, Object> idMap : idList) {
                curCnt++;
                pkIds.add(Long.parseLong(String.valueOf(idMap.get("id"))));
                //超过queryIdCnt个查询一次
                if (curCnt % queryIdCnt == 0 || curCnt == idList.size()) {
                    logger.info("executeLabelPolicyTask splitTask loop getLabelObjectFieldParams-begin,splitNo:{}", splitNo);
                    List<Map<String, Object>> paramsList = taskQueryService.getLabelObjectFieldParams(pkIds);
                    logger.info("executeLabelPolicyTask splitTask loop getLabelObjectFieldParams-end,splitNo:{}", splitNo);
                    Map<Long, List<Map<String, Object>>> mapParams = getGroupMapById(paramsList);
                    logger.info("executeLabelPolicyTask splitTask loop getRuleResultList-begin,splitNo:{}", splitNo);
                    resultList.addAll(taskProcessService.getRuleResultList(mapParams, lruCacheMap));
                    logger.info("executeLabelPolicyTask splitTask loop getRuleResultList-end,splitNo:{}", splitNo);
                    pkIds.clear();
                }
            }
            //批量处理数据后，进行保存并批量更新任务数量
            resultCount += resultList.size();
            taskStorageService.saveIdList(idList, "1");
            taskStorageService.batchSaveLabelResult(resultList, "RULE");
            // Progress is added per page, with processed IDs and produced results counted
            // separately.
            LabelPolicyServiceHelper.addPolicyTaskQuantity(policyId, taskNumber, idList.size(), resultList.size());
            exeCount += idList.size();
            logger.info("executeLabelPolicyTask splitTask loop continue,splitNo-exeCount:{}", splitNo + "-" + exeCount);
            idList = taskStorageService.getProcessDataList(splitNo, 2000);
            // Reset so the flush test above compares against positions within the next page.
            curCnt = 0;
        }
        logger.info("executeLabelPolicyTask splitTask finished,splitNo：{} ", splitNo);
        return resultCount;
    }

    /**
     * 是否标签生成中
     * 按策略进行区分
     *
     * @return true:获取到处理锁，false：处理中
     */
    private boolean getPolicyProcessFlag() {
        // Non-blocking: returns false immediately when another holder has the policy lock.
        return lock.tryLock();
    }

    /**
     * 释放标签处理标记
     */
    private void releasePolicyProcessFlag() {
        lock.unlock();
    }
}
