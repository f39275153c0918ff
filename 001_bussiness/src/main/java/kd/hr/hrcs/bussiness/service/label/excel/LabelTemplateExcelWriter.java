/*
 * Generates the label-data import workbook. addDecSheet writes a sheet listing the label's values.
 * addDataSheet builds a data sheet whose columns come from the label object's configured fields
 * and whose rows come from a paged report query. addDataSheetByFail writes a sheet that echoes
 * submitted rows with their import messages. All sheets share one streaming workbook and one set
 * of named styles prepared by the constructor. In the data sheet, addDataHead must run before
 * addDataBody because it fills the column, field-set and tree-node maps that getContext and
 * handleData read. writeFile stores the file and disposes the workbook, so it must be called last.
 */
package kd.hr.hrcs.bussiness.service.label.excel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.labelandreport.ComplexObjTransferUtil;
import kd.hr.hrcs.bussiness.service.label.ConvertFieldService;
import kd.hr.hrcs.bussiness.service.label.LabelDataService;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.common.constants.label.LabelConstants;
import kd.hr.hrcs.common.constants.label.LblStrategyConstants;
import kd.hr.hrcs.common.model.label.LabelDataMulFieldParam;
import kd.hr.hrcs.common.model.label.LabelExcelMulFieldBo;
import kd.hr.hrcs.common.model.label.LabelExcelMulFieldRowBo;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * @Description: 标签数据导入模板ExcelWriter
 * @see LabelConstants
 * @see LblStrategyConstants
 */
public class LabelTemplateExcelWriter extends ExcelWriter implements LabelConstants, LblStrategyConstants {

    private static final Log LOGGER = LogFactory.getLog(LabelTemplateExcelWriter.class);
    /**
     * Base unit for column widths: single-value columns get 15 times it (4050) and entry or
     * one-to-many columns get 58 times it (15660).
     */
    private static final int COL_WIDTH_NUM = 270;
    /**
     * Named style registry built over wb; the constructor adjusts styles that the sheet builders
     * later fetch by the same names.
     */
    protected ExportSheetStyle styles;
    /**
     * 12-point font created once; the three-argument addCellRegion sets it on the style of every
     * cell it touches.
     */
    protected final Font originalFont;
    /**
     * Next free data row, shared across all result pages; it starts at 2 because row 0 holds
     * hidden field keys and row 1 holds display names. It grows only when a new data id appears.
     */
    int rowNum = 2;
    /**
     * Maps each data id to the sheet row it was first written to, so later query records with the
     * same id are merged into that row instead of opening a new one.
     */
    Map<Object, Integer> idMap;
    private LabelDataService labelDataService;
    /**
     * Request parameters; this class reads "labelobject", "label", "importFilter" and
     * "labelObjFilter" from it, each cast to String.
     */
    private final Map<String, Object> map;
    /**
     * Control data of the label object; "fieldTreeNode" and "entityNodes" are read from it.
     */
    private Map<String, Object> controlData;
    /**
     * Configured field rows; each supplies manualentitynumberalias, manualfieldnumber and
     * manualfieldname, and their order fixes the column order of the data sheets.
     */
    private DynamicObjectCollection entry;
    /**
     * Column key to column index; keys are a main field number, an entry number, a one-to-many
     * entity alias, or "alias.field" for other related fields.
     */
    private Map<String, Integer> fieldKeyColMap;
    /**
     * Entry numbers of the main entity that already have a column, so several fields of one entry
     * share a single column.
     */
    Set<String> entryKeySet;
    /**
     * Entry numbers of related entities that already have a column.
     */
    Set<String> relEntryKeySet;
    /**
     * One-to-many entity aliases that already have a column; all fields of such an entity go into
     * that one column.
     */
    Set<String> relEntityKeySet;
    /**
     * Field nodes keyed by field alias and entry nodes keyed by entry number, filled by
     * addFieldTreeNodeMap.
     */
    Map<String, FieldTreeNode> fieldTreeNodeMap;
    /**
     * Result of labelDataService.addId in getContext, handed on to the multi-value handlers.
     */
    Map<String, String> idKeyMap;
    /**
     * Aliases of fields written straight into their own column by handleMainField.
     */
    Set<String> mainFieldSet;
    /**
     * 主实体分录字段集合
     * key:分录key
     */
    Map<String, Set<String>> mainEntryFieldMap;
    /**
     * 关联一对多实体全路径字段集合
     * @see LabelTemplateExcelWriter#relEntryFieldMap
     */
    Map<String, Set<String>> relFieldMap;
    /**
     * 关联分录全路径字段集合
     * @see LabelTemplateExcelWriter#relFieldMap
     */
    Map<String, Set<String>> relEntryFieldMap;

    public LabelTemplateExcelWriter(Map<String, Object> map) {
        this.map = map;
        // loadParam reads this.map, so the map must be assigned first.
        loadParam();
        // A window of -1 turns off automatic row flushing, and sheets are created on the
        // underlying XSSF workbook anyway, so any row stays reachable; handleData depends on this
        // when it appends to rows written by an earlier page.
        wb = new SXSSFWorkbook(-1);
        wb.setCompressTempFiles(true);
        this.styles = new ExportSheetStyle(wb, null);

        this.originalFont = wb.createFont();
        originalFont.setFontHeightInPoints((short) 12);

        // Title style becomes bold red 12-point text; addDecSheet uses it for the merged
        // instruction cell.
        XSSFCellStyle tipsCellStyle = (XSSFCellStyle) styles.getTitleStyle();
        Font tipsFont = styles.getRedFont();
        tipsFont.setBold(true);
        tipsFont.setFontHeightInPoints((short) 12);
        tipsCellStyle.setFont(tipsFont);

        // Header style for ordinary column titles: fixed fill color, thin white borders, bold
        // 12-point font.
        XSSFCellStyle headerCellStyle = (XSSFCellStyle) styles.getTitleStyle("header");
        headerCellStyle.setFillForegroundColor(new XSSFColor(new java.awt.Color(197, 217, 241), null));
        headerCellStyle.setBorderTop(BorderStyle.THIN);
        headerCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderRight(BorderStyle.THIN);
        headerCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        Font headerCellFont = headerCellStyle.getFont();
        headerCellFont.setBold(true);
        headerCellFont.setFontHeightInPoints((short) 12);

        // Must-input header variant with the same fill and borders but a red bold font; it marks
        // the data ID column.
        XSSFCellStyle headerMustInputCellStyle = (XSSFCellStyle) styles.getTitleMustInputStyle();
        headerMustInputCellStyle.setFillForegroundColor(new XSSFColor(new java.awt.Color(197, 217, 241), null));
        headerMustInputCellStyle.setBorderTop(BorderStyle.THIN);
        headerMustInputCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerMustInputCellStyle.setBorderRight(BorderStyle.THIN);
        headerMustInputCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerMustInputCellStyle.setBorderBottom(BorderStyle.THIN);
        headerMustInputCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerMustInputCellStyle.setBorderLeft(BorderStyle.THIN);
        headerMustInputCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        Font headerMustInputFont = headerMustInputCellStyle.getFont();
        headerMustInputFont.setBold(true);
        headerMustInputFont.setFontHeightInPoints((short) 12);
        headerMustInputFont.setColor(IndexedColors.RED.getIndex());

        // Centered variant of the header style, with the same fill, borders and font.
        XSSFCellStyle headerCenterCellStyle = (XSSFCellStyle) styles.getTitleStyle("header-center");
        headerCenterCellStyle.setFillForegroundColor(new XSSFColor(new java.awt.Color(197, 217, 241), null));
        headerCenterCellStyle.setBorderTop(BorderStyle.THIN);
        headerCenterCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderRight(BorderStyle.THIN);
        headerCenterCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCenterCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCenterCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setAlignment(HorizontalAlignment.CENTER);
        Font headerCenterCellFont = headerCenterCellStyle.getFont();
        headerCenterCellFont.setBold(true);
        headerCenterCellFont.setFontHeightInPoints((short) 12);

        // Default body style: 12-point font and thin grey borders; data cells use it.
        org.apache.poi.ss.usermodel.CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        commonCellStyle1.setFont(originalFont);
        // 设置边框颜色;
        commonCellStyle1.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // 设置边框样式
        commonCellStyle1.setBorderTop(BorderStyle.THIN);
        commonCellStyle1.setBorderRight(BorderStyle.THIN);
        commonCellStyle1.setBorderBottom(BorderStyle.THIN);
        commonCellStyle1.setBorderLeft(BorderStyle.THIN);

        // Body style with the red font, used for import messages in column 0 of the result sheet.
        org.apache.poi.ss.usermodel.CellStyle commonCellStyle2 = styles.getTextStyle("body-common2");
        commonCellStyle2.setFont(styles.getRedFont());
        // 设置边框颜色;
        commonCellStyle2.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle2.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle2.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle2.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // 设置边框样式
        commonCellStyle2.setBorderTop(BorderStyle.THIN);
        commonCellStyle2.setBorderRight(BorderStyle.THIN);
        commonCellStyle2.setBorderBottom(BorderStyle.THIN);
        commonCellStyle2.setBorderLeft(BorderStyle.THIN);
    }

    private void loadParam() {
        // A non-numeric value throws NumberFormatException, and a non-String value throws
        // ClassCastException, so construction fails before any workbook is created.
        long lblObjId = Long.parseLong((String) map.get("labelobject"));
        labelDataService = new LabelDataService(lblObjId, false);
        entry = labelDataService.getEntry();
        controlData = labelDataService.getControlData();
    }

    public Font getOriginalFont() {
        return originalFont;
    }

    /**
     * Serializes the workbook in memory, saves it to the temp file cache under fileName plus
     * ".xlsx", and returns the URL the cache gives back. The finally block disposes and closes the
     * workbook even when saving fails, so no sheet can be added afterwards.
     */
    public String writeFile(String fileName) throws IOException {
        try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
            wb.write(outStream);
            outStream.flush();
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray())) {
                // For fileName "labels" the cached name becomes "labels.xlsx".
                fileName = (fileName += ".xlsx");
                // 文件保存至缓存
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
            }
        } finally {
            wb.dispose();
            wb.close();
        }
    }

    /**
     * Builds the instruction sheet: merged instructions in row 0, a caption in row 1, column
     * titles in row 2, then one row per value of the label named by map "label", with its name in
     * column 0 and its description in column 1.
     */
    public void addDecSheet(String sheetName) {
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        CellStyle titleStyle = styles.getTitleStyle();
        titleStyle.setWrapText(true);
        // Row 0, columns 0 to 1 are merged so the multi-line instructions span both columns; wrap
        // text lets the embedded "\n" breaks show.
        addMergedRegionWithWhiteBorder(sheet, 0, 0, 0, 1, titleStyle,
                ResManager.loadKDString("1、“数据ID”和“标签值”列不允许删除、不允许调整位置\n"
                    + "2、“标签值”列仅支持输入标签值名称，多个标签值以英文逗号“, ”间隔\n"
                    + "3、带星号（*）的字段为必录字段。",
                        "LabelTemplateExcelWriter_0", "hrmp-hrcs-business", new Object[] {}));
        // Row 0 exists here because the merge helper created its cells.
        XSSFRow row1 = sheet.getRow(0);
        row1.setHeight((short) 1340);
        org.apache.poi.ss.usermodel.CellStyle bodyStyle = styles.getTextStyle("body-common1");
        String content = ResManager.loadKDString("以下为可用标签值：", "LabelTemplateExcelWriter_1", "hrmp-hrcs-business", new Object[]{});
        addCellRegion(sheet, 1, 0, bodyStyle, content);


        CellStyle cellStyle = styles.getTitleStyle("header");
        content = ResManager.loadKDString("标签值", "LabelPlugin_10", "hrmp-hrcs-business", new Object[]{});
        addCellRegion(sheet, 2, 0, cellStyle, content);
        content = ResManager.loadKDString("标签值释义", "LabelPlugin_11", "hrmp-hrcs-business", new Object[]{});
        addCellRegion(sheet, 2, 1, cellStyle, content);
        sheet.setColumnWidth(0, 5120);
        sheet.setColumnWidth(1, 32512);

        LabelServiceHelper serviceHelper = new LabelServiceHelper();
        DynamicObject label = serviceHelper.getLabel(Long.parseLong((String) map.get("label")));
        DynamicObjectCollection entryEntityLabelValue = label.getDynamicObjectCollection("entryentitylabelvalue");
        // Label values start below the three fixed rows; for example, three values fill rows 3, 4
        // and 5.
        int row = 3;
        for (DynamicObject dynamicObject : entryEntityLabelValue) {
            String labelValue = dynamicObject.getString("labelvalue");
            String labelValueDesc = dynamicObject.getString("labelvaluedesc");
            addCellRegion(sheet, row, 0, bodyStyle, labelValue);
            addCellRegion(sheet, row, 1, bodyStyle, labelValueDesc);
            row++;
        }

    }

    /**
     * Rebuilds the data layout with one extra leading column. Column 0 holds the import messages,
     * column 1 the data ID, column 2 the label value, and field columns start at 3. dataList
     * supplies the submitted cell values, and logMap supplies the messages per row.
     */
    public void addDataSheetByFail(String sheetName, List<Map<Integer, String>> dataList, Map<Integer, List<ImportLogger.ImportLog>> logMap) {
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        CellStyle cellStyleBody = styles.getTextStyle("body-common1");
        addCellRegion(sheet, 1, 0, cellStyleBody, ResManager.loadKDString("导入结果", "LabelTemplateExcelWriter_6", "hrmp-hrcs-business"));
        CellStyle titleMustInputStyle = styles.getTitleMustInputStyle();
        // Row 0 keeps the machine keys ("id", "value", field keys) and is hidden later; row 1
        // shows the localized titles.
        addCellRegion(sheet, 0, 1).setCellValue("id");
        addCellRegion(sheet, 1, 1, titleMustInputStyle, ResManager.loadKDString("*数据ID", "LabelTemplateExcelWriter_2", "hrmp-hrcs-business"));
        addCellRegion(sheet, 0, 2).setCellValue("value");
        addCellRegion(sheet, 1, 2, titleMustInputStyle, ResManager.loadKDString("标签值", "LabelTemplateExcelWriter_3", "hrmp-hrcs-business"));

        List<FieldTreeNode> fieldTreeNodeList = (List<FieldTreeNode>) controlData.get("fieldTreeNode");
        // The expected size is only a capacity hint for the map; the map holds every field and
        // entry node of the tree.
        fieldTreeNodeMap = Maps.newHashMapWithExpectedSize(80000);
        addFieldTreeNodeMap(fieldTreeNodeList, fieldTreeNodeMap);
        entryKeySet = Sets.newHashSetWithExpectedSize(fieldTreeNodeMap.size());
        relEntryKeySet = Sets.newHashSetWithExpectedSize(fieldTreeNodeMap.size());
        relEntityKeySet = Sets.newHashSetWithExpectedSize(fieldTreeNodeMap.size());
        List<JoinEntityCommonBo> joinEntityCommonBoList = (List<JoinEntityCommonBo>) controlData.get("entityNodes");
        // Collects the one-to-many related entities with their display names; each of them gets
        // one combined column.
        Map<String, String> oneToNEntityMap = Maps.newHashMapWithExpectedSize(joinEntityCommonBoList.size());

        String mainEntityAlias = null;
        for (JoinEntityCommonBo joinEntityCommonBo : joinEntityCommonBoList) {
            if (HRStringUtils.equals("main", joinEntityCommonBo.getType())) {
                mainEntityAlias = joinEntityCommonBo.getEntityAlias();
            }
            EntityRelationCommonBo entityRelation = joinEntityCommonBo.getEntityRelation();
            // 关系类型"2"为一对多
            if (entityRelation != null && "2".equals(entityRelation.getRelationType())) {
                oneToNEntityMap.put(joinEntityCommonBo.getEntityAlias(), entityRelation.getDisplayName().getLocaleValue());
            }
        }
        CellStyle cellStyle = styles.getTitleStyle("header");
        // Starts at 3 rather than 2 because column 0 is taken by the import result.
        int col = 3;
        // Same column rules as addDataHead, but without widths or lookup maps, since this sheet
        // only echoes submitted values.
        for (DynamicObject row : entry) {
            String entityNumber = row.getString("manualentitynumberalias");
            String fieldNumber = row.getString("manualfieldnumber");
            if (HRStringUtils.equals(mainEntityAlias, entityNumber)) {
                // Main-entity fields are looked up by their bare field number; a field missing
                // from the tree yields null and the next call throws.
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(fieldNumber);
                if (fieldTreeNode.getEntryField()) {
                    if (entryKeySet.add(fieldTreeNode.getEntryNumber())) {
                        // 填充列头entry-key
                        addCellRegion(sheet, 0, col).setCellValue(fieldTreeNode.getEntryNumber());
                        // 填充列头entry-name
                        String displayName = fieldTreeNodeMap.get(fieldTreeNode.getEntryNumber()).getName().getLocaleValue();
                        addCellRegion(sheet, 1, col, cellStyle, displayName);
                        col += 1;
                    }
                } else {
                    // 填充列头entry-key
                    addCellRegion(sheet, 0, col).setCellValue(fieldNumber);
                    // 填充标头entry-name
                    String displayName = row.getString("manualfieldname");
                    addCellRegion(sheet, 1, col, cellStyle, displayName);
                    col += 1;
                }
            } else {
                // Related-entity fields are keyed as "alias.field" in the tree map.
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(entityNumber + "." + fieldNumber);
                if (fieldTreeNode.getEntryField()) {
                    if (relEntryKeySet.add(fieldTreeNode.getEntryNumber())) {
                        addCellRegion(sheet, 0, col).setCellValue(fieldTreeNode.getEntryNumber());
                        String displayName = fieldTreeNodeMap.get(fieldTreeNode.getEntryNumber()).getName().getLocaleValue();
                        addCellRegion(sheet, 1, col, cellStyle, displayName);
                        col += 1;
                    }
                } else {
                    // A non-empty name means the alias is one-to-many, so it gets one column per
                    // entity rather than one per field.
                    String entityName = oneToNEntityMap.get(entityNumber);
                    if (!HRStringUtils.isEmpty(entityName)) {
                        if (!fieldTreeNode.getEntryField() && relEntityKeySet.add(entityNumber)) {
                            addCellRegion(sheet, 0, col).setCellValue(entityNumber);
                            addCellRegion(sheet, 1, col, cellStyle, entityName);
                            col += 1;
                        }
                    } else {
                        // Related fields that are neither entry fields nor one-to-many get their
                        // own "alias.field" column.
                        if (fieldTreeNode.getField()) {
                            fieldNumber = entityNumber + "." + fieldNumber;
                            addCellRegion(sheet, 0, col).setCellValue(fieldNumber);
                            String displayName = row.getString("manualfieldname");
                            addCellRegion(sheet, 1, col, cellStyle, displayName);
                            col += 1;
                        }
                    }
                }
            }
        }
        // 隐藏第一行
        getRow(sheet, 0).getCTRow().setHidden(true);

        // This local counter starts at row 2 and leaves the rowNum field untouched; each dataMap
        // key is used directly as the column index of its value.
        int rowNum = 2;
        for (Map<Integer, String> dataMap : dataList) {
            for (Map.Entry<Integer, String> entry : dataMap.entrySet()) {
                addCellRegion(sheet, rowNum, entry.getKey(), cellStyleBody, entry.getValue());
            }
            rowNum++;
        }

        CellStyle cellStyleBody2 = styles.getTextStyle("body-common2");

        // Each logMap key is used as a sheet row index; its messages are joined with a newline
        // after each, so two messages "a" and "b" become "a\nb\n" in column 0.
        for (Map.Entry<Integer, List<ImportLogger.ImportLog>> entry : logMap.entrySet()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (ImportLogger.ImportLog importLog : entry.getValue()) {
                stringBuilder.append(importLog.msg).append("\n");
            }
            addCellRegion(sheet, entry.getKey(), 0, cellStyleBody2, stringBuilder.toString());
        }

    }

    /**
     * Head must be built before the body, because the body's query and cell placement read the
     * maps the head fills.
     */
    public void addDataSheet(String sheetName) {
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);

        addDataHead(sheet);

        addDataBody(sheet);
    }

    /**
     * Writes the two header rows and, along the way, fills fieldKeyColMap, the field sets and the
     * entry maps. Columns 0 and 1 are fixed as id and value, and fields start at column 2. For
     * example, a main field "name" goes to column 2; two fields of main entry "e1" share column 3;
     * all fields of a one-to-many alias "r" share column 4; and a one-to-one field "s.f" goes to
     * column 5.
     */
    private void addDataHead(XSSFSheet sheet) {
        CellStyle titleMustInputStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");
        addCellRegion(sheet, 0, 0).setCellValue("id");
        addCellRegion(sheet, 1, 0, titleMustInputStyle, ResManager.loadKDString("*数据ID", "LabelTemplateExcelWriter_2", "hrmp-hrcs-business"));
        sheet.setColumnWidth(0, COL_WIDTH_NUM * 15);
        addCellRegion(sheet, 0, 1).setCellValue("value");
        addCellRegion(sheet, 1, 1, cellStyle, ResManager.loadKDString("标签值", "LabelTemplateExcelWriter_3", "hrmp-hrcs-business"));
        sheet.setColumnWidth(1, COL_WIDTH_NUM * 15);


        List<JoinEntityCommonBo> joinEntityCommonBoList = (List<JoinEntityCommonBo>) controlData.get("entityNodes");
        Map<String, String> oneToNEntityMap = Maps.newHashMapWithExpectedSize(joinEntityCommonBoList.size());

        String mainEntityAlias = null;
        for (JoinEntityCommonBo joinEntityCommonBo : joinEntityCommonBoList) {
            if (HRStringUtils.equals("main", joinEntityCommonBo.getType())) {
                mainEntityAlias = joinEntityCommonBo.getEntityAlias();
            }
            EntityRelationCommonBo entityRelation = joinEntityCommonBo.getEntityRelation();
            if (entityRelation != null && "2".equals(entityRelation.getRelationType())) {
                oneToNEntityMap.put(joinEntityCommonBo.getEntityAlias(), entityRelation.getDisplayName().getLocaleValue());
            }
        }

        List<FieldTreeNode> fieldTreeNodeList = (List<FieldTreeNode>) controlData.get("fieldTreeNode");
        // Rebuilt on each call, so these maps describe only the sheet built last.
        fieldTreeNodeMap = Maps.newHashMapWithExpectedSize(80000);
        addFieldTreeNodeMap(fieldTreeNodeList, fieldTreeNodeMap);
        fieldKeyColMap = Maps.newHashMapWithExpectedSize(entry.size());
        entryKeySet = Sets.newHashSetWithExpectedSize(fieldTreeNodeMap.size());
        relEntryKeySet = Sets.newHashSetWithExpectedSize(fieldTreeNodeMap.size());
        relEntityKeySet = Sets.newHashSetWithExpectedSize(fieldTreeNodeMap.size());
        mainEntryFieldMap = Maps.newHashMapWithExpectedSize(fieldTreeNodeMap.size());
        relFieldMap = Maps.newHashMapWithExpectedSize(fieldTreeNodeMap.size());
        relEntryFieldMap = Maps.newHashMapWithExpectedSize(fieldTreeNodeMap.size());
        mainFieldSet = Sets.newHashSetWithExpectedSize(fieldTreeNodeMap.size());
        int col = 2;
        for (DynamicObject row : entry) {
            String entityNumber = row.getString("manualentitynumberalias");
            String fieldNumber = row.getString("manualfieldnumber");
            if (HRStringUtils.equals(mainEntityAlias, entityNumber)) {
                // Field nodes are stored under their alias, so the alias added to mainFieldSet
                // below equals the fieldNumber key put into fieldKeyColMap; handleMainField relies
                // on that match.
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(fieldNumber);
                if (fieldTreeNode.getEntryField()) {
                    if (entryKeySet.add(fieldTreeNode.getEntryNumber())) {
                        // 填充列头entry-key
                        addCellRegion(sheet, 0, col).setCellValue(fieldTreeNode.getEntryNumber());
                        // 填充列头entry-name
                        String displayName = fieldTreeNodeMap.get(fieldTreeNode.getEntryNumber()).getName().getLocaleValue();
                        addCellRegion(sheet, 1, col, cellStyle, displayName);
                        // 设置列宽
                        sheet.setColumnWidth(col, COL_WIDTH_NUM * 58);
                        fieldKeyColMap.put(fieldTreeNode.getEntryNumber(), col);
                        col += 1;
                    }
                    // Every field of the entry is recorded, even when its column already exists,
                    // so the handlers know which values belong in that entry's cell.
                    Set<String> mainEntryFieldSet = mainEntryFieldMap.getOrDefault(fieldTreeNode.getEntryNumber(),
                            Sets.newHashSetWithExpectedSize(entry.size()));
                    mainEntryFieldSet.add(fieldTreeNode.getFieldAlias());
                    mainEntryFieldMap.put(fieldTreeNode.getEntryNumber(), mainEntryFieldSet);
                } else {
                    // 填充列头entry-key
                    addCellRegion(sheet, 0, col).setCellValue(fieldNumber);
                    // 填充标头entry-name
                    String displayName = row.getString("manualfieldname");
                    addCellRegion(sheet, 1, col, cellStyle, displayName);
                    // 设置列宽
                    sheet.setColumnWidth(col, COL_WIDTH_NUM * 15);
                    fieldKeyColMap.put(fieldNumber, col);
                    mainFieldSet.add(fieldTreeNode.getFieldAlias());
                    col += 1;
                }
            } else {
                // Related fields are keyed as "alias.field", the same form getContext uses for
                // query field aliases.
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(entityNumber + "." + fieldNumber);
                if (fieldTreeNode.getEntryField()) {
                    String entryNumber = fieldTreeNode.getEntryNumber();
                    // The field set is recorded before the column check, so repeat fields of a
                    // related entry are kept while no second column is opened.
                    Set<String> relEntryFieldSet = relEntryFieldMap.getOrDefault(entryNumber,
                            Sets.newHashSetWithExpectedSize(entry.size()));
                    relEntryFieldSet.add(fieldTreeNode.getFieldAlias());
                    relEntryFieldMap.put(entryNumber, relEntryFieldSet);
                    if (relEntryKeySet.add(fieldTreeNode.getEntryNumber())) {
                        addCellRegion(sheet, 0, col).setCellValue(entryNumber);
                        String displayName = fieldTreeNodeMap.get(fieldTreeNode.getEntryNumber()).getName().getLocaleValue();
                        addCellRegion(sheet, 1, col, cellStyle, displayName);
                        sheet.setColumnWidth(col, COL_WIDTH_NUM * 58);
                        fieldKeyColMap.put(entryNumber, col);
                        col += 1;
                    }
                } else {
                    // A non-empty name marks a one-to-many entity, whose fields are collected into
                    // relFieldMap under the alias column.
                    String entityName = oneToNEntityMap.get(entityNumber);
                    if (!HRStringUtils.isEmpty(entityName)) {
                        if (!fieldTreeNode.getEntryField() && relEntityKeySet.add(entityNumber)) {
                            addCellRegion(sheet, 0, col).setCellValue(entityNumber);
                            addCellRegion(sheet, 1, col, cellStyle, entityName);
                            sheet.setColumnWidth(col, COL_WIDTH_NUM * 58);
                            fieldKeyColMap.put(entityNumber, col);
                            col += 1;
                        }
                        if (fieldTreeNode.getField()) {
                            Set<String> relFieldSet = relFieldMap.getOrDefault(entityNumber,
                                    Sets.newHashSetWithExpectedSize(entry.size()));
                            relFieldSet.add(fieldTreeNode.getFieldAlias());
                            relFieldMap.put(entityNumber, relFieldSet);
                        }
                    } else {
                        // The stored key and the alias added to mainFieldSet are both
                        // "alias.field", so handleMainField writes these related single-value
                        // fields like main fields.
                        if (fieldTreeNode.getField()) {
                            fieldNumber = entityNumber + "." + fieldNumber;
                            addCellRegion(sheet, 0, col).setCellValue(fieldNumber);
                            String displayName = row.getString("manualfieldname");
                            addCellRegion(sheet, 1, col, cellStyle, displayName);
                            sheet.setColumnWidth(col, COL_WIDTH_NUM * 15);
                            fieldKeyColMap.put(fieldNumber, col);
                            mainFieldSet.add(fieldTreeNode.getFieldAlias());
                            col += 1;
                        }
                    }
                }
            }
        }
        // 隐藏第一行
        getRow(sheet, 0).getCTRow().setHidden(true);
    }

    /**
     * Counts the matching records, then fetches them in pages of 100000 and writes each page
     * through handleData. With 250000 records, queryMap is called with (0, 100000), (100000,
     * 200000) and (200000, 300000). Every written data row then gets the same height.
     */
    private void addDataBody(XSSFSheet sheet) {
        // getContext reads fieldTreeNodeMap, so it only works after addDataHead has filled that
        // map.
        HRComplexObjContext context = getContext();
        context.setAlgoXDetailOptimize(false);
        ReportQueryService reportQueryService = new ReportQueryService(context);
        // 查询数据行数
        long dataCount = reportQueryService.queryDataCount(-1, -1);
        // The count is narrowed to int only to size the id map.
        this.idMap = Maps.newHashMapWithExpectedSize((int) dataCount);
        LOGGER.info("addDataBody-dataCount:{}", dataCount);
        InteServiceImpl service = new InteServiceImpl();
        // Date values are formatted with the current user's date format.
        String dateFormat = service.getDateFormat(RequestContext.get().getCurrUserId());
        int pageSize = 100000;
        for (int i = 0; i < dataCount; i += pageSize) {
            // 查询数据
            List<Map<String, Object>> dataList = reportQueryService.queryMap(i, i + pageSize);
            handleData(sheet, dataList, dateFormat);
        }
        // Rows 2 up to rowNum minus 1 are exactly the rows handleData opened, so getRow never
        // returns null here.
        for (int i = 2; i < rowNum; i++) {
            sheet.getRow(i).setHeight((short) 1350);
        }

    }

    /**
     * Writes one page of query records. A record whose id is new opens a row with the id and its
     * single-value fields; a record with a known id only adds to its earlier row. Multi-value
     * content is gathered in mulFieldMap, keyed by row and then by column key, and is written in
     * one pass at the end.
     */
    private void handleData(XSSFSheet sheet, List<Map<String, Object>> dataList, String dateFormat) {
        CellStyle cellStyle = styles.getTextStyle("body-common1");

        Map<Integer, Map<String, LabelExcelMulFieldBo>> mulFieldMap = Maps.newHashMapWithExpectedSize(dataList.size());
        for (Map<String, Object> dataMap : dataList) {
            Object dataId = dataMap.get("id");
            // The same id can come back in several records, one per related or entry row, or even
            // in a later page.
            Integer lastRowNum = this.idMap.get(dataId);
            if (lastRowNum == null) {
                idMap.put(dataId, rowNum);
                // Column 0 receives the id text; every record must carry a non-null "id".
                addCellRegion(sheet, rowNum, 0, cellStyle, dataId.toString());

                // 将主实体单值字段填充
                handleMainField(sheet, cellStyle, rowNum, dataMap, dateFormat);

                // The main-entity entry pass runs first, then related entities, then related
                // entries; each adds to mulFieldMap under this row.
                LabelDataMulFieldParam labelDataMulFieldParam = new LabelDataMulFieldParam(mulFieldMap, rowNum, dataMap, dateFormat, relFieldMap,
                        mainEntryFieldMap, idKeyMap, relEntryFieldMap, relEntityKeySet, fieldTreeNodeMap, entryKeySet, relEntryKeySet);
                // 将主实体多值字段填充
                labelDataService.handleMulFieldMap(labelDataMulFieldParam, true);
                // 将关联实体字段填充
                labelDataService.handleRelEntityField(labelDataMulFieldParam);
                // false selects the related-entry pass of the same handler.
                labelDataService.handleMulFieldMap(labelDataMulFieldParam, false);
                rowNum++;
            } else {
                // Points the handlers at the row first opened for this id, so values from repeated
                // records accumulate there.
                LabelDataMulFieldParam labelDataMulFieldParam = new LabelDataMulFieldParam(mulFieldMap, lastRowNum, dataMap, dateFormat, relFieldMap,
                        mainEntryFieldMap, idKeyMap, relEntryFieldMap, relEntityKeySet, fieldTreeNodeMap, entryKeySet, relEntryKeySet);
                labelDataService.handleMulFieldMap(labelDataMulFieldParam, true);
                labelDataService.handleRelEntityField(labelDataMulFieldParam);
                labelDataService.handleMulFieldMap(labelDataMulFieldParam, false);
            }
        }

        // Keys that the handlers put into mulFieldMap must be column keys registered by
        // addDataHead; the row exists because the id was written into it first.
        for (Map.Entry<Integer, Map<String, LabelExcelMulFieldBo>> entry : mulFieldMap.entrySet()) {
            Integer mulRowNum = entry.getKey();
            XSSFRow row = sheet.getRow(mulRowNum);
            Map<String, LabelExcelMulFieldBo> colContextMap = entry.getValue();
            for (Map.Entry<String, LabelExcelMulFieldBo> colContextEntry : colContextMap.entrySet()) {
                String key = colContextEntry.getKey();
                Integer mulColNum = fieldKeyColMap.get(key);
                XSSFCell cell = row.getCell(mulColNum);
                StringBuilder stringBuilder;
                // mulFieldMap is rebuilt for each page, so text already in the cell from an
                // earlier page is kept and the new lines are appended after it.
                if (cell != null) {
                    String stringCellValue = cell.getStringCellValue();
                    stringBuilder = new StringBuilder(stringCellValue);
                } else {
                    stringBuilder = new StringBuilder();
                }

                Map<Object, List<LabelExcelMulFieldRowBo>> rowBoMap = colContextEntry.getValue().getRowBoMap();
                for (Map.Entry<Object, List<LabelExcelMulFieldRowBo>> rowEntry : rowBoMap.entrySet()) {
                    for (LabelExcelMulFieldRowBo labelExcelMulFieldRowBo : rowEntry.getValue()) {
                        // Each gathered line ends with a newline, so two lines "x" and "y" give
                        // the cell "x\ny\n".
                        stringBuilder.append(labelExcelMulFieldRowBo.getContextBuilder().toString()).append("\n");
                    }
                }
                addCellRegion(sheet, mulRowNum, mulColNum, cellStyle, stringBuilder.toString());
            }
        }
    }

    /**
     * Writes each single-value field of the record into its column, turning the raw value into
     * text with LabelDataService.formatData and the user's date format.
     */
    private void handleMainField(XSSFSheet sheet, CellStyle cellStyle, int rowNum, Map<String, Object> dataMap, String dateFormat) {
        for (String mainField : mainFieldSet) {
            // 格式化数据
            String valueStr = LabelDataService.formatData(dataMap.get(mainField), dateFormat);
            Integer curCol = fieldKeyColMap.get(mainField);
            addCellRegion(sheet, rowNum, curCol, cellStyle, valueStr);
        }
    }

    /**
     * Builds the report query context from the label object's entity graph. It keeps only the
     * query fields that are configured in entry, collects the entity relations, and attaches the
     * optional filters. It also stores idKeyMap as a side effect for handleData.
     */
    private HRComplexObjContext getContext() {
        List<JoinEntityCommonBo> joinEntityCommonBoList = (List<JoinEntityCommonBo>) controlData.get("entityNodes");
        String mainEntityAlias = null;
        for (JoinEntityCommonBo joinEntityCommonBo : joinEntityCommonBoList) {
            if ("main".equals(joinEntityCommonBo.getType())) {
                mainEntityAlias = joinEntityCommonBo.getEntityAlias();
                break;
            }
        }
        // Keys use the same form as the column keys: a bare field number for the main entity and
        // "alias.field" for others.
        Set<String> keySet = Sets.newHashSetWithExpectedSize(entry.size());
        for (DynamicObject row : entry) {
            String entityNumber = row.getString("manualentitynumberalias");
            String fieldNumber = row.getString("manualfieldnumber");
            String key;
            // entityNumber is dereferenced here, so every configured row needs an entity alias.
            if (!entityNumber.equals(mainEntityAlias)) {
                key = entityNumber + "." + fieldNumber;
            } else {
                key = fieldNumber;
            }
            keySet.add(key);
        }
        List<FieldTreeNode> fieldTreeNodeList = (List<FieldTreeNode>) controlData.get("fieldTreeNode");
        List<QueryFieldCommonBo> queryFieldCommonBoList = Lists.newArrayListWithExpectedSize(fieldTreeNodeList.size());
        ConvertFieldService.convertToBO(queryFieldCommonBoList, fieldTreeNodeList);
        // Converted fields whose alias is not configured are dropped, so the query selects only
        // template columns.
        queryFieldCommonBoList.removeIf(qf -> !keySet.contains(qf.getFieldAlias()));

        // Uses fieldTreeNodeMap from addDataHead and may add id fields to the query list before
        // the context is built.
        idKeyMap = labelDataService.addId(fieldTreeNodeMap, queryFieldCommonBoList, mainEntityAlias);
        List<EntityRelationCommonBo> entityRelationCommonBoList = joinEntityCommonBoList.stream()
                .filter(joinEntityCommonBo -> joinEntityCommonBo.getEntityRelation() != null)
                .map(JoinEntityCommonBo::getEntityRelation).collect(Collectors.toList());

        // Both serialized filters are optional; when both exist they are combined with and, and
        // when neither exists null is passed instead of a filter list.
        String qFilterStr = (String) map.get("importFilter");
        QFilter qFilter = null;
        if (!HRStringUtils.isEmpty(qFilterStr)) {
            qFilter = QFilter.fromSerializedString(qFilterStr);
        }
        String lblObjQFilterStr = (String) map.get("labelObjFilter");
        if (!HRStringUtils.isEmpty(lblObjQFilterStr)) {
            if (qFilter != null) {
                qFilter.and(QFilter.fromSerializedString(lblObjQFilterStr));
            } else {
                qFilter = QFilter.fromSerializedString(lblObjQFilterStr);
            }
        }

        HRComplexObjContext hrComplexObjContext = ComplexObjTransferUtil.transferToComplexObjContext(joinEntityCommonBoList, queryFieldCommonBoList,
                entityRelationCommonBoList, qFilter == null ? null : Lists.newArrayList(qFilter));
        assert hrComplexObjContext != null;
        hrComplexObjContext.setTransferField(false);
        return hrComplexObjContext;
    }

    /**
     * 根据行号获取{@link XSSFRow}如果不存在则创建
     *
     * @param sheet 当前sheet
     * @param r     当前行
     * @return {@link XSSFRow}
     */
    private static XSSFRow getRow(XSSFSheet sheet, int r) {
        XSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * Walks the tree depth-first, registering field nodes by alias and entry nodes by number.
     * Nodes that are neither are not stored, but their children are still visited. A key seen
     * twice keeps the node visited last.
     */
    private static void addFieldTreeNodeMap(List<FieldTreeNode> fieldTreeNodeList, Map<String, FieldTreeNode> fieldTreeNodeMap) {
        for (FieldTreeNode treeNode : fieldTreeNodeList) {
            if (treeNode.getField()) {
                fieldTreeNodeMap.put(treeNode.getFieldAlias(), treeNode);
            } else if (treeNode.getEntry()) {
                fieldTreeNodeMap.put(treeNode.getNumber(), treeNode);
            }
            List<FieldTreeNode> children = treeNode.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }
            addFieldTreeNodeMap(children, fieldTreeNodeMap);
        }
    }

    /**
     * Creates or reuses the cell, applies the style when one is given, and writes the text when it
     * is non-null; a null value leaves the cell's old content in place.
     */
    private Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle, String cellValue) {
        Cell cell = addCellRegion(sheet, rowIndex, colIndex);
        Optional.ofNullable(cellStyle).ifPresent(cell::setCellStyle);
        Optional.ofNullable(cellValue).ifPresent(cv -> {
            // 单元格文本长度上限
            if (cv.length() > 32766) {
                cv = cv.substring(0, 32766);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }

    /**
     * Creates the row and cell on demand, so callers can write anywhere without checking first.
     */
    private Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex) {
        Row row = sheet.getRow(rowIndex);
        if (null == row)
            row = sheet.createRow(rowIndex);
        Cell cell = row.getCell(colIndex);
        if (null == cell)
            cell = row.createCell(colIndex);

        // This changes the style the cell currently carries, which can be shared with other cells,
        // so the font and alignment apply to every cell using that style.
        CellStyle cellstyle = cell.getCellStyle();
        cellstyle.setFont(getOriginalFont());
        cellstyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellstyle.setAlignment(HorizontalAlignment.LEFT);

        return cell;
    }

    /**
     * Merges the range, puts cellStyle on every cell in it and writes the value into the top-left
     * cell, which is the one a merged region displays.
     */
    protected Cell addMergedRegionWithWhiteBorder(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol, CellStyle cellStyle, String cellValue) {
        Cell cell = addMergeRegionWithWhiteBorder(sheet, firstRow, lastRow, firstCol, lastCol);
        for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
            for (int colIndex = firstCol; colIndex <= lastCol; colIndex++) {
                // Rows and cells are not null-checked here, so every cell of the range must
                // already exist once the merge helper returns.
                sheet.getRow(rowIndex).getCell(colIndex).setCellStyle(cellStyle);
            }
        }

        Optional.ofNullable(cellValue).ifPresent(cell::setCellValue);
        return cell;
    }

    /**
     * Sets thin white borders around the range, then registers the merge. The top-left cell is
     * returned for the caller to fill.
     */
    protected Cell addMergeRegionWithWhiteBorder(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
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
        // The border calls create the edge rows and cells they style, so the top-left cell exists
        // by this point.
        return sheet.getRow(firstRow).getCell(firstCol);
    }
}
