/*
 * Streams the label data sheet of an uploaded workbook into the import context's queue for url.
 * Row 0 is kept as the header that names each column, and row 1 is ignored. Each later row with
 * cells becomes a JSON object keyed by header names, wrapped as ImportBillData and queued. When
 * the label sheet ends, reading is interrupted, the resolve is marked complete and progress 5 is
 * reported.
 */
package kd.hr.hrcs.bussiness.service.label.excel;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

public class LabelImportSheetHandler extends SheetHandler {
    private static final Log LOG = LogFactory.getLog(LabelImportSheetHandler.class);
    private final ImportContext importContext;
    private String url;
    private final LinkedBlockingQueue<ImportBillData> dataQueue;
    private Map<Integer, String> nameRow;
    private SheetHandler.ParsedRow currentRow;
    /**
     * Used only for the label sheet name.
     */
    private final LabelImportService labelImportService = new LabelImportService();

    private String errCellValue = ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_5",
            "hrmp-hrcs-formplugin", new Object[0]);
    private String errCellValue2 = ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57",
            "hrmp-hrcs-formplugin", new Object[0]);
    private boolean hasError;

    public LabelImportSheetHandler(ImportContext importContext, String url) {
        this.importContext = importContext;
        this.url = url;
        this.dataQueue = importContext.getDataQueue(url);
    }

    @Override
    public void handleRow(SheetHandler.ParsedRow parsedRow) {
        this.currentRow = parsedRow;
        String sheetName = parsedRow.getSheetName();
        if (!HRStringUtils.equals(sheetName, labelImportService.getSheet())) {
            return;
        }
        int rowNum = parsedRow.getRowNum();
        // Data rows depend on nameRow from row 0 having been read first; empty rows are skipped.
        if (rowNum > 1) {
            if (parsedRow.getData().size() == 0) {
                return;
            }
            addData(parsedRow, sheetName);
        } else if (rowNum == 0) {
            nameRow = parsedRow.getData();

        }
    }

    /**
     * The object holds the header name to column index map, every cell under its header name, the
     * row number and the sheet name. The cells come from currentRow, which is the same row as row.
     */
    private void addData(SheetHandler.ParsedRow row, String sheetKey) {
        JSONObject rowObj = new JSONObject();
        rowObj.put("column", getColumnMap());
        rowObj.putAll(fieldMapping(this.currentRow.getData()));
        rowObj.put("rowNum", row.getRowNum());
        rowObj.put("sheetKey", sheetKey);
        addBillData(new ImportBillData(rowObj, row.getRowNum(), row.getRowNum(), null));
    }

    private JSONObject getColumnMap() {
        JSONObject rowObj = new JSONObject();
        // Inverts the header: {0:"id",1:"value"} becomes {"id":0,"value":1}. A repeated header
        // name keeps its last column.
        nameRow.forEach((key, value) -> rowObj.put(value, key));
        return rowObj;
    }

    /**
     * A cell whose column has no header name is stored under its column index as text, for example
     * "2".
     */
    private JSONObject fieldMapping(Map<Integer, String> data) {
        JSONObject rowObj = new JSONObject();
        data.forEach((key, value) -> {
            String val = nameRow.get(key);
            if (HRStringUtils.isEmpty(val)) {
                rowObj.put(key + "", value);
            } else {
                rowObj.put(nameRow.get(key), value);
            }
        });
        return rowObj;
    }

    /**
     * Waits up to 30 minutes for queue space. A timeout or an interrupt becomes KDBizException,
     * which stops parsing.
     */
    private void addBillData(ImportBillData billData) {
        try {
            if (!dataQueue.offer(billData, 30, TimeUnit.MINUTES)) {
                throw new KDBizException(ResManager.loadKDString("引入数据的缓存池异常。", "PermImportSheetHandler_0",
                        "hrmp-hrcs-formplugin", new Object[0]));
            }
        } catch (InterruptedException exp) {
            LOG.error("resolve thread error。", exp);
            throw new KDBizException(ResManager.loadKDString("解析线程异常。", "PermImportSheetHandler_1",
                    "hrmp-hrcs-formplugin", new Object[0]));
        }
    }

    @Override
    public void endDocument() {
        setInterrupt(false);
        if (labelImportService.getSheet().equals(getSheetName())) {
            setInterrupt(true);
            importContext.setResolveComplete(this.url);
            importContext.feedbackProgress(5, null, null);
        }
    }
}
