/*
 * Exports a stored permission-initialisation record as an Excel workbook with four sheets: user
 * roles, custom-role data rules, base-data ranges and field permissions. downloadRecordExcel
 * builds a writer, and the constructor creates a streaming workbook and configures the shared cell
 * styles by key. addExcelContent then loads the record by id and runs the four sheet builders in a
 * fixed order, and flush turns the workbook into a URL that the form view downloads. Each sheet
 * holds a remark in row 0, a hidden row 1 of field keys, header rows, and one body row per record
 * entry. When showErrorMsg is set, column 0 carries the error text and every other column shifts
 * right by errorColNum. When showAllRow is false, only entries with a non-empty error message are
 * written. The role sheet also derives its dimension columns from the record's dimension values,
 * sorting them so that the merged header titles and the body cell positions agree.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DimBean;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Each instance owns one workbook. An instance serves a single record, because every
 * addExcelContent call appends four sheets with fixed names, and the workbook rejects a second
 * sheet with a name it already contains.
 */
public class RecordExcelWriter  extends AbstractWriter {

    /**
     * Used only for the progress messages logged while the role sheet header is built.
     */
    private static final Log LOGGER = LogFactory.getLog(RecordExcelWriter.class);

    /**
     * 是否显示错误信息
     */
    private boolean showErrorMsg = false;
    /**
     * 是否显示全部条数
     */
    private boolean showAllRow = true;
    /**
     * 错误原因占用的列数
     */
    private int errorColNum = 0;

    /**
     * 组织维度类型
     */
    private static final String DIM_ORGTEAM_TYPE = "orgteam";

    /**
     * Style registry bound to this workbook. The constructor configures the title, must-input
     * title, "header", "header-center", "body-common1" and "body-redfont" styles, and the sheet
     * builders fetch them again by the same keys.
     */
    private ExportSheetStyle styles;
    /**
     * Plain 12-point font created in the constructor. It is set on the "body-common1" body style
     * and handed out through getOriginalFont.
     */
    private final Font originalFont;
    /**
     * Maps a column index to the largest header text length seen for that column, measured in
     * bytes. addUserRoleSheet replaces the map for each role sheet and turns it into column widths
     * at the end. The field is null until that assignment, so cacheColumnWidth may only run after
     * it.
     */
    private  Map<Integer, Integer> columnWidthMap;
    /**
     * 模板对应关系 实体编码和属性对应关系 如：“boid” -》 "组织内码"
     *
     * entityNumber -> (fieldId -> fieldName)
     */
    Map<String, Map<String, String>> entityFieldNameMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 下载初始化记录Excel
     * @param recordId 初始化记录Id
     * @param recordNumber 初始化记录编号
     * @param showErrorMsg 是否显示错误原因
     * @param showAllRow 是否显示全部记录
     */
    public static void downloadRecordExcel(Long recordId, String recordNumber, boolean showErrorMsg, boolean showAllRow, IFormView view) {
        // The constructor fixes both flags and the error column offset before any sheet exists, so
        // all four sheets share one column layout.
        RecordExcelWriter writer = new RecordExcelWriter(showErrorMsg, showAllRow);
        // Fills all four sheets, or throws KDBizException when no record matches the id; in that
        // case no file is produced.
        writer.addExcelContent(recordId);
        // The file name is the localised pattern with the record number substituted for its single
        // placeholder.
        String fileName = ResManager.loadKDString("用户权限_%s", "PermInitRecordList_2", "hrmp-hrcs-formplugin", recordNumber);
        // flush packages the workbook and returns a URL. view.download passes that URL to the
        // client.
        String excelUrl = writer.flush(fileName, 60 * 120);
        view.download(excelUrl);
    }

    /**
     * 根据实体编码和属性名称 获取属性的展示名
     * @param entityNumber 实体编码
     * @param propKey 字段编码
     * @return 字段展示名称
     */
    private String getEntityFieldName( final String entityNumber, final String propKey){
        // An empty entity number skips the metadata lookup entirely, so the raw property key is
        // shown as the field name.
        if( ObjectUtils.isEmpty(entityNumber)){
            return propKey;
        }

        // Field names are cached per entity number. Each entity's metadata is therefore parsed at
        // most once while rows of the same entity are written, except in the empty-map case below.
        Map<String, String> fieldMap = entityFieldNameMap.get(entityNumber);
        // MapUtils.isEmpty is true both for an absent entry and for a cached empty map. An entity
        // whose parse produced no fields is therefore parsed again on every call.
        if (MapUtils.isEmpty(fieldMap)) {
            // Resolves the entity's main type from the metadata cache. The query service turns
            // that type into a list of property maps, and each map is read by its "field_id" and
            // "field_name" keys.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
            // When two properties share a field_id, the merge function returns its second
            // argument, which is the later element's value despite the parameter names. For
            // example, entries (a, "X") and (a, "Y") yield a → "Y".
            fieldMap = (Map) customQuery.parseProperty(mainEntityType).stream().collect(Collectors.toMap(it -> it.get("field_id"), it -> it.get("field_name"), (newVal, oldVal) -> oldVal));
            entityFieldNameMap.put(entityNumber, fieldMap);
        }
        // A key that is absent from the entity's map, or that has an empty name, falls back to the
        // key itself. The cell therefore never stays blank just because a name lookup failed.
        String propName = fieldMap.get(propKey);
        if(HRStringUtils.isEmpty(propName)){
            propName = propKey;
        }
        return propName;
    }

    /**
     * Supplies the 12-point body font created in the constructor to the superclass, which declares
     * this method.
     */
    @Override
    public Font getOriginalFont() {
        return originalFont;
    }


    /**
     * Sets the layout flags and then prepares every style that the sheet builders will fetch by
     * key. Builders run only after construction, so each of them sees the configured styles.
     */
    public RecordExcelWriter(boolean showErrorMsg, boolean showAllRow) {
        this.showErrorMsg = showErrorMsg;
        this.showAllRow = showAllRow;
        // Reserving column 0 for the error reason pushes every data column one place to the right,
        // in all four sheets and in both the key row and the header row.
        if (showErrorMsg) {
            this.errorColNum = 1;
        }
        // A row window of -1 turns off automatic flushing in POI's streaming workbook, so all rows
        // stay in memory. The header code can then go back to rows 2 to 4 when it merges cells
        // across them. Temporary files are written compressed.
        wb = new SXSSFWorkbook(-1);
        wb.setCompressTempFiles(true);

        // 初始化样式
        styles = new ExportSheetStyle(wb, null);

        // 原始字体
        originalFont = wb.createFont();
        // 12 points matches the header fonts set below, so body and header text are the same size.
        originalFont.setFontHeightInPoints((short) 12);

        // 提示信息
        XSSFCellStyle tipsCellStyle = (XSSFCellStyle) styles.getTitleStyle();
        // The plain title style is used for the row 0 remark on three of the sheets; its font is
        // made bold at 12 points.
        Font tipsfont = tipsCellStyle.getFont();
        tipsfont.setBold(true);
        tipsfont.setFontHeightInPoints((short) 12);

        // 头部字段
        XSSFCellStyle headerCellStyle = (XSSFCellStyle) styles.getTitleStyle("header");
        // The "header" style gets a solid fill and thin white borders on all four sides, so
        // neighbouring header cells appear as one block.
        headerCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
        headerCellStyle.setBorderTop(BorderStyle.THIN);
        headerCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderRight(BorderStyle.THIN);
        headerCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        // Header text is bold and 12 points, matching the must-input variant configured next.
        Font headerCellFont = headerCellStyle.getFont();
        headerCellFont.setBold(true);
        headerCellFont.setFontHeightInPoints((short) 12);

        // 必填头部字段
        XSSFCellStyle headerMustInputCellStyle = (XSSFCellStyle) styles.getTitleMustInputStyle();
        // The must-input header repeats the header fill and borders but uses red text. It is used
        // for columns whose title starts with "*" and for the error reason column.
        headerMustInputCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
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
        // Red is the only difference from the plain header font, so required columns stand out
        // within the same block.
        headerMustInputFont.setColor(IndexedColors.RED.getIndex());

        // 居中头部字段
        XSSFCellStyle headerCenterCellStyle = (XSSFCellStyle) styles.getTitleStyle("header-center");
        // The centred variant is used only for the role-dimension group title, which may span
        // several merged columns.
        headerCenterCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
        headerCenterCellStyle.setBorderTop(BorderStyle.THIN);
        headerCenterCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderRight(BorderStyle.THIN);
        headerCenterCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCenterCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCenterCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        //设置HorizontalAlignment.CENTER，字段名使用HorizontalAlignment.LEFT在多列单元格中无法居中
        headerCenterCellStyle.setAlignment(HorizontalAlignment.CENTER);
        // Bold 12-point text keeps the centred group title consistent with the other header cells.
        Font headerCenterCellFont = headerCenterCellStyle.getFont();
        headerCenterCellFont.setBold(true);
        headerCenterCellFont.setFontHeightInPoints((short) 12);

        // 灰色边框样式
        CellStyle cmStyle = styles.getTextStyle("body-common1");
        // "body-common1" is the style for every ordinary body cell in all four sheets. It gets the
        // plain font and thin grey borders on all sides.
        cmStyle.setFont(originalFont);
        cmStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cmStyle.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cmStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cmStyle.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cmStyle.setBorderTop(BorderStyle.THIN);
        cmStyle.setBorderRight(BorderStyle.THIN);
        cmStyle.setBorderBottom(BorderStyle.THIN);
        cmStyle.setBorderLeft(BorderStyle.THIN);

        // 灰色边框，红色文字
        CellStyle redStyle = styles.getTextStyle("body-redfont");
        // "body-redfont" is the style for the error reason cells in column 0. It has the same grey
        // borders as the ordinary body cells.
        redStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        redStyle.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        redStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        redStyle.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        redStyle.setBorderTop(BorderStyle.THIN);
        redStyle.setBorderRight(BorderStyle.THIN);
        redStyle.setBorderBottom(BorderStyle.THIN);
        redStyle.setBorderLeft(BorderStyle.THIN);
        // A separate red font is created because changing originalFont would also turn the
        // ordinary body cells red, since they share that font object.
        Font font = wb.createFont();
        font.setFontHeightInPoints((short) 12);
        font.setColor(IndexedColors.RED.getIndex());
        redStyle.setFont(font);
    }
                                           

    /**
     * Entry point after construction. A record is loaded once, and its four entry collections feed
     * one sheet each.
     */
    public void addExcelContent(Long recordId) {
        HRBaseServiceHelper permInitRecordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        // Loads the record with the single filter id = recordId.
        DynamicObject recordDyna = permInitRecordHelper.loadDynamicObject(new QFilter("id", "=", recordId));
        // A missing record aborts before any sheet is created, so no partly filled workbook is
        // produced.
        if (recordDyna == null) {
            throw new KDBizException("PermInitRecord not exist. recordId=" + recordId);
        }

        // 填充用户角色Sheet
        addUserRoleSheet(recordDyna);
        // 填充自定义角色数据规则Sheet
        addUserDataRuleSheet(recordDyna);
        // 填充自定义角色基础资料数据范围Sheet
        addUserBaseDataRangeSheet(recordDyna);
        // 填充用户自定义角色字段权限Sheet
        addUserFieldSheet(recordDyna);
    }

    /**
     * Builds the user-role sheet: the remark in row 0, hidden keys in row 1, a three-row header in
     * rows 2 to 4, and data from row 5.
     */
    private void addUserRoleSheet(DynamicObject recordDyna) {
        // A fresh map per sheet keeps cached widths from leaking between workbooks or sheets. It
        // must be assigned here, before addUserRoleHeader calls cacheColumnWidth.
        this.columnWidthMap= new HashMap<>(16);
        String sheetName = ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin");
        SXSSFSheet sheet = this.wb.createSheet(sheetName);
        // The flag is read once and passed to both the header and the body. Both methods then
        // insert or omit the two validity-time columns together, which keeps the cells aligned
        // with their titles.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        // 查询出用户维度收集
        DynamicObjectCollection userDimEntryColl = recordDyna.getDynamicObjectCollection("userdimentry");
        // 收集角色控权维度
        Set<DimBean> dimBeanSet = Sets.newLinkedHashSetWithExpectedSize(16);
        // Dimensions are gathered from every entry, including entries the body later skips when
        // showAllRow is false. The dimension columns therefore do not depend on that filter.
        for (DynamicObject userDimEntry : userDimEntryColl) {
            DynamicObjectCollection dimValSubEntryColl = userDimEntry.getDynamicObjectCollection("userdimvalueentry");
            for (DynamicObject dimValDyna : dimValSubEntryColl) {
                // Each DimBean combines a dimension's id, number and name with its data source
                // type and org classify. The LinkedHashSet keeps one copy of beans that are equal
                // by DimBean equality, in first-seen order.
                DimBean dimBean = new DimBean(dimValDyna.getLong("dim_dimension.id"), dimValDyna.getString("dim_dimension.number"), dimValDyna.getString("dim_dimension.name"));
                dimBean.setDimType(dimValDyna.getString("dim_dimension.datasource"));
                dimBean.setOtClassifyId(dimValDyna.getLong("dim_otclassify.id"));
                dimBean.setOtClassifyName(dimValDyna.getString("dim_otclassify.name"));
                dimBeanSet.add(dimBean);
            }
        }

        // The set is copied into a list because Collections.sort needs a List. Its order then
        // becomes the left-to-right order of the dimension columns.
        List<DimBean> dimBeanList = Lists.newArrayList(dimBeanSet);
        // The sort puts all orgteam dimensions first. Among orgteam dimensions it orders by
        // dimension name and then by org classify id, so columns of one dimension sit next to
        // each other. All other dimensions follow, ordered by dimension number ignoring case.
        // The header's merged group titles and the body's column positions both depend on this
        // order.
        Collections.sort(dimBeanList, (o1, o2) -> {
            // 不是组织维度的始终放到后面 组织维度一定要放在前面
            if( HRStringUtils.equals(o1.getDimType(), DIM_ORGTEAM_TYPE) && !HRStringUtils.equals(o2.getDimType(), DIM_ORGTEAM_TYPE)){
                // An orgteam dimension sorts before any non-orgteam one. The org-title loop in the
                // header depends on this, because it starts at the first dimension column.
                return -1;
            }else if( !HRStringUtils.equals(o1.getDimType(), DIM_ORGTEAM_TYPE) && HRStringUtils.equals(o2.getDimType(), DIM_ORGTEAM_TYPE)){
                return 1;
            }else  if (HRStringUtils.equals(o1.getDimType(), DIM_ORGTEAM_TYPE) && HRStringUtils.equals(o2.getDimType(), DIM_ORGTEAM_TYPE)){
                // 同名组织维度需要聚合 同一维度内采用组织类型排序
                int dimNameCompare = StringUtils.compare(o1.getDimName(), o2.getDimName());
                if (dimNameCompare != 0) {
                    // Different names decide the order alone, which keeps all classifies of one
                    // dimension name next to each other.
                    return dimNameCompare;
                }
                // Under the same name, classifies are ordered by id. For example, OrgA with
                // classify 20 and OrgA with classify 10 become columns OrgA/10 and then OrgA/20.
                return o1.getOtClassifyId().compareTo(o2.getOtClassifyId());
            }

            // 其它类型的维度则 采用维度编码排序
            return o1.getDimNumber().compareToIgnoreCase(o2.getDimNumber());
        });

        // The header must run before the body. It stores each DimBean's column index, and
        // addUserRoleBody reads that index to place the dimension values.
        addUserRoleHeader(sheet, enableValidateTime,dimBeanList);

        // 其它行为角色
        addUserRoleBody(sheet, enableValidateTime, userDimEntryColl, dimBeanList);

        // 按缓存的表头内容长度设置列宽
        sheet.trackAllColumnsForAutoSizing();
        // POI column width is measured in 1/256 of a character, so a cached value of n gives about
        // n characters. For example, "*工号" is 7 bytes under a UTF-8 default charset, which gives
        // 1792 units. Only the fixed columns whose widths were cached are resized; the dimension
        // columns keep the default width.
        columnWidthMap.forEach((key, value) -> sheet.setColumnWidth(key,value.intValue()*256));

    }

    /**
     * Writes the header rows of the role sheet. It also records the column index on each DimBean,
     * and the body relies on those indexes.
     */
    private void addUserRoleHeader(SXSSFSheet sheet, boolean enableValidateTime,List<DimBean> dimBeanList) {
        // Marks the start of header construction in the log.
        LOGGER.info("Begin  addMemberRoleHeader.");
        // 第一行是注释
        String sheetRemark = ResManager.loadKDString("说明：1、页签名称不允许修改；2、标*的记录为必填项；3、不允许调整角色控权维度的顺序；4、鼠标移到标题行可查看字段录入要求", "PermSheetHelper_5", "hrmp-hrcs-formplugin");
        // The remark goes into cell (0,0) with a white border, above every column.
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), sheetRemark);

        // 第二行是实体Key
        LOGGER.info("Begin  addMemberRoleHeader 2.");
        // 空列可以不校验数据
        addCellRegion(sheet, 1, errorColNum).setCellValue("usernum");
        // Row 1 holds machine-readable column keys in the same positions as the visible titles in
        // row 2. Moving a title without moving its key would separate the two.
        addCellRegion(sheet, 1, errorColNum + 1).setCellValue("username");
        addCellRegion(sheet, 1, errorColNum + 2).setCellValue("orgnum");
        addCellRegion(sheet, 1, errorColNum + 3).setCellValue("orgname");
        addCellRegion(sheet, 1, errorColNum + 4).setCellValue("rolenum");
        addCellRegion(sheet, 1, errorColNum + 5).setCellValue("rolename");
        // Column positions after the six fixed key columns. For example, with an error column and
        // validity time enabled, the six keys occupy columns 1 to 6, starttime and endtime take 7
        // and 8, and datascope, butype and buorg take 9, 10 and 11.
        int secondRowCurColumnIndex = errorColNum + 6;
        if (enableValidateTime) {
            addCellRegion(sheet, 1, secondRowCurColumnIndex++).setCellValue("starttime");
            addCellRegion(sheet, 1, secondRowCurColumnIndex++).setCellValue("endtime");
        }
        // The three range columns move right by two when the time columns are present. The header
        // below and the body follow the same rule.
        addCellRegion(sheet, 1, secondRowCurColumnIndex++).setCellValue("datascope");
        addCellRegion(sheet, 1, secondRowCurColumnIndex++).setCellValue("butype");
        addCellRegion(sheet, 1, secondRowCurColumnIndex++).setCellValue("buorg");
        // 隐藏实体Key行
        getRow(sheet, 1).setHidden(true);

        // 第三行是页头
        LOGGER.info("Begin addMemberRoleHeader3.");
        // These three styles are fetched by the keys that the constructor configured.
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle  = styles.getTitleStyle("header");
        CellStyle centerCellStyle = styles.getTitleStyle("header-center");

        // 包含错误原因
        if (showErrorMsg) {
            // Each title cell is merged over rows 2 to 4, so the single-level columns stand as
            // tall as the three-level dimension header beside them.
            addMergedRegionWithWhiteBorder(sheet, 2, 4, 0, 0, mustCellStyle, ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_0", "hrmp-hrcs-formplugin"));
        }
        String content =  ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin");
        // Each fixed title is written and then its text length is cached. The final width of each
        // column therefore follows the title's length.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, errorColNum, errorColNum, mustCellStyle, content);
        this.cacheColumnWidth(errorColNum, content);

        content = ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, errorColNum + 1, errorColNum + 1, cellStyle, content);
        this.cacheColumnWidth(errorColNum + 1, content);

        content = ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, errorColNum + 2, errorColNum + 2, mustCellStyle, content);
        this.cacheColumnWidth(errorColNum + 2, content);

        content = ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, errorColNum + 3, errorColNum + 3, cellStyle, content);
        this.cacheColumnWidth(errorColNum + 3, content);

        content =  ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, errorColNum + 4, errorColNum + 4, mustCellStyle, content);
        this.cacheColumnWidth(errorColNum + 4, content);

        content = ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, errorColNum + 5, errorColNum + 5, cellStyle, content);
        this.cacheColumnWidth(errorColNum + 5, content);

        // This index must walk the same sequence as secondRowCurColumnIndex, so that each visible
        // title sits over its hidden key.
        int thirdRowCurColumnIndex = errorColNum + 6;
        if (enableValidateTime) {
            content =  ResManager.loadKDString("*有效开始时间", "PermSheetHelper_12", "hrmp-hrcs-formplugin");
            // The extra text is the input-requirement note that the remark row says appears when
            // hovering over a header cell. Here it lists the accepted date formats.
            addMergedRegionWithWhiteBorder(sheet, 2, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, mustCellStyle, content,
                    ResManager.loadKDString("有效期格式要求\nYYYY-MM-DD\nYYYY年MM月DD日\nYYYY/MM/DD", "PermSheetHelper_17", "hrmp-hrcs-formplugin"));
            this.cacheColumnWidth(thirdRowCurColumnIndex, content);
            ++thirdRowCurColumnIndex;
            content =  ResManager.loadKDString("*有效结束时间", "PermSheetHelper_13", "hrmp-hrcs-formplugin");
            addMergedRegionWithWhiteBorder(sheet, 2, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, mustCellStyle, content,
                    ResManager.loadKDString("有效期格式要求\nYYYY-MM-DD\nYYYY年MM月DD日\nYYYY/MM/DD", "PermSheetHelper_17", "hrmp-hrcs-formplugin"));
            this.cacheColumnWidth(thirdRowCurColumnIndex, content);
            ++thirdRowCurColumnIndex;
        }

        content =  ResManager.loadKDString("*数据范围属性", "PermSheetHelper_14", "hrmp-hrcs-formplugin");
        // The note explains that a downloaded value constrains the import. When the role has no
        // value, the note offers the two choices rendered by getCustomEnableStr.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, mustCellStyle, content,
                ResManager.loadKDString("如果下载的数据自带值，则表示角色只允许按当前值导入；\n如果下载的角色无值，则可选：与角色范围一致或自定义范围", "PermSheetHelper_18", "hrmp-hrcs-formplugin"));
        this.cacheColumnWidth(thirdRowCurColumnIndex, content);
        ++thirdRowCurColumnIndex;

        content =  ResManager.loadKDString("*职能类型", "PermSheetHelper_15", "hrmp-hrcs-formplugin");
        // The note lists every function type name from getFunctionTypeNames, one per line, after
        // the introductory text.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, mustCellStyle, content,
                ResManager.loadKDString("下载的角色自动识别职能类型。\n如果同一个角色有多行记录，则表示角色有多个不同的职能类型。\n职能类型包括：", "PermSheetHelper_98", "hrmp-hrcs-formplugin") + "\n"
                        + StringUtils.join(getFunctionTypeNames(), "\n"));
        this.cacheColumnWidth(thirdRowCurColumnIndex, content);
        ++thirdRowCurColumnIndex;

        content =  ResManager.loadKDString("业务组织范围", "PermSheetHelper_16", "hrmp-hrcs-formplugin");
        // This title uses the ordinary header style, because the column is required only for the
        // custom range, as its note states.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, cellStyle, content,
                ResManager.loadKDString("当【数据范围属性=自定义范围】时，业务组织范围必录", "PermSheetHelper_20", "hrmp-hrcs-formplugin"));
        this.cacheColumnWidth(thirdRowCurColumnIndex, content);
        ++thirdRowCurColumnIndex;

        // With no dimensions, the sheet ends after the fixed columns and no dimension group title
        // is written.
        if (CollectionUtils.isEmpty(dimBeanList)) {
            return;
        }
        // 角色控权维度
        String roleDimStr = ResManager.loadKDString("角色控权维度", "PermSheetHelper_46", "hrmp-hrcs-formplugin");
        String roleDimTips = ResManager.loadKDString("当【数据范围属性=自定义范围】时，必须设置标蓝区域的角色控权维度", "PermSheetHelper_22", "hrmp-hrcs-formplugin");
        // A single dimension gets a plain cell, because a merged region needs at least two cells.
        // More dimensions get one row-2 title merged across all of them; for example, four
        // dimensions starting at column 12 span columns 12 to 15.
        if (dimBeanList.size() == 1) {
            addCellRegionWithWhiteBorder(sheet, 2, thirdRowCurColumnIndex, centerCellStyle, roleDimStr, roleDimTips);
        } else {
            addMergedRegionWithWhiteBorder(sheet, 2, 2, thirdRowCurColumnIndex, thirdRowCurColumnIndex + dimBeanList.size() - 1, centerCellStyle, roleDimStr, roleDimTips);
        }

        // 设置组织标题
        Map<String, Integer> dimOtNumberMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // Row 3 titles are needed only for orgteam dimensions. Non-orgteam dimensions get a title
        // merged over rows 3 and 4 in the next loop instead.
        for (DimBean dimBean : dimBeanList) {
            if (!Objects.equals(dimBean.getDimType(), DIM_ORGTEAM_TYPE)) {
                continue;
            }
            // This counts orgteam dimensions per dimension name, in first-seen order. Row 3 then
            // gets one title spanning that many columns. The sort above keeps dimensions with the
            // same name contiguous in dimBeanList, so the span lines up with the row 4 columns.
            Integer otSize = dimOtNumberMap.get(dimBean.getDimName());
            // The first occurrence of a name starts its count at 1, and later ones increase it.
            // For example, OrgA, OrgA, OrgB gives {OrgA: 2, OrgB: 1}.
            if (otSize == null) {
                dimOtNumberMap.put(dimBean.getDimName(), 1);
            } else {
                dimOtNumberMap.put(dimBean.getDimName(), otSize + 1);
            }
        }

        // Org titles begin at the first dimension column. This placement is correct only because
        // the sort puts every orgteam dimension ahead of the rest.
        int otDimIndex = thirdRowCurColumnIndex;
        for (Map.Entry<String, Integer> entry : dimOtNumberMap.entrySet()) {
            // Names with several classifies are merged across that many columns; a single classify
            // gets one cell. Continuing the example from column 12, OrgA spans columns 12 and 13,
            // and OrgB sits at column 14.
            if (entry.getValue() > 1) {
                addMergedRegionWithWhiteBorder(sheet, 3, 3, otDimIndex, otDimIndex + entry.getValue() - 1 , cellStyle, entry.getKey());
            }else {
                addCellRegion(sheet,3,otDimIndex,cellStyle,entry.getKey());
            }
            // Moving by the count keeps the next title directly after the previous dimension's
            // classify columns.
            otDimIndex += entry.getValue();
        }

        // 在同一行显示效果更好 方便下面循环里面的使用
        for (DimBean dimBean : dimBeanList) {
            // An orgteam column shows its classify name in row 4, under the row 3 title shared by
            // its dimension name.
            if (Objects.equals(dimBean.getDimType(), DIM_ORGTEAM_TYPE)) {
                addCellRegion(sheet, 4, thirdRowCurColumnIndex, cellStyle, dimBean.getOtClassifyName());
            }else {
                // A non-orgteam dimension has no classify level, so its name fills rows 3 and 4 of
                // its column.
                addMergedRegionWithWhiteBorder(sheet, 3, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, cellStyle, dimBean.getDimName());

            }
            // 记录一下 第几个角色控制维度列
            dimBean.setColumnIndex(thirdRowCurColumnIndex);
            // Each DimBean gets the next column in sorted order. In the running example, OrgA/10,
            // OrgA/20, OrgB/5 and the other dimension receive columns 12, 13, 14 and 15.
            ++thirdRowCurColumnIndex;
        }

    }

    /**
     * Writes one row per user entry from row 5 onward. The dimension cells are placed at the
     * column indexes the header stored on each DimBean.
     */
    private void addUserRoleBody(SXSSFSheet sheet, boolean enableValidateTime, DynamicObjectCollection userDimEntryColl, List<DimBean> dimBeanList) {
        //收集所有的维度值列表
        Map<Long,List<String>> allDimValMap = Maps.newHashMapWithExpectedSize(16);
		// Values from all entries are grouped by dimension id. One structDimInfo call can then
		// resolve every display name, instead of one lookup per cell.
		for(DynamicObject userDimEntry:userDimEntryColl){
			DynamicObjectCollection dimValSubEntryColl = userDimEntry.getDynamicObjectCollection("userdimvalueentry");
			for(DynamicObject dimValDyna :dimValSubEntryColl){
				Long dimensionId = dimValDyna.getLong("dim_dimension.id");
				List<String> dimValList = allDimValMap.get(dimensionId);
				if(dimValList==null){
					dimValList = Lists.newArrayListWithExpectedSize(16);
					allDimValMap.put(dimensionId,dimValList);
				}
				// A value that appears under several entries is added once per occurrence.
				dimValList.add(dimValDyna.getString("dim_dimval"));
			}
		}
		// 将所有维度数据list转换为map结构，以便快速匹配展示名称
        Map<Long, Map<String, Pair<String, String>>> dimValNameResult = PermInitServiceHelper.structDimInfo(allDimValMap);

        // 默认从第六行开始
        int curRowIndex = 5;
        // One shared style object is used for every ordinary body cell.
        CellStyle commonStyle = this.styles.getTextStyle("body-common1");
        for (DynamicObject userDimEntry : userDimEntryColl) {
            //页面入参中，仅成功时不需要导出，其他情况都需要导出导出
            if (!showAllRow && HRStringUtils.isEmpty(userDimEntry.getString("dim_errormsg"))) {
                // With showAllRow false, only failed entries are exported. The row index does not
                // advance, so the exported rows stay contiguous.
                continue;
            }
            // 错误信息
            if (showErrorMsg) {
                // Column 0 receives the entry's error text in red. It is filled only when the
                // constructor reserved that column.
                XSSFCellStyle commonErrorStyle = (XSSFCellStyle) this.styles.getTextStyle("body-redfont");
                addCellRegion(sheet, curRowIndex, 0, commonErrorStyle, userDimEntry.getString("dim_errormsg"));
            }
            // The six identity columns mirror the key row, at offsets 0 to 5 from errorColNum.
            addCellRegion(sheet, curRowIndex, errorColNum, commonStyle, userDimEntry.getString("dim_user.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 1, commonStyle, userDimEntry.getString("dim_user.name"));
            addCellRegion(sheet, curRowIndex, errorColNum + 2, commonStyle, userDimEntry.getString("dim_fileorg.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 3, commonStyle, userDimEntry.getString("dim_fileorg.name"));
            addCellRegion(sheet, curRowIndex, errorColNum + 4, commonStyle, userDimEntry.getString("dim_role.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 5, commonStyle, userDimEntry.getString("dim_role.name"));
            // The cursor starts after the six identity columns and follows the same sequence as
            // the header.
            int curColumnIndex = errorColNum + 6;
            if (enableValidateTime) {
                // Validity dates are written through formatDate only when the header also wrote
                // their columns.
                addCellRegion(sheet, curRowIndex, curColumnIndex++, commonStyle, formatDate(userDimEntry.getDate("dim_validstart")));
                addCellRegion(sheet, curRowIndex, curColumnIndex++, commonStyle, formatDate(userDimEntry.getDate("dim_validend")));
            }

            // The raw flag decides both the displayed text and whether the range-related cells are
            // filled.
            String customEnable = userDimEntry.getString("dim_customenable");
            // Only "1" is shown as the custom range. Any other value, including "0" or null, is
            // shown as matching the role's range.
            addCellRegion(sheet, curRowIndex, curColumnIndex++, commonStyle, this.getCustomEnableStr(customEnable));
            // The function type column shows the name of the entry's function type.
            addCellRegion(sheet, curRowIndex, curColumnIndex++, commonStyle, userDimEntry.getString("dim_bucafunc.fname"));

            // For "0", the business-org range and all dimension cells stay empty, but the row
            // still advances. A null or other non-"1" value does not take this branch and still
            // writes the range cells.
            if (HRStringUtils.equals(customEnable, "0")) {
                ++curRowIndex;
                continue;
            }

            // 自定义范围时 导出其它自定义范围相关属性
            StringBuilder orgRangeStr = new StringBuilder();
            // Each business organisation in the entry's range is formatted as number【name】；.
            DynamicObjectCollection orgRangeColl = userDimEntry.getDynamicObjectCollection("dim_orgrange");
            List<String> orgRanges = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject orgRange : orgRangeColl) {
                String orgStr = String.format(ResManager.loadKDString("%1$s【%2$s】；", "RecordExcelWriter_0", "hrmp-hrcs-formplugin"), orgRange.getString("fbasedataid.number"), orgRange.getString("fbasedataid.name"));
                orgRanges.add(orgStr);
            }
            // Joining with the platform line separator places each organisation on its own line
            // inside the cell. An empty range yields an empty string.
            String orgRangeFullStr = String.join(System.lineSeparator(), orgRanges);
            // 业务组织范围
            addCellRegion(sheet, curRowIndex, curColumnIndex++, commonStyle, orgRangeFullStr);

            // 角色控权维度
            DynamicObjectCollection dimValSubEntryColl = userDimEntry.getDynamicObjectCollection("userdimvalueentry");
            //<dimId_otclassify,List<dyc>>
            Map<String, List<DynamicObject>> dimValMap = Maps.newHashMapWithExpectedSize(16);
            // The entry's dimension values are grouped under the same dimension-and-classify key
            // that each DimBean produces. This lets each column find its values directly.
            for (DynamicObject dimValDyna : dimValSubEntryColl) {
                // The key is the dimension id, an underscore and the classify id. For example,
                // dimension 100 with classify 7 gives "100_7".
                String key = "" + dimValDyna.getLong("dim_dimension.id") + "_" + dimValDyna.getLong("dim_otclassify.id");
                List<DynamicObject> dimValDynaList = dimValMap.get(key);
                if (dimValDynaList == null) {
                    dimValDynaList = Lists.newArrayListWithExpectedSize(16);
                    dimValMap.put(key, dimValDynaList);
                }
                dimValDynaList.add(dimValDyna);
            }

            // The loop walks every header dimension, not only the ones this entry has. A dimension
            // without values for this entry still receives an empty, bordered cell.
            for (DimBean dimBean : dimBeanList) {
                String key = dimBean.getDimId() + "_" + dimBean.getOtClassifyId();
                List<DynamicObject> dimValDynaList = dimValMap.get(key);
                StringBuilder dimValStrBuilder = new StringBuilder();
                // An absent or empty group leaves the builder empty, so the cell is written as an
                // empty string.
                if (!CollectionUtils.isEmpty(dimValDynaList)) {
                    for (DynamicObject dimValDyna : dimValDynaList) {
                        // Each value is resolved to its display text and appended in order, so one
                        // cell can show several values.
                        String dimValDisplay = getDimValDisplayName(dimValNameResult,dimBean.getDimId(), dimValDyna.getString("dim_dimval"), dimValDyna.getBoolean("dim_isall"));
                        dimValStrBuilder.append(dimValDisplay);
                    }
                }
                // The cell position comes from the index the header stored on the DimBean. The
                // running curColumnIndex does not decide it.
                addCellRegion(sheet, curRowIndex, dimBean.getColumnIndex(), commonStyle, dimValStrBuilder.toString());
                ++curColumnIndex;
            }

            // The row advances only after an entry has been written; skipped entries left it
            // unchanged.
            ++curRowIndex;
        }
    }

    /**
     * Turns one stored dimension value into the text shown in the sheet, using the lookup built in
     * addUserRoleBody.
     */
    private String getDimValDisplayName(Map<Long, Map<String, Pair<String, String>>> dimValNameResult, Long dimensionId, String dimVal, boolean isAll) {
        // An "all values" entry is shown as ALL, and no name lookup is made.
        if (isAll) {
            return "ALL";
        }
        Map<String, Pair<String, String>> dimValMap = dimValNameResult.get(dimensionId);
        // A dimension id absent from the lookup produces "ERROR_" followed by the raw value, so
        // the cell still shows what was stored.
        if (dimValMap == null) {
            //维度信息找不到，返错
            return "ERROR_" + dimVal;
        }
        Pair<String, String> displayNamePair = dimValMap.get(dimVal);
        // A value absent from its dimension's map is marked the same way, so both failures look
        // alike in the sheet.
        if (displayNamePair == null) {
            //维度值信息找不到，返错
            return "ERROR_" + dimVal;
        }

        // The pair's right element is printed first and its left element is placed in 【】. The
        // trailing "；" and newline stack several values on separate lines within one cell.
        return String.format(ResManager.loadKDString("%1$s【%2$s】；\n", "RecordExcelWriter_2", "hrmp-hrcs-formplugin"), displayNamePair.getRight(), displayNamePair.getLeft());
    }
 /**
  * Keeps the larger of the cached length and the new content's byte length, with null counted as
  * 0. For example, 10 and then 7 for the same column leaves 10. The map must already be assigned
  * by addUserRoleSheet.
  */
 private void  cacheColumnWidth(int columnIndex,String content ){
         this.columnWidthMap.put(columnIndex, Math.max(this.columnWidthMap.getOrDefault(columnIndex,0),
                 Optional.ofNullable(content).map(it->it.getBytes().length).orElseGet(()->0)) );
 }
    /**
     * Builds the custom-role data rule sheet: remark, hidden keys, a one-row header in row 2, and
     * data from row 3.
     */
    private void addUserDataRuleSheet(DynamicObject recordDyna) {
        String sheetName = ResManager.loadKDString("用户自定义角色数据规则", "PermSheetHelper_2", "hrmp-hrcs-formplugin");
        SXSSFSheet sheet = this.wb.createSheet(sheetName);
        // 角色数据权限
        addUserDataRuleSheetHeader(sheet);

        // 填充数据
        DynamicObjectCollection userDataRuleEntryColl = recordDyna.getDynamicObjectCollection("userdataruleentry");
        // Body rows come from the record's data rule entries, one row per exported entry.
        addUserDataRuleSheetBody(sheet, userDataRuleEntryColl);
    }

    /**
     * Writes the remark, the 13 hidden keys and the single visible header row for the data rule
     * sheet.
     */
    private void addUserDataRuleSheetHeader(SXSSFSheet sheet) {
        // The remark cell is created with a white border and its text is set afterwards.
        Cell tipsCell = addCellRegionWithWhiteBorder(sheet, 0, 0);
        String tipsStr = ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25", "hrmp-hrcs-formplugin");
        tipsCell.setCellValue(tipsStr);

        // 空列可以不校验数据
        addCellRegion(sheet, 1, errorColNum).setCellValue("usernum");
        addCellRegion(sheet, 1, errorColNum + 1).setCellValue("username");
        addCellRegion(sheet, 1, errorColNum + 2).setCellValue("orgnum");
        addCellRegion(sheet, 1, errorColNum + 3).setCellValue("orgname");
        addCellRegion(sheet, 1, errorColNum + 4).setCellValue("rolenum");
        addCellRegion(sheet, 1, errorColNum + 5).setCellValue("rolename");
        addCellRegion(sheet, 1, errorColNum + 6).setCellValue("appnum");
        addCellRegion(sheet, 1, errorColNum + 7).setCellValue("appname");
        addCellRegion(sheet, 1, errorColNum + 8).setCellValue("entitynum");
        addCellRegion(sheet, 1, errorColNum + 9).setCellValue("entityname");
        addCellRegion(sheet, 1, errorColNum + 10).setCellValue("perm");
        addCellRegion(sheet, 1, errorColNum + 11).setCellValue("rulenum");
        addCellRegion(sheet, 1, errorColNum + 12).setCellValue("rulename");
        // The key row is hidden here as well, so only the remark and the titles are visible above
        // the data.
        sheet.getRow(1).setHidden(true);
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle  = styles.getTitleStyle("header");
        // The error title occupies column 0 only when the constructor reserved that column.
        if (showErrorMsg) {
            addCellRegion(sheet, 2, 0, mustCellStyle, ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_0", "hrmp-hrcs-formplugin"));
        }
        // The titles in row 2 sit in the same columns as the keys written in row 1.
        addCellRegion(sheet, 2, errorColNum, mustCellStyle, ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 1, cellStyle, ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 2, mustCellStyle, ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 3, cellStyle, ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 4, mustCellStyle, ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 5, cellStyle, ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 6, mustCellStyle, ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 7, cellStyle, ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 8, mustCellStyle, ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 9, cellStyle, ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 10, cellStyle, ResManager.loadKDString("*权限项", "PermSheetHelper_30", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 11, mustCellStyle, ResManager.loadKDString("*方案编码", "PermSheetHelper_31", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 12, cellStyle,  ResManager.loadKDString("方案名称", "PermSheetHelper_32", "hrmp-hrcs-formplugin"));
    }

    /**
     * Writes one row per data rule entry from row 3 onward, honouring showAllRow and showErrorMsg
     * as the role sheet does.
     */
    private void addUserDataRuleSheetBody(SXSSFSheet sheet, DynamicObjectCollection userDataRuleEntryColl) {
        // 默认从第4行开始
        int curRowIndex = 3;
        // One shared style object is used for every ordinary cell of this sheet.
        CellStyle roleStyle = this.styles.getTextStyle("body-common1");
        for (DynamicObject userDataRuleEntry : userDataRuleEntryColl) {
            //页面入参中，仅成功时不需要导出，其他情况都需要导出导出
            if (!showAllRow && HRStringUtils.isEmpty(userDataRuleEntry.getString("dr_errormsg"))) {
                // Entries without an error are skipped when only failures are exported, and the
                // row index stays unchanged.
                continue;
            }
            if (showErrorMsg) {
                // The error text is written in red in column 0.
                XSSFCellStyle commonErrorStyle = (XSSFCellStyle) this.styles.getTextStyle("body-redfont");
                this.addCellRegion(sheet, curRowIndex, 0, commonErrorStyle, userDataRuleEntry.getString("dr_errormsg"));
            }

            // 空列可以不校验数据
            addCellRegion(sheet, curRowIndex, errorColNum, roleStyle, userDataRuleEntry.getString("dr_user.number"));
            // Columns 0 to 9 relative to errorColNum carry the user, org, role, app and entity
            // numbers and names, in the order of the key row.
            addCellRegion(sheet, curRowIndex, errorColNum + 1, roleStyle, userDataRuleEntry.getString("dr_user.name"));
            addCellRegion(sheet, curRowIndex, errorColNum + 2, roleStyle, userDataRuleEntry.getString("dr_fileorg.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 3, roleStyle, userDataRuleEntry.getString("dr_fileorg.name"));
            addCellRegion(sheet, curRowIndex, errorColNum + 4, roleStyle, userDataRuleEntry.getString("dr_role.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 5, roleStyle, userDataRuleEntry.getString("dr_role.name"));
            addCellRegion(sheet, curRowIndex, errorColNum + 6, roleStyle, userDataRuleEntry.getString("dr_app.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 7, roleStyle, userDataRuleEntry.getString("dr_app.name"));

            addCellRegion(sheet, curRowIndex, errorColNum + 8, roleStyle, userDataRuleEntry.getString("dr_entitytype.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 9, roleStyle, userDataRuleEntry.getString("dr_entitytype.name"));

            // 权限项显示多个
            StringJoiner joiner = new StringJoiner(";");
            // A rule can cover several permission items. Their names are gathered into one cell.
            DynamicObjectCollection permItemColl = userDataRuleEntry.getDynamicObjectCollection("dr_permitemmulti");
            // Items whose name is null are skipped, and the rest are joined with ";". For example,
            // items A and B give "A;B", and no items give "".
            permItemColl.stream().filter( permItemDyan-> permItemDyan.getString("fbasedataid.name")!=null)
                    .forEach( permItemDyan->joiner.add(permItemDyan.getString("fbasedataid.name")));
            addCellRegion(sheet, curRowIndex, errorColNum + 10, roleStyle, joiner.toString());

            // The rule scheme number and name occupy the last two columns, matching rulenum and
            // rulename in the key row.
            addCellRegion(sheet, curRowIndex, errorColNum + 11, roleStyle, userDataRuleEntry.getString("dr_datarule.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 12, roleStyle, userDataRuleEntry.getString("dr_datarule.name"));
            ++curRowIndex;
        }
    }

    /**
     * 填充用户自定义角色基础资料数据范围Sheet
     * @param recordDyna 记录动态对象
     */
    public void addUserBaseDataRangeSheet(DynamicObject recordDyna){
        // Builds the base-data range sheet, with the same remark, hidden-key and single-header
        // layout as the data rule sheet.
        String sheetName = ResManager.loadKDString("用户自定义角色基础资料数据范围", "PermSheetHelper_3", "hrmp-hrcs-formplugin");
        SXSSFSheet sheet = this.wb.createSheet(sheetName);
        // 角色数据权限
        addUserBaseDataRangeSheetHeader(sheet);
        // Body rows come from the record's base-data entries.
        DynamicObjectCollection userBdEntryColl = recordDyna.getDynamicObjectCollection("userbdentry");
        // 填充数据
        addUserBaseDataRangeSheetBody(sheet, userBdEntryColl);

        //固定宽度较为合理
        sheet.setColumnWidth(2,4900);
        // Widths are fixed in 1/256 character units, for example 4900 is about 19 characters. They
        // are applied to columns 2 to 13 whatever errorColNum is, and columns 0 and 1 keep the
        // default width.
        sheet.setColumnWidth(3,4500);
        sheet.setColumnWidth(4,4700);
        sheet.setColumnWidth(5,4700);
        sheet.setColumnWidth(6,4700);
        sheet.setColumnWidth(7,4700);
        sheet.setColumnWidth(8,4700);
        sheet.setColumnWidth(9,4900);
        sheet.setColumnWidth(10,4900);
        sheet.setColumnWidth(11,4700);
        sheet.setColumnWidth(12,5000);
        sheet.setColumnWidth(13,5300);
    }

    /**
     * Writes the remark, the 14 hidden keys and the visible titles. The base-data property and
     * name take columns 10 and 11 relative to errorColNum.
     */
    private void addUserBaseDataRangeSheetHeader(SXSSFSheet sheet) {
        // 表头说明
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25", "hrmp-hrcs-formplugin"));
        // 空列可以不校验数据
        addCellRegion(sheet, 1, errorColNum).setCellValue("usernum");
        addCellRegion(sheet, 1, errorColNum + 1).setCellValue("username");
        addCellRegion(sheet, 1, errorColNum + 2).setCellValue("orgnum");
        addCellRegion(sheet, 1, errorColNum + 3).setCellValue("orgname");
        addCellRegion(sheet, 1, errorColNum + 4).setCellValue("rolenum");
        addCellRegion(sheet, 1, errorColNum + 5).setCellValue("rolename");
        addCellRegion(sheet, 1, errorColNum + 6).setCellValue("appnum");
        addCellRegion(sheet, 1, errorColNum + 7).setCellValue("appname");
        addCellRegion(sheet, 1, errorColNum + 8).setCellValue("entitynum");
        addCellRegion(sheet, 1, errorColNum + 9).setCellValue("entityname");
        addCellRegion(sheet, 1, errorColNum + 10).setCellValue("basedataprop");
        addCellRegion(sheet, 1, errorColNum + 11).setCellValue("basedataname");
        addCellRegion(sheet, 1, errorColNum + 12).setCellValue("rulenum");
        addCellRegion(sheet, 1, errorColNum + 13).setCellValue("rulename");
        // The key row is hidden, as on the other sheets.
        sheet.getRow(1).setHidden(true);
        // 空列可以不校验数据
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle  = styles.getTitleStyle("header");
        // The error title is written only when column 0 has been reserved for it.
        if (showErrorMsg) {
            addCellRegion(sheet, 2, 0, mustCellStyle, ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_0", "hrmp-hrcs-formplugin"));
        }
        addCellRegion(sheet, 2, errorColNum, mustCellStyle, ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 1, cellStyle, ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 2, mustCellStyle, ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 3, cellStyle, ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 4, mustCellStyle, ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 5, cellStyle, ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin"));

        addCellRegion(sheet, 2, errorColNum + 6, mustCellStyle, ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 7, cellStyle, ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin"));

        addCellRegion(sheet, 2, errorColNum + 8, mustCellStyle, ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 9, cellStyle, ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin"));

        // The property column holds the raw property key, and the next column holds its display
        // name as resolved by getEntityFieldName.
        addCellRegion(sheet, 2, errorColNum + 10, mustCellStyle, ResManager.loadKDString("基础资料属性", "PermSheetHelper_33", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 11, cellStyle, ResManager.loadKDString("基础资料名称", "PermSheetHelper_34", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 12, mustCellStyle, ResManager.loadKDString("*数据规则方案编码", "PermSheetHelper_35", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 13, cellStyle, ResManager.loadKDString("数据规则方案名称", "PermSheetHelper_36", "hrmp-hrcs-formplugin"));
    }

    /**
     * Writes one row per base-data entry from row 3 onward, resolving each property key to its
     * field name.
     */
    private void addUserBaseDataRangeSheetBody(SXSSFSheet sheet, DynamicObjectCollection userBdEntryColl) {
        // 默认从第4行开始
        int curRowIndex = 3;
        // One shared style object is used for every ordinary cell of this sheet.
        CellStyle roleStyle = this.styles.getTextStyle("body-common1");
        for (DynamicObject userBdEntry : userBdEntryColl) {
            //页面入参中，仅成功时不需要导出，其他情况都需要导出导出
            if (!showAllRow && HRStringUtils.isEmpty(userBdEntry.getString("bd_errormsg"))) {
                // Successful entries are skipped when only failures are exported.
                continue;
            }
            if (showErrorMsg) {
                // The error text is written in red in column 0.
                XSSFCellStyle commonErrorStyle = (XSSFCellStyle) this.styles.getTextStyle("body-redfont");
                this.addCellRegion(sheet, curRowIndex, 0, commonErrorStyle, userBdEntry.getString("bd_errormsg"));
            }


            // 空列可以不校验数据
            addCellRegion(sheet, curRowIndex, errorColNum, roleStyle, userBdEntry.getString("bd_user.number"));
            // The identity, app and entity columns follow the key row order.
            addCellRegion(sheet, curRowIndex, errorColNum + 1, roleStyle, userBdEntry.getString("bd_user.name"));
            addCellRegion(sheet, curRowIndex, errorColNum + 2, roleStyle, userBdEntry.getString("bd_fileorg.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 3, roleStyle, userBdEntry.getString("bd_fileorg.name"));
            addCellRegion(sheet, curRowIndex, errorColNum + 4, roleStyle, userBdEntry.getString("bd_role.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 5, roleStyle, userBdEntry.getString("bd_role.name"));
            addCellRegion(sheet, curRowIndex, errorColNum + 6, roleStyle, userBdEntry.getString("bd_app.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 7, roleStyle, userBdEntry.getString("bd_app.name"));

            // The entity number is needed twice: as cell text and as the cache key for resolving
            // the property's display name.
            String entityNumber = userBdEntry.getString("bd_entitytype.number");
            String propKey = userBdEntry.getString("bd_propkey");
            addCellRegion(sheet, curRowIndex, errorColNum + 8, roleStyle,entityNumber);
            addCellRegion(sheet, curRowIndex, errorColNum + 9, roleStyle, userBdEntry.getString("bd_entitytype.name"));
            addCellRegion(sheet, curRowIndex, errorColNum + 10, roleStyle, propKey);
            // The name comes from the per-entity cache. When the entity number is empty or the key
            // is unknown, the key itself is returned.
            String propName = this.getEntityFieldName(entityNumber, propKey);
            addCellRegion(sheet, curRowIndex, errorColNum + 11, roleStyle, propName);

            // The data rule scheme number and name fill the last two columns.
            addCellRegion(sheet, curRowIndex, errorColNum + 12, roleStyle,  userBdEntry.getString("bd_datarule.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 13, roleStyle, userBdEntry.getString("bd_datarule.name"));
            ++curRowIndex;
        }
    }

    /**
     * Builds the field permission sheet, with the same remark, hidden-key and single-header layout
     * as the base-data sheet.
     */
    public void addUserFieldSheet(DynamicObject recordDyna){
        String sheetName = ResManager.loadKDString("用户自定义角色字段权限", "PermSheetHelper_4", "hrmp-hrcs-formplugin");
        SXSSFSheet sheet = this.wb.createSheet(sheetName);
        // 角色数据权限
        addUserFieldSheetHeader(sheet);
        // Body rows come from the record's field entries.
        DynamicObjectCollection userFieldEntryColl = recordDyna.getDynamicObjectCollection("userfieldentry");
        // 填充数据
        addUserFieldSheetBody(sheet, userFieldEntryColl);

        //固定宽度较为合理
        sheet.setColumnWidth(2,4900);
        // Fixed widths in 1/256 character units cover columns 2 to 11 only; columns 12 and 13 keep
        // the default width.
        sheet.setColumnWidth(3,4500);
        sheet.setColumnWidth(4,4700);
        sheet.setColumnWidth(5,4700);
        sheet.setColumnWidth(6,4700);
        sheet.setColumnWidth(7,4700);
        sheet.setColumnWidth(8,4700);
        sheet.setColumnWidth(9,4900);
        sheet.setColumnWidth(10,4900);
        sheet.setColumnWidth(11,4700);
    }

    /**
     * Writes the remark, the 14 hidden keys and the titles. The two last columns carry notes for
     * the view and edit values.
     */
    private void addUserFieldSheetHeader(SXSSFSheet sheet) {
        // 表头说明
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(),
                ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25", "hrmp-hrcs-formplugin"));
        // 空列可以不校验数据
        addCellRegion(sheet, 1, errorColNum).setCellValue("usernum");
        addCellRegion(sheet, 1, errorColNum + 1).setCellValue("username");
        addCellRegion(sheet, 1, errorColNum + 2).setCellValue("orgnum");
        addCellRegion(sheet, 1, errorColNum + 3).setCellValue("orgname");
        addCellRegion(sheet, 1, errorColNum + 4).setCellValue("rolenum");
        addCellRegion(sheet, 1, errorColNum + 5).setCellValue("rolename");

        addCellRegion(sheet, 1, errorColNum + 6).setCellValue("appnum");
        addCellRegion(sheet, 1, errorColNum + 7).setCellValue("appname");

        addCellRegion(sheet, 1, errorColNum + 8).setCellValue("entitynum");
        addCellRegion(sheet, 1, errorColNum + 9).setCellValue("entityname");
        addCellRegion(sheet, 1, errorColNum + 10).setCellValue("fieldprop");
        addCellRegion(sheet, 1, errorColNum + 11).setCellValue("fieldname");

        addCellRegion(sheet, 1, errorColNum + 12).setCellValue("view");
        addCellRegion(sheet, 1, errorColNum + 13).setCellValue("edit");

        // The key row is hidden so that only the remark and the titles show above the data.
        getRow(sheet, 1).setHidden(true);
        // 空列可以不校验数据
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle  = styles.getTitleStyle("header");

        // The error title occupies column 0 only when the constructor reserved that column.
        if (showErrorMsg) {
            addCellRegion(sheet, 2, 0, mustCellStyle, ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_0", "hrmp-hrcs-formplugin"));
        }
        addCellRegion(sheet, 2, errorColNum, mustCellStyle, ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 1, cellStyle, ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 2, mustCellStyle, ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 3, cellStyle, ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 4, mustCellStyle, ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 5, cellStyle, ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin"));

        addCellRegion(sheet, 2, errorColNum + 6, mustCellStyle, ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 7, cellStyle, ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin"));

        addCellRegion(sheet, 2, errorColNum + 8, mustCellStyle, ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 9, cellStyle, ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin"));

        addCellRegion(sheet, 2, errorColNum + 10, mustCellStyle, ResManager.loadKDString("*字段属性", "PermSheetHelper_101", "hrmp-hrcs-formplugin"));
        addCellRegion(sheet, 2, errorColNum + 11, cellStyle, ResManager.loadKDString("字段名称", "PermSheetHelper_38", "hrmp-hrcs-formplugin"));
        // The note lists the two values accepted in the view column. These are the same strings
        // getFieldCanStr writes into the body.
        addCellRegion(sheet, 2, errorColNum + 12, mustCellStyle, ResManager.loadKDString("*查看", "PermSheetHelper_39", "hrmp-hrcs-formplugin"), ResManager.loadKDString("录入值：允许/不允许", "PermSheetHelper_48", "hrmp-hrcs-formplugin"));
        // The edit note adds that edit must be disallowed whenever view is disallowed.
        addCellRegion(sheet, 2, errorColNum + 13, mustCellStyle, ResManager.loadKDString("*编辑", "PermSheetHelper_40", "hrmp-hrcs-formplugin"),
                ResManager.loadKDString("录入值：允许/不允许\n录入要求：不允许查看时，必须设置为不允许编辑", "PermSheetHelper_49", "hrmp-hrcs-formplugin"));
    }

    /**
     * Writes one row per field entry from row 3 onward. The two permission flags are rendered as
     * text.
     */
    private void addUserFieldSheetBody(SXSSFSheet sheet, DynamicObjectCollection userFieldEntryColl) {
        // 默认从第4行开始
        int curRowIndex = 3;
        // One shared style object is used for every ordinary cell of this sheet.
        CellStyle roleStyle = this.styles.getTextStyle("body-common1");
        for (DynamicObject userFieldEntry : userFieldEntryColl) {
            //页面入参中，仅成功时不需要导出，其他情况都需要导出导出
            if (!showAllRow && HRStringUtils.isEmpty(userFieldEntry.getString("field_errormsg"))) {
                // Successful entries are skipped when only failures are exported.
                continue;
            }
            if (showErrorMsg) {
                // The error text is written in red in column 0.
                XSSFCellStyle commonErrorStyle = (XSSFCellStyle) this.styles.getTextStyle("body-redfont");
                this.addCellRegion(sheet, curRowIndex, 0, commonErrorStyle, userFieldEntry.getString("field_errormsg"));
            }

            // 空列可以不校验数据
            addCellRegion(sheet, curRowIndex, errorColNum, roleStyle, userFieldEntry.getString("field_user.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 1, roleStyle, userFieldEntry.getString("field_user.name"));
            addCellRegion(sheet, curRowIndex, errorColNum + 2, roleStyle, userFieldEntry.getString("field_fileorg.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 3, roleStyle, userFieldEntry.getString("field_fileorg.name"));
            addCellRegion(sheet, curRowIndex, errorColNum + 4, roleStyle, userFieldEntry.getString("field_role.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 5, roleStyle, userFieldEntry.getString("field_role.name"));

            addCellRegion(sheet, curRowIndex, errorColNum + 6, roleStyle, userFieldEntry.getString("field_app.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 7, roleStyle, userFieldEntry.getString("field_app.name"));

            // The entity number is used both as cell text and as the key for resolving the field's
            // display name.
            String entityNumber = userFieldEntry.getString("field_entitytype.number");
            String propKey = userFieldEntry.getString("field_propkey");
            addCellRegion(sheet, curRowIndex, errorColNum + 8, roleStyle,entityNumber);
            addCellRegion(sheet, curRowIndex, errorColNum + 9, roleStyle, userFieldEntry.getString("field_entitytype.name"));
            addCellRegion(sheet, curRowIndex, errorColNum + 10, roleStyle, propKey);
            // Same lookup and fallback as the base-data sheet, sharing the same per-entity cache
            // across both sheets.
            String propName = this.getEntityFieldName(entityNumber, propKey);
            addCellRegion(sheet, curRowIndex, errorColNum + 11, roleStyle, propName);

            // Each boolean flag becomes the allowed or not-allowed text, matching the values the
            // header notes list.
            addCellRegion(sheet, curRowIndex, errorColNum + 12, roleStyle,  getFieldCanStr(userFieldEntry.getBoolean("field_canread")));
            addCellRegion(sheet, curRowIndex, errorColNum + 13, roleStyle, getFieldCanStr(userFieldEntry.getBoolean("field_canwrite")));
            ++curRowIndex;
        }
    }

    /**
     * true gives the localised "allowed" text, and false gives "not allowed". This is the same
     * pair the field sheet's header notes list.
     */
    private String getFieldCanStr(boolean can) {
        if (can) {
            return ResManager.loadKDString("允许", "PermSheetHelper_57", "hrmp-hrcs-formplugin");
        }
        return ResManager.loadKDString("不允许", "PermSheetHelper_58", "hrmp-hrcs-formplugin");
    }

    /**
     * Only the exact string "1" maps to the custom range. "0", null and any other value map to
     * "matches the role's range".
     */
    private String getCustomEnableStr(String customEnable) {
        if (HRStringUtils.equals(customEnable, "1")) {
            return ResManager.loadKDString("自定义范围", "PermSheetHelper_24", "hrmp-hrcs-formplugin");
        }
        return ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23", "hrmp-hrcs-formplugin");
    }


}
