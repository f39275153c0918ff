/*
 * Parses the sheets of a role permission import workbook one row at a time and turns each data row
 * into a JSON record offered to the import context's data queue. Row 1 of a sheet supplies field
 * codes (nameRow), which later data rows use to map column indexes to codes. The function sheet's
 * row 2 supplies function numbers (funcNumRow), and rows 3 or 4 of the dim and data range sheets
 * supply display names. Header rows therefore have to arrive before data rows. Results go into
 * maps, sets and a table that the constructor receives from the caller. endDocument publishes the
 * per-sheet row counts and marks parsing complete once five recognized sheet names have been seen.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleTemplateFieldMap;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;

/***
 * 角色权限初始化导入的sheet解析处理
 *
 */
@ExcludeFromJacocoGeneratedReport
public class PermRoleImportSheetHandler extends SheetHandler {
    private static final Log LOG = LogFactory.getLog(PermRoleImportSheetHandler.class);
    private ImportContext importContext;
    private String url;
    private LinkedBlockingQueue<ImportBillData> dataQueue;
    /***
     * 字段名称
     */
    private Map<Integer, String> nameRow;
    /***
     * 数据范围字段名称
     */
    private Map<String, String> dataRangFieldNameRow = Maps.newHashMapWithExpectedSize(16);

    private Map<String, String> dimFieldNameRow = Maps.newHashMapWithExpectedSize(16);
    /***
     * 功能号
     */
    private Map<Integer, String> funcNumRow;
    //当前解析行
    private ParsedRow currentRow;
    //角色导入统计
    private int importRoleListCount = 0;
    //功能导入统计
    private int importRoleFuncCount = 0;
    //数据范围字段导入统计
    private int importRoleDimCount = 0;
    //数据范围导入统计
    private int importRoleDataRangeCount = 0;
    //机构权限导入
    private int importRoleFpCount = 0;
    //导入的记录条数
    private Map<String, Integer> countMap;
    /**
     * Field code to id lookup used by initDims; it is first passed to getOtDim in the constructor.
     */
    private Map<String, Long> dimMap;
    //已选择的维度
    private List<Map<String, Object>> dealDims;
    //excel存在的sheet
    private Set<String> sheetSet = Sets.newHashSetWithExpectedSize(5);
    private PermInitImportService permInitImportService = new PermInitImportService();
    private PermRoleInitImportService roleInitImportService = new PermRoleInitImportService();
    //导入的角色
    private Set<String> roleSet;
    //各sheet的表头集合
    private Table<String, Integer, List<ExcelCellInfo>> headerTb = (Table) HashBasedTable.create();
    private String errCellValue = ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_5", "hrmp-hrcs-formplugin");
    private String errCellValue2 = ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57", "hrmp-hrcs-formplugin");
    //异常结果
    private boolean hasError;
    //角色在异常功能sheet的位置映射
    private Map<String, Integer> funcRoleMap;
    //异常时收集的角色单元格
    private List<ExcelCellInfo> roleFunList = Lists.newArrayListWithExpectedSize(16);

    public PermRoleImportSheetHandler(ImportContext importContext, String url, Map<String, Integer> countMap, Map<String, Long> dimMap, Set<String> roleSet,
                                      Table<String, Integer, List<ExcelCellInfo>> headerTb, Map<String, Integer> funcRoleMap, List<ExcelCellInfo> roleFunList) {

        this.importContext = importContext;
        this.url = url;
        // The queue is looked up once by url, and addBillData pushes every parsed row into it.
        this.dataQueue = importContext.getDataQueue(url);
        this.countMap = countMap;
        this.dimMap = dimMap;
        permInitImportService.getOtDim(dimMap);
        this.roleSet = roleSet;
        this.headerTb = headerTb;
        this.funcRoleMap = funcRoleMap;
        this.roleFunList = roleFunList;
    }

    /***
     * 每行数据的处理
     */
    @Override
    public void handleRow(ParsedRow row) {
        currentRow = row;
        String sheetName = row.getSheetName();
        String sheetKey = PermRoleTemplateFieldMap.getRoleTemplateSheetName(sheetName);
        // Rows of sheets whose name the role import service does not recognize are skipped
        // entirely, and so are rows with no cells.
        if (!roleInitImportService.containsValue(roleInitImportService.dealSheetName(sheetName))) {
            return;
        }
        if (row.getData().size() == 0) {
            return;
        }
        //存储sheet数据
        addSheetData(row, sheetKey);
        //初始化表头信息
        initSheetInfo(row, sheetKey);
        //初始化 角色在功能权限sheet中的列位置
        initFunRole(row, sheetKey);
    }

    private void initFunRole(ParsedRow row, String sheetKey) {
        if ("importRoleFunc".equals(sheetKey)) {
            // Columns past index 5 of the function number row hold role values, so each value is
            // mapped to its column; if a value repeats, the column visited last wins.
            if (row.getRowNum() == 2) {
                funcNumRow.forEach((key, value) -> {
                    if (key > 5) {
                        funcRoleMap.put(value, key);
                    }
                });
            }
        }
    }

    /***
     * 根据不同的sheet初始化表头信息
     * @param row   行数据
     * @param sheetKey  sheet名称
     */
    private void initSheetInfo(ParsedRow row, String sheetKey) {
        //sheet不为dataRange，则检查一~四行
        if (row.getRowNum() < 4 && !"importRoleDataRange".equals(sheetKey)) {
            // Rows below 4 are treated as headers on every sheet except the data range sheet,
            // which has one more header row (rows below 5).
            initHeaderInfo(row, sheetKey);
        }
        //sheet为dataRange，则检查一~五行
        else if (row.getRowNum() < 5 && "importRoleDataRange".equals(sheetKey)) {
            initHeaderInfo(row, sheetKey);
        }
        //sheet为fp,检查一~三行
        else if (row.getRowNum() < 3 && "importRoleFp".equals(sheetKey)) {
            initHeaderInfo(row, sheetKey);
        }
    }


    /***
     * 初始化row行的单元格集合，并放到headerTb集合
     * 第0列为"错误原因"时视为存在错误列，其余单元格的列下标减1
     * @param row  行
     * @param sheetKey  sheet名称
     */
    private void initHeaderInfo(ParsedRow row, String sheetKey) {
        List<ExcelCellInfo> list = Lists.newArrayListWithExpectedSize(16);

        Map<Integer, String> sortMap = new LinkedHashMap<>(16);
        //按列下标排序
        row.getData().keySet().stream().sorted().forEach(it -> {
            sortMap.put(it, row.getData().get(it));
        });
        sortMap.forEach((key, value) -> {
            if (key == 0 && value.equals(errCellValue)) {
                hasError = true;
            }
            //非错误列表
            if (!value.equals(errCellValue)) {
                ExcelCellInfo excelCellInfo = new ExcelCellInfo();
                list.add(excelCellInfo);
                excelCellInfo.setRowIndex(row.getRowNum());
                excelCellInfo.setName(value);
                // With an error column at 0, the remaining cells move left by one; for example
                // {0:"错误原因", 1:"roleNumber"} yields one cell named roleNumber at column 0.
                excelCellInfo.setColIndex(hasError ? key - 1 : key);
                excelCellInfo.setHasErrorLine(hasError);
            }
        });
        headerTb.put(sheetKey, row.getRowNum(), list);
    }


    /***
     * 初始化所有维度字段，code=字段内码,ot=是否是组织，id=数据中心内码,type=类型
     * @param data row单元格数据
     */
    private List<Map<String, Object>> initDims(Map<Integer, String> data) {
        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(16);
        // A value like "x#y" is kept only if x is in dimMap: it becomes code x with ot "Y", type
        // taken from dimMap's entry for y, and oldCode "x#y". A plain value is kept only if it is
        // in dimMap, with ot "N". Header cells found in neither form are dropped.
        data.forEach((key, value) -> {
            Map<String, Object> dim;
            if (value.contains("#")) {
                String[] arr = value.split("#");
                String col = arr[0];
                if (dimMap.containsKey(col)) {
                    dim = new HashMap<>(2);
                    dim.put("code", col);
                    dim.put("id", dimMap.get(col));
                    dim.put("ot", "Y");
                    dim.put("type", dimMap.get(arr[1]));
                    dim.put("oldCode", value);
                    list.add(dim);
                }
            } else {
                if (dimMap.containsKey(value)) {
                    dim = new HashMap<>(2);
                    dim.put("code", value);
                    dim.put("id", dimMap.get(value));
                    dim.put("ot", "N");
                    list.add(dim);
                }
            }
        });
        return list;
    }

    /***
     * 添加字段名称及sheet数据
     */
    private void addSheetData(ParsedRow row, String sheetKey) {
        if (row.getRowNum() == 1) {
            // Row 1 of each recognized sheet replaces nameRow, so column-to-code mapping always
            // uses the current sheet's field codes.
            nameRow = row.getData();
            //当sheet为数据范围时，初始化选择的维度字段
            if ("importRoleDataRange".equals(sheetKey)) {
                dealDims = initDims(row.getData());
            }
        }
        // 初始化数据权限字段名称（用于名称转化字段内码）
        initDimExcelName(row, sheetKey);
        //初始化数据范围字段名称
        initDataRangeExcelName(row, sheetKey);
        //初始化功能权限数据
        initFuncPerm(row, sheetKey);
        // The thresholds are the last header row of each sheet: data starts after row 4 for the
        // list and data range sheets, after 3 for the function and dim sheets, and after 2 for the
        // fp sheet. Each accepted row raises that sheet's counter.
        if ("importRoleList".equals(sheetKey) && row.getRowNum() > 4) {
            importRoleListCount++;
            //收集错误角色
            dealRoleFun(row);
            //添加数据至导入
            addData(row, sheetKey);
        } else if ("importRoleFunc".equals(sheetKey) && row.getRowNum() > 3) {
            importRoleFuncCount++;
            addData(row, sheetKey);
        } else if ("importRoleDim".equals(sheetKey) && row.getRowNum() > 3) {
            importRoleDimCount++;
            addData(row, sheetKey);
        } else if ("importRoleDataRange".equals(sheetKey) && row.getRowNum() > 4) {
            importRoleDataRangeCount++;
            addData(row, sheetKey);
        } else if ("importRoleFp".equals(sheetKey) && row.getRowNum() > 2) {
            importRoleFpCount++;
            addData(row, sheetKey);
        }
    }

    /***
     * 有错误时收集角色编码单元格信息
     * @param row 行数据
     */
    private void dealRoleFun(ParsedRow row) {
        //有异常
        if (hasError) {
            ExcelCellInfo cellInfo = new ExcelCellInfo();
            int col = getRoleNumberCol();
            cellInfo.setName(row.getData().get(col));
            cellInfo.setRowIndex(row.getRowNum());
            // The column index stored is derived from the row number plus 5, so a role on row 7 is
            // recorded at column 12.
            cellInfo.setColIndex(row.getRowNum() + 5);
            roleFunList.add(cellInfo);
        }
    }

    private int getRoleNumberCol() {
        for (Map.Entry<Integer, String> entry : this.nameRow.entrySet()) {
            // Finds the column whose row-1 code is "roleNumber", falling back to column 1 when no
            // such code exists.
            if (HRStringUtils.equals(entry.getValue(), "roleNumber")) {
                return entry.getKey();
            }
        }
        return 1;
    }

    /***
     * 初始化功能权限的字段名称
     */
    private void initFuncPerm(ParsedRow row, String sheetKey) {
        if ("importRoleFunc".equals(sheetKey) && row.getRowNum() == 2) {
            funcNumRow = row.getData();
        }
    }

    /***
     * 初始化数据范围字段名称
     */
    private void initDataRangeExcelName(ParsedRow row, String sheetKey) {
        if ("importRoleDataRange".equals(sheetKey) && row.getRowNum() == 4) {
            Map<Integer, String> data = row.getData();
            data.forEach((key, value) -> {
                String code = nameRow.get(key);
                // Only columns past index 3 that have a field code in row 1 are kept, so the name
                // map goes from field code to the display name in row 4.
                if (HRStringUtils.isNotEmpty(code) && key > 3) {
                    //key= 字段内码：value=字段名称
                    dataRangFieldNameRow.put(code, value);
                }
            });
        }
    }

    /***
     * 初始化数据权限字段名称
     */
    private void initDimExcelName(ParsedRow row, String sheetKey) {
        if ("importRoleDim".equals(sheetKey) && row.getRowNum() == 3) {
            Map<Integer, String> data = row.getData();
            data.forEach((key, value) -> {
                String code = nameRow.get(key);
                // Same as the data range case but for row 3 of the dim sheet, keeping columns past
                // index 2.
                if (HRStringUtils.isNotEmpty(code) && key > 2) {
                    //key=字段内码：value=字段名称
                    dimFieldNameRow.put(code, value);
                }
            });
        }
    }

    /**
     * 将单行的模型数据添加到导入处理队列
     *
     * @param billData 导入模型
     */
    private void addBillData(ImportBillData billData) {

        try {
            // offer blocks for up to 30 minutes while the queue is full; a timeout becomes a
            // KDBizException, so a stalled consumer stops parsing instead of waiting forever.
            if (!dataQueue.offer(billData, 30, TimeUnit.MINUTES)) {
                throw new KDBizException(ResManager.loadKDString("引入数据的缓存池异常。", "PermImportSheetHandler_0", "hrmp-hrcs-formplugin"));
            }
        } catch (InterruptedException exp) {
            LOG.error("resolve thread error。", exp);
            throw new KDBizException(ResManager.loadKDString("解析线程异常。", "PermImportSheetHandler_1", "hrmp-hrcs-formplugin"));
        }
    }

    /***
     * 将列下标对应到字段内码
     * @param data 列下标、字段值
     * @return 字段内码、字段值
     */
    private JSONObject fieldMapping(Map<Integer, String> data) {
        JSONObject rowObj = new JSONObject();
        data.forEach((key, value) -> {
            String val = nameRow.get(key);
            // Columns without a row-1 code keep their index as the key, e.g. an unnamed column 7
            // is stored under "7".
            if (HRStringUtils.isEmpty(val)) {
                rowObj.put(key + "", value);
            } else {
                rowObj.put(nameRow.get(key), value);
            }
        });
        return rowObj;
    }

    /**
     * 行数据赋值并添加到队列
     *
     * @param row      行数据
     * @param sheetKey sheet标识
     */
    private void addData(ParsedRow row, String sheetKey) {
        JSONObject rowObj = new JSONObject();
        //有选择维度，则设置为Y
        if ("importRoleDataRange".equals(sheetKey)) {
            if (CollectionUtils.isNotEmpty(dealDims)) {
                rowObj.put("hasDim", "Y");
                rowObj.put("dim", dealDims);
            } else {
                rowObj.put("hasDim", "N");
            }
        }
        //初始化角色集合，按功能号写入数据
        if ("importRoleFunc".equals(sheetKey) && row.getRowNum() > 3) {
            //角色集合初始化
            initRoleSet();
            row.getData().forEach((key, value) -> {
                String vl = funcNumRow.get(key);
                //无异常时按功能号写入
                if (!hasError) {
                    rowObj.put(vl, value);
                }
            });
        }
        if ("importRoleDataRange".equals(sheetKey)) {
            rowObj.put("dimExcelName", dataRangFieldNameRow);
        }
        if ("importRoleDataRange".equals(sheetKey) || "importRoleDim".equals(sheetKey)) {
            rowObj.put("dimExcelName", dimFieldNameRow);
        }
        //获取列名的column
        rowObj.put("column", getColumnMap(sheetKey));
        //列下标转字段内码
        rowObj.putAll(fieldMapping(currentRow.getData()));
        rowObj.put("rowNum", row.getRowNum());
        rowObj.put("sheetKey", sheetKey);
        addBillData(new ImportBillData(rowObj, row.getRowNum(), row.getRowNum(), null));
    }

    /***
     * 判断有无异常数据
     */
    private boolean hasError() {
        if (funcNumRow != null && funcNumRow.size() > 0) {
            for (Map.Entry<Integer, String> entry : funcNumRow.entrySet()) {
                if (HRStringUtils.isNotEmpty(entry.getValue())) {
                    if (HRStringUtils.equals(errCellValue, entry.getValue()) || HRStringUtils.equals(errCellValue2, entry.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 初始化导入的角色集合：有异常时取收集的错误角色，否则取功能号行第5列之后的值
     */
    private void initRoleSet() {
        if (roleSet.size() == 0) {
            if (hasError) {
                // On the error path the roles come from the role cells collected by dealRoleFun,
                // skipping empty names; otherwise they come from the function number row past
                // column 5.
                roleSet.addAll(roleFunList.stream().filter(it -> HRStringUtils.isNotEmpty(it.getName())).map(ExcelCellInfo::getName).collect(Collectors.toSet()));
            } else {
                funcNumRow.forEach((key, value) -> {
                    if (key > 5) {
                        roleSet.add(value);
                    }
                });
            }
        }
    }


    /***
     * 获取列名的column
     */
    private JSONObject getColumnMap(String sheetKey) {
        JSONObject rowObj = new JSONObject();
        //功能权限，功能号及字段名称为key，字段列下标为value
        if ("importRoleFunc".equals(sheetKey)) {
            // Function numbers are added first and row-1 field codes second, so if a code matches
            // a function number, the code's column replaces it.
            funcNumRow.forEach((key, value) -> {
                rowObj.put(value, key);
            });
            nameRow.forEach((key, value) -> {
                rowObj.put(value, key);
            });
            return rowObj;
        }
        //其他sheet,字段名称为key，字段列下标为value
        nameRow.forEach((key, value) -> {
            rowObj.put(value, key);
        });
        return rowObj;
    }

    /**
     * 文档读取完成，校验文件合法性
     */
    @Override
    public void endDocument() {
        //校验sheet的名称是否对
        boolean isContains = roleInitImportService.containsValue(roleInitImportService.dealSheetName(this.getSheetName()));
        // A sheet name counts only if it is recognized and at least one row has reached handleRow;
        // because sheetSet is a set, a repeated name is counted once.
        if (currentRow != null && isContains) {
            sheetSet.add(this.getSheetName());
        }

        //结束读取excel解析
        this.setInterrupt(false);
        // The interrupt flag is reset for every sheet and set only once the fifth distinct
        // recognized sheet has ended. At that point the five counters are copied into countMap,
        // the url is marked resolved and progress 5 is reported.
        if (sheetSet.size() == 5) {
            this.setInterrupt(true);
            countMap.put("importRoleList", importRoleListCount);
            countMap.put("importRoleFunc", importRoleFuncCount);
            countMap.put("importRoleDim", importRoleDimCount);
            countMap.put("importRoleDataRange", importRoleDataRangeCount);
            countMap.put("importRoleFp", importRoleFpCount);
            importContext.setResolveComplete(url);
            importContext.feedbackProgress(5, null, null);
        }
    }

}
