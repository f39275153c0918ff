/*
 * Turns the parsed rows of a role-authorization import workbook into an error report. handleRow
 * creates a matching sheet in a lazily built streaming workbook, but only for recognised
 * role-template sheets. handleWorkSheet then routes each row to a header builder or an error
 * writer by template key and row number. Headers are rebuilt from headerTb, and column 0 of each
 * data row receives the message for that source row from validateBo. hasErrorCol, set only by the
 * role-list header, decides whether copied cells keep their column or shift right by one.
 * Dimension and data-range rows are buffered until endDocument, and after five distinct sheets end
 * the workbook is uploaded and its URL stored.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.HRSheetHandler;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleTemplateFieldMap;
import kd.hr.hrcs.common.model.perminit.DataRangeInitValidateBO;
import kd.hr.hrcs.common.model.perminit.DimAndDataRangeBaseModel;
import kd.hr.hrcs.common.model.perminit.DimInitValidateBO;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;
import kd.hr.hrcs.common.model.perminit.RowData;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.xml.sax.SAXException;

/**
 * @Description 角色授权导入错误数据导出
 */
@ExcludeFromJacocoGeneratedReport
public class PermImportRoleFailedSheetHandler  extends SheetHandler {
    private static final Log LOG = LogFactory.getLog(PermImportRoleFailedSheetHandler.class);
    /**
     * Names of role-template sheets whose parsing has ended; endDocument builds and uploads the
     * report only when this set holds five names, and a repeated name is counted once.
     */
    private Set<String> sheetSet = Sets.newHashSetWithExpectedSize(4);
    /**
     * 是否存在错误列
     */
    private boolean hasErrorCol;
    /**
     * Key in the style JSON that getCellStyle reads as the font colour index.
     */
    private static final String COLOR = "color";
    private Map<String, CellStyle> styles = new HashMap<>(16);
    /**
     * Created on the first handled row with a 10000-row window and compressed temp files; the
     * sheets are made on its underlying XSSF workbook, and endDocument closes it and sets it to
     * null after the upload.
     */
    private SXSSFWorkbook book;
    /**
     * Supplies the app and form ids for the upload path; endDocument clears it once the report is
     * written.
     */
    private ImportContext ctx;
    /**
     * Last row passed to handleRow; the put and write helpers take the target row number from it,
     * and endDocument uses it to find the sheet and the row after the last parsed one.
     */
    private SheetHandler.ParsedRow currentRow;
    /**
     * Output sheets keyed by the template sheet key from PermRoleTemplateFieldMap, so later rows
     * of the same sheet reuse the sheet created for its first row.
     */
    private Map<String, XSSFSheet> sheets = new HashMap<>(16);
    private Table<String, Integer, List<ExcelCellInfo>> rowAddData = HashBasedTable.create();
    /**
     * Maps an entity number from the function sheet to the dimension names that putRoleFuncSheet
     * and putErrorRoleFuncSheet highlight in red.
     */
    private Map<String, List<String>> dimMap;
    /**
     * Counts read from the constructor's countMap; the constructor unboxes both values, so
     * countMap must hold the keys importRoleDim and importRoleDataRange or a NullPointerException
     * follows.
     */
    private int importRoleDimCount = 0;
    private int importRoleDataRangeCount = 0;
    /**
     * 操作日志
     */
    private Map<String, ImportLogger> importLoggerMap;
    /**
     * Caller-supplied map that receives the attachment URL of the finished report under the key
     * allErrUrl.
     */
    private Map<String, String> urlMap;
    /**
     * Named style source for headers and body cells; handleRow replaces it with a new instance
     * each time it creates a sheet, and initStyle then adjusts its styles.
     */
    private ExportSheetStyle styles1;
    /**
     * Most recently created 12-point font; addCellRegion and the comment helpers replace it on
     * every call, so initStyle's body style keeps whichever font was current when it ran.
     */
    private org.apache.poi.ss.usermodel.Font originalFont;
    /**
     * Name inserted into the report file name in endDocument.
     */
    private String impFileName;
    private PermRoleInitImportService permRoleInitImportService = new PermRoleInitImportService();
    /**
     * Header text placed above the error-message column 0 on every sheet; its byte length also
     * sets the width of column 1.
     */
    private String errCellValue = ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_5", "hrmp-hrcs-formplugin");
    /**
     * Header cells of the source file by (template sheet key, source row number); the init*Header
     * methods rebuild the header rows from this table rather than from the parsed row data.
     */
    private Table<String, Integer, List<ExcelCellInfo>> headerTb;
    /**
     * 校验错误信息对象
     */
    private PermRoleInitValidateBO validateBo;
    /**
     * Buffered data rows of the dimension and data-range sheets, by sheet key. They are kept until
     * endDocument so that missing-entry rows can be inserted and later rows renumbered before any
     * are written.
     */
    private Map<String, List<RowData>> rowDtMap = Maps.newHashMapWithExpectedSize(2);
    /**
     * Maximum number of characters written into a cell; a 1500-character value, for example, keeps
     * its first 1000.
     */
    private final static int THRESHOLD = 1000;

    /**
     * Interrupt is cleared so parsing runs; the other arguments are kept for later use, with
     * dimMustMap becoming dimMap.
     */
    public PermImportRoleFailedSheetHandler(ImportContext ctx, Map<String, ImportLogger> importLoggerMap, Map<String, String> urlMap, String impFileName, Table<String, Integer, List<ExcelCellInfo>> headerTb,
                                            PermRoleInitValidateBO validateBo, Map<String, Integer> countMap, Map<String, List<String>> dimMustMap) {
        this.setInterrupt(false);
        this.ctx = ctx;
        this.importLoggerMap = importLoggerMap;
        this.urlMap = urlMap;
        this.impFileName = impFileName;
        this.headerTb = headerTb;
        this.validateBo = validateBo;
        this.importRoleDimCount = countMap.get("importRoleDim");
        this.importRoleDataRangeCount = countMap.get("importRoleDataRange");
        this.dimMap = dimMustMap;
    }

    /**
     * Adjusts the styles that styles1 hands out by name. The title gets bold 12-point text, and
     * the header, must-input and centred header styles get a fixed RGB fill, thin white borders
     * and bold 12-point text, with red text for must-input. body-common1 and body-redfont get thin
     * grey borders. It reads originalFont and book, so handleRow calls it only after creating
     * both.
     */
    private void initStyle() {
        XSSFCellStyle tipsCellStyle = (XSSFCellStyle)this.styles1.getTitleStyle();
        org.apache.poi.ss.usermodel.Font tipsFont = tipsCellStyle.getFont();
        tipsFont.setBold(true);
        tipsFont.setFontHeightInPoints((short)12);
        XSSFCellStyle headerCellStyle = (XSSFCellStyle)this.styles1.getTitleStyle("header");
        headerCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), (IndexedColorMap)null));
        headerCellStyle.setBorderTop(BorderStyle.THIN);
        headerCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderRight(BorderStyle.THIN);
        headerCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        org.apache.poi.ss.usermodel.Font headerCellFont = headerCellStyle.getFont();
        headerCellFont.setBold(true);
        headerCellFont.setFontHeightInPoints((short)12);
        XSSFCellStyle headerMustInputCellStyle = (XSSFCellStyle)this.styles1.getTitleMustInputStyle();
        headerMustInputCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), (IndexedColorMap)null));
        headerMustInputCellStyle.setBorderTop(BorderStyle.THIN);
        headerMustInputCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerMustInputCellStyle.setBorderRight(BorderStyle.THIN);
        headerMustInputCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerMustInputCellStyle.setBorderBottom(BorderStyle.THIN);
        headerMustInputCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerMustInputCellStyle.setBorderLeft(BorderStyle.THIN);
        headerMustInputCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        org.apache.poi.ss.usermodel.Font headerMustInputFont = headerMustInputCellStyle.getFont();
        headerMustInputFont.setBold(true);
        headerMustInputFont.setFontHeightInPoints((short)12);
        headerMustInputFont.setColor(IndexedColors.RED.getIndex());
        XSSFCellStyle headerCenterCellStyle = (XSSFCellStyle)this.styles1.getTitleStyle("header-center");
        headerCenterCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), (IndexedColorMap)null));
        headerCenterCellStyle.setBorderTop(BorderStyle.THIN);
        headerCenterCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderRight(BorderStyle.THIN);
        headerCenterCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCenterCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCenterCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setAlignment(HorizontalAlignment.CENTER);
        org.apache.poi.ss.usermodel.Font headerCenterCellFont = headerCenterCellStyle.getFont();
        headerCenterCellFont.setBold(true);
        headerCenterCellFont.setFontHeightInPoints((short)12);
        // Body style that the put helpers use for copied source values; it takes the current
        // originalFont.
        CellStyle commonCellStyle1 = this.styles1.getTextStyle("body-common1");
        commonCellStyle1.setFont(this.originalFont);
        commonCellStyle1.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBorderTop(BorderStyle.THIN);
        commonCellStyle1.setBorderRight(BorderStyle.THIN);
        commonCellStyle1.setBorderBottom(BorderStyle.THIN);
        commonCellStyle1.setBorderLeft(BorderStyle.THIN);
        // Red-text body variant, given its own newly created 12-point red font below.
        CellStyle redFontCellStyle = this.styles1.getTextStyle("body-redfont");
        redFontCellStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        redFontCellStyle.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        redFontCellStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        redFontCellStyle.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        redFontCellStyle.setBorderTop(BorderStyle.THIN);
        redFontCellStyle.setBorderRight(BorderStyle.THIN);
        redFontCellStyle.setBorderBottom(BorderStyle.THIN);
        redFontCellStyle.setBorderLeft(BorderStyle.THIN);
        Font redFont = book.createFont();
        redFont.setFontHeightInPoints((short)12);
        redFont.setColor(Font.COLOR_RED);
        redFontCellStyle.setFont(redFont);
    }

    /**
     * Merges the inclusive range and sets thin white borders on its edges, returning the top-left
     * cell. A row and cell must already exist at (firstRow, firstCol), or getRow or getCell
     * returns null here.
     */
    private Cell addMergeRegionWithWhiteBorder(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        RegionUtil.setBorderTop(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderRight(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderBottom(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderLeft(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setTopBorderColor(IndexedColors.WHITE.getIndex(), cellRange, sheet);
        RegionUtil.setRightBorderColor(IndexedColors.WHITE.getIndex(), cellRange, sheet);
        RegionUtil.setBottomBorderColor(IndexedColors.WHITE.getIndex(), cellRange, sheet);
        RegionUtil.setLeftBorderColor(IndexedColors.WHITE.getIndex(), cellRange, sheet);
        sheet.addMergedRegion(cellRange);
        return sheet.getRow(firstRow).getCell(firstCol);
    }
    /**
     * Merged header cell with a hover comment holding tips. The comment box is anchored at the
     * first cell and spans four columns and six rows, e.g. a cell at row 2 column 1 gets a box
     * from column 1 row 2 to column 5 row 8.
     */
    private Cell addMergedRegionWithWhiteBorder(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol, CellStyle cellStyle, String cellValue, String tips) {
        Cell cell = this.addMergedRegionWithWhiteBorder(sheet, firstRow, lastRow, firstCol, lastCol, cellStyle, cellValue);
        Drawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short)firstCol, firstRow, (short)(firstCol + 4), firstRow + 6));
        XSSFRichTextString xssRichTextString = new XSSFRichTextString(tips);
        // A fresh 12-point font is made on each call and stored in originalFont, replacing the
        // previous one.
        this.originalFont = this.book.createFont();
        this.originalFont.setFontHeightInPoints((short)12);
        xssRichTextString.applyFont(this.originalFont);
        comment.setString(xssRichTextString);
        cell.setCellComment(comment);
        return cell;
    }
    /**
     * Merges the range and applies cellStyle to every cell in it, so fill and borders show across
     * the merge, then writes the value into the top-left cell. Every cell of the range must exist
     * before the style loop runs.
     */
    private Cell addMergedRegionWithWhiteBorder(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol, CellStyle cellStyle, String cellValue) {
        Cell cell = this.addMergeRegionWithWhiteBorder(sheet, firstRow, lastRow, firstCol, lastCol);
        for(int rowIndex = firstRow; rowIndex <= lastRow; ++rowIndex) {
            for(int colIndex = firstCol; colIndex <= lastCol; ++colIndex) {
                sheet.getRow(rowIndex).getCell(colIndex).setCellStyle(cellStyle);
            }
        }
        // A null value leaves the cell unwritten; non-null text longer than THRESHOLD is cut
        // first.
        Optional.ofNullable(cellValue).ifPresent((cv) -> {
            if (cv.length() > THRESHOLD) {
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }

    /**
     * Entry point for every parsed row. It resolves the template key, creates the output sheet the
     * first time a recognised sheet is seen, copies the row's hidden flag and hands the row to
     * handleWorkSheet. Rows of sheets that are not role templates produce nothing.
     */
    @Override
    public void handleRow(SheetHandler.ParsedRow row) {
        this.currentRow = row;
        String sheetKey = PermRoleTemplateFieldMap.getRoleTemplateSheetName(row.getSheetName());
        // 根据表格名获取对应的sheet
        XSSFSheet sheet = this.sheets.get(sheetKey);
        if (null == sheet) {
            // The workbook is built before the sheet-name check, so even an ignored first sheet
            // creates it.
            if (this.book == null) {
                this.book = new SXSSFWorkbook(10000);
                this.book.setCompressTempFiles(true);
            }
            //判断是否为角色模板的页签
            if (!this.checkSheetName(row.getSheetName())) {
                return;
            }
            // The output sheet keeps the source sheet's own name, while the sheets map uses the
            // template key.
            sheet = this.book.getXSSFWorkbook().createSheet(row.getSheetName());
            sheet.setColumnWidth(0, 10000);
            // Style helpers are rebuilt for each new sheet, and originalFont must exist before
            // initStyle assigns it to the body style.
            this.styles1 = new ExportSheetStyle(this.book, null);
            this.originalFont = this.book.createFont();
            this.originalFont.setFontHeightInPoints((short)12);
            this.initStyle();
            this.sheets.put(sheetKey, sheet);
        }
        this.currentRow = row;
        int currRowNum =row.getRowNum();
        XSSFRow curRow = getRow(sheet, currRowNum);
        // Copies whether the source row is hidden onto the output row with the same number.
        curRow.getCTRow().setHidden(row.isHideRow());
        handleWorkSheet(row, sheet);
    }
    /**
     * 校验sheet名称
     */
    private boolean checkSheetName(String sheetName) {
        return permRoleInitImportService.containsValue(sheetName);
    }

    /**
     * Calls every header builder and then every writer. Each one checks the sheet key and a
     * row-number range, so for a given row at most one header method and one writer do anything;
     * for example, role-list row 2 goes to initRoleListHeader and row 5 to
     * writeRoleListErrorExcelMsg.
     */
    private void handleWorkSheet(ParsedRow row, XSSFSheet sheet) {
        // The key comes from the handler's current sheet name, not from the row.
        String sheetKey = PermRoleTemplateFieldMap.getRoleTemplateSheetName(this.getSheetName());
        initRoleListHeader(row, sheet, sheetKey);
        initRoleFuncHeader(row, sheet, sheetKey);
        initRoleDimHeader(row, sheet, sheetKey);
        initRoleDataRangeHeader(row, sheet, sheetKey);
        initRoleFieldHeader(row, sheet, sheetKey);

        //写数据
        writeRoleListErrorExcelMsg(row, sheet, sheetKey);
        writeRoleFuncErrorExcelMsg(row, sheet, sheetKey);
        writeRoleDimErrorExcelMsg(row, sheet, sheetKey);
        writeRoleDataRangeErrorExcelMsg(row, sheet, sheetKey);
        writeRoleFieldErrorExcelMsg(row, sheet, sheetKey);
    }
    /**
     * 字段权限初始化
     * @param row
     * @param sheet
     * @param sheetKey
     */
    private void writeRoleFieldErrorExcelMsg(ParsedRow row, XSSFSheet sheet, String sheetKey) {
        // Rows 0 to 2 are the header rows handled by initRoleFieldHeader. The message from the
        // field-permission map for this source row goes red into column 0. Then each source cell
        // is copied: with an existing error column the old column 0 is dropped and the others keep
        // their index, otherwise every cell moves one column right, e.g. source column 3 lands in
        // column 4.
        if ("importRoleFp".equals(sheetKey) && row.getRowNum() > 2) {
            JSONObject styleObj = new JSONObject();
            styleObj.put(COLOR, IndexedColors.RED.getIndex());
            // Keyed by source row number; a row with no entry passes null as the cell value.
            Map<Integer, String> fieldErrMsgMap = validateBo.getFieldPermInitValidateBO().getErrMsgMap();
            if(fieldErrMsgMap != null) {
                XSSFCell sxssfCell = getRow(sheet, row.getRowNum()).createCell(0);
                sxssfCell.setCellStyle(getCellStyle(styleObj));
                sxssfCell.setCellValue(fieldErrMsgMap.get(row.getRowNum()));
            }
            for(Map.Entry<Integer,String> entry :row.getData().entrySet()){

                // The old error column is skipped because the new message was just written to
                // column 0.
                if(hasErrorCol){
                    if(entry.getKey() == 0){
                        continue;
                    }
                    putRoleListSheet(sheet, entry);
                }else{
                    putSXSSFSheet(sheet, entry);
                }
            }
        }
    }

    /**
     * 写入数据权限初始化错误信息excel
     * @param row
     * @param sheet
     * @param sheetKey
     */
    private void writeRoleDataRangeErrorExcelMsg(ParsedRow row, XSSFSheet sheet, String sheetKey) {
        // Rows 0 to 4 are header rows. The row's error goes straight into column 0, but its data
        // cells are only buffered in rowDtMap. writeDimDataRangeMsg later writes them one column
        // right through putDimSheet: with an error column, source column 3 is stored as 2 and
        // written to 3; without one, it is stored as 3 and written to 4.
        if ("importRoleDataRange".equals(sheetKey) && row.getRowNum() > 4) {
            JSONObject styleObj = new JSONObject();
            styleObj.put(COLOR, IndexedColors.RED.getIndex());
            DataRangeInitValidateBO dataRangeInitValidateBO = validateBo.getDataRangeInitValidateBO();
            if(Objects.nonNull(dataRangeInitValidateBO)){
                Map<Integer, String> integerStringMap = dataRangeInitValidateBO.getErrMsgMap();
                if(integerStringMap != null){
                    String error  = integerStringMap.get(row.getRowNum());
                    XSSFCell sxssfCell = getRow(sheet, row.getRowNum()).createCell(0);
                    sxssfCell.setCellStyle(getCellStyle(styleObj));
                    sxssfCell.setCellValue(error);
                }
            }
            List<ExcelCellInfo> rowDataList = Lists.newArrayListWithExpectedSize(16);
            for(Map.Entry<Integer,String> entry :row.getData().entrySet()){
                // With an error column the old column 0 is dropped and the rest are stored one
                // lower, so putDimSheet's +1 restores the source column.
                if(entry.getKey() == 0 && hasErrorCol){
                    continue;
                }
                ExcelCellInfo excelCellInfo = new ExcelCellInfo();
                rowDataList.add(excelCellInfo);
                excelCellInfo.setColIndex(hasErrorCol?entry.getKey() - 1:entry.getKey());
                excelCellInfo.setRowIndex(row.getRowNum());
                excelCellInfo.setValue(entry.getValue());
                excelCellInfo.setRed(false);
            }
            RowData rd = new RowData();
            rd.setColList(rowDataList);
            rd.setRowNum(row.getRowNum());
            // Keeps one list per sheet key, appended in parse order.
            rowDtMap.computeIfAbsent(sheetKey,key-> new ArrayList<>(16)).add(rd);
        }
    }

    /**
     * 写入功能权限初始化错误信息excel
     * @param row
     * @param sheet
     * @param sheetKey
     */
    private void writeRoleFuncErrorExcelMsg(ParsedRow row, XSSFSheet sheet, String sheetKey) {
        // Rows 0 to 3 are header rows. Error messages come per cell from functionItemErrMsgMap,
        // keyed by source row and then by column. Their placement depends on hasErrorCol and the
        // row, as traced in the branches below, and the source cells are copied after them.
        if ("importRoleFunc".equals(sheetKey) && row.getRowNum() > 3) {
            JSONObject styleObj = new JSONObject();
            styleObj.put(COLOR, IndexedColors.RED.getIndex());
            Map<Integer, Map<Integer, String>> functionItemErrMsgMap = validateBo.getFunctionItemErrMsgMap();
            if(functionItemErrMsgMap != null){
                Map<Integer, String> integerStringMap = functionItemErrMsgMap.get(row.getRowNum());
                if(integerStringMap!= null){
                    for(Map.Entry<Integer,String> entry :integerStringMap.entrySet()){
                        XSSFCell sxssfCell ;
                        if (hasErrorCol) {
                            // With an error column, row 5 messages go up to row 4 and row 4
                            // messages stay put, both at the column key; later rows use
                            // getFuncColIndex on their own row.
                            if (row.getRowNum() == 5) {
                                sxssfCell = getRow(sheet, row.getRowNum() - 1).createCell(entry.getKey());
                            } else if (row.getRowNum() == 4) {
                                sxssfCell = getRow(sheet, row.getRowNum()).createCell(entry.getKey());
                            } else {
                                sxssfCell = getRow(sheet, row.getRowNum()).createCell(getFuncColIndex(entry.getKey()));
                            }
                        } else {
                            // Without an error column, messages of rows after 4, and the column-0
                            // message of row 4, go one row lower at the same column. Other row-4
                            // messages stay on row 4 one column right.
                            if (row.getRowNum() > 4 || (row.getRowNum() == 4 && entry.getKey() == 0)) {
                                sxssfCell = getRow(sheet, row.getRowNum() + 1).createCell(entry.getKey());
                            } else {
                                sxssfCell = getRow(sheet, row.getRowNum()).createCell(getFuncColIndex(entry.getKey()));
                            }
                        }
                        sxssfCell.setCellStyle(getCellStyle(styleObj));
                        sxssfCell.setCellValue(entry.getValue());
                    }
                }
            }
            //构造功能数据对象
            if(hasErrorCol){
                if(row.getRowNum() > 4){
                    for(Map.Entry<Integer,String> entry :row.getData().entrySet()){
                        putErrorRoleFuncSheet(sheet, entry,row);
                    }
                }
            }else{
                for(Map.Entry<Integer,String> entry :row.getData().entrySet()){
                    putRoleFuncSheet(sheet, entry,row);
                }
            }
        }
    }

    /**
     * Column 0 stays 0 and any other column moves one right, e.g. 5 becomes 6.
     */
    private int getFuncColIndex(Integer key) {
        if (key.equals(0)) {
            return 0;
        }
        return key + 1;
    }

    /**
     * 写入关联维度初始化错误信息excel
     * @param row
     * @param sheet
     * @param sheetKey
     */
    private void writeRoleDimErrorExcelMsg(ParsedRow row, XSSFSheet sheet, String sheetKey) {
        // Same pattern as the data-range writer: the error goes into column 0 now, and the cells
        // are buffered for writeDimMsg, which inserts rows for missing dimension entries before
        // writing.
        if ("importRoleDim".equals(sheetKey) && row.getRowNum() > 3) {
            JSONObject styleObj = new JSONObject();
            styleObj.put(COLOR, IndexedColors.RED.getIndex());
            DimInitValidateBO dimErrMsgBO = validateBo.getDimErrMsgBO();
            if(Objects.nonNull(dimErrMsgBO)){
                Map<Integer, String> integerStringMap = dimErrMsgBO.getErrMsgMap();
                if(integerStringMap != null){
                    String error  = integerStringMap.get(row.getRowNum());
                    XSSFCell sxssfCell = getRow(sheet, row.getRowNum()).createCell(0);
                    sxssfCell.setCellStyle(getCellStyle(styleObj));
                    sxssfCell.setCellValue(error);
                }
            }
            //构造维度数据对象
            List<ExcelCellInfo> rowDataList = Lists.newArrayListWithExpectedSize(16);
            for(Map.Entry<Integer,String> entry :row.getData().entrySet()){
                if(entry.getKey() == 0 && hasErrorCol){
                    continue;
                }
                ExcelCellInfo excelCellInfo = new ExcelCellInfo();
                rowDataList.add(excelCellInfo);
                excelCellInfo.setColIndex(hasErrorCol?entry.getKey() - 1:entry.getKey());
                excelCellInfo.setRowIndex(row.getRowNum());
                excelCellInfo.setValue(entry.getValue());
                excelCellInfo.setRed(false);
            }
            RowData rd = new RowData();
            rd.setColList(rowDataList);
            rd.setRowNum(row.getRowNum());
            rowDtMap.computeIfAbsent(sheetKey,key-> new ArrayList<>(16)).add(rd);
        }
    }

    private CellStyle getCellStyle(JSONObject style) {
        String defaultFmt = (String) style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short backGround = style.getShort("bg");
        Short titleColor = style.getShort("color");
        String styleStr = String.format(Locale.ROOT, "%s_-_%d_-_%d_-_%s", defaultFmt, backGround, titleColor, align);
        CellStyle customCellStyle = this.styles.get(styleStr);
        if (customCellStyle == null) {
            customCellStyle = HRSheetHandler.getCellStyle(defaultFmt, backGround, titleColor, styleStr, this.styles, this.book);
        }
        return customCellStyle;
    }

    /**
     * 保存错误信息到excel
     * @param row 行
     * @param sheet sheet
     * @param sheetKey sheet名
     */
    private void writeRoleListErrorExcelMsg(ParsedRow row, XSSFSheet sheet, String sheetKey) {
        // Rows 0 to 3 are headers. The role error for the source row goes red into column 0, and
        // data cells follow the same rule as the field sheet: an existing column 0 is dropped and
        // the others keep their index, otherwise every cell shifts one column right.
        if ("importRoleList".equals(sheetKey) && row.getRowNum() > 3) {
            XSSFCell sxssfCell = getRow(sheet, row.getRowNum()).createCell(0);
            JSONObject styleObj = new JSONObject();
            styleObj.put(COLOR, IndexedColors.RED.getIndex());
            sxssfCell.setCellStyle(getCellStyle(styleObj));
            sxssfCell.setCellValue(validateBo.getRoleErrMsgMap().get(row.getRowNum()));
            for(Map.Entry<Integer,String> entry :row.getData().entrySet()){
                if(hasErrorCol){
                    if(entry.getKey() == 0){
                        continue;
                    }
                    putRoleListSheet(sheet, entry);
                }else{
                    putSXSSFSheet(sheet, entry);
                }
            }
        }
    }

    /**
     *
     * @param sheet sheet
     * @param rowIndex 行索引
     * @param colIndex 列索引
     * @param cellStyle 样式
     * @param cellValue 值
     * @param tips 批注
     * @return Cell
     */
    private Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle, String cellValue, String tips) {
        // Single-cell variant: gets or creates the cell and adds a comment only when tips is
        // non-empty, anchored with an offset of 10 inside the first cell. It then applies a
        // non-null style and the value cut to THRESHOLD characters.
        Cell cell = this.addCellRegion(sheet, rowIndex, colIndex);
        if (HRStringUtils.isNotEmpty(tips)) {
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            Comment comment = drawing.createCellComment(new XSSFClientAnchor(10, 10, 0, 0, (short)colIndex, rowIndex, (short)(colIndex + 4), rowIndex + 6));
            XSSFRichTextString xssRichTextString = new XSSFRichTextString(tips);
            this.originalFont = this.book.createFont();
            this.originalFont.setFontHeightInPoints((short)12);
            xssRichTextString.applyFont(this.originalFont);
            comment.setString(xssRichTextString);
            cell.setCellComment(comment);
        }
        Optional.ofNullable(cellStyle).ifPresent(cell::setCellStyle);
        Optional.ofNullable(cellValue).ifPresent((cv) -> {
            if (cv.length() > THRESHOLD) {
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }

    /**
     * 初始化字段权限
     * @param row
     * @param sheet
     * @param sheetKey
     */
    private void initRoleFieldHeader(ParsedRow row, XSSFSheet sheet, String sheetKey) {
        // Rebuilds header rows 0 to 2 of the field-permission sheet from headerTb. Row 0 holds the
        // title at column 0, row 1 plain text one column right of its source, and row 2 the error
        // header at column 0 followed by the column names shifted right by one.
        if ("importRoleFp".equals(sheetKey) && row.getRowNum() < 3) {
            List<ExcelCellInfo> excelCellInfos = headerTb.get(sheetKey, row.getRowNum());
            if (CollectionUtils.isEmpty(excelCellInfos)) {
                return;
            }
            CellStyle mustCellStyle = this.styles1.getTitleMustInputStyle();
            mustCellStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle cellStyle = this.styles1.getTitleStyle("header");
            cellStyle.setAlignment(HorizontalAlignment.CENTER);
            cellStyle.setWrapText(true);
            mustCellStyle.setWrapText(true);
            if (row.getRowNum() == 0) {
                this.addCellRegionWithWhiteBorder(sheet, 0, 0, this.styles1.getTitleStyle(), excelCellInfos.get(0).getName());
            } else if (row.getRowNum() == 1) {
                for (ExcelCellInfo info : excelCellInfos) {
                    this.addCellRegion(sheet, info.getRowIndex(), info.getColIndex() + 1).setCellValue(info.getName());
                }
            } else if (row.getRowNum() == 2) {
                this.addCellRegion(sheet, row.getRowNum(), 0, mustCellStyle, this.errCellValue);
                sheet.setColumnWidth(1, this.errCellValue.getBytes().length * 120);
                String numTip = ResManager.loadKDString("必须是《角色基本信息》页签的角色", "RoleTemplateExcelWriter_56", "hrmp-hrcs-formplugin");
                String appTip = ResManager.loadKDString("可参考《角色功能权限》页签", "RoleTemplateExcelWriter_45", "hrmp-hrcs-formplugin");
                String viewTip = ResManager.loadKDString("录入值：允许/不允许", "RoleTemplateExcelWriter_51", "hrmp-hrcs-formplugin");
                String editTip = ResManager.loadKDString("录入值：允许/不允许\n录入要求：不允许查看时，必须设置为不允许编辑", "RoleTemplateExcelWriter_52", "hrmp-hrcs-formplugin");
                // Tips by source column. A tip is attached only to starred names, which get the
                // must-input style, and only when their column is in this map; e.g. a starred name
                // at column 8 gets viewTip at output column 9.
                Map<Integer,String> styleMap = Maps.newHashMapWithExpectedSize(2);
                styleMap.put(0,numTip);
                styleMap.put(2,appTip);
                styleMap.put(4,appTip);
                styleMap.put(8,viewTip);
                styleMap.put(9,editTip);
                for (ExcelCellInfo info : excelCellInfos) {
                    if (info.getName().contains("*")) {
                        if (styleMap.containsKey(info.getColIndex())) {
                            this.addCellRegion(sheet, info.getRowIndex(), info.getColIndex() + 1, mustCellStyle, info.getName(), styleMap.get(info.getColIndex()));
                        } else {
                            this.addCellRegion(sheet, info.getRowIndex(), info.getColIndex() + 1, mustCellStyle, info.getName());
                        }
                    } else {
                        this.addCellRegion(sheet, info.getRowIndex(), info.getColIndex() + 1, cellStyle, info.getName());
                    }
                    // Width scales with the name's byte length in the platform charset, times 220.
                    sheet.setColumnWidth(info.getColIndex() + 1, info.getName().getBytes().length * 220);
                }
            }
        }
    }
    /**
     * 初始化关联数据权限错误相关信息
     * @param row 表格位置
     * @param sheet excel sheet
     * @param sheetKey sheet名
     */
    private void initRoleDataRangeHeader(ParsedRow row, XSSFSheet sheet, String sheetKey) {
        // Rebuilds header rows 0 to 4 of the data-range sheet. Row 2 merges the error header over
        // rows 2 to 4, lays out the first four columns as three-row blocks and spreads later
        // headings over their sub-columns. Row 3 merges dimension groups, and row 4 holds leaf
        // names and freezes five columns and five rows.
        if ("importRoleDataRange".equals(sheetKey) && row.getRowNum() < 5) {
            List<ExcelCellInfo> excelCellInfos = headerTb.get(sheetKey, row.getRowNum());
            if (CollectionUtils.isEmpty(excelCellInfos)) {
                return;
            }
            CellStyle mustCellStyle = this.styles1.getTitleMustInputStyle();
            CellStyle cellStyle = this.styles1.getTitleStyle("header");
            mustCellStyle.setWrapText(true);
            mustCellStyle.setAlignment(HorizontalAlignment.CENTER);
            cellStyle.setWrapText(true);
            CellStyle centerCellStyle = styles1.getTitleStyle("header-center");
            centerCellStyle.setWrapText(true);
            if (row.getRowNum() == 0) {
                this.addCellRegionWithWhiteBorder(sheet, 0, 0, this.styles1.getTitleStyle(), excelCellInfos.get(0).getName());
            } else if (row.getRowNum() == 1) {
                for (ExcelCellInfo info : excelCellInfos) {
                    this.addCellRegion(sheet, info.getRowIndex(), info.getColIndex() + 1).setCellValue(info.getName());
                }
            } else if (row.getRowNum() == 2) {
                this.addMergedRegionWithWhiteBorder(sheet, row.getRowNum(), row.getRowNum() + 2, 0, 0, mustCellStyle, this.errCellValue);
                sheet.setColumnWidth(1, this.errCellValue.getBytes().length * 40);
                String dimTip = ResManager.loadKDString("可根据《角色功能权限》页签获取色职能下的维度", "RoleTemplateExcelWriter_40", "hrmp-hrcs-formplugin");
                String numTip = ResManager.loadKDString("1、必须是《角色基本信息》页签的角色\n2、《角色基本信息》中设置了“不允许自定义”的角色，必须设置数据范围；“允许自定义”的角色按需设置数据范围", "RoleTemplateExcelWriter_37", "hrmp-hrcs-formplugin");
                String typeTip = ResManager.loadKDString("与《角色维度》页签标记的职能保持一致", "RoleTemplateExcelWriter_59", "hrmp-hrcs-formplugin");
                String orgTip = ResManager.loadKDString("《角色基本信息》中设置了“不允许自定义范围”的角色，必须设置业务组织范围；“允许自定义范围”的角色按需设置数据范围", "RoleTemplateExcelWriter_55", "hrmp-hrcs-formplugin");
                Map<Integer,String> styleMap = Maps.newHashMapWithExpectedSize(2);
                styleMap.put(0,numTip);
                styleMap.put(2,typeTip);
                styleMap.put(3,orgTip);
                // Number of header row 1 entries past the four fixed columns; e.g. 7 entries give
                // size 3, so a heading at source column 4 is merged over output columns 5 to 7.
                int size = headerTb.get(sheetKey, 1).size() - 4;
                for (ExcelCellInfo exc : excelCellInfos) {
                    if (exc.getColIndex() < 4) {
                        if (exc.getName().contains("*")) {
                            this.addMergedRegionWithWhiteBorder(sheet, exc.getRowIndex(), exc.getRowIndex() + 2, exc.getColIndex() + 1, exc.getColIndex() + 1, mustCellStyle, exc.getName(), styleMap.get(exc.getColIndex()));
                        } else {
                            this.addMergedRegionWithWhiteBorder(sheet, exc.getRowIndex(), exc.getRowIndex() + 2, exc.getColIndex() + 1, exc.getColIndex() + 1, centerCellStyle, exc.getName());
                        }
                    } else {
                        if (size > 1) {
                            this.addMergedRegionWithWhiteBorder(sheet, exc.getRowIndex(), exc.getRowIndex(), exc.getColIndex() + 1, 4 + size, centerCellStyle, exc.getName(), dimTip);
                        } else {
                            // With one or no extra column, the heading becomes a single cell one
                            // row above its source row, carrying the tip.
                            this.addCellRegionWithWhiteBorder(sheet, exc.getRowIndex() - 1, exc.getColIndex() + 1, centerCellStyle, exc.getName(), dimTip);
                        }
                    }
                    sheet.setColumnWidth(exc.getColIndex() + 1, exc.getName().getBytes().length * 180);
                }

            } else if (row.getRowNum() == 3) {
                List<ExcelCellInfo> rowHeadList = headerTb.get(sheetKey, 1);
                // Counts header row 1 names that contain '#' by their part before the first '#',
                // e.g. org#a and org#b give org=2.
                Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
                rowHeadList.stream().filter(it -> it.getName().contains("#")).forEach(it -> {
                    String dim = it.getName().split("#")[0];
                    Integer integer = countMap.get(dim);
                    if (integer == null) {
                        countMap.put(dim, 1);
                    } else {
                        countMap.put(dim, integer + 1);
                    }
                });
                for (ExcelCellInfo info : excelCellInfos) {
                    // Pairs each row-3 cell with the row-1 entry at the same column to decide how
                    // far it spans.
                    Optional<ExcelCellInfo> any = rowHeadList.stream().filter(it -> it.getColIndex() == info.getColIndex()).findAny();
                    if (any.isPresent()) {
                        Integer mergeCount = countMap.get(any.get().getName().split("#")[0]);
                        if (any.get().getName().contains("#")) {
                            // A group of one spans rows 3 and 4 in one column. A larger group
                            // spans as many columns as its count on row 3, e.g. count 2 at source
                            // column 5 covers output columns 6 and 7.
                            if (mergeCount == 1) {
                                this.addMergedRegionWithWhiteBorder(sheet, info.getRowIndex(), info.getRowIndex() + 1, info.getColIndex() + 1, info.getColIndex() + 1, centerCellStyle, info.getName());
                            } else {
                                this.addMergedRegionWithWhiteBorder(sheet, info.getRowIndex(), info.getRowIndex(), info.getColIndex() + 1, info.getColIndex() + mergeCount, centerCellStyle, info.getName());
                            }
                        } else {
                            this.addMergedRegionWithWhiteBorder(sheet, info.getRowIndex(), info.getRowIndex() + 1, info.getColIndex() + 1, info.getColIndex() + 1, centerCellStyle, info.getName());
                        }
                    }
                }
            } else if (row.getRowNum() == 4) {
                for (ExcelCellInfo info : excelCellInfos) {
                    this.addCellRegion(sheet, info.getRowIndex(), info.getColIndex() + 1, centerCellStyle, info.getName());
                }
                // Freezes the error column plus the four fixed columns, and the five header rows.
                sheet.createFreezePane(5, 5);
            }
        }
    }

    /**
     * 初始化关联维度初始化错误相关信息
     * @param row 表格位置
     * @param sheet excel sheet
     * @param sheetKey sheet名
     */
    private void initRoleDimHeader(ParsedRow row, XSSFSheet sheet, String sheetKey) {
        // Rebuilds header rows 0 to 3 of the dimension sheet. Row 2 merges the error header over
        // rows 2 and 3, the first three columns become two-row blocks, and later headings span as
        // many columns as header row 3 has entries.
        if ("importRoleDim".equals(sheetKey) && row.getRowNum() < 4) {
            List<ExcelCellInfo> excelCellInfos = headerTb.get(sheetKey, row.getRowNum());
            if (CollectionUtils.isEmpty(excelCellInfos)) {
                return;
            }
            CellStyle mustCellStyle = this.styles1.getTitleMustInputStyle();
            CellStyle cellStyle = this.styles1.getTitleStyle("header");
            mustCellStyle.setWrapText(true);
            mustCellStyle.setAlignment(HorizontalAlignment.CENTER);
            cellStyle.setWrapText(true);
            CellStyle centerCellStyle = styles1.getTitleStyle("header-center");
            centerCellStyle.setWrapText(true);
            if (row.getRowNum() == 0) {
                this.addCellRegionWithWhiteBorder(sheet, 0, 0, this.styles1.getTitleStyle(), excelCellInfos.get(0).getName());
            } else if (row.getRowNum() == 1) {
                for (ExcelCellInfo info : excelCellInfos) {
                    this.addCellRegion(sheet, info.getRowIndex(), info.getColIndex() + 1).setCellValue(info.getName());
                }
            } else if (row.getRowNum() == 2) {
                this.addMergedRegionWithWhiteBorder(sheet, row.getRowNum(), row.getRowNum() + 1, 0, 0, mustCellStyle, this.errCellValue);
                sheet.setColumnWidth(1, this.errCellValue.getBytes().length * 40);
                String dimTip = ResManager.loadKDString("可根据《角色功能权限》页签获取色职能下的维度", "RoleTemplateExcelWriter_40", "hrmp-hrcs-formplugin");
                String numTip = ResManager.loadKDString("必须是《角色基本信息》页签的角色", "RoleTemplateExcelWriter_56", "hrmp-hrcs-formplugin");
                String typeTip = ResManager.loadKDString("可根据《角色功能权限》页签获取角色的职能类型", "PermImportRoleFailedSheetHandler_0", "hrmp-hrcs-formplugin");
                Map<Integer,String> styleMap = Maps.newHashMapWithExpectedSize(2);
                styleMap.put(0,numTip);
                styleMap.put(2,typeTip);
                // Leaf headings on header row 3; their count sets the span of later row-2
                // headings, e.g. 3 entries merge a heading at source column 3 over output columns
                // 4 to 6.
                List<ExcelCellInfo> cellInfoList = headerTb.get(sheetKey, 3);
                for (ExcelCellInfo exc : excelCellInfos) {
                    if (exc.getColIndex() < 3) {
                        if (exc.getName().contains("*")) {
                            this.addMergedRegionWithWhiteBorder(sheet, exc.getRowIndex(), exc.getRowIndex() + 1, exc.getColIndex() + 1, exc.getColIndex() + 1, mustCellStyle, exc.getName(), styleMap.get(exc.getColIndex()));
                        } else {
                            this.addMergedRegionWithWhiteBorder(sheet, exc.getRowIndex(), exc.getRowIndex() + 1, exc.getColIndex() + 1, exc.getColIndex() + 1, centerCellStyle, exc.getName());
                        }
                    } else {
                        if (CollectionUtils.isNotEmpty(cellInfoList)) {
                            int size = cellInfoList.size();
                            if (size > 1) {
                                this.addMergedRegionWithWhiteBorder(sheet, exc.getRowIndex(), exc.getRowIndex(), exc.getColIndex() + 1, 3 + size, centerCellStyle, exc.getName(), dimTip);
                            } else {
                                this.addCellRegionWithWhiteBorder(sheet, exc.getRowIndex() - 1, exc.getColIndex() + 1, centerCellStyle, exc.getName(), dimTip);
                            }
                        }
                    }
                    sheet.setColumnWidth(exc.getColIndex() + 1, exc.getName().getBytes().length * 180);
                }
            } else if (row.getRowNum() == 3) {
                for (ExcelCellInfo info : excelCellInfos) {
                    this.addCellRegion(sheet, info.getRowIndex(), info.getColIndex() + 1, centerCellStyle, info.getName());
                }
                // Adds the tick dropdown to rows 4 to 99999 over output columns 4 to size+3, e.g.
                // columns 4 to 6 for three leaf headings, then freezes four columns and four rows.
                CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(4,99999, 4, excelCellInfos.size()+3);
                fillGouCombo(sheet,cellRangeAddressList);
                sheet.createFreezePane(4, 4);
            }
        }
    }

    /**
     * Like addCellRegion with tips, but the base cell first gets white border colours on its
     * existing style, before the given style and value are applied.
     */
    private Cell addCellRegionWithWhiteBorder(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle, String cellValue, String tips) {
        Cell cell = this.addCellRegionWithWhiteBorder(sheet, rowIndex, colIndex, cellStyle, cellValue);
        if (HRStringUtils.isNotEmpty(tips)) {
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            Comment comment = drawing.createCellComment(new XSSFClientAnchor(10, 10, 0, 0, (short)colIndex, rowIndex, (short)(colIndex + 4), rowIndex + 6));
            XSSFRichTextString xssRichTextString = new XSSFRichTextString(tips);
            this.originalFont = this.book.createFont();
            this.originalFont.setFontHeightInPoints((short)12);
            xssRichTextString.applyFont(this.originalFont);
            comment.setString(xssRichTextString);
            cell.setCellComment(comment);
        }
        Optional.ofNullable(cellValue).ifPresent((cv) -> {
            if (cv.length() > THRESHOLD) {
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }

    /**
     * Gets or creates the cell, then applies a non-null style and the value cut to THRESHOLD
     * characters; null arguments are skipped.
     */
    private Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle, String cellValue) {
        Cell cell = this.addCellRegion(sheet, rowIndex, colIndex);
        Optional.ofNullable(cellStyle).ifPresent(cell::setCellStyle);
        Optional.ofNullable(cellValue).ifPresent((cv) -> {
            if (cv.length() > THRESHOLD) {
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }
    /**
     * 初始化功能对象的excel信息
     */
    private void initRoleFuncHeader(ParsedRow row, XSSFSheet sheet, String sheetKey) {
        // Rebuilds header rows 0 to 3 of the function sheet with header-center2, configured here
        // with bold 12-point text, centring and white borders. Row 2 merges the error header over
        // rows 2 and 3 and spreads its first heading over nine columns with a tip. Row 3 writes
        // the fixed headings below source column 9 and adds one formula column per role.
        if ("importRoleFunc".equals(sheetKey) && row.getRowNum() < 4) {
            List<ExcelCellInfo> excelCellInfos = headerTb.get(sheetKey, row.getRowNum());
            if (CollectionUtils.isEmpty(excelCellInfos)) {
                return;
            }
            XSSFCellStyle centerCellStyle = (XSSFCellStyle) this.styles1.getTitleStyle("header-center2");
            centerCellStyle.setBorderBottom(BorderStyle.THIN);
            centerCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
            centerCellStyle.setBorderTop(BorderStyle.THIN);
            centerCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
            centerCellStyle.setBorderRight(BorderStyle.THIN);
            centerCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
            centerCellStyle.setBorderLeft(BorderStyle.THIN);
            centerCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
            centerCellStyle.setAlignment(HorizontalAlignment.CENTER);
            org.apache.poi.ss.usermodel.Font headerCellFont = centerCellStyle.getFont();
            headerCellFont.setBold(true);
            headerCellFont.setFontHeightInPoints((short) 12);
            CellStyle mustCellStyle = this.styles1.getTitleMustInputStyle();
            mustCellStyle.setAlignment(HorizontalAlignment.CENTER);
            if (row.getRowNum() == 0) {
                this.addCellRegionWithWhiteBorder(sheet, 0, 0, this.styles1.getTitleStyle(), excelCellInfos.get(0).getName());
            } else if (row.getRowNum() == 1) {
                for (ExcelCellInfo info : excelCellInfos) {
                    this.addCellRegion(sheet, info.getRowIndex(), info.getColIndex() + 1).setCellValue(info.getName());
                }
            } else if (row.getRowNum() == 2) {
                this.addMergedRegionWithWhiteBorder(sheet, row.getRowNum(), row.getRowNum() + 1, 0, 0, mustCellStyle, this.errCellValue);
                sheet.setColumnWidth(1, this.errCellValue.getBytes().length * 120);
                String tip = ResManager.loadKDString("灰色列是系统数据，请勿修改", "PermImportRoleFailedSheetHandler_1", "hrmp-hrcs-formplugin");
                ExcelCellInfo excelCellInfo = excelCellInfos.get(0);
                // The first heading spans output columns col+1 to col+9, e.g. source column 0
                // covers columns 1 to 9.
                this.addMergedRegionWithWhiteBorder(sheet, excelCellInfo.getRowIndex(), excelCellInfo.getRowIndex(), excelCellInfo.getColIndex() + 1, excelCellInfo.getColIndex() + 9, centerCellStyle, excelCellInfo.getName(), tip);
            } else if (row.getRowNum() == 3) {
                for (ExcelCellInfo info : excelCellInfos) {
                    if (info.getColIndex() < 9) {
                        this.addCellRegion(sheet, info.getRowIndex(), info.getColIndex() + 1, centerCellStyle, info.getName());
                    }
                }
                String roleSheetName = ResManager.loadKDString("角色基本信息", "PermSheetHelper_91", "hrmp-hrcs-formplugin");
                // Quotes the sheet name for a formula reference, doubling any apostrophe as Excel
                // syntax requires.
                String roleSheetRef = "'" + roleSheetName.replace("'", "''") + "'";
                int index = 1;
                // Runs 300 times, with i from 7 to 306. Output columns 10 to 309, on rows 2 and 3,
                // reference cells B and C of role-sheet rows 6 to 305 and show blank when the
                // source cell is blank; e.g. i=7 fills column 10 with formulas on B6 and C6.
                for (int i = 6 + index; i < 306 + index; i++) {
                    Cell cell = addCellRegion(sheet, 2, i + 3);
                    cell.setCellType(CellType.STRING);
                    cell.setCellStyle(centerCellStyle);
                    String str = "IF(COUNTBLANK(" + roleSheetRef + "!B" + (i - index) + "),\"\",TRANSPOSE(" + roleSheetRef + "!B" + (i - index) + "))";
                    cell.setCellFormula(str);
                    Cell cell2 = addCellRegion(sheet, 3, i + 3);
                    cell2.setCellStyle(centerCellStyle);
                    cell2.setCellType(CellType.STRING);
                    String str2 = "IF(COUNTBLANK(" + roleSheetRef + "!C" + (i - index) + "),\"\",TRANSPOSE(" + roleSheetRef + "!C" + (i - index) + "))";
                    cell2.setCellFormula(str2);
                }
                // Tick dropdown over rows 5 to 100000 and output columns 10 to 309, the same
                // columns as the role formulas; the freeze keeps ten columns and four rows fixed.
                CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(4 + index, 99999 + index, 9 + index, 308 + index);
                fillGouCombo(sheet, cellRangeAddressList);
                sheet.createFreezePane(10, 4);
            }
        }
    }

    /**
     * 填充对号下拉框
     * @param sheet
     * @param cellRangeAddressList
     */
    private void fillGouCombo(Sheet sheet, CellRangeAddressList cellRangeAddressList) {
        // Adds an explicit-list validation with the single tick item to the given range, so those
        // cells offer a one-value dropdown.
        String[] items = {"√"};

        DataValidationHelper helper = sheet.getDataValidationHelper(); //数据验证
        DataValidationConstraint dataScopeValueConstraint = helper.createExplicitListConstraint(items);
        DataValidation dataScopeDataValidation = helper.createValidation(dataScopeValueConstraint, cellRangeAddressList);
        sheet.addValidationData(dataScopeDataValidation);
    }

    /**
     * 初始化角色信息的excel信息
     */
    private void initRoleListHeader(ParsedRow row, XSSFSheet sheet, String sheetKey) {
        // Rebuilds header rows 0 to 3 of the role list, reading hasErrorCol first from the first
        // header cell of row 2. If headerTb has no row 2, nothing is built and hasErrorCol keeps
        // its previous value. Only this sheet sets the flag, so its value applies to sheets
        // handled later.
        if ("importRoleList".equals(sheetKey) && row.getRowNum() < 4) {
            List<ExcelCellInfo> excelCellInfos = headerTb.get(sheetKey, row.getRowNum());
            List<ExcelCellInfo> hasErrorCheck = headerTb.get(sheetKey, 2);
            if (CollectionUtils.isEmpty(hasErrorCheck)) {
                return;
            }
            this.hasErrorCol = hasErrorCheck.get(0).isHasErrorLine();
            CellStyle mustCellStyle = this.styles1.getTitleMustInputStyle();
            mustCellStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle cellStyle = this.styles1.getTitleStyle("header");
            cellStyle.setAlignment(HorizontalAlignment.CENTER);
            cellStyle.setWrapText(true);
            mustCellStyle.setWrapText(true);
            if (row.getRowNum() == 0) {
                this.addCellRegionWithWhiteBorder(sheet, 0, 0, this.styles1.getTitleStyle(), excelCellInfos.get(0).getName());
            } else if (row.getRowNum() == 1) {
                for (ExcelCellInfo info : excelCellInfos) {
                    // With an existing error column, row 1 keeps the source column; otherwise it
                    // moves one right.
                    this.addCellRegion(sheet, info.getRowIndex(), hasErrorCol?info.getColIndex():info.getColIndex() + 1).setCellValue(info.getName());
                }
            } else if (row.getRowNum() == 2) {
                // The error header and each column heading become three-row blocks over rows 2 to
                // 4, with starred names in the must-input style.
                this.addMergedRegionWithWhiteBorder(sheet, row.getRowNum(), row.getRowNum() + 2, 0, 0, mustCellStyle, this.errCellValue);
                sheet.setColumnWidth(1, this.errCellValue.getBytes().length * 120);
                for (ExcelCellInfo info : excelCellInfos) {
                    if (info.getName().contains("*")) {
                        this.addMergedRegionWithWhiteBorder(sheet, info.getRowIndex(), info.getRowIndex() + 2, info.getColIndex() + 1, info.getColIndex() + 1, mustCellStyle, info.getName());
                    } else {
                        this.addMergedRegionWithWhiteBorder(sheet, info.getRowIndex(), info.getRowIndex() + 2, info.getColIndex() + 1, info.getColIndex() + 1, cellStyle, info.getName());
                    }
                    sheet.setColumnWidth(info.getColIndex() + 3, info.getName().getBytes().length * 120);
                }
            }
        }
    }

    /**
     * @param sheet sheet
     * @param rowIndex 行
     * @param colIndex 列
     * @description： 表格初始化
     */
    private Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex) {
        // Gets or creates the row and cell, then changes the cell's current style to a new
        // 12-point font, vertical centring and left alignment. For a cell with no style of its
        // own, POI returns the workbook default style, so these settings apply to that shared
        // default. Each call also adds one font to the workbook.
        Row row = sheet.getRow(rowIndex);
        if (null == row) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(colIndex);
        if (null == cell) {
            cell = row.createCell(colIndex);
        }
        CellStyle cellstyle = cell.getCellStyle();
        this.originalFont = this.book.createFont();
        this.originalFont.setFontHeightInPoints((short)12);
        cellstyle.setFont(this.originalFont);
        cellstyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellstyle.setAlignment(HorizontalAlignment.LEFT);
        return cell;
    }

    /**
     * Sets white border colours on the cell's current style; only the colours change, not the
     * border style.
     */
    private Cell addCellRegionWithWhiteBorder(Sheet sheet, int rowIndex, int colIndex) {
        Cell cell = this.addCellRegion(sheet, rowIndex, colIndex);
        cell.getCellStyle().setTopBorderColor(IndexedColors.WHITE.getIndex());
        cell.getCellStyle().setRightBorderColor(IndexedColors.WHITE.getIndex());
        cell.getCellStyle().setBottomBorderColor(IndexedColors.WHITE.getIndex());
        cell.getCellStyle().setLeftBorderColor(IndexedColors.WHITE.getIndex());
        return cell;
    }

    /**
     * 方法简单描述： 使用私有方法 addCellRegionWithWhiteBorder
     */
    private Cell addCellRegionWithWhiteBorder(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle, String cellValue) {
        // The white border colours go to the cell's prior style; a non-null cellStyle then
        // replaces that style.
        Cell cell = this.addCellRegionWithWhiteBorder(sheet, rowIndex, colIndex);
        Optional.ofNullable(cellStyle).ifPresent(cell::setCellStyle);
        Optional.ofNullable(cellValue).ifPresent((cv) -> {
            if (cv.length() > THRESHOLD) {
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }
    /**
     * Writes a source cell on the current row at the same column index, since countIndex adds one
     * and this subtracts it (column 3 stays 3); used when the source already has an error column.
     */
    private void putRoleListSheet(XSSFSheet sheet,  Map.Entry<Integer,String> entry) {
        CellStyle commonCellStyle = this.styles1.getTextStyle("body-common1");
        commonCellStyle.setWrapText(false);
        int currRowNum = currentRow.getRowNum();
        int cellIndex = countIndex(entry.getKey()) - 1;
        XSSFCell sxssfCell = getRow(sheet, currRowNum).createCell(cellIndex);
        sxssfCell.setCellStyle(commonCellStyle);
        sxssfCell.setCellValue(entry.getValue());
    }
    /**
     * Writes a source cell one column right on the current row, e.g. column 3 to 4, leaving column
     * 0 for the error message.
     */
    private void putSXSSFSheet(XSSFSheet sheet,  Map.Entry<Integer,String> entry) {
        CellStyle commonCellStyle = this.styles1.getTextStyle("body-common1");
        commonCellStyle.setWrapText(false);
        int currRowNum = currentRow.getRowNum();
        int cellIndex = countIndex(entry.getKey());
        XSSFCell sxssfCell = getRow(sheet, currRowNum).createCell(cellIndex);
        sxssfCell.setCellStyle(commonCellStyle);
        sxssfCell.setCellValue(entry.getValue());
    }
    /**
     * Writes a buffered cell at column key+1 on the given row, so the -1 used for error cells
     * lands in column 0; red cells use the cached red style and others the body style.
     */
    private void putDimSheet(XSSFSheet sheet,  Integer key, String value, Integer currRowNum, boolean isRed, JSONObject styleObj) {
        CellStyle commonCellStyle = this.styles1.getTextStyle("body-common1");
        commonCellStyle.setWrapText(false);
        int cellIndex = countIndex(key);
        XSSFCell sxssfCell = getRow(sheet, currRowNum).createCell(cellIndex);
        if(isRed){
            sxssfCell.setCellStyle(getCellStyle(styleObj));
        }else{
            sxssfCell.setCellStyle(commonCellStyle);
        }
        sxssfCell.setCellValue(value);
    }

    /**
     * 构造功能行sheet
     * @param sheet
     * @param entry
     * @param row
     */
    private void putRoleFuncSheet(XSSFSheet sheet,  Map.Entry<Integer,String> entry, ParsedRow row) {

        // Source layout without an error column: column 4 holds the entity number and column 8 the
        // dimensions. When any listed dimension is among the entity's entries in dimMap, the cell
        // is written as rich text with those names in red; every other cell goes through
        // writeFuncErrExcel. Both paths write one row below and one column right of the source
        // cell.
        if(row.getRowNum() > 3){
            if(entry.getKey() == 8){
                String entityNum = row.getData().get(4);
                String dim = row.getData().get(8);
                List<String> list = dimMap.get(entityNum);
                if(isMustDim(dim, list)){
                    setMustDimColor(sheet, entry, dim, list, 1, 0);
                }else{
                    writeFuncErrExcel(sheet, entry);
                }
            }else {
                writeFuncErrExcel(sheet, entry);
            }
        }else{
            writeFuncErrExcel(sheet, entry);
        }
    }

    /**
     * Writes one row below and one column right of the source, e.g. row 6 column 2 to row 7 column
     * 3.
     */
    private void writeFuncErrExcel(XSSFSheet sheet, Map.Entry<Integer, String> entry) {
        CellStyle commonCellStyle = this.styles1.getTextStyle("body-common1");
        commonCellStyle.setWrapText(false);
        int currRowNum = currentRow.getRowNum() + 1;
        int cellIndex = countIndex(entry.getKey());
        XSSFCell sxssfCell = getRow(sheet, currRowNum).createCell(cellIndex);
        sxssfCell.setCellStyle(commonCellStyle);
        sxssfCell.setCellValue(entry.getValue());
    }

    /**
     * 判断维度是否包含职能对应的维度
     *
     * @param dim     dim
     * @param dimList dim list
     * @return true or false
     */
    private boolean isMustDim(String dim, List<String> dimList) {
        // True when dim, split on commas if it has any, contains a name in dimList, e.g. "A,B"
        // against [B]. An empty dim or a null or empty list gives false, which covers entities
        // missing from dimMap.
        if (HRStringUtils.isEmpty(dim)) {
            return false;
        }
        if (CollectionUtils.isEmpty(dimList)) {
            return false;
        }
        if (dim.contains(",")) {
            String[] split = dim.split(",");
            for (String dm : split) {
                if(dimList.contains(dm)){
                    return true;
                }
            }
            return false;
        }
        return dimList.contains(dim);
    }


    /**
     * 功能权限
     * @param sheet
     * @param entry
     * @param row
     */
    private void putErrorRoleFuncSheet(XSSFSheet sheet, Map.Entry<Integer, String> entry, ParsedRow row) {
        // Same check for a source that already has an error column, so entity and dimensions sit
        // one column further right at 5 and 9; cells stay at their source row and column.
        if (row.getRowNum() > 3) {
            if(entry.getKey() == 9){
                String entityNum = row.getData().get(5);
                String dim = row.getData().get(9);
                List<String> list = dimMap.get(entityNum);
                if (isMustDim(dim, list)) {
                    setMustDimColor(sheet, entry, dim, list, 0, 1);
                }else{
                    setFieldExcel(sheet, entry);
                }
            }else {
                setFieldExcel(sheet, entry);
            }
        }else{
            setFieldExcel(sheet, entry);
        }
    }

    /**
     * Keeps the source position: countIndex(key-1) equals key, on the current row.
     */
    private void setFieldExcel(XSSFSheet sheet, Map.Entry<Integer, String> entry) {
        CellStyle commonCellStyle = this.styles1.getTextStyle("body-common1");
        commonCellStyle.setWrapText(false);
        int currRowNum = currentRow.getRowNum();
        int cellIndex = countIndex(entry.getKey() - 1);
        XSSFCell sxssfCell = getRow(sheet, currRowNum).createCell(cellIndex);
        sxssfCell.setCellStyle(commonCellStyle);
        sxssfCell.setCellValue(entry.getValue());
    }

    /**
     * Writes dim as rich text with a red 12-point font over each matching name. idx moves the row
     * and step the column: (1, 0) gives row+1 and column key+1, while (0, 1) gives the source
     * cell. For "org,post" with only post listed, characters 4 to 8 turn red; positions come from
     * indexOf, so a repeated name colours its first occurrence.
     */
    private void setMustDimColor(XSSFSheet sheet, Map.Entry<Integer, String> entry, String dim, List<String> entityDimList, int idx, int step) {
        Font originalFont = book.createFont();
        originalFont.setFontHeightInPoints((short)12);
        originalFont.setColor(Font.COLOR_RED);
        XSSFRichTextString richTextString = new XSSFRichTextString(dim);
        if (dim.contains(",")) {
            String[] split = dim.split(",");
            for (String dm : split) {
                if(entityDimList.contains(dm)){
                    richTextString.applyFont(dim.indexOf(dm), dim.indexOf(dm) + dm.length(), originalFont);
                }
            }
        }else{
            richTextString.applyFont(0,dim.length(),originalFont);
        }
        int currRowNum = currentRow.getRowNum() + idx;
        int cellIndex = countIndex(entry.getKey() - step);
        XSSFCell sxssfCell = getRow(sheet, currRowNum).createCell(cellIndex);
        sxssfCell.setCellValue(richTextString);
    }
    /**
     * Returns index plus one; the increment only changes the local copy.
     */
    private int countIndex(int index){
        return ++index;
    }
    /**
     * Returns the sheet row, creating it when absent, so callers can always create cells on it.
     */
    public  XSSFRow getRow(XSSFSheet sheet, int intdexRow) {
        XSSFRow row = sheet.getRow(intdexRow);
        //如果为空则往sheet创建一行
        if (row == null)
            row = sheet.createRow(intdexRow);
        return row;
    }

    @Override
    public void handleDataValidation(Set<CellValidation> set) {

    }

    @Override
    public void handleSheetComments(Map<String, CommentsTable> map) {

    }

    /**
     * Each call records the current sheet if it is a role template and a row has been handled,
     * then writes the buffered dimension and data-range rows for that sheet. Once five distinct
     * names are recorded, the workbook is serialised, cached as a temp file and uploaded as an
     * attachment, and its full URL goes into urlMap under allErrUrl. Any failure becomes a
     * KDBizException.
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // The name is trimmed for this check, while sheetSet stores the untrimmed name.
        boolean isContains = this.permRoleInitImportService.containsValue(getSheetName().trim());
        if(currentRow != null && isContains){
            sheetSet.add(getSheetName());
            writeDimMsg();
            writeDimDataRangeMsg();
        }
        this.setInterrupt(false);
        // Counting is by distinct name, so the report is produced on the call that brings in the
        // fifth template sheet.
        if(sheetSet.size() == 5){
            this.setInterrupt(true);
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                book.write(os);
                byte[] data = os.toByteArray();
                TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
                String fileName = null;
                // The regex removes the listed ASCII and full-width punctuation, line breaks and
                // spaces from the formatted name.
                fileName = String.format(
                        ResManager.loadKDString("全量报告_%1$s", "PermImportFailedSheetHandler_2", "hrmp-hrcs-formplugin"),
                        this.impFileName).replaceAll("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]", "");
                // The temp copy is kept for 120*60 = 7200 in the cache's time unit; its stream
                // feeds the upload below.
                String url = tempFile.saveAsUrl(fileName, data, 120 * 60);
                RequestContext rc = RequestContext.getOrCreate();
                // A random UUID after the form id keeps paths distinct when the same form is
                // exported more than once.
                String path =
                        FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), this.ctx.getAppId(),
                                this.ctx.getBillFormId() + UUID.randomUUID().toString(), fileName);
                FileService service = FileServiceFactory.getAttachmentFileService();
                url = service.upload(new FileItem(fileName, path, tempFile.getInputStream(url)));
                this.urlMap.put("allErrUrl", UrlService.getAttachmentFullUrl(url));
            } catch (Exception exp) {
                // A KDBizException keeps its own message; any other exception gets a generic
                // localized message, with the cause attached.
                throw new KDBizException(exp,
                        new ErrorCode("",
                                exp instanceof KDBizException ? exp.getMessage()
                                        : ResManager.loadKDString("错误数据文件生成失败，请查日志分析",
                                        "PermImportFailedSheetHandler_4",
                                        "hrmp-hbp-formplugin")));
            }finally {
                // Runs after every export attempt. The workbook is closed and released and the
                // sheet map cleared, so a later handleRow would start a new workbook.
                try {
                    if(book != null){
                        this.book.close();
                    }
                } catch (IOException e) {
                    LOG.error(e);
                }
                this.ctx = null;
                this.sheets.clear();
                this.book = null;
            }
        }

    }

    /**
     * 数据范围错误信息
     */
    private void writeDimDataRangeMsg() {
        // Runs only when the last handled row belongs to the data-range sheet. Each missing-entry
        // message from lackMsgMap becomes a red row. Entries without a row number go to the row
        // after the last parsed one; if that row is taken, the entry is inserted there and
        // existing rows shift down through checkRpLine. Then every buffered row is written.
        String sheetKey = PermRoleTemplateFieldMap.getRoleTemplateSheetName(currentRow.getSheetName());
        if("importRoleDataRange".equals(sheetKey)){
            XSSFSheet sheet = sheets.get(sheetKey);
            List<RowData> rowDataList = rowDtMap.get(sheetKey);
            if(CollectionUtils.isEmpty(rowDataList)){
                rowDataList = Lists.newArrayListWithExpectedSize(16);
                rowDtMap.put(sheetKey,rowDataList);
            }
            DataRangeInitValidateBO dimErrMsgBO = validateBo.getDataRangeInitValidateBO();
            if(Objects.nonNull(dimErrMsgBO)){
                Map<DimAndDataRangeBaseModel, String> lackMsgMap = dimErrMsgBO.getLackMsgMap();
                if(lackMsgMap != null){
                    for(Map.Entry<DimAndDataRangeBaseModel,String> entry: lackMsgMap.entrySet()){
                        String errorVal = entry.getValue();
                        DimAndDataRangeBaseModel key = entry.getKey();
                        List<ExcelCellInfo> ls = Lists.newArrayListWithExpectedSize(4);
                        if(Objects.isNull(key.getRowNum())){
                            int rowNum = currentRow.getRowNum() + 1;
                            // For two entries without row numbers after last row 9, the first
                            // takes row 10; the second finds 10 taken, is inserted at 10 and
                            // pushes the first to 11.
                            if(rowDataList.stream().noneMatch(it -> it.getRowNum() == rowNum)){
                                initDimRowDt(errorVal, key, ls);
                                RowData rowData = new RowData();
                                rowData.setRowNum(currentRow.getRowNum() + 1);
                                rowData.setColList(ls);
                                rowDataList.add(rowData);
                            }else{
                                key.setRowNum(rowNum);
                                checkRpLine(rowDataList, errorVal, key, ls);
                            }
                        }else{
                            checkRpLine(rowDataList, errorVal, key, ls);
                        }
                    }
                }
            }
            JSONObject styleObj = new JSONObject();
            styleObj.put(COLOR, IndexedColors.RED.getIndex());
            // Row numbers come from each RowData, so cells follow any shifts made above.
            for(RowData rd:rowDataList){
                for(ExcelCellInfo in: rd.getColList()){
                    putDimSheet(sheet, in.getColIndex() ,in.getValue(), rd.getRowNum(),in.isRed(),styleObj);
                }
            }
        }
    }

    /**
     * Places a new red row at key's row number. If that number is free the row is simply added;
     * otherwise every buffered row at or after it moves down by one first, e.g. rows 5, 6, 7 with
     * key row 6 become 5, 7, 8 and the new row takes 6.
     */
    private void checkRpLine(List<RowData> rowDataList, String errorVal, DimAndDataRangeBaseModel key, List<ExcelCellInfo> ls) {
        Optional<RowData> any = rowDataList.stream().filter(it -> it.getRowNum() == key.getRowNum()).findAny();
        if(!any.isPresent()){
            initDimRowDt(errorVal, key, ls);
            RowData rowData = new RowData();
            rowData.setRowNum(key.getRowNum());
            rowData.setColList(ls);
            rowDataList.add(rowData);
        }else{
            RowData rowData = any.get();
            // Rows are removed and re-added at the end, so the list is no longer in row order;
            // writing depends only on each row's number.
            List<RowData> collect = rowDataList.stream().filter(it -> it.getRowNum() >= rowData.getRowNum()).collect(Collectors.toList());
            rowDataList.removeIf(it -> it.getRowNum() >= rowData.getRowNum());
            collect.forEach(it -> {
                it.setRowNum(it.getRowNum() + 1);
            });
            rowDataList.addAll(collect);
            initDimRowDt(errorVal, key, ls);
            RowData newData = new RowData();
            newData.setRowNum(key.getRowNum());
            newData.setColList(ls);
            rowDataList.add(newData);
        }
    }

    /**
     * 角色关联维度错误
     */
    private void writeDimMsg() {
        // Same procedure as writeDimDataRangeMsg, applied to the dimension sheet with the
        // missing-entry messages of the dimension validation object; it runs only when the last
        // handled row belongs to that sheet.
        String sheetKey = PermRoleTemplateFieldMap.getRoleTemplateSheetName(currentRow.getSheetName());
        if("importRoleDim".equals(sheetKey)){
            XSSFSheet sheet = sheets.get(sheetKey);
            DimInitValidateBO dimErrMsgBO = validateBo.getDimErrMsgBO();
            List<RowData> rowDataList = rowDtMap.get(sheetKey);
            if(CollectionUtils.isEmpty(rowDataList)){
                rowDataList = Lists.newArrayListWithExpectedSize(16);
                rowDtMap.put(sheetKey,rowDataList);
            }
            if(Objects.nonNull(dimErrMsgBO)){
                Map<DimAndDataRangeBaseModel, String> lackMsgMap = dimErrMsgBO.getLackMsgMap();
                if(lackMsgMap != null){
                    for(Map.Entry<DimAndDataRangeBaseModel,String> entry: lackMsgMap.entrySet()){
                        String errorVal = entry.getValue();
                        DimAndDataRangeBaseModel key = entry.getKey();
                        List<ExcelCellInfo> ls = Lists.newArrayListWithExpectedSize(4);
                        if(Objects.isNull(key.getRowNum())){
                            int rowNum = currentRow.getRowNum() + 1;
                            if(rowDataList.stream().noneMatch(it -> it.getRowNum() == rowNum)){
                                initDimRowDt(errorVal, key, ls);
                                RowData rowData = new RowData();
                                rowData.setRowNum(currentRow.getRowNum() + 1);
                                rowData.setColList(ls);
                                rowDataList.add(rowData);
                            }else{
                                key.setRowNum(rowNum);
                                checkRpLine(rowDataList, errorVal, key, ls);
                            }
                        }else{
                            checkRpLine(rowDataList, errorVal, key, ls);
                        }
                    }
                }
            }
            JSONObject styleObj = new JSONObject();
            styleObj.put(COLOR, IndexedColors.RED.getIndex());
            for(RowData rd:rowDataList){
                for(ExcelCellInfo in: rd.getColList()){
                    putDimSheet(sheet, in.getColIndex() ,in.getValue(), rd.getRowNum(),in.isRed(),styleObj);
                }
            }
        }
    }

    /**
     * Builds the four red cells of an inserted row. The error message sits at column -1, which
     * putDimSheet writes to column 0; role number, role name and function name sit at 0 to 2 and
     * are written to columns 1 to 3. The row index recorded here does not decide placement; the
     * RowData row number does.
     */
    private void initDimRowDt(String errorVal, DimAndDataRangeBaseModel key, List<ExcelCellInfo> ls) {
        ExcelCellInfo error = new ExcelCellInfo();
        error.setRowIndex(currentRow.getRowNum());
        error.setColIndex(-1);
        error.setValue(errorVal);
        error.setRed(true);
        ls.add(error);
        ExcelCellInfo roleNum = new ExcelCellInfo();
        roleNum.setRowIndex(currentRow.getRowNum());
        roleNum.setColIndex(0);
        roleNum.setValue(key.getRoleNumber());
        roleNum.setRed(true);
        ls.add(roleNum);
        ExcelCellInfo roleName = new ExcelCellInfo();
        roleName.setRowIndex(currentRow.getRowNum());
        roleName.setColIndex(1);
        roleName.setValue(key.getRoleName());
        roleName.setRed(true);
        ls.add(roleName);
        ExcelCellInfo buCaFuncName = new ExcelCellInfo();
        buCaFuncName.setRowIndex(currentRow.getRowNum());
        buCaFuncName.setColIndex(2);
        buCaFuncName.setValue(key.getBuCaFuncName());
        buCaFuncName.setRed(true);
        ls.add(buCaFuncName);
    }

    private void setRoleRange() {
    }

}
