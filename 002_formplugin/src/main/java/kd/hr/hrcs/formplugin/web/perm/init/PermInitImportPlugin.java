/*
 * Runs a background Excel import in one of two modes, chosen by importType: "userRole" imports
 * user permissions, and any other value imports role initialization data. resolveExcel downloads
 * each uploaded file and reads it with a mode-specific sheet handler, sharing with it the
 * counters, dimension map and role/header structures held in this instance's fields. importData
 * then drains each url's data queue from the ImportContext and passes all rows to importBatchData,
 * which validates and saves one record and records errors. In its finally block it writes
 * failed-row Excel files when errors were logged, sends final progress and handles the per-user
 * "currentStatus" cache entry. Because this state lives in fields, resolveExcel must run before
 * importData on the same instance, and view, importType, recordId and requestContext must be set
 * first.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportValidateService;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitRecordSaveService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleDataPckService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitValidateService;
import kd.hr.hrcs.bussiness.service.perm.init.roleinit.PermRoleInitRecordSaveService;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;
import kd.hr.hrcs.common.utils.ImportFileUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 权限初始化导入后台处理插件
 */
@ExcludeFromJacocoGeneratedReport
public class PermInitImportPlugin extends BatchImportPlugin {

    private static final Log LOG = LogFactory.getLog(PermInitImportPlugin.class);


    /**
     * Counts keyed by sheet name. They are shared with the sheet handlers, the progress services
     * and the role failed-output handler, and setErrorCount overwrites the five role-sheet entries
     * with distinct role counts.
     */
    private Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(4);

    /**
     * Record id passed to initParams in user mode and to getExcelRowData in role mode, so it must
     * be set before importData.
     */
    private Long recordId;

    /**
     * Dimension map loaded once in resolveExcel, with getDims(false) in user mode and
     * getDims(true) in role mode, then handed to the sheet handler for each file.
     */
    private Map<String,Long> dimMap;

    /**
     * Source of the page cache used by outputFailedForData, outputRoleInitFailedForData,
     * setCacheError and setSuccessFlag, and passed to the progress services. It must be set before
     * importing, or those calls fail on null.
     */
    private IFormView view;

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    private PermInitImportService permInitImportService = new PermInitImportService();

    /**
     * Role set shared with the role sheet handler and used to build each PermRoleDataPckService.
     */
    private Set<String> roleSet = Sets.newHashSetWithExpectedSize(16);

    /**
     * Header table keyed by a string and a column index. The role sheet handler, getExcelRowData
     * and the role failed-output handler all share this same instance.
     */
    private Table<String,Integer, List<ExcelCellInfo>> headerTb = HashBasedTable.create();

    /**
     * PermInitImportValidateService校验类
     */
    private PermInitImportValidateService permInitImportValidateService;

    /**
     * Result of the most recent role validation. It stays null until importBatchData runs in role
     * mode, and in that case hasRoleErrorLine returns false.
     */
    private PermRoleInitValidateBO validateBo;
    private String importType;

    /**
     * Per-sheet sets of role keys, filled through getExcelRowData. setErrorCount stores each set's
     * size in countMap, or 0 when the set is missing or empty.
     */
    private Map<String, Set<String>> roleMap = Maps.newHashMapWithExpectedSize(5);

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    private Map<String,Integer> funcRoleMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 功能权限行错误信息 (列号，错误消息)
     */
    private Map<Integer, List<Pair<Integer,String>>> colErrorMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Extra dimension-sheet messages keyed by row. initValue appends them to any existing message
     * for the same key, joined with ";".
     */
    private Map<Integer,String> dimErrorMap = Maps.newHashMapWithExpectedSize(16);

    private List<ExcelCellInfo> roleFunList = Lists.newArrayListWithExpectedSize(16);

    private Map<String, List<String>> dimMustMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Only ever set to true, inside setErrorCount when a role sheet gets a positive error count,
     * and hasRoleErrorLine also requires it.
     */
    private boolean hasError = false;

    /**
     * 是否是用户权限导入
     * @return
     */
    private boolean isUserPermImport(){
        // importType must be set before any phase runs: a null value throws here, and every other
        // value selects role mode.
        if(getImportType().equals("userRole")){
            return true;
        }
        return false;
    }

    /**
     * 请求上下文信息
     */
    private RequestContext requestContext;

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }


    public RequestContext getRequestContext() {
        return requestContext;
    }

    /**
     * 导入日志信息
     */
    private Map<String, ImportLogger> importLoggerMap = Maps.newHashMapWithExpectedSize(4);

    /**
     * 原始读取excel文件，数据提取，放入缓存队列中
     */
    @Override
    protected void resolveExcel()  {
        // Loggers are created only while the map is empty, so a repeated call keeps the loggers
        // and their caches from the earlier call.
        if(isUserPermImport() && importLoggerMap.size() == 0) {
            importLoggerMap.put("importUserR", new ImportLogger());
            importLoggerMap.put("importUserDr", new ImportLogger());
            importLoggerMap.put("importUserBD", new ImportLogger());
            importLoggerMap.put("importUserFp", new ImportLogger());
        }else if(!isUserPermImport() && importLoggerMap.size() == 0){
            importLoggerMap.put("importRoleList", new ImportLogger());
            importLoggerMap.put("importRoleFunc", new ImportLogger());
            importLoggerMap.put("importRoleDim", new ImportLogger());
            importLoggerMap.put("importRoleDataRange", new ImportLogger());
            importLoggerMap.put("importRoleFp", new ImportLogger());
        }
        // Dimensions are fetched only when dimMap is null or empty, so later calls reuse the first
        // result.
        if(isUserPermImport() && CollectionUtils.isEmpty(dimMap)){
            dimMap = permInitImportService.getDims(false);
        }else if(!isUserPermImport() && CollectionUtils.isEmpty(dimMap)){
            dimMap = permInitImportService.getDims(true);
        }
        ExcelReader excelReader = new ExcelReader();
        String localPath = null;
        // Each url is handled on its own, and an exception while reading one file is logged
        // without stopping the loop over the rest.
        for (String url : ctx.getAllUrls()) {
            try {
                LOG.info("PermInitImportPlugin resolveExcel url:{}", url);
                localPath = ImportFileUtil.downloadFile(url);
                LOG.info("PermInitImportPlugin resolveExcel localPath:{}", localPath);
                // User mode needs only the counters and dimensions. Role mode also hands over
                // roleSet, headerTb, funcRoleMap and roleFunList, which importBatchData reads
                // later.
                if(isUserPermImport()) {
                    try (InputStream inputStream = new FileInputStream(
                            new File(ImportFileUtil.checkUrl("tempfile", localPath)))) {
                        excelReader.read(inputStream,
                                new PermImportSheetHandler(ctx, url, countMap,dimMap));
                    }
                }else {
                    try (InputStream inputStream = new FileInputStream(new File(ImportFileUtil.checkUrl("tempfile",localPath)))) {
                        excelReader.read(inputStream,
                                new PermRoleImportSheetHandler(ctx, url, countMap,dimMap,roleSet,headerTb,funcRoleMap,roleFunList));
                    }
                }
            } catch (Exception exc) {
                // A KDBizException message is logged at level 0 and any other exception is logged
                // at level 3 in formatted form. Then an ImportBillData whose JSON carries the
                // message as errCode, with both numbers 0, is queued for that url.
                ImportLogger logger = ctx.getLogger(url);
                String errMessage = exc.getMessage();
                if (exc instanceof KDBizException) {
                    logger.log(0, errMessage);
                } else {
                    logger.log(3, ImportLogger.formatException(exc));
                }
                LOG.error("PermInitImportPlugin resolveExcel error", exc);
                JSONObject json = new JSONObject();
                json.put("errCode", errMessage);
                ctx.getDataQueue(url).add(new ImportBillData(json, 0, 0, null));
            } finally {
                // The url is always marked resolved, even after a failure. fetchQueueData's loop
                // needs this to stop waiting once the queue is empty; without it, the loop runs
                // until its idle limit.
                ctx.setResolveComplete(url);
                try {
                    ImportFileUtil.deleteLocalTempFile(localPath);
                } catch (IOException e) {
                    LOG.error("PermInitImportPlugin--outputFailedForData error,", e);
                }
            }
        }
    }

    @Override
    protected  void importData()throws Throwable{
        LOG.info("PermInitImportPlugin--begin to importData");
        importData(ctx);
    }

    /**
     *  导入校验过、可导入的数据
     * @param conf 导入上下文
     */
    public final void importData(ImportContext conf) {
        int total;
        int failed;
        try {
            for (final String url : conf.getAllUrls()) {
                final LinkedBlockingQueue<ImportBillData> dataQ = conf.getDataQueue(url);
                // Each url's logger gets a fresh delRows list before its queue is drained.
                final List<int[]> delRows = new ArrayList<>();
                final ImportLogger importLogger = conf.getLogger(url);
                importLogger.setDelRows(delRows);
                this.fetchQueueData(conf, url, dataQ);
            }
        } finally {
            // Filled by the failed-output handlers. Only the "errUrl" and "allErrUrl" keys are
            // read further down.
            Map<String,String> urlMap = Maps.newHashMapWithExpectedSize(2);
            Map<String, Object> retdata = new HashMap<>();
            retdata.put("complete", Boolean.TRUE);
            retdata.put("info", this.ctx.getUrlLoggers());
            total = 0;
            failed = 0;
            // Totals are summed over all urls from their loggers, and failure files are written
            // per url for whichever mode is active.
            for (String url : ctx.getAllUrls()) {
                ImportLogger logger = ctx.getLogger(url);
                total += logger.getTotal();
                failed += logger.getFailed();
                // In user mode the failed-row file is generated twice, first with isAll false and
                // then true, and only when some logger has cached entries.
                if (hasErrorLine() && isUserPermImport()) {
                    this.outputFailedForData(url,logger,false,urlMap);
                    this.outputFailedForData(url,logger,true,urlMap);
                }else if(!isUserPermImport() && hasRoleErrorLine()){
                    this.outputRoleInitFailedForData(url,urlMap);
                }
            }
            // The overall result JSON, with complete=true and the per-url loggers, is logged with
            // the summed counts.
            ImportLogHelper.logAll(this.ctx.getLogId(), JSON.toJSONString(retdata), total, failed);
            if(isUserPermImport()) {
                String errUrl = urlMap.get("errUrl");
                String allErrUrl = urlMap.get("allErrUrl");
                // The validate service is normally created by importBatchData. It is built here
                // when no batch was imported, for example when every queue came back empty.
                if (permInitImportValidateService == null) {
                    permInitImportValidateService =
                        new PermInitImportValidateService(importLoggerMap, countMap, view);
                }
                permInitImportValidateService.feedbackProgress(true, errUrl, allErrUrl);
                urlMap.clear();
                // a stop of this import ends with it
                HRAppCache.get("hrcs").remove("currentStatus" + RequestContext.get().getCurrUserId());
            }else {
                //权限初始化
                String LOCAL_CACHE_KEY = "currentStatus" + RequestContext.get().getCurrUserId();
                IHRAppCache appCache = HRAppCache.get("hrcs");
                String status = appCache.get(LOCAL_CACHE_KEY, String.class);
                LOG.info("PermInitImportPlugin--finally to importData status:{}",status);
                boolean terminator = HRStringUtils.equals("terminator", status);
                if(!terminator){
                    String allErrUrl = urlMap.get("allErrUrl");
                    LOG.info("PermInitImportPlugin--finally to importData allErrUrl:{}",allErrUrl);
                    PermRoleInitImportService permRoleInitImportService = new PermRoleInitImportService(importLoggerMap,countMap,view);
                    permRoleInitImportService.feedbackProgress(true,allErrUrl);
                }else {
                    LOG.info("PermInitImportPlugin--finally to importData remove status:{}",status);
                    appCache.remove(LOCAL_CACHE_KEY);
                }
            }
        }
    }

    /**
     * 角色是否有错误的数据
     * @return
     */
    private boolean hasRoleErrorLine(){
        // Returns true only when a role validation result exists, its error count list is
        // non-empty and setErrorCount has set hasError.
        if(validateBo == null){
            return false;
        }
        List<Integer> errorRoleNumList = validateBo.getErrorRoleNumList();
        if(org.apache.commons.collections.CollectionUtils.isEmpty(errorRoleNumList)){
            return false;
        }
        return hasError;
    }

    /**
     * 判断导入的excel中是否有错误的数据
     * @return boolean
     */
    private  boolean hasErrorLine(){
        // True when any sheet logger holds at least one cache entry. In role mode these entries
        // are the placeholders added by setErrorCount.
        List<ImportLogger> collect =
            importLoggerMap.values().stream().filter(it -> (it.getLogCache().size() > 0)).collect(Collectors.toList());
        return collect.size() > 0 ? true:false;
    }

    /**
     * Collects every row for one url, then imports them all in a single importBatchData call.
     */
    private void fetchQueueData(ImportContext conf, String url, LinkedBlockingQueue<ImportBillData> dataQ) {
        int timeout = 0;
        List<ImportBillData> allRowdatas = new ArrayList<>();
        // The loop keeps polling while the file is still being resolved or rows remain, and stops
        // after 501 consecutive idle polls of up to 2 seconds each. Any non-empty batch resets the
        // counter to 0.
        while ((!conf.isResolveComplete(url) || !dataQ.isEmpty()) && timeout <= 500) {
            List<ImportBillData> rowdatas = new ArrayList<>();
            // rowdatas is new on each pass, so needCount is always 5000. Each pass takes one
            // polled row plus up to 5000 drained rows, at most 5001.
            int lastLeftCount = rowdatas.size();
            int needCount = 5000 - lastLeftCount;
            if (needCount <= 0) {
                continue;
            }
            ImportBillData rowData;
            try {
                rowData = dataQ.poll(2L, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                continue;
            }
            // A null poll (nothing arrived within 2 seconds) or an empty row counts as idle.
            if (rowData == null || rowData.isEmpty()) {
                ++timeout;
                continue;
            }
            rowdatas.add(rowData);
            dataQ.drainTo(rowdatas, needCount);
            // Empty rows drained with the others are dropped before they are kept.
            rowdatas.removeIf(ImportBillData::isEmpty);
            allRowdatas.addAll(rowdatas);
            timeout = 0;
        }
        // Rows are imported only when the url is marked resolved. If the idle limit ends the loop
        // earlier, the collected rows are discarded.
        if (allRowdatas.size() > 0 && conf.isResolveComplete(url)) {
            ctx.feedbackProgress(25, null, null);
            importBatchData(allRowdatas);
        }
    }

    /**
     * 生成失败数据Excel
     * @param url
     * @param importLogger
     */
    private void outputFailedForData(String url,ImportLogger importLogger,boolean isAll,Map<String, String> urlMap) {
        String localPath = null;
        try {
            if (url.contains("http")) {
                localPath = ImportFileUtil.downloadTempFile(url);
            } else {
                localPath = ImportFileUtil.downloadFile(url);
            }
            LOG.info("PermInitImportPlugin resolveExcel localPath:{}", localPath);
            IPageCache cache = this.view.getService(IPageCache.class);
            String impFileName = cache.get("impfileName");
            try (InputStream inputStream = new FileInputStream(
                new File(ImportFileUtil.checkUrl("tempfile", localPath)))) {
                ExcelReader excelReader = new ExcelReader();
                excelReader.read(inputStream,
                    new PermImportFailedSheetHandler(ctx, importLogger,importLoggerMap, isAll,urlMap,impFileName));
            }
        } catch (Exception e) {
            LOG.error("PermInitImportPlugin--outputFailedForData error,", e);
            importLogger.log(0, e);
        } finally {
            try {
                ImportFileUtil.deleteLocalTempFile(localPath);
            } catch (IOException e) {
                LOG.error("PermInitImportPlugin--outputFailedForData error,", e);
            }
        }
    }


    /**
     * 生成角色初始化模板失败数据
     * @param url
     */
    private void outputRoleInitFailedForData(String url,Map<String, String> urlMap) {
        String localPath = null;
        try {
            localPath = ImportFileUtil.downloadFile(url);
            LOG.info("PermInitImportPlugin resolveExcel localPath:{}", localPath);
            IPageCache cache = this.view.getService(IPageCache.class);
            String impFileName = cache.get("impfileName");
            try (
                InputStream inputStream = new FileInputStream(new File(ImportFileUtil.checkUrl("tempfile", localPath)))) {
                ExcelReader excelReader = new ExcelReader();
                excelReader.read(inputStream,
                    new PermImportRoleFailedSheetHandler(ctx, importLoggerMap, urlMap,impFileName,headerTb,validateBo,countMap,dimMustMap)
                );
            }
        } catch (Throwable ex) {
            LOG.error("PermInitImportPlugin--outputRoleInitFailedForData error,", ex);
        } finally {
            try {
                ImportFileUtil.deleteLocalTempFile(localPath);
            } catch (IOException e) {
                LOG.error("PermInitImportPlugin--outputRoleInitFailedForData error,", e);
            }
        }
    }


    /**
     * Binds the stored RequestContext to the current thread before any service call runs.
     */
    private void importBatchData(List<ImportBillData> rowDataList) {
        RequestContext.set(getRequestContext());
        try {
            LOG.info("PermInitImportPlugin importBatchData data:{}", rowDataList);
            // User mode: a new validate service is built for each batch. It fills a PermInitRecord
            // from the rows, adds parameters with recordId, and the record is saved.
            if(isUserPermImport()) {
                permInitImportValidateService =
                    new PermInitImportValidateService(importLoggerMap, countMap,view);
                PermInitRecord permInitRecord = new PermInitRecord();
                permInitImportValidateService.initExcelData(permInitRecord, rowDataList);
                permInitImportValidateService.initParams(permInitRecord,rowDataList,
                    recordId);
                PermInitRecordSaveService.saveImportData(permInitRecord);
                this.setSuccessFlag("success");
            }else {
                // Role mode: the order matters. validate must run before initValue, which merges
                // messages into validateBo, and setErrorCount reads validateBo's error counts
                // afterwards.
                Map<String, Map<Integer, String>> logMap = Maps.newHashMapWithExpectedSize(16);
                PermRoleDataPckService permRoleDataPckService = new PermRoleDataPckService(roleSet);
                LOG.info("PermInitImportPlugin funcRoleMap:{},roleMap:{}, roleFunList:{}",funcRoleMap,roleMap,roleFunList);
                PermRoleInitRecord record = permRoleDataPckService.getExcelRowData(rowDataList, recordId, logMap,funcRoleMap,colErrorMap,headerTb,roleMap,dimErrorMap,roleFunList,dimMustMap);
                PermRoleInitValidateService permRoleInitValidateService = new PermRoleInitValidateService();
                validateBo = permRoleInitValidateService.validate(record);
                this.initValue(record,validateBo,logMap);
                PermRoleInitRecordSaveService.saveImportData(record);
                this.setSuccessFlag("success");
                this.setErrorCount(logMap);
            }
        }catch(Throwable throwable){
            // On any failure the page cache gets currentStatus "terminator", a sysError flag and
            // success "failed". User mode also logs a system error at level 3 to the importUserR
            // logger.
            this.getView().getPageCache().put("currentStatus", "terminator");
            this.setCacheError();
            this.setSuccessFlag("failed");
            LOG.error("PermInitImportPlugin-- importBatchData error:", throwable);
            if(isUserPermImport()){
                this.setSuccessFlag("failed");
                importLoggerMap.get("importUserR").log(3, ResManager.loadKDString("系统异常", "PermDataImportPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }finally {
            // User mode always sends intermediate progress (not final) after the batch, whether or
            // not it succeeded.
            if(isUserPermImport()) {
                permInitImportValidateService.feedbackProgress(false, null, null);
            }
        }
    }

    /**
     * Normalizes role model values and merges every collected message into the validation result
     * that the role failed-output handler receives.
     */
    private void initValue(PermRoleInitRecord record,PermRoleInitValidateBO validateBo,Map<String, Map<Integer, String>> logMap){
        PermRoleDataPckService permRoleDataPckService = new PermRoleDataPckService(roleSet);
        if(record.getRoleInitModelList().size() > 0){
            record.getRoleInitModelList().forEach(it -> {
                // Each role model's use scope, intersection flag and role property are replaced
                // with the results of the pack service's lookups on their current values.
                it.setUseScope(permRoleDataPckService.getUseScope(it.getUseScope()));
                it.setRoleCBisIntersection(permRoleDataPckService.getRoleBc(it.getRoleCBisIntersection()));
                it.setRoleProperty(permRoleDataPckService.getRoleProperty(it.getRoleProperty()));
            });
        }
        Map<Integer, String> roleListEmptyMap = logMap.get("importRoleList");
        Map<Integer, String> funcEmptyMap = logMap.get("importRoleFunc");
        Map<Integer, String> dimEmptyMap = logMap.get("importRoleDim");
        Map<Integer, String> dataRangeEmptyMap = logMap.get("importRoleDataRange");
        Map<Integer, String> fieldEmptyMap = logMap.get("importRoleFp");

        // putAll overwrites any validator message for the same key with the empty-cell message.
        if(roleListEmptyMap!= null && roleListEmptyMap.size() > 0){
            validateBo.getRoleErrMsgMap().putAll(roleListEmptyMap);
        }
        // Each function-sheet message becomes its own map at column 0 under its key.
        if(funcEmptyMap!= null && funcEmptyMap.size() > 0){
            funcEmptyMap.forEach((key,value) -> {
                Map<Integer,String> itMap = Maps.newHashMapWithExpectedSize(2);
                itMap.put(0,value);
                validateBo.getFunctionItemErrMsgMap().put(key,itMap);
            });
        }
        // The outer key of colErrorMap is not used: every pair lands under function item key 4,
        // and messages for the same column are joined. Example: pairs (3,"a") then (3,"b") first
        // create {3:"a"} under key 4, then change it to {3:"a;b"}.
        if(colErrorMap.size() > 0){
            colErrorMap.forEach((key,value) -> {
                for(Pair<Integer,String> pair: value){
                    Map<Integer, String> itMap = Maps.newHashMapWithExpectedSize(2);
                    itMap.put(pair.getLeft(),pair.getRight());
                    Map<Integer, String> integerStringMap = validateBo.getFunctionItemErrMsgMap().get(4);
                    if(integerStringMap == null){
                        validateBo.getFunctionItemErrMsgMap().put(4,itMap);
                    }else {
                        String tempStr = integerStringMap.get(pair.getLeft());
                        if(HRStringUtils.isNotEmpty(tempStr)) {
                            String concat = tempStr.concat(";").concat(pair.getRight());
                            integerStringMap.put(pair.getLeft(), concat);
                        }else {
                            integerStringMap.put(pair.getLeft(),pair.getRight());
                        }
                    }
                }
            });
        }
        if(dimEmptyMap!= null && dimEmptyMap.size() > 0){
            validateBo.getDimErrMsgBO().getErrMsgMap().putAll(dimEmptyMap);
        }
        // Dimension errors are appended to existing messages. Example: errMsgMap {5:"x"} with
        // dimErrorMap {5:"y"} becomes {5:"x;y"}.
        if(dimErrorMap.size() > 0){
            Map<Integer,String> errMsgMap = validateBo.getDimErrMsgBO().getErrMsgMap();
            dimErrorMap.forEach((key,val)-> {
                String errStr = errMsgMap.get(key);
                if(HRStringUtils.isEmpty(errStr)){
                    errMsgMap.put(key,val);
                }else {
                    errMsgMap.put(key,errStr.concat(";").concat(val));
                }

            });
        }
        if(dataRangeEmptyMap!= null && dataRangeEmptyMap.size() > 0){
            validateBo.getDataRangeInitValidateBO().getErrMsgMap().putAll(dataRangeEmptyMap);
        }
        if(fieldEmptyMap!= null && fieldEmptyMap.size() > 0){
            validateBo.getFieldPermInitValidateBO().getErrMsgMap().putAll(fieldEmptyMap);
        }
    }

    /**
     * Stores per-sheet role counts in countMap, then derives per-sheet error counts and marks that
     * many placeholder entries in each logger cache.
     */
    private void setErrorCount(Map<String, Map<Integer, String>> logMap){
        Set<String> roleLtSet =  roleMap.get("importRoleList");
        Set<String> roleFuncSet = roleMap.get("importRoleFunc");
        Set<String> roleDimSet = roleMap.get("importRoleDim");
        Set<String> roleDtDmSet = roleMap.get("importRoleDataRange");
        Set<String> roleFiledSet = roleMap.get("importRoleFp");
        countMap.put("importRoleList",CollectionUtils.isEmpty(roleLtSet) ? 0 : roleLtSet.size());
        countMap.put("importRoleFunc",CollectionUtils.isEmpty(roleFuncSet) ? 0 : roleFuncSet.size());
        countMap.put("importRoleDim",CollectionUtils.isEmpty(roleDimSet) ? 0 : roleDimSet.size());
        countMap.put("importRoleDataRange",CollectionUtils.isEmpty(roleDtDmSet) ? 0 : roleDtDmSet.size());
        countMap.put("importRoleFp",CollectionUtils.isEmpty(roleFiledSet) ? 0 : roleFiledSet.size());
        // Indices 0 to 4 are read as role list, function, dimension, data range and field counts,
        // so the list must hold at least five entries.
        List<Integer> errorRoleNumList = validateBo.getErrorRoleNumList();
        Map<Integer, String> roleListEmptyMap = logMap.get("importRoleList");
        Map<Integer, String> dimEmptyMap = logMap.get("importRoleDim");
        Map<Integer, String> dataRangeEmptyMap = logMap.get("importRoleDataRange");
        Map<Integer, String> fieldEmptyMap = logMap.get("importRoleFp");
        int roleListEmpCount = 0;
        int roleDimEmpCount = 0;
        int roleDtRangeEmpCount = 0;
        int roleFieldEmpCount = 0;
        if(roleListEmptyMap!= null && roleListEmptyMap.size() > 0){
            roleListEmpCount = roleListEmptyMap.size();
        }
        if(dimEmptyMap!= null && dimEmptyMap.size() > 0){
            roleDimEmpCount = dimEmptyMap.size();
        }
        if(dataRangeEmptyMap!= null && dataRangeEmptyMap.size() > 0){
            roleDtRangeEmpCount = dataRangeEmptyMap.size();
        }
        if(fieldEmptyMap!= null && fieldEmptyMap.size() > 0){
            roleFieldEmpCount = fieldEmptyMap.size();
        }
        // Empty-cell counts are added to every sheet except functions, which takes the larger of
        // its own count and the role list total. Example: counts [2,1,0,0,0] plus one role-list
        // empty cell give 3 role-list errors and max(1,3)=3 function errors.
        int roleListCount = errorRoleNumList.get(0) + roleListEmpCount;
        int roleFuncCount = Math.max(errorRoleNumList.get(1),roleListCount);
        int roleDimCount = errorRoleNumList.get(2) + roleDimEmpCount;
        int roleDtRangeCount = errorRoleNumList.get(3) + roleDtRangeEmpCount;
        int roleFieldCount = errorRoleNumList.get(4) + roleFieldEmpCount;

        // Keys 0..n-1 are filled with empty lists, so repeated calls overwrite rather than add.
        // hasErrorLine and hasRoleErrorLine then see errors.
        if(roleListCount > 0){
            for(int i = 0;i < roleListCount;i++) {
                importLoggerMap.get("importRoleList").getLogCache().put(i, Lists.newArrayList());
                hasError = true;
            }
        }
        if(roleFuncCount > 0){
            for(int i = 0;i < roleFuncCount;i++) {
                importLoggerMap.get("importRoleFunc").getLogCache().put(i, Lists.newArrayList());
                hasError = true;
            }
        }
        if(roleDimCount > 0){
            for(int i = 0;i < roleDimCount;i++) {
                importLoggerMap.get("importRoleDim").getLogCache().put(i,Lists.newArrayList());
                hasError = true;
            }
        }
        if(roleDtRangeCount > 0){
            for(int i = 0;i < roleDtRangeCount;i++) {
                importLoggerMap.get("importRoleDataRange").getLogCache().put(i, Lists.newArrayList());
                hasError = true;
            }
        }
        if(roleFieldCount > 0){
            for(int i = 0;i < roleFieldCount;i++) {
                importLoggerMap.get("importRoleFp").getLogCache().put(i, Lists.newArrayList());
                hasError = true;
            }
        }

    }

    /**
     * 缓存错误信息
     */
    private void setCacheError() {
        IPageCache cache = this.view.getService(IPageCache.class);
        String cachedLogStr = cache.get("Cached_Import_Logger");
        JSONObject map = StringUtils.isNotBlank(cachedLogStr) ? JSON.parseObject(cachedLogStr) : new JSONObject();
        map.put("sysError", "1");
        cachedLogStr = JSON.toJSONString(map);
        cache.put("Cached_Import_Logger", cachedLogStr);
        cache.saveChanges();
    }

    /**
     * 向页面缓存提交状态
     * @param msg
     */
    private void setSuccessFlag(String msg) {
        IPageCache cache = this.view.getService(IPageCache.class);
        cache.put("success", msg);
    }
}
