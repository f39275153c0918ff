/*
 * Checks and tracks an Excel import that attaches label values to business records. checkTemplate
 * confirms that the workbook has the label sheet and that its header row starts with "id" and
 * "value". validate then checks each parsed row against four things: the label's allowed values,
 * the record ids that exist for the label object, the values already stored per id, and repeated
 * ids in the file. Its messages go into the ImportLogger's per-row cache. feedbackProgress and
 * addData2Cache merge progress, counts and finished rows into one JSON entry in the form's page
 * cache. valueSet and labelDataService are loaded on the first validate call and reused by later
 * calls on the same instance.
 */
package kd.hr.hrcs.bussiness.service.label.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.LabelDataService;
import kd.hr.hrcs.bussiness.service.label.LabelService;
import kd.hr.hrcs.bussiness.service.label.LblStrategyServiceHelper;
import kd.hr.hrcs.common.utils.ImportFileUtil;

import org.xml.sax.SAXException;

public class LabelImportService {
    private static final Log LOGGER = LogFactory.getLog(LabelImportService.class);
    private IFormView view;
    private Long lblObjId;
    private Long lblId;
    /**
     * totalCount and succeedCount are set by callers and read only when feedbackProgress reports
     * completion.
     */
    private int totalCount;
    private int succeedCount;
    private final String sheet = ResManager.loadKDString("打标数据", "LabelImportService_0",
            "hrmp-hrcs-business", new Object[0]);
    private final LabelService labelService = new LabelService();
    private LabelDataService labelDataService;
    /**
     * Allowed label value strings, loaded once from lblId on the first validate call; a later
     * setLblId does not reload them.
     */
    private Set<String> valueSet;
    /**
     * Matches all-digit strings with at least one non-zero digit: "0012" matches, while "000", ""
     * and "12a" do not.
     */
    private static final Pattern pattern = Pattern.compile("^[0-9]*[1-9][0-9]*$");

    public String getSheet() {
        return sheet;
    }

    public Long getLblObjId() {
        return lblObjId;
    }

    public void setLblObjId(Long lblObjId) {
        this.lblObjId = lblObjId;
    }

    public int getSucceedCount() {
        return succeedCount;
    }

    public void setSucceedCount(int succeedCount) {
        this.succeedCount = succeedCount;
    }

    public Long getLblId() {
        return lblId;
    }

    public void setLblId(Long lblId) {
        this.lblId = lblId;
    }

    /**
     * Only this constructor sets view, which feedbackProgress and addData2Cache dereference to
     * reach the page cache.
     */
    public LabelImportService(IFormView view, Long lblObjId, Long lblId) {
        this.view = view;
        this.lblObjId = lblObjId;
        this.lblId = lblId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public LabelImportService() {
    }

    /**
     * Keeps at most the first 31 characters, which is Excel's sheet name limit; a 40-character
     * name is cut to its first 31.
     */
    public String dealSheetName(String sheetName) {

        if (sheetName.length() > 31) {
            return sheetName.substring(0, 31);
        }
        return sheetName;
    }

    /**
     * Reads the existing JSON under "Cached_Import_Logger" so that other keys such as importFinish
     * survive, then overwrites the progress keys. Progress is 25 while running and 100 when
     * complete. Only a complete call adds the end time and the counts: total 10 with succeed 7
     * gives failed 3.
     */
    public void feedbackProgress(boolean complete, String allErrUrl, String errUrl) {
        IPageCache cache = view.getService(IPageCache.class);
        String cachedLogStr = cache.get("Cached_Import_Logger");
        JSONObject map;
        if (StringUtils.isNotBlank(cachedLogStr)) {
            map = JSON.parseObject(cachedLogStr);
        } else {
            map = new JSONObject();
        }
        int progress = complete ? 100 : 25;
        map.put("progress", progress);
        map.put("errFileUrl", errUrl);
        map.put("allErrFileUrl", allErrUrl);
        map.put("complete", complete);
        if (complete) {
            map.put("userEndTime", String.valueOf(System.currentTimeMillis()));
            map.put("total", totalCount);
            map.put("succeed", succeedCount);
            map.put("failed", totalCount - succeedCount);
        }
        cachedLogStr = JSON.toJSONString(map);
        cache.put("Cached_Import_Logger", cachedLogStr);
        cache.saveChanges();
    }

    /**
     * A null or empty list leaves the cache untouched. Otherwise the list replaces any earlier
     * importFinish entry and keeps the other keys.
     */
    public void addData2Cache(List<JSONObject> dataList) {
        if (!CollectionUtils.isEmpty(dataList)) {
            IPageCache cache = view.getService(IPageCache.class);
            String cachedLogStr = cache.get("Cached_Import_Logger");
            JSONObject map;
            if (StringUtils.isNotBlank(cachedLogStr)) {
                map = JSON.parseObject(cachedLogStr);
            } else {
                map = new JSONObject();
            }
            map.put("importFinish", dataList);
            cachedLogStr = JSON.toJSONString(map);
            cache.put("Cached_Import_Logger", cachedLogStr);
            cache.saveChanges();
        }
    }

    /**
     * Resolves the temp file through ImportFileUtil.checkUrl and reads it. A missing label sheet,
     * or a row 0 without "id" in column 0 and "value" in column 1, throws KDBizException.
     * Otherwise the result is true, so callers never get false.
     */
    public boolean checkTemplate(String localPath) throws Exception {
        try (InputStream inputStream = new FileInputStream(
                new File(ImportFileUtil.checkUrl("tempfile", localPath)))) {
            String errMsg = ResManager.loadKDString("数据模板校验异常。", "LabelImportService_1", "hrmp-hrcs-business", new Object[0]);
            new ExcelReader().read(inputStream, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // Runs for each row of any sheet, so a workbook without the label sheet fails
                    // on the first row read.
                    if (!getSheetNames().contains(sheet)) {
                        throw new KDBizException(errMsg);
                    }
                    if (!sheet.equals(getSheetName())) {
                        return;
                    }
                    // Empty rows are skipped, and only row 0 is checked; data rows are not
                    // inspected here.
                    if (row.getData().size() == 0) {
                        return;
                    }
                    if (row.getRowNum() == 0) {
                        Map<Integer, String> dataMap = row.getData();
                        String idKey = dataMap.get(0);
                        String labelValueKey = dataMap.get(1);
                       if (!"id".equals(idKey)) {
                            throw new KDBizException(errMsg);
                        }
                        if (!"value".equals(labelValueKey)) {
                            throw new KDBizException(errMsg);
                        }
                    }
                }

                @Override
                public void endDocument() throws SAXException {
                    super.endDocument();
                    setInterrupt(false);
                    if (sheet.equals(getSheetName()) || !getSheetNames().contains(sheet)) {
                        setInterrupt(true);
                    }
                }
            });
        }
        return true;
    }


    /**
     * labelData maps a record id to the values it already holds, which are used to reject
     * re-labelling. A first pass collects the non-empty ids so that existing records are looked up
     * in one query. A second pass builds each row's messages under its rowNum.
     */
    public void validate(List<ImportBillData> rowDataList, ImportLogger importLogger, Map<String, List<String>> labelData) {
        Map<Integer, List<ImportLogger.ImportLog>> logCache = importLogger.getLogCache();
        if (valueSet == null) {
            DynamicObject[] labelValues = LblStrategyServiceHelper.getLabelValues(lblId);
            valueSet = Arrays.stream(labelValues).map(lv -> lv.getString("value")).collect(Collectors.toSet());
        }
        Set<String> excelIdSet = Sets.newHashSetWithExpectedSize(rowDataList.size());
        for (ImportBillData importBillData : rowDataList) {
            JSONObject data = importBillData.getData();
            String id = data.getString("id");
            if (!HRStringUtils.isEmpty(id)) {
                excelIdSet.add(id);
            }
        }
        // 查询出对应的id对应的数据。
        Set<String> bizIdSet = getBizIdSet(lblObjId, excelIdSet);
        // 判断id是否存在重复，
        Map<String, Set<Integer>> idCountMap = Maps.newHashMapWithExpectedSize(rowDataList.size());
        for (ImportBillData importBillData : rowDataList) {
            JSONObject data = importBillData.getData();
            String id = data.getString("id");
            // Messages are stored only when at least one was found, so rows without errors get no
            // logCache entry.
            List<ImportLogger.ImportLog> importLogList = Lists.newArrayListWithExpectedSize(8);
            if (HRStringUtils.isEmpty(id)) {
                ImportLogger.ImportLog importLog = new ImportLogger.ImportLog(ResManager.loadKDString("请填写数据ID。", "LabelImportService_2", "hrmp-hrcs-business", new Object[0]));
                importLogList.add(importLog);
            }
            // An empty id is also absent from bizIdSet, so such a row gets both the missing-id and
            // the not-found message.
            if (!bizIdSet.contains(id)) {
                ImportLogger.ImportLog importLog = new ImportLogger.ImportLog(ResManager.loadKDString("该行在系统中未匹配到数据，请检查数据ID。", "LabelImportService_3", "hrmp-hrcs-business", new Object[0]));
                importLogList.add(importLog);
            }
            // Row numbers are grouped by id string, and blank ids are grouped too, so several rows
            // with blank ids are also reported as repeats later.
            Set<Integer> rowNumSet = idCountMap.get(id);
            Integer rowNum = data.getInteger("rowNum");
            if (rowNumSet != null) {
                rowNumSet.add(rowNum);
            } else {
                rowNumSet = Sets.newHashSet(rowNum);
            }
            idCountMap.put(id, rowNumSet);
            String value = data.getString("value");
            if (!HRStringUtils.isEmpty(value)) {
                // Splits the value on commas, with allowed set {A,B}. For "A,B,A,X", X goes to the
                // unknown list, and the second A adds one duplicate message, which isDup keeps
                // from repeating. Any A or B already stored for this id goes to the
                // already-labelled list. Empty pieces, as in "A,,B", are skipped.
                String[] split = value.split(",");
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder dbBuilder = new StringBuilder();
                boolean isDup = false;
                Set<String> seenValues = Sets.newHashSet();
                for (String valueStr : split) {
                    if (!HRStringUtils.isEmpty(valueStr)) {
                        if (!valueSet.contains(valueStr)) {
                            stringBuilder.append(ResManager.loadKDString("“%s”、", "LabelImportService_5", "hrmp-hrcs-business", new Object[]{valueStr}));
                        }
                        if (!isDup && !seenValues.add(valueStr)) {
                            String dupMsg = ResManager.loadKDString("标签值重复，请修改。", "LabelImportService_6", "hrmp-hrcs-business", new Object[0]);
                            ImportLogger.ImportLog importLog = new ImportLogger.ImportLog(dupMsg);
                            importLogList.add(importLog);
                            isDup = true;
                        }
                        List<String> labelValueSet = labelData.get(id);
                        if (labelValueSet != null && labelValueSet.contains(valueStr)) {
                            dbBuilder.append(ResManager.loadKDString("“%s”、", "LabelImportService_5", "hrmp-hrcs-business", new Object[]{valueStr}));
                        }
                    }
                }
                // The last character, the separator after the final name, is cut before the names
                // are formatted into the message.
                if (stringBuilder.length() > 0) {
                    String errMsg = ResManager.loadKDString("标签值%s不存在。", "LabelImportService_4"
                            , "hrmp-hrcs-business", new Object[]{stringBuilder.substring(0, stringBuilder.length() - 1)});
                    ImportLogger.ImportLog importLog = new ImportLogger.ImportLog(errMsg);
                    importLogList.add(importLog);
                }
                if (dbBuilder.length() > 0) {
                    String errMsg = ResManager.loadKDString("该行数据已打%s标签，不允许重复打标。", "LabelImportService_8"
                            , "hrmp-hrcs-business", new Object[]{dbBuilder.substring(0, dbBuilder.length() - 1)});
                    ImportLogger.ImportLog importLog = new ImportLogger.ImportLog(errMsg);
                    importLogList.add(importLog);
                }
            }
            // put replaces any list already cached for this rowNum rather than merging with it.
            if (importLogList.size() > 0) {
                logCache.put(rowNum, importLogList);
            }
        }
        // Every row whose id appears on more than one row gets this message added after its
        // per-row messages, or in a new list when it had none.
        String errMsg = ResManager.loadKDString("Excel中存在与该行数据ID相同的数据，请检查数据ID。", "LabelImportService_7"
                , "hrmp-hrcs-business", new Object[0]);
        for (Map.Entry<String, Set<Integer>> entry : idCountMap.entrySet()) {
            if (entry.getValue().size() > 1) {
                for (Integer rowNum : entry.getValue()) {
                    ImportLogger.ImportLog importLog = new ImportLogger.ImportLog(errMsg);
                    List<ImportLogger.ImportLog> importLogList = logCache.get(rowNum);
                    if (importLogList == null) {
                        importLogList = Lists.newArrayListWithExpectedSize(8);
                    }
                    importLogList.add(importLog);
                    logCache.put(rowNum, importLogList);
                }
            }
        }
    }

    /**
     * Parses only ids that match the pattern and are at most 20 characters long. Values above
     * Long's range, such as twenty nines, throw, are logged and are skipped. Queries the label
     * object's records by those ids and returns the found ids as strings. Leading zeros therefore
     * never match: "0012" is found as "12".
     */
    private Set<String> getBizIdSet(Long lblObjId, Set<String> excelIdSet) {
        // Created lazily with the lblObjId of the first call and reused afterwards, even if a
        // later call passes another id.
        if (labelDataService == null) {
            labelDataService = new LabelDataService(lblObjId, false);
        }
        Set<Long> idParseSet = Sets.newHashSetWithExpectedSize(excelIdSet.size());
        for (String excelId : excelIdSet) {
            if (pattern.matcher(excelId).find() && excelId.length() <= 20) {
                try {
                    idParseSet.add(Long.parseLong(excelId));
                } catch (Exception exception) {
                    LOGGER.error("LabelImportService-parseError:{}", exception.getMessage());
                }
            }
        }
        QFilter qFilter = new QFilter("id", "in", idParseSet);
        HRComplexObjContext idCountContext = labelDataService.getIdCountContext((qFilter));
        ReportQueryService reportQueryService = new ReportQueryService(idCountContext);
        List<Map<String, Object>> dataList = reportQueryService.queryMap();
        Set<String> idSet = Sets.newHashSetWithExpectedSize(dataList.size());
        for (Map<String, Object> dataMap : dataList) {
            idSet.add(dataMap.get("id").toString());
        }
        return idSet;
    }
}
