/*
 * Reads an imported label workbook back and writes a report workbook from it. handleRow keeps data
 * rows of the service's sheet, either all of them or only the rows that have import log entries,
 * and endDocument passes them with their logs to LabelTemplateExcelWriter. The file URL is then
 * stored in the shared urlMap under a key that depends on the mode. In error-only mode the log
 * entries are re-keyed to the rows' new positions, so report rows and their messages stay aligned.
 */
package kd.hr.hrcs.bussiness.service.label.excel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 读取导入的Excel数据，生成错误报告或全量报告的SheetHandler
 *
 */
public class LabelImportFailedSheetHandler extends SheetHandler {
    private static final Log LOG = LogFactory.getLog(LabelImportFailedSheetHandler.class);
    private ImportLogger importLogger;
    private Long lblObjId;
    private Long lblId;
    private boolean isAll;
    private Map<String, String> urlMap;
    private final LabelImportService labelImportService = new LabelImportService();
    /**
     * Holds the rows to write, in their order of arrival; the expected size only presizes the
     * list.
     */
    private final List<Map<Integer, String>> dataList = Lists.newArrayListWithExpectedSize(10000);
    /**
     * Maps each kept row's position in the report to that row's original log entries; it is filled
     * only in error-only mode.
     */
    private Map<Integer, List<ImportLogger.ImportLog>> newLogCache;

    public LabelImportFailedSheetHandler(ImportLogger importLogger, boolean isAll, Map<String, String> urlMap, Long lblObjId, Long lblId) {
        this.setInterrupt(false);
        this.isAll = isAll;
        this.urlMap = urlMap;
        this.lblId = lblId;
        this.lblObjId = lblObjId;
        this.importLogger = importLogger;
        this.newLogCache = Maps.newHashMapWithExpectedSize(importLogger.getLogCache().size());
    }

    public void handleRow(SheetHandler.ParsedRow parsedRow) {
        String sheetName = parsedRow.getSheetName();
        // Rows from any other sheet are ignored.
        if (!HRStringUtils.equals(sheetName, labelImportService.getSheet())) {
            return;
        }
        int rowNum = parsedRow.getRowNum();
        // Rows numbered 1 or below are skipped, and so are empty rows, so only data rows are
        // collected.
        if (rowNum > 1) {
            if (parsedRow.getData().size() == 0) {
                return;
            }
            this.addData(parsedRow);
        }
    }

    private void addData(ParsedRow row) {
        Map<Integer, String> data = row.getData();
        Map<Integer, String> newDataMap = Maps.newHashMapWithExpectedSize(data.size());
        if (!this.isAll) {
            Map<Integer, List<ImportLogger.ImportLog>> logCache = this.importLogger.getLogCache();
            int rowNum = row.getRowNum();
            // Looks up the log entries of this row by its original row number; a row with none is
            // left out of the error report.
            List<ImportLogger.ImportLog> importLogs = logCache.get(rowNum);
            if (!CollectionUtils.isEmpty(importLogs)) {
                for (Map.Entry<Integer, String> entry : data.entrySet()) {
                    // Every column key is moved up by one before the row is stored for the writer.
                    newDataMap.put(entry.getKey() + 1, entry.getValue());
                }
                // The key is the row's position in the report, so if rows 5 and 9 failed, their
                // logs are stored under 2 and 3.
                newLogCache.put(dataList.size() + 2, importLogs);
                dataList.add(newDataMap);
            }
        } else {
            for (Map.Entry<Integer, String> entry : data.entrySet()) {
                newDataMap.put(entry.getKey() + 1, entry.getValue());
            }
            dataList.add(newDataMap);
        }
    }

    @Override
    public void endDocument() {
        // Interrupt is cleared first and set again only when the finished sheet is the label
        // import sheet, after which the report is built.
        this.setInterrupt(false);
        if (labelImportService.getSheet().equals(this.getSheetName())) {
            this.setInterrupt(true);
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
            map.put("label", this.lblId.toString());
            map.put("labelobject", this.lblObjId.toString());

            LabelTemplateExcelWriter labelTemplateExcelWriter = new LabelTemplateExcelWriter(map);
            labelTemplateExcelWriter.addDecSheet(ResManager.loadKDString("导入说明", "LabelTemplateExportTask_1", "hrmp-hrcs-formplugin", new Object[0]));
            // The full report uses the original log cache because its rows keep their order, while
            // the error report needs the re-keyed cache.
            labelTemplateExcelWriter.addDataSheetByFail(this.getSheetName(), dataList, isAll ? importLogger.getLogCache() : newLogCache);
            try {
                if (this.isAll) {
                    String url = labelTemplateExcelWriter.writeFile(ResManager.loadKDString("全量报告", "LabelImportFailedSheetHandler_0", "hrmp-hrcs-business", new Object[0]));
                    // The URL is written into the caller's map, which is how the caller receives
                    // the generated file location.
                    this.urlMap.put("allErrFileUrl", url);
                } else {
                    String url = labelTemplateExcelWriter.writeFile(ResManager.loadKDString("错误报告", "LabelImportFailedSheetHandler_1", "hrmp-hrcs-business", new Object[0]));
                    this.urlMap.put("errFileUrl", url);
                }
            } catch (IOException e) {
                // A failed file write is rethrown as a KDBizException that wraps the IOException,
                // so no URL is stored.
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("错误数据文件生成失败，请查日志分析", "PermImportFailedSheetHandler_4", "hrmp-hrcs-formplugin", new Object[0])), new Object[0]);
            }
        }

    }
}
