/*
 * Imports label data in two stages on the batch-import context. resolveExcel reads each uploaded
 * file with LabelImportSheetHandler and then marks that file's URL resolved. importData drains the
 * context's data queue for each URL and validates the rows with LabelImportService against the
 * labels already applied. It keeps the rows its logger has no error for and writes error reports
 * for files with errors. The view, label object id, label id and label data must be set before
 * importData, because the service is built from them.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.service.label.excel.LabelImportFailedSheetHandler;
import kd.hr.hrcs.bussiness.service.label.excel.LabelImportService;
import kd.hr.hrcs.bussiness.service.label.excel.LabelImportSheetHandler;
import kd.hr.hrcs.common.utils.ImportFileUtil;

/**
 * 打标数据引入后台处理插件：解析上传的打标数据，校验后将可引入的数据放入引入页面缓存（importFinish），
 * 有错误时生成错误报告和全量报告
 */
public class LabelImportPlugin extends BatchImportPlugin {

    private static final Log LOG = LogFactory.getLog(LabelImportPlugin.class);

    /**
     * Passed to LabelImportService, which also receives both ids.
     */
    private IFormView view;

    private long lblObjId;

    private long lblId;

    /** 数据ID → 已打的标签值 */
    private Map<String, List<String>> labelData = new HashMap<>(16);

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setLblObjId(long lblObjId) {
        this.lblObjId = lblObjId;
    }

    public void setLblId(long lblId) {
        this.lblId = lblId;
    }

    public void setLabelData(Map<String, List<String>> labelData) {
        // A null map keeps the current one, so validation always receives a map (an empty one by
        // default).
        if (labelData != null) {
            this.labelData = labelData;
        }
    }

    /**
     * 读取上传文件的打标数据页，数据放入缓存队列
     */
    @Override
    protected void resolveExcel() {
        for (String url : ctx.getAllUrls()) {
            String localPath = null;
            try {
                localPath = ImportFileUtil.downloadFile(url);
                // The file is downloaded to a local temp path, which is checked against the
                // "tempfile" location before it is opened.
                try (InputStream inputStream = new FileInputStream(new File(ImportFileUtil.checkUrl("tempfile", localPath)))) {
                    new ExcelReader().read(inputStream, new LabelImportSheetHandler(ctx, url));
                }
            } catch (Exception exc) {
                ImportLogger logger = ctx.getLogger(url);
                logger.log(0, exc instanceof KDBizException ? exc.getMessage() : ImportLogger.formatException(exc));
                LOG.error("LabelImportPlugin resolveExcel error", exc);
            } finally {
                // The URL is marked resolved even after a failure, so the wait loop in importData
                // for this URL can end. A failed temp-file delete is only logged.
                ctx.setResolveComplete(url);
                try {
                    ImportFileUtil.deleteLocalTempFile(localPath);
                } catch (IOException e) {
                    LOG.error("LabelImportPlugin delete temp file error", e);
                }
            }
        }
    }

    /**
     * 校验数据，生成错误报告，反馈进度
     */
    @Override
    protected void importData() throws Throwable {
        LabelImportService importService = new LabelImportService(view, lblObjId, lblId);
        Map<String, String> urlMap = new HashMap<>(2);
        List<JSONObject> validList = new ArrayList<>(16);
        int total = 0;
        for (String url : ctx.getAllUrls()) {
            LinkedBlockingQueue<ImportBillData> queue = ctx.getDataQueue(url);
            List<ImportBillData> rows = new ArrayList<>(16);
            // The 100 ms poll timeout lets the loop re-check the resolve flag. It stops only once
            // resolving has finished and the queue is empty, so no late row is lost. Empty rows
            // are dropped.
            while (!ctx.isResolveComplete(url) || !queue.isEmpty()) {
                ImportBillData row = queue.poll(100, TimeUnit.MILLISECONDS);
                if (row != null && !row.isEmpty()) {
                    rows.add(row);
                }
            }
            ImportLogger logger = ctx.getLogger(url);
            importService.validate(rows, logger, labelData);
            for (ImportBillData row : rows) {
                // A row is valid when its logger holds no entry keyed by the row's rowNum.
                if (!logger.getLogCache().containsKey(row.getData().getInteger("rowNum"))) {
                    validList.add(row.getData());
                }
            }
            // The total counts every non-empty row, valid or not, while the succeed count below
            // counts only the valid rows.
            total += rows.size();
            if (!logger.getLogCache().isEmpty()) {
                // Two passes over the same file: first the error-only report, then the full report
                // (isAll true). The handler puts their URLs into urlMap.
                outputReport(url, logger, false, urlMap);
                outputReport(url, logger, true, urlMap);
            }
        }
        importService.setTotalCount(total);
        importService.setSucceedCount(validList.size());
        importService.addData2Cache(validList);
        // A URL missing from urlMap is passed as null, as happens when no file had errors.
        importService.feedbackProgress(true, urlMap.get("allErrFileUrl"), urlMap.get("errFileUrl"));
    }

    private void outputReport(String url, ImportLogger logger, boolean isAll, Map<String, String> urlMap) throws Exception {
        // The original upload is downloaded again for each report pass, and the temp copy is
        // deleted in finally. Read errors propagate out of importData.
        String localPath = ImportFileUtil.downloadFile(url);
        try (InputStream inputStream = new FileInputStream(new File(ImportFileUtil.checkUrl("tempfile", localPath)))) {
            new ExcelReader().read(inputStream, new LabelImportFailedSheetHandler(logger, isAll, urlMap, lblObjId, lblId));
        } finally {
            ImportFileUtil.deleteLocalTempFile(localPath);
        }
    }
}
