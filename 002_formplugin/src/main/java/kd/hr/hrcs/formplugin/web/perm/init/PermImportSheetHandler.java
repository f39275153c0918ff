/*
 * Turns the rows of a permission initialization workbook into import records. Each row of a sheet
 * that PermInitImportService recognises is mapped from column index to header text and queued for
 * the import side bound to the file url. Row 1 of each sheet supplies the header. Sheets named in
 * the importUserR template also turn header cells into dimension descriptors and start data at row
 * 5, while the other sheets start at row 3. Rows are counted per sheet key; once four distinct
 * recognised sheets have ended, the counts go into the shared countMap and parsing is reported
 * complete.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermTemplateFieldMap;

/**
 * @Description KeyValue类型解析类
 */
@ExcludeFromJacocoGeneratedReport
public class PermImportSheetHandler extends SheetHandler {
    private static final Log LOG = LogFactory.getLog(PermImportSheetHandler.class);
    private ImportContext importContext;
    private String url;
    private LinkedBlockingQueue<ImportBillData> dataQueue;

    /**
     * 表头行
     */
    private Map<Integer, String> nameRow;
    /**
     * Last row passed to handleRow, recorded before any skip. addData reads its cells, and
     * endDocument only checks it for null.
     */
    private ParsedRow currentRow;

    private int userRoleCount = 0;
    private int userDataRuleCount = 0;
    private int userBdRuleCount = 0;
    private int userFieldCount = 0;
    /**
     * Owned by the caller; receives the four row counts when parsing completes.
     */
    private Map<String, Integer> countMap;
    private Map<String, Long> dimMap;
    private List<Map<String, Object>> dealDims;
    /**
     * Names of recognised sheets that ended after some row was handled. Four entries mark the end
     * of the workbook, and repeats count once.
     */
    private Set<String> sheetSet = Sets.newHashSetWithExpectedSize(4);
    private PermInitImportService permInitImportService = new PermInitImportService();
    private ImportLogger importLogger;

    public PermImportSheetHandler(ImportContext importContext, String url, Map<String, Integer> countMap,
        Map<String, Long> dimMap) {
        this.importContext = importContext;
        this.url = url;
        // Queue and logger are looked up by url, tying this handler to one uploaded file.
        dataQueue = importContext.getDataQueue(url);
        importLogger = importContext.getLogger(url);
        this.countMap = countMap;
        this.dimMap = dimMap;
        // dimMap is handed to the service before any row is read; initDims later looks header
        // names up in it.
        permInitImportService.getOtDim(dimMap);
    }

    @Override
    public void handleRow(ParsedRow row) {
        currentRow = row;
        String sheetName = row.getSheetName();
        String sheetKey = PermTemplateFieldMap.getTemplateSheetName(sheetName);
        // Sheets outside the standard template are ignored entirely, including their header row.
        if (!permInitImportService.containsValue(permInitImportService.dealSheetName(sheetName))) { // 跳过非标准模板
            return;
        }
        // 跳过sheet无数据
        if (row.getData().size() == 0) {
            return;
        }
        // 如果F开头
        if (PermTemplateFieldMap.getTemplateName("importUserR").contains(sheetName)) {
            this.initFSheetData(row, sheetKey);
        } else {
            this.initSheetData(row, sheetKey);
        }
    }

    private void count(String sheetKey) {
        // Rows of any other sheet key are still queued but not counted.
        if ("importUserR".equals(sheetKey)) {
            this.userRoleCount++;
        } else if ("importUserDr".equals(sheetKey)) {
            this.userDataRuleCount++;
        } else if ("importUserBD".equals(sheetKey)) {
            this.userBdRuleCount++;
        } else if ("importUserFp".equals(sheetKey)) {
            this.userFieldCount++;
        }
    }

    private void initFSheetData(ParsedRow row, String sheetKey) {
        int currRowNum = row.getRowNum();
        // Only these sheets build dimension descriptors from their header. They also set the
        // logger's row index to 1, where other sheets use 0.
        if (row.getRowNum() == 1) {
            nameRow = row.getData();

            dealDims = initDims(row.getData());

            importLogger.setRowIndex(currRowNum);
            importLogger.setLastRowIndex(getRowCount());
        }
        // Rows 2 to 4 of these sheets are skipped, so data starts at row 5.
        if (row.getRowNum() > 4) {
            this.count(sheetKey);
            addData(currRowNum);
        }
    }

    private List<Map<String, Object>> initDims (Map<Integer, String> data) {
        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(16);
        data.forEach((key, value) -> {
            // A header cell "a#b" where a is in dimMap yields code a, id dimMap[a], ot Y, type
            // dimMap[b] (null if b is absent) and oldCode "a#b". A cell without # yields ot N with
            // only code and id. Cells not found in dimMap are left out.
            if (value.contains("#")) { // 携带#的维度
                String[] arr = value.split("#");
                String col = arr[0];
                if (dimMap.containsKey(col)) {
                    Map<String, Object> dim = new HashMap<>(2);
                    dim.put("code", col);
                    dim.put("id", dimMap.get(col));
                    dim.put("ot", "Y");
                    dim.put("type", dimMap.get(arr[1]));
                    dim.put("oldCode", value);
                    list.add(dim);
                }
            } else if (dimMap.containsKey(value)) { // 不携带#的维度
                Map<String, Object> dim = new HashMap<>(2);
                dim.put("code", value);
                dim.put("id", dimMap.get(value));
                dim.put("ot", "N");
                list.add(dim);
            }
        });
        return list;
    }

    /**
     * 初始化sheet数据
     */
    private void initSheetData(ParsedRow row, String sheetKey) {
        int currRowNum = row.getRowNum();
        if (row.getRowNum() == 1) {
            nameRow = row.getData();
            importLogger.setRowIndex(0);
            importLogger.setLastRowIndex(getRowCount());
        }
        // 非F开头的名称只有两行 从第三行开始存储真实数据
        if (row.getRowNum() > 2) {
            this.count(sheetKey);
            addData(currRowNum);
        }
    }

    private void addBillData(ImportBillData billData) {
        try {
            // Waits up to 30 minutes for space in the queue. A timeout and an interruption both
            // stop parsing with a KDBizException.
            if (!dataQueue.offer(billData, 30, TimeUnit.MINUTES)) {
                throw new KDBizException(ResManager.loadKDString("引入数据的缓存池异常。",
                    "PermImportSheetHandler_0", "hrmp-hrcs-formplugin"));
            }
        } catch (InterruptedException exp) {
            LOG.error("resolve thread error。", exp);
            throw new KDBizException(ResManager.loadKDString("解析线程异常。",
                "PermImportSheetHandler_1", "hrmp-hrcs-formplugin"));
        }

    }

    /**
     * 字段映射关系
     */
    private JSONObject fieldMapping(Map<Integer, String> data) {
        JSONObject rowObj = new JSONObject();
        data.forEach((key, value) -> {
            // Each cell is keyed by its header text from row 1, so two columns with the same
            // header keep only one value.
            rowObj.put(nameRow.get(key), value);
        });
        return rowObj;
    }

    private void addData(int currRowNum) {
        String sheetKey = PermTemplateFieldMap.getTemplateSheetName(this.getSheetName());
        JSONObject rowObj = new JSONObject();
        // dealDims is only assigned on the header rows of importUserR sheets, so it keeps its last
        // value for rows added later.
        if (CollectionUtils.isNotEmpty(dealDims)) {
            rowObj.put("hasDim", "Y");
            rowObj.put("dim", dealDims);
        } else {
            rowObj.put("hasDim", "N");
        }
        rowObj.put("title", nameRow);
        // Mapped cell values are added after hasDim, dim and title, so a header with one of those
        // names replaces them. rowNum and sheetKey come last and always hold.
        rowObj.putAll(this.fieldMapping(currentRow.getData()));
        rowObj.put("rowNum", currRowNum);
        rowObj.put("sheetKey", sheetKey);
        // 放入导入数据队列
        this.addBillData(new ImportBillData(rowObj, currRowNum, currRowNum, null));
    }

    @Override
    public void endDocument() {
        boolean isContains = permInitImportService.containsValue(permInitImportService.dealSheetName(this.getSheetName()));
        if (currentRow != null && isContains) {
            sheetSet.add(this.getSheetName());
        }
        // The interrupt flag is cleared at each sheet end and set only when the fourth distinct
        // sheet completes. That is also the only time counts are published, parsing is marked
        // complete and progress 5 is reported.
        setInterrupt(false);
        if (sheetSet.size() == 4) {
            setInterrupt(true);
            // 名称与统计值
            countMap.put("importUserR", userRoleCount);
            countMap.put("importUserDr", userDataRuleCount);
            countMap.put("importUserBD", userBdRuleCount);
            countMap.put("importUserFp", userFieldCount);
            importContext.setResolveComplete(url);
            importContext.feedbackProgress(5, null, null);
        }
    }

}
