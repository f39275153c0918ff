/*
 * Builds an error report workbook from the rows of an imported permission-initialisation file as
 * the import framework streams them in, then publishes it as an attachment URL. handleRow copies
 * each row of a recognised sheet into a streaming workbook, and column 0 is reserved for the error
 * reason. Header rows 0 and 1 are held until row 2 shows whether the source already has that
 * column, and data rows take their messages from the per-entity import loggers. Rows without
 * messages are hidden and skipped unless a full report is requested. endDocument counts finished
 * sheets; after four it writes the book, uploads it and stores its URL in the caller's map.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.HRSheetHandler;
import kd.hr.hbp.formplugin.web.imp.ImportHelper;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermTemplateFieldMap;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.xml.sax.SAXException;

/**
 * @desc: 生成失败报告
 */
@ExcludeFromJacocoGeneratedReport
public class PermImportFailedSheetHandler extends SheetHandler{

    private static final Log LOG = LogFactory.getLog(PermImportFailedSheetHandler.class);
    /**
     * Key under which setLogStr puts the font colour in the style JSON that getCellStyle reads
     * back as the title colour.
     */
    private static final String COLOR = "color";
    /**
     * 超过该行数的错误行只设置提示信息
     */
    private final int ERR_ROW_COUNT = 5000;
    /**
     * Names of finished recognised sheets; endDocument builds the report only when this holds four
     * distinct names. It is never cleared, so it accumulates across every sheet of the document.
     */
    private Set<String> sheetSet = Sets.newHashSetWithExpectedSize(4);
    /**
     * Set per sheet at row 2: true when the source's first header cell is already the error-reason
     * title. When false, countIndex shifts every source column right by one to free column 0; when
     * true, source column 0 is dropped so the new reasons take its place.
     */
    private boolean hasErrorCol;

    /**
     * 流式写出，降低内存占用
     */
    private SXSSFWorkbook book;
    /**
     * Cell styles built by getCellStyle, keyed by the format/background/colour/alignment string,
     * so equal style requests reuse one style object in the book.
     */
    private Map<String, CellStyle> styles = new HashMap<>(16);
    /**
     * Supplies the app id and bill form id for the upload path; set to null once the report
     * attempt ends.
     */
    private ImportContext ctx;
    /**
     * Row whose cells putSXSSFSheet writes. writeHeadRows swaps it temporarily to the held header
     * rows, so putSXSSFSheet reads the row number from here and not from its caller.
     */
    private ParsedRow currentRow;
    /**
     * Output sheets keyed by source sheet name; a sheet is created on its first row only if
     * checkSheetName accepts the name.
     */
    private Map<String, SXSSFSheet> sheets = new HashMap<>(16);
    /**
     * Import loggers keyed by entity id, which setLogStr derives from the sheet name through
     * PermTemplateFieldMap; a missing logger means no messages for any row of that sheet.
     */
    private Map<String, ImportLogger> importLoggerMap;
    /**
     * When true, every data row is kept and the report URL goes under allErrUrl; when false, rows
     * without messages are hidden and not written, and the URL goes under errUrl.
     */
    private boolean isAll = false;
    /**
     * Caller-owned map that receives the uploaded report's full URL.
     */
    private Map<String, String> urlMap;
    /**
     * Style set rebuilt for each new sheet in handleRow and adjusted by initStyle; header cells
     * fetch their styles from it by name.
     */
    private ExportSheetStyle styles1;
    private Font originalFont;
    /**
     * Row 1 of the user-role template sheet, mapping source column key to field key; putSXSSFSheet
     * uses its size and values to lay out the merged header.
     */
    private Map<Integer, String> fieldMap;
    /**
     * Rows 0 and 1 of the current sheet, held until row 2 shows whether the error-reason column
     * already exists.
     */
    private List<ParsedRow> headRows = Lists.newArrayListWithExpectedSize(2);
    /**
     * 保存角色导入模板固定字段的表头名称
     */
    private Set<String> userRoleFixFieldSet = Sets.newHashSetWithExpectedSize(16);
    /**
     * 保存角色导入模板处理过的列的名称
     */
    private Set<String> userRoleDealOtFieldSet = Sets.newHashSetWithExpectedSize(16);
    /**
     * Read once in the constructor. When true, the user-role sheet carries two more fixed columns,
     * so fixed headers merge up to column 11 instead of 9 and the data-scope drop-down moves from
     * column 7 to 9.
     */
    private boolean enableValidateTime;
    /**
     * 导入的文件名，用于生成导入问题报告时用
     */
    private String impFileName;
    /**
     * Data rows written to the user-role sheet below its three header rows; setRoleRange uses it
     * to size the drop-down range.
     */
    private int userRoleCount = 0;
    private PermInitImportService permInitImportService = new PermInitImportService();
    // 错误原因
    private String errCellValue = ResManager.loadKDString("错误原因","PermImportFailedSheetHandler_5",
            "hrmp-hrcs-formplugin",new Object[0]);

    /**
     * importLogger itself is not stored, so sorting its delete-row list in place by the first
     * element of each entry is its only use here. The fixed header titles and the validate-time
     * switch are loaded once, before any row arrives.
     */
    public PermImportFailedSheetHandler(ImportContext ctx, ImportLogger importLogger,
                                        Map<String, ImportLogger> importLoggerMap, boolean isAll,
                                        Map<String, String> urlMap, String impFileName) {
        // The interrupt flag stays false while sheets are being read; endDocument sets it to true
        // only on the path that writes the report.
        this.setInterrupt(false);
        this.ctx = ctx;
        // 导入错误行升序
        importLogger.getDelRows().sort(Comparator.comparingInt(o -> o[0]));
        this.importLoggerMap = importLoggerMap;
        this.isAll = isAll;
        this.urlMap = urlMap;
        userRoleFixField();
        enableValidateTime = PermCommonUtil.isEnableValidateTime();
        this.impFileName = impFileName;
    }

    /**
     * Collects the localized titles of the user-role sheet's fixed columns plus the error-reason
     * title. putSXSSFSheet treats any header outside this set as a dimension column that needs its
     * own merge.
     */
    private void userRoleFixField() {
        userRoleFixFieldSet.add(ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin", new Object[0]));
        userRoleFixFieldSet.add(ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin", new Object[0]));
        userRoleFixFieldSet.add(ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin", new Object[0]));
        userRoleFixFieldSet.add(ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin", new Object[0]));
        userRoleFixFieldSet.add(ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin", new Object[0]));
        userRoleFixFieldSet.add(ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin", new Object[0]));
        userRoleFixFieldSet.add(ResManager.loadKDString("*有效开始时间", "PermSheetHelper_12", "hrmp-hrcs-formplugin", new Object[0]));
        userRoleFixFieldSet.add(ResManager.loadKDString("*有效结束时间", "PermSheetHelper_13", "hrmp-hrcs-formplugin", new Object[0]));
        userRoleFixFieldSet.add(ResManager.loadKDString("*数据范围属性", "PermSheetHelper_14", "hrmp-hrcs-formplugin", new Object[0]));
        userRoleFixFieldSet.add(ResManager.loadKDString("*职能类型", "PermSheetHelper_15", "hrmp-hrcs-formplugin", new Object[0]));
        userRoleFixFieldSet.add(ResManager.loadKDString("业务组织范围", "PermSheetHelper_16", "hrmp-hrcs-formplugin", new Object[0]));
        userRoleFixFieldSet.add(ResManager.loadKDString("角色控权维度", "PermSheetHelper_46", "hrmp-hrcs-formplugin", new Object[0]));
        // 错误原因
        userRoleFixFieldSet.add(ResManager.loadKDString("错误原因","PermImportFailedSheetHandler_0",
                "hrmp-hrcs-formplugin",new Object[0]));
    }

    /**
     * Adjusts the styles held by styles1 for the current book. Title text becomes bold 12 pt. The
     * header, must-input and centred header styles get a light-blue fill and thin white borders;
     * the must-input one has red text and the centred one is centred horizontally. Body styles get
     * thin light-grey borders, one using originalFont and one a new red 12 pt font. handleRow must
     * create styles1 and originalFont first, since both are read here.
     */
    private void initStyle() {
        // 设置提示信息样式
        XSSFCellStyle tipsCellStyle = (XSSFCellStyle) styles1.getTitleStyle();
        Font tipsFont = tipsCellStyle.getFont();
        tipsFont.setBold(true);
        tipsFont.setFontHeightInPoints((short) 12);

        // 设置字段表头样式
        XSSFCellStyle headerCellStyle = (XSSFCellStyle) styles1.getTitleStyle("header");
        // 填充颜色
        headerCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
        // 头上边框
        headerCellStyle.setBorderTop(BorderStyle.THIN);
        headerCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        // 边框右
        headerCellStyle.setBorderRight(BorderStyle.THIN);
        headerCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        // 边框底
        headerCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        // 边框左
        headerCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());

        Font headerCellFont = headerCellStyle.getFont();
        headerCellFont.setBold(true);
        headerCellFont.setFontHeightInPoints((short) 12);


        // 加载 header-mustInput 设置必录样式
        XSSFCellStyle headerMustInputCellStyle = (XSSFCellStyle) styles1.getTitleMustInputStyle();
        headerMustInputCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
        // 头上边框
        headerMustInputCellStyle.setBorderTop(BorderStyle.THIN);
        headerMustInputCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        // 边框右
        headerMustInputCellStyle.setBorderRight(BorderStyle.THIN);
        headerMustInputCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        // 边框底
        headerMustInputCellStyle.setBorderBottom(BorderStyle.THIN);
        headerMustInputCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        // 边框左
        headerMustInputCellStyle.setBorderLeft(BorderStyle.THIN);
        headerMustInputCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());

        Font headerMustInputFont = headerMustInputCellStyle.getFont();
        headerMustInputFont.setBold(true);
        headerMustInputFont.setFontHeightInPoints((short) 12);
        headerMustInputFont.setColor(IndexedColors.RED.getIndex());

        // 加载 header-center 设置居中表头样式
        XSSFCellStyle headerCenterCellStyle = (XSSFCellStyle) styles1.getTitleStyle("header-center");
        headerCenterCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
        // 头上边框
        headerCenterCellStyle.setBorderTop(BorderStyle.THIN);
        headerCenterCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        // 边框右
        headerCenterCellStyle.setBorderRight(BorderStyle.THIN);
        headerCenterCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        // 边框底
        headerCenterCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCenterCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        // 边框左
        headerCenterCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCenterCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        // 水平居中
        headerCenterCellStyle.setAlignment(HorizontalAlignment.CENTER);

        Font headerCenterCellFont = headerCenterCellStyle.getFont();
        headerCenterCellFont.setBold(true);
        headerCenterCellFont.setFontHeightInPoints((short) 12);

        // 数据行单元格样式
        CellStyle commonCellStyle1 = styles1.getTextStyle("body-common1");
        commonCellStyle1.setFont(originalFont);
        // 顶边框
        commonCellStyle1.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // 右边框
        commonCellStyle1.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // 底边框
        commonCellStyle1.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // 左边框
        commonCellStyle1.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());

        // 线条类型
        commonCellStyle1.setBorderTop(BorderStyle.THIN);
        commonCellStyle1.setBorderRight(BorderStyle.THIN);
        commonCellStyle1.setBorderBottom(BorderStyle.THIN);
        commonCellStyle1.setBorderLeft(BorderStyle.THIN);

        // 数据行红色字体单元格样式
        CellStyle redFontCellStyle = styles1.getTextStyle("body-redfont");
        // 顶边框
        redFontCellStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // 右边框
        redFontCellStyle.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // 底边框
        redFontCellStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // 左边框
        redFontCellStyle.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());

        // 线条类型
        redFontCellStyle.setBorderTop(BorderStyle.THIN);
        redFontCellStyle.setBorderRight(BorderStyle.THIN);
        redFontCellStyle.setBorderBottom(BorderStyle.THIN);
        redFontCellStyle.setBorderLeft(BorderStyle.THIN);
        Font redFont = book.createFont();
        redFont.setFontHeightInPoints((short) 12);
        redFont.setColor(IndexedColors.RED.getIndex());
        redFontCellStyle.setFont(redFont);
    }

    /**
     * 合并单元格 并增加样式 (指定白色边框)
     * @param firstRow 首行
     * @param lastRow 末行
     * @param firstCol 首列
     * @param lastCol 末列
     */
    private Cell addMergeRegionWithWhiteBorder(Sheet sheet, int firstRow, int lastRow, int firstCol,
                                               int lastCol) {
        // 合并单元格 并增加样式
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        // 边框样式
        RegionUtil.setBorderTop(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderRight(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderBottom(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderLeft(BorderStyle.THIN, cellRange, sheet);
        // 边框颜色
        RegionUtil.setTopBorderColor(IndexedColors.WHITE.getIndex(), cellRange, sheet);
        RegionUtil.setRightBorderColor(IndexedColors.WHITE.getIndex(), cellRange, sheet);
        RegionUtil.setBottomBorderColor(IndexedColors.WHITE.getIndex(), cellRange, sheet);
        RegionUtil.setLeftBorderColor(IndexedColors.WHITE.getIndex(), cellRange, sheet);
        sheet.addMergedRegion(cellRange);
        // Returns the top-left cell. Row firstRow must already exist, because a null row would
        // fail here, while a missing cell just gives null.
        return sheet.getRow(firstRow).getCell(firstCol);
    }

    /**
     * 合并单元格 并增加样式 (指定白色边框)
     * @param firstRow 首行
     * @param lastRow 末行
     * @param firstCol 首列
     * @param lastCol 末列
     */
    private void addMergedRegionWithWhiteBorder(Sheet sheet, int firstRow, int lastRow, int firstCol,
                                                int lastCol, CellStyle cellStyle) {
        // Each row and cell in the range is fetched, not created, so all of them must exist before
        // this call; the style then goes on every cell so the merged block looks uniform.
        addMergeRegionWithWhiteBorder(sheet, firstRow, lastRow, firstCol, lastCol);
        for (int i = firstRow; i <= lastRow; i++) {
            for (int j = firstCol; j <= lastCol; j++) {
                // 合并单元格样式
                sheet.getRow(i).getCell(j).setCellStyle(cellStyle);
            }
        }
    }

    /**
     * Entry point for each parsed row. The streaming book is created on the first row of the
     * document, with a 10000-row window and compressed temp files. A sheet whose name
     * checkSheetName rejects gets no output and its rows are dropped. Each new sheet gets a fresh
     * style set, a 12 pt base font and a widened column 0 for the error text before its rows are
     * written.
     */
    @Override
    public void handleRow(ParsedRow row) {
        this.currentRow = row;
        SXSSFSheet sheet = sheets.get(row.getSheetName());
        if (sheet == null) {
            if (book == null) {
                book = new SXSSFWorkbook(10000);
                book.setCompressTempFiles(true);
            }
            if (!checkSheetName(row.getSheetName())) {
                return;
            }
            sheet = book.createSheet(row.getSheetName());
            sheet.setColumnWidth(0, 10000);
            styles1 = new ExportSheetStyle(book, null);
            originalFont = book.createFont();
            originalFont.setFontHeightInPoints((short) 12);
            initStyle();
            sheets.put(row.getSheetName(), sheet);
        }
        this.currentRow = row;
        int rowNum = row.getRowNum();
        SXSSFRow rowHd = getRow(sheet, rowNum);
        // Copies the source row's hidden flag; setLogStr may hide the row afterwards when it has
        // no messages.
        rowHd.setHidden(row.isHideRow());
        handleWorkSheet(row, sheet, rowNum);
    }

    private boolean checkSheetName(String sheetName) {
        // Only sheet names known to PermInitImportService are copied into the report.
        return permInitImportService.containsValue(sheetName);
    }

    /**
     * Places one row. Rows 0 and 1 are held back, row 2 fixes the column layout and writes the
     * error-reason header, and later rows are written only if they have messages or isAll is set.
     * On the user-role template, rows 3 and 4 are further header lines, so message lookup starts
     * at row 5.
     */
    private void handleWorkSheet(ParsedRow row, SXSSFSheet sheet, int rowNum) {

        // Row 1 of the user-role template carries the field keys, kept in fieldMap for the header
        // merges done at rows 2 to 4.
        if (rowNum == 1 && getSheetName().contains(PermTemplateFieldMap.getTemplateName("importUserR"))) {
            fieldMap = row.getData();
        }

        // Headers are buffered because their target columns depend on hasErrorCol, which is only
        // known from row 2's first cell; clearing on row 0 drops anything left from an earlier
        // sheet.
        if (rowNum < 2) {
            if (rowNum == 0) {
                headRows.clear();
            }
            headRows.add(row);
            return;
        }

        if (rowNum == 2) {
            // This must run before any cell of rows 0 to 2 is placed, because countIndex depends on
            // hasErrorCol.
            hasErrName();
            // Writes the held rows 0 and 1 now that column shifting is settled, before row 2's own
            // cells.
            writeHeadRows(sheet);
            SXSSFRow rowHd = getRow(sheet, rowNum);
            CellStyle mustCellStyle = styles1.getTitleMustInputStyle();
            SXSSFCell cell = null;
            // Column 0 of row 2 is the error-reason header whether or not the source had one; on
            // the user-role sheet it spans rows 2 to 4 to match the other fixed headers.
            cell = getCell(rowHd);
            if (getSheetName().contains(PermTemplateFieldMap.getTemplateName("importUserR"))) {
                addMergedRegionWithWhiteBorder(sheet, 2, 4, 0, 0, mustCellStyle);
            } else {
                cell.setCellStyle(mustCellStyle);
            }
            cell.setCellValue(ResManager.loadKDString("错误原因","PermImportFailedSheetHandler_5",
                    "hrmp-hrcs-formplugin",new Object[0]));
        } else if (rowNum > 2) {
            // 设置错误信息
            if (getSheetName().contains(PermTemplateFieldMap.getTemplateName("importUserR"))) {
                // 部分字段错误都是合并后设置
                if (rowNum >= 5) {
                    // A row goes on to be written if it got a message or isAll asks for every row;
                    // otherwise it is skipped, and setLogStr has already hidden it.
                    if (setLogStr(sheet, rowNum)) {

                    } else if (isAll) {

                    } else {
                        return;
                    }
                }
            } else {
                // Other sheets have a single header line, so every row after 2 is checked the same
                // way.
                if (setLogStr(sheet, rowNum)) {

                } else if (isAll) {

                } else {
                    return;
                }
            }
        }

        // Counts the user-role sheet's written data rows below its three header rows, for the
        // drop-down range built in setRoleRange.
        if (getSheetName().equals(ResManager.loadKDString("用户角色", "PermSheetHelper_1",
                "hrmp-hrcs-formplugin", new Object[0])) && currentRow.getRowNum() > 4) {
            userRoleCount++;
        }
        // 设置行数据
        Map<Integer, String> data = currentRow.getData();
        // Writes every source cell at its shifted column; for data rows, setLogStr has already
        // written the reason cell.
        for (Map.Entry<Integer, String> entry : data.entrySet()) {
            putSXSSFSheet(sheet, entry);
        }
    }

    /**
     * Writes the held rows 0 and 1 of the current sheet, once hasErrorCol is known for it.
     */
    private void writeHeadRows(SXSSFSheet sheet) {
        // putSXSSFSheet reads the row number from currentRow, so each held row is made current
        // while its cells are written, and row 2 is restored afterwards.
        ParsedRow current = this.currentRow;
        for (ParsedRow headRow : headRows) {
            this.currentRow = headRow;
            for (Map.Entry<Integer, String> entry : headRow.getData().entrySet()) {
                putSXSSFSheet(sheet, entry);
            }
        }
        // Cleared so the held rows are not written again for a later sheet.
        headRows.clear();
        this.currentRow = current;
    }

    /**
     * Compares source row 2's first cell with the localized error-reason title and stores the
     * result in hasErrorCol, which every later cell placement on this sheet depends on.
     */
    private boolean hasErrName() {
        String cellValue = ResManager.loadKDString("错误原因","PermImportFailedSheetHandler_5",
                "hrmp-hrcs-formplugin",new Object[0]);
        Map<Integer, String> data = this.currentRow.getData();
        String errName = data.get(0);
        hasErrorCol = HRStringUtils.equals(errName, cellValue);
        return hasErrorCol;
    }

    /**
     * Returns column 0 of the row and creates it only when absent, so an existing cell is kept as
     * it is.
     */
    protected SXSSFCell getCell(SXSSFRow rowHd) {
        SXSSFCell cell;
        if (rowHd.getCell(0) != null) {
            cell = rowHd.getCell(0);
        } else {
            cell = rowHd.createCell(0);
        }
        return cell;
    }

    /**
     * Writes one source cell to its shifted column and styles it by row. Row 0 gets the title
     * style and widens the column only when needed. Row 2 gets the must-input style when the title
     * contains an asterisk, else the header style. Rows 2 to 4 of the user-role sheet also get
     * merged header blocks.
     */
    private void putSXSSFSheet(SXSSFSheet sheet, Map.Entry<Integer, String> entry) {
        int rowNum = this.currentRow.getRowNum();
        int index = countIndex(entry.getKey());

        // Row 2's source error-reason title is skipped because handleWorkSheet already wrote that
        // header in column 0.
        if (errCellValue.equals(entry.getValue()) && rowNum == 2) {
            return;
        }
        // With an existing error column, source column 0 holds old reasons; createCell at index 0
        // would replace the new reason cell, so it is dropped.
        if (entry.getKey() == 0 && hasErrorCol) {
            return;
        }
        SXSSFRow rowHd = getRow(sheet, rowNum);
        // createCell replaces any cell already in this column of the row.
        SXSSFCell celHd = rowHd.createCell(index);
        // sheetname行 进行处理
        if (rowNum == 0) {
            XSSFCellStyle headerCellStyle = (XSSFCellStyle) styles1.getTitleStyle();
            celHd.setCellStyle(headerCellStyle);
            // Width only grows for the title row, so a short title never narrows a column that is
            // already wider.
            int colWidth = ImportHelper.calcColumnWidth(entry.getValue(), 0);
            if (colWidth > sheet.getColumnWidth(index)) {
                sheet.setColumnWidth(index, colWidth);
            }
        }
        // 表头行
        if (rowNum == 2) {
            XSSFCellStyle headerCellStyle = (XSSFCellStyle) styles1.getTitleStyle("header");
            CellStyle mustCellStyle = styles1.getTitleMustInputStyle();
            String cellValue = entry.getValue();
            if (cellValue.contains("*")) {
                celHd.setCellStyle(mustCellStyle);
            } else {
                celHd.setCellStyle(headerCellStyle);
            }
            // Width is measured on the text before the first line separator, so a multi-line title
            // sizes the column by its first line; a separator at position 0 leaves the text whole.
            int index1 = cellValue.indexOf(System.getProperty("line.separator"));
            cellValue = index1 > 0 ? cellValue.substring(0, index1) : cellValue;
            // Unlike row 0, row 2 sets the width outright.
            sheet.setColumnWidth(index, ImportHelper.calcColumnWidth(cellValue, 0));
        }
        // User-role header block. Fixed columns merge down rows 2 to 4, the role-dimension title
        // spans row 2 from its column to column fieldMap.size(), and each dimension column either
        // merges its row-3 title with its siblings or merges rows 3 and 4.
        if (rowNum >= 2 && rowNum <= 4 && getSheetName().contains(PermTemplateFieldMap.getTemplateName("importUserR"))) {
            XSSFCellStyle headerCellStyle = (XSSFCellStyle) styles1.getTitleStyle("header");
            CellStyle centerCellStyle = styles1.getTitleStyle("header-center");
            CellStyle mustCellStyle = styles1.getTitleMustInputStyle();
            // 合并固定列表头的几行
            if (enableValidateTime) {
                if (index <= 11) {
                    addMergedRegionWithWhiteBorder(sheet, 2, 4, index, index, headerCellStyle);
                }
            } else {
                if (index <= 9) {
                    addMergedRegionWithWhiteBorder(sheet, 2, 4, index, index, headerCellStyle);
                }
            }

            // 合并角色控权维度的首行
            String roleDimStr = ResManager.loadKDString("角色控权维度", "PermSheetHelper_46",
                    "hrmp-hrcs-formplugin", new Object[0]);
            // The index check avoids a one-column merge when the title already sits at column
            // fieldMap.size().
            if (entry.getValue().equals(roleDimStr) && index != fieldMap.size()) {
                addMergedRegionWithWhiteBorder(sheet, 2, 2, index, fieldMap.size(), centerCellStyle);
            }

            String cellValue = entry.getValue();
            // Must-input titles are recognised by a leading asterisk here, unlike row 2's contains
            // test; the role-dimension title keeps the centred style set by its merge.
            if (cellValue.startsWith("*")) {
                celHd.setCellStyle(mustCellStyle);
            } else {
                if (!roleDimStr.equals(cellValue)) {
                    celHd.setCellStyle(headerCellStyle);
                }
            }
            Integer key = entry.getKey();
            // field is the row-1 key under this source column; its part before the first # groups
            // columns that share one row-3 title.
            String field = fieldMap.get(key);
            // 处理角色导入模板 非基本字段的其他字段!=角色控权维度
            if (!userRoleFixFieldSet.contains(entry.getValue())) {
                // 处理 合并 字段 0#00001 和 1#00001
                if (field.contains("#")) {
                    String[] split = field.split("#");
                    String prefix = split[0];
                    // Set.add returns false for a prefix already handled, so each group is merged
                    // once, at its first column. Example: three field keys starting with P# give a
                    // count of 3, minus 1 is 2, so row 3 merges from index to index+2. A single
                    // member gives 0 and no merge. The group's columns must be adjacent and start
                    // here.
                    if (userRoleDealOtFieldSet.add(prefix)) {
                        long collect = fieldMap.values()
                                .stream()
                                .filter(v -> v.startsWith(prefix + "#"))
                                .count();
                        collect = collect - 1;
                        if (collect > 0) {
                            addMergedRegionWithWhiteBorder(sheet, 3, 3, index,
                                    index + Integer.parseInt(String.valueOf(collect)), centerCellStyle);
                        }
                    }
                } else {
                    // A dimension column without # has no sub-columns, so its title fills rows 3
                    // and 4.
                    addMergedRegionWithWhiteBorder(sheet, 3, 4, index, index, headerCellStyle);
                }
            }
            int index1 = cellValue.indexOf(System.getProperty("line.separator"));
            cellValue = index1 > 0 ? cellValue.substring(0, index1) : cellValue;
            sheet.setColumnWidth(index, ImportHelper.calcColumnWidth(cellValue, 0));
        }
        // The value is written last, after any merge and style, in every case.
        celHd.setCellValue(entry.getValue());
    }

    /**
     * Looks up the messages logged for this row number under the sheet's entity id; a missing
     * logger or row gives an empty list. With messages, column 0 gets them in a red cell and true
     * is returned. Without messages, the row is hidden unless isAll is set, and false is returned.
     */
    private boolean setLogStr(SXSSFSheet sheet, int rowNum) {
        String entityId = PermTemplateFieldMap.getTemplateSheetName(sheet.getSheetName());
        List<ImportLogger.ImportLog> logs = Optional.ofNullable(importLoggerMap.get(entityId))
                .map(ImportLogger::getLogCache)
                .map(importLogger -> importLogger.get(rowNum))
                .orElseGet(Lists::newArrayList);
        if (!logs.isEmpty()) {
            String logStr;
            // 行数超过阈值时只设置提示信息
            if (rowNum - 3 > ERR_ROW_COUNT) {
                logStr = ResManager.loadKDString("引入失败，请检查行数据",
                        "PermImportFailedSheetHandler_1", "hrmp-hrcs-formplugin", new Object[0]);
            } else {
                StringBuilder sb = new StringBuilder();
                for (ImportLogger.ImportLog importLog : logs) {
                    // Each message ends with exactly one semicolon and is then followed by a line
                    // break.
                    if (!importLog.toString().endsWith(";")) {
                        sb.append(importLog.toString()).append(";");
                    } else {
                        sb.append(importLog.toString());
                    }
                    sb.append(System.lineSeparator());
                    // 错误信息最多保留 4000 字符
                    if (sb.length() > 4000) {
                        // Example: at 4100 characters the text is cut to its first 3997 characters
                        // and '...' is appended, making exactly 4000; any later messages are
                        // dropped.
                        sb.replace(3997, 4000, "...").setLength(4000);
                        break;
                    }
                }
                logStr = sb.toString();
            }
            // createCell replaces any cell 0 already on the row, so the reason always occupies
            // column 0.
            SXSSFCell cell = getRow(sheet, rowNum).createCell(0);
            JSONObject style = new JSONObject();
            // Only the colour is set; getCellStyle applies the text format default and leaves
            // background and alignment empty.
            style.put(COLOR, IndexedColors.RED.getIndex());
            cell.setCellStyle(getCellStyle(style));
            cell.setCellValue(logStr);
            return Boolean.TRUE;
        } else {
            if (!isAll) {
                getRow(sheet, rowNum).setHidden(true);
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Example: without an existing error column, source key 0 goes to column 1 and key 5 to column
     * 6; with it, keys keep their columns.
     */
    private int countIndex(int index) {
        if (hasErrorCol) {
            return index;
        }
        index++;
        return index;
    }

    /**
     * Builds a cache key from format (default text '@'), background, colour and alignment, with
     * absent values printed as null. On a miss, HRSheetHandler.getCellStyle builds the style and
     * is given this key, the cache map and the book.
     */
    private CellStyle getCellStyle(JSONObject style) {
        String defaultFmt = (String) style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short backGround = style.getShort("bg");
        Short titleColor = style.getShort(COLOR);

        String styleStr = String.format(Locale.ROOT, "%s_-_%d_-_%d_-_%s", defaultFmt, backGround, titleColor,
                align);
        CellStyle customCellStyle = styles.get(styleStr);
        if (customCellStyle == null) {
            customCellStyle = HRSheetHandler.getCellStyle(defaultFmt, backGround, titleColor, styleStr, styles, book);
        }
        return customCellStyle;
    }

    /**
     * Returns the row if the sheet holds it, else creates it, so repeated writes to one row number
     * share one row object.
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int intdexRow) {
        SXSSFRow row = sheet.getRow(intdexRow);
        if (row == null) {
            row = sheet.createRow(intdexRow);
        }
        return row;
    }

    /**
     * Runs after each sheet of the source. A recognised sheet joins sheetSet, and the user-role
     * sheet gets its drop-down. Once four distinct sheets are done, the book is written to bytes,
     * saved to the temp cache, uploaded to the attachment service, and its full URL is stored in
     * urlMap. The book is closed and released afterwards, even on failure.
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // The name is trimmed for the lookup but stored untrimmed in sheetSet.
        boolean contains = permInitImportService.containsValue(getSheetName().trim());
        // 当前sheet是配置过的sheet
        if (currentRow != null && contains) {
            sheetSet.add(getSheetName());
        }
        this.setInterrupt(false);
        // Matches the localized user-role name; setRoleRange reads the same name from sheets, so
        // that sheet must have been created.
        if (getSheetName().equals(ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin", new Object[0]))) {
            setRoleRange();
        }
        // 四个sheet都处理完后生成报告
        if (sheetSet.size() != 4) {
            // Earlier sheets return here, and the book stays open for the next sheet.
            return;
        }
        // The flag is set to true only on this path, once four sheets are done.
        this.setInterrupt(true);
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                book.write(os);
                byte[] data = os.toByteArray();
                TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // The localized prefix is formatted with the import file name, then the listed
                // ASCII and full-width punctuation, spaces and newlines are removed from the whole
                // name.
                String fileName = null;
                if (isAll) {
                    fileName = String.format(ResManager.loadKDString("全量报告_%1$s", "PermImportFailedSheetHandler_2",
                            "hrmp-hrcs-formplugin", new Object[0]), impFileName);
                    fileName = fileName.replaceAll("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]", "");
                } else {
                    fileName = String.format(ResManager.loadKDString("错误报告_%1$s", "PermImportFailedSheetHandler_3",
                            "hrmp-hrcs-formplugin", new Object[0]), impFileName);
                    fileName = fileName.replaceAll("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]", "");
                }
                // The bytes are first stored in the temp file cache with a lifetime value of 60 *
                // 120; the cached file's stream then feeds the upload.
                String url = tempFile.saveAsUrl(fileName, data, 60 * 120);
                RequestContext rc = RequestContext.getOrCreate();
                // A random UUID appended to the bill form id keeps upload paths apart between runs
                // with the same file name.
                String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), ctx.getAppId(),
                        ctx.getBillFormId() + UUID.randomUUID().toString(), fileName);
                FileService service = FileServiceFactory.getAttachmentFileService();
                url = service.upload(new FileItem(fileName, path, tempFile.getInputStream(url)));
                // isAll picks the map key, so a full run and an error-only run can both report
                // into one urlMap.
                if (isAll) {
                    urlMap.put("allErrUrl", UrlService.getAttachmentFullUrl(url));
                } else {
                    urlMap.put("errUrl", UrlService.getAttachmentFullUrl(url));
                }
            } finally {
                if (os != null) {
                    os.close();
                }
            }

        } catch (Exception exp) {
            // Any failure becomes a KDBizException with the cause attached; a KDBizException keeps
            // its own message, and other errors get a generic localized message.
            throw new KDBizException(exp, new ErrorCode("", exp instanceof KDBizException
                    ? exp.getMessage() : ResManager.loadKDString("错误数据文件生成失败，请查日志分析",
                            "PermImportFailedSheetHandler_4", "hrmp-hbp-formplugin", new Object[0])), new Object[0]);
        } finally {
            // Runs on success and on failure. A close error is only logged, and the book, sheets
            // and context are dropped.
            try {
                if (book != null) {
                    book.close();
                }
            } catch (IOException e) {
                LOG.error(e);
            }
            this.ctx = null;
            sheets.clear();
            book = null;
        }
    }

    /**
     * Adds a two-item drop-down (custom range, or same as the role range) to the data-scope column
     * of the user-role sheet: column 9 with validate time on, else 7. Rows run from 5 to 5 +
     * userRoleCount inclusive; for example, three written rows give rows 5 to 8.
     */
    private void setRoleRange() {
        // 构造数据范围属性下拉框
        // userRole 业务组织范围 字段在角色控权维度前
        int dropDownIndex;
        dropDownIndex = enableValidateTime ? 9 : 7;
        SXSSFSheet sheet = sheets.get(ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin", new Object[0]));
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // 从第6行起，覆盖已写入的用户角色数据行
        CellRangeAddressList dataScopeValueList = new CellRangeAddressList(5, 5 + userRoleCount, dropDownIndex,
                dropDownIndex);
        String[] dataScopeItems = {
                ResManager.loadKDString("自定义范围", "PermSheetHelper_24",
                        "hrmp-hrcs-formplugin", new Object[0]),
                ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23",
                        "hrmp-hrcs-formplugin", new Object[0]),
        };
        DataValidationConstraint dataScopeValueConstraint = helper.createExplicitListConstraint(dataScopeItems);
        DataValidation dataScopeDataValidation = helper.createValidation(dataScopeValueConstraint,
                dataScopeValueList);
        sheet.addValidationData(dataScopeDataValidation);
    }

    /**
     * Source data validations are not copied into the report.
     */
    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        // do nothing
    }

    /**
     * Source cell comments are not copied into the report either.
     */
    @Override
    public void handleSheetComments(Map<String, CommentsTable> comments) {
        // do nothing
    }
}
