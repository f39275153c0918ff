/*
 * Builds a demonstration workbook for role and permission setup: each public add…Sheet method
 * appends one sheet, writes its fixed header rows, then fills body rows from demo records fetched
 * through HRBaseServiceHelper, ordered by sceneid and index. The constructor creates the workbook
 * and restyles the title and text styles of an ExportSheetStyle once, and every sheet method
 * fetches those styles again by key. The role list sheet computes a map from field key to column
 * index, and both its dropdown validations and its body writer use that map. The validations read
 * their options from a hidden companion sheet. The function item sheet reads role codes and names
 * back from that role list by formula, so the two layouts depend on each other.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * 角色初始化示例模版
 */
public class RoleDemoExcelWriter extends AbstractWriter {


    private static final Log LOGGER = LogFactory.getLog(RoleDemoExcelWriter.class);
    private static final int COL_WIDTH_NUM = 192;

    /**
     * Prefix of the hidden companion sheet that addRoleListSheet creates for dropdown options: a
     * sheet named X gets a list sheet named DDM_X, and createDropDownSheet builds its validation
     * formulas from that same name.
     */
    public static final String DROP_DOWN_SHEET_PREX = "DDM_";

    /**
     * Letters A to Z by zero-based position, used as the digit table of getColumnLabel: index 0 is
     * A, index 25 is Z.
     */
    private static final String[] SOURCES = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};


    /**
     * 场景1 的 sceneid
     */
    private static final int SCENE1 = 10000;

    /**
     * 场景2 的 sceneid
     */
    private static final int SCENE2 = 20000;

    /**
     * 场景3 的 sceneid
     */
    private static final int SCENE3 = 30000;

    /**
     * 场景4 的 sceneid
     */
    private static final int SCENE4 = 40000;

    /**
     * 场景5 的 sceneid
     */
    private static final int SCENE5 = 50000;

    /**
     * Style registry bound to this workbook; the constructor adjusts its title and text styles
     * once, and the sheet methods look them up again by key (header, header-center, body-common1,
     * body-common3, body-common-column and so on).
     */
    private ExportSheetStyle styles;
    /**
     * Plain 12-point font created in the constructor; it becomes the font of the body-common1 text
     * style and is what getOriginalFont returns.
     */
    private final Font originalFont;

    /**
     * Order matters here: the workbook must exist before ExportSheetStyle and the fonts are
     * created from it, and all style edits below act on objects owned by this workbook, so they
     * are done once per writer, before any sheet is added.
     */
    public RoleDemoExcelWriter() {
        // A window size of -1 turns off SXSSF row flushing, so every written row stays reachable
        // in memory; the scene writers, merges and border touch-ups go back to rows written
        // earlier, which would not be possible for rows already flushed to disk.
        wb = new SXSSFWorkbook(-1);
        // SXSSF's temporary sheet-data files are compressed, trading CPU time for less disk space
        // while the workbook is built.
        wb.setCompressTempFiles(true);
        // 初始化样式
        this.styles = new ExportSheetStyle(wb, null);

        // 原始字体（不加粗，字号12）
        this.originalFont = wb.createFont();
        // Only the size is changed from the workbook's default font; the font stays regular
        // weight, which keeps body text distinct from the bold headers.
        originalFont.setFontHeightInPoints((short) 12);

        // 重新设置 样式
        //设置表头
        XSSFCellStyle tipsCellStyle = (XSSFCellStyle) this.styles.getTitleStyle();
        // Default title style, used for the explanatory text in row 0 of each sheet: its font is
        // made bold at 12 points. The font object returned by getFont is edited in place, so any
        // style sharing that font changes as well.
        Font tipsFont = tipsCellStyle.getFont();
        tipsFont.setBold(true);
        tipsFont.setFontHeightInPoints((short) 12);// 字体大小


        // 设置title字体
        XSSFCellStyle headerCellStyle = (XSSFCellStyle) this.styles.getTitleStyle("header");
        // Header style: light blue fill (RGB 197,217,241) with thin white borders set on the
        // right, bottom and left, so neighbouring header cells appear separated by white lines on
        // the blue background.
        headerCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
        headerCellStyle.setBorderRight(BorderStyle.THIN);
        headerCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderRight(BorderStyle.THIN);
        headerCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        Font headerCellFont = headerCellStyle.getFont();
        headerCellFont.setBold(true);
        headerCellFont.setFontHeightInPoints((short) 12);



        // 设置标题的 样式 必填
        XSSFCellStyle headerMustInputCellStyle = (XSSFCellStyle) this.styles.getTitleMustInputStyle();
        // Required-field header style: same blue fill, thin white borders on all four sides and a
        // bold red 12-point font; the header code uses it for labels that begin with * to mark
        // mandatory columns.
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
        headerMustInputFont.setColor(IndexedColors.RED.getIndex());

        // 设置 居中header
        XSSFCellStyle headerCenterCellStyle = (XSSFCellStyle) this.styles.getTitleStyle("header-center");
        // Centered header variant with the same fill and white borders as the required style, but
        // without the red font; the function item sheet uses it for its merged scene columns and
        // its formula-driven role columns.
        headerCenterCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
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

        // 设置列背景色
        XSSFCellStyle commonColumnCellStyle = (XSSFCellStyle) this.styles.getTitleStyle("body-common-column");
        // Fill style for the separator rows placed between scenes in the member-role layout: a
        // peach fill (RGB 253,233,217) bounded by thin 25% grey borders.
        commonColumnCellStyle.setFillForegroundColor(new XSSFColor(new Color(253, 233, 217), null));
        commonColumnCellStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonColumnCellStyle.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonColumnCellStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonColumnCellStyle.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonColumnCellStyle.setBorderTop(BorderStyle.THIN);
        commonColumnCellStyle.setBorderRight(BorderStyle.THIN);
        commonColumnCellStyle.setBorderBottom(BorderStyle.THIN);
        commonColumnCellStyle.setBorderLeft(BorderStyle.THIN);

        // 设置普通文本样式
        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        // Main body text style: the plain originalFont and thin 25% grey borders on every side;
        // most data cells in every sheet are written with it.
        commonCellStyle1.setFont(originalFont);
        commonCellStyle1.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBorderTop(BorderStyle.THIN);
        commonCellStyle1.setBorderRight(BorderStyle.THIN);
        commonCellStyle1.setBorderBottom(BorderStyle.THIN);
        commonCellStyle1.setBorderLeft(BorderStyle.THIN);

        // 红色字体文本样式
        CellStyle commonCellStyle3 = this.styles.getTextStyle("body-common3");
        // Red-text body style with the same grey borders as body-common1; the demo rows use it to
        // set particular values apart from the rest of the row.
        commonCellStyle3.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle3.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle3.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle3.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle3.setBorderTop(BorderStyle.THIN);
        commonCellStyle3.setBorderRight(BorderStyle.THIN);
        commonCellStyle3.setBorderBottom(BorderStyle.THIN);
        commonCellStyle3.setBorderLeft(BorderStyle.THIN);
        // A fresh font whose only change is the red color, so its size is the new font's default
        // rather than the 12 points of originalFont.
        Font font = wb.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        commonCellStyle3.setFont(font);
    }

    /**
     * Hands the plain body font to the base writer; it is the same Font instance that body-common1
     * uses, so changing it also changes that style.
     */
    @Override
    public Font getOriginalFont() {
        return originalFont;
    }

    /**
     * Gives one existing cell a thin white top border without touching the style it shares with
     * other cells: the current style is cloned into a new workbook style and only the clone is
     * changed. The cell must already exist in that row, since getCell yields null for a missing
     * cell. Each call adds one style to the workbook's finite style table.
     */
    private void setWhiteTopBorder(SXSSFSheet sheet, int rowIndex, int colIndex) {
        Cell cell = getRow(sheet, rowIndex).getCell(colIndex);
        CellStyle cellStyle = this.wb.createCellStyle();
        cellStyle.cloneStyleFrom(cell.getCellStyle());
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        cell.setCellStyle(cellStyle);
    }

    /**
     * 角色基本信息页签
     */
    public void addRoleListSheet(String sheetName) {
        // The visible sheet is created first and its DDM_ companion second, so the companion
        // follows it in sheet order; both must exist before the header and the dropdown lists are
        // written.
        SXSSFSheet sheet = this.wb.createSheet(sheetName);
        String dropdownSheetName = DROP_DOWN_SHEET_PREX + sheetName;
        SXSSFSheet dropdownSheet = this.wb.createSheet(dropdownSheetName);
        sheet.setZoom(75);
        // Returns field key to zero-based column index; the same map is passed to setDropDown and
        // addRoleListBody, so validations, header and body all agree on where each field sits.
        Map<String, Integer> colIndexMap = this.addRoleListHeader(sheet);
        // ‘下拉列表’数据处理
        this.setDropDown(sheet, dropdownSheet, colIndexMap);
        this.addRoleListBody(sheet, colIndexMap);
        // getSheetIndex returns -1 when no sheet has that name, and the guard skips hiding in that
        // case; hiding comes after the options are written, and the validations still resolve
        // against the hidden sheet.
        int dropdownItemsSheetIndex = this.wb.getSheetIndex(dropdownSheetName);// 设置模板下拉框数据所在sheet隐藏
        if (dropdownItemsSheetIndex >= 0) {
            this.wb.setSheetHidden(dropdownItemsSheetIndex, true);
        }
    }

    /**
     * 角色基本信息有几列下拽，就对应几隐藏列, 有对应下拉就有对应的数据
     */
    private void setDropDown(SXSSFSheet sheet, SXSSFSheet dropdownSheet, Map<String, Integer> colIndexMap) {

        // Each option list is written into the hidden sheet in the same column index the field has
        // on the visible sheet, so lists never overlap. With two enabled languages, roleProperty
        // is column 7 (H), roleCBisIntersection column 8 (I) and useScope column 9 (J).
        List<String> rolePropValuesList = Lists.newArrayListWithExpectedSize(2);
        // Option texts come from localized resource strings, so the dropdown shows them in the
        // request's language.
        rolePropValuesList.add(ResManager.loadKDString("允许自定义", "RoleDemoExcelWriter_34", "hrmp-hrcs-formplugin", new Object[0]));
        rolePropValuesList.add(ResManager.loadKDString("不允许自定义", "RoleDemoExcelWriter_35", "hrmp-hrcs-formplugin", new Object[0]));
        // 角色属性 下拽
        this.createDropDownSheet(sheet, dropdownSheet, rolePropValuesList, colIndexMap.get("roleProperty"));

        // 自定义范围是否受限于角色范围 下拽
        List<String> cbisValuesList = Lists.newArrayListWithExpectedSize(4);
        cbisValuesList.add(ResManager.loadKDString("受角色范围影响", "RoleDemoExcelWriter_36", "hrmp-hrcs-formplugin", new Object[0]));
        cbisValuesList.add(ResManager.loadKDString("不受角色范围影响", "RoleDemoExcelWriter_37", "hrmp-hrcs-formplugin", new Object[0]));
        cbisValuesList.add(ResManager.loadKDString("仅受角色数据范围影响", "RoleDemoExcelWriter_38", "hrmp-hrcs-formplugin", new Object[0]));
        cbisValuesList.add(ResManager.loadKDString("仅受角色字段权限影响", "RoleDemoExcelWriter_39", "hrmp-hrcs-formplugin", new Object[0]));
        this.createDropDownSheet(sheet, dropdownSheet, cbisValuesList, colIndexMap.get("roleCBisIntersection"));

        // 使用范围 下拽
        List<String> useScopeValuesList = Lists.newArrayListWithExpectedSize(2);
        useScopeValuesList.add(ResManager.loadKDString("公开", "RoleDemoExcelWriter_40", "hrmp-hrcs-formplugin", new Object[0]));
        useScopeValuesList.add(ResManager.loadKDString("私有", "RoleDemoExcelWriter_41", "hrmp-hrcs-formplugin", new Object[0]));
        useScopeValuesList.add(ResManager.loadKDString("分配", "RoleDemoExcelWriter_42", "hrmp-hrcs-formplugin", new Object[0]));
        this.createDropDownSheet(sheet, dropdownSheet, useScopeValuesList, colIndexMap.get("useScope"));
    }

    /**
     * Writes the options down column offSet of the hidden sheet from row 0, then attaches a list
     * validation to the same column of the visible sheet pointing at those cells. Null or empty
     * input returns before anything is written. offSet arrives unboxed from colIndexMap, so the
     * key passed by setDropDown must be present in the map. Example: offSet 7 with two options
     * fills H1:H2 of the hidden sheet.
     */
    private void createDropDownSheet(SXSSFSheet sheet, SXSSFSheet dropdownSheet, List<String> inputValuesList, int offSet) {
        if (CollectionUtils.isEmpty(inputValuesList)) {
            return;
        }
        // 下拉数据写入隐藏页签的对应列
        for (int k = 0; k < inputValuesList.size(); k++) {
            // Several lists share rows 0..n of the hidden sheet, one column each, so the row for k
            // is obtained through getRow instead of being recreated; otherwise a later list would
            // wipe the values an earlier list put in other columns of the same row.
            getRow(dropdownSheet, k).createCell(offSet).setCellValue(inputValuesList.get(k));
        }
        // 初始化数据有效性验证帮助类
        String formatString = dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d";
        // getColumnLabel is 1-based while offSet is a 0-based POI index, hence the +1: offSet 7
        // becomes column 8, label H. The format pattern above yields an absolute reference, sheet
        // name then $col$first:$col$last.
        String currColLabel = RoleDemoExcelWriter.getColumnLabel(offSet + 1);
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // The validated range is 0-based rows 1 to 10000 of column offSet; data rows start at 5
        // under the hidden key row 1 and header rows 2–4, so the range covers every data row up to
        // 10000.
        CellRangeAddressList addressList = new CellRangeAddressList(1, 10000, offSet, offSet);
        String strFormula = String.format(formatString, currColLabel, 1, currColLabel, inputValuesList.size());
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // 兼容xlsx
        if (dataValidation instanceof XSSFDataValidation) {
            // XSSF validations also get the error box turned on, so typing a value outside the
            // list is rejected with a message; other validation types only have their arrow flag
            // set.
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

    /**
     * Builds rows 0–4 of the role list: row 0 an explanatory note, row 1 hidden machine keys such
     * as roleNumber and roleName_<lang>, rows 2–4 merged display labels. Columns 0 and 1 hold
     * scene and scene description, so keys start at column 2. The key block and the label block
     * walk the same sorted language list in the same column order, so adding or moving a column
     * means changing both blocks and colIndexMap together.
     */
    private Map<String, Integer> addRoleListHeader(SXSSFSheet sheet) {
        Map<String, Integer> colIndexMap = new HashMap<>(16);
        // 第0行
        this.addCellRegionWithWhiteBorder(sheet, 0, 0, this.styles.getTitleStyle(), ResManager.loadKDString("说明：1、页签名称不允许修改；2、标*的记录为必填项；3、不允许调整角色控权维度的顺序；4、鼠标移到标题行可查看字段录入要求", "PermSheetHelper_5", "hrmp-hrcs-formplugin", new Object[0]));
        // 第一行
        int i = 2;
        // i holds the last used column and each field takes ++i, so positions shift with the
        // number of enabled languages. With two languages: roleNumber 2, names 3–4, group code and
        // name 5–6, roleProperty 7, roleCBisIntersection 8, useScope 9, admin group 10–11, open
        // ranges 12–13, remarks 14–15.
        int roleNumberIndex = i;
        this.addCellRegion(sheet, 1, roleNumberIndex).setCellValue("roleNumber");
        //获取系统开启多语
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        // The request's current language decides which language's columns come first and which
        // name column is marked required.
        Lang lang = RequestContext.get().getLang();// 当前语言
        // Moves the current language ahead of the others; all other pairs compare equal, and
        // List.sort is stable, so the rest keep their original order. Example: enabled [zh_CN,
        // en_US] with current en_US gives [en_US, zh_CN], putting the en_US name in column 3. If
        // no enabled language matches lang.name(), the order is unchanged.
        enabledLangList.sort((x1, x2) -> {
            if (lang.name().equals(x2.getNumber()))
                return 1;
            else if (lang.name().equals(x1.getNumber()))
                return -1;
            return 0;
        });
        for (EnabledLang enabledLang : enabledLangList) {
            int roleNameIndex = ++i;
            this.addCellRegion(sheet, 1, roleNameIndex).setCellValue("roleName_" + enabledLang.getNumber());
            colIndexMap.put("roleName_" + enabledLang.getNumber(), roleNameIndex);
        }

        int roleGroupNumberIndex = ++i;
        this.addCellRegion(sheet, 1, roleGroupNumberIndex).setCellValue("roleGroupNumber");
        int roleGroupNameIndex = ++i;
        this.addCellRegion(sheet, 1, roleGroupNameIndex).setCellValue("roleGroupName");
        int rolePropertyIndex = ++i;
        this.addCellRegion(sheet, 1, rolePropertyIndex).setCellValue("roleProperty");
        int roleCBisIntersectionIndex = ++i;
        this.addCellRegion(sheet, 1, roleCBisIntersectionIndex).setCellValue("roleCBisIntersection");
        int useScopeIndex = ++i;
        this.addCellRegion(sheet, 1, useScopeIndex).setCellValue("useScope");
        int createAdminGrpNumberIndex = ++i;
        this.addCellRegion(sheet, 1, createAdminGrpNumberIndex).setCellValue("createAdminGrpNumber");
        int createAdminGrpNameIndex = ++i;
        this.addCellRegion(sheet, 1, createAdminGrpNameIndex).setCellValue("createAdminGrpName");
        int openRangeWithViewIndex = ++i;
        this.addCellRegion(sheet, 1, openRangeWithViewIndex).setCellValue("openRangeWithView");
        int openRangeWithEditIndex = ++i;
        this.addCellRegion(sheet, 1, openRangeWithEditIndex).setCellValue("openRangeWithEdit");
        colIndexMap.put("roleNumber", roleNumberIndex);
        colIndexMap.put("roleGroupNumber", roleGroupNumberIndex);
        colIndexMap.put("roleGroupName", roleGroupNameIndex);
        colIndexMap.put("roleProperty", rolePropertyIndex);
        colIndexMap.put("roleCBisIntersection", roleCBisIntersectionIndex);
        colIndexMap.put("useScope", useScopeIndex);
        colIndexMap.put("createAdminGrpNumber", createAdminGrpNumberIndex);
        colIndexMap.put("createAdminGrpName", createAdminGrpNameIndex);
        colIndexMap.put("openRangeWithView", openRangeWithViewIndex);
        colIndexMap.put("openRangeWithEdit", openRangeWithEditIndex);

        // roleRemark
        for (EnabledLang enabledLang : enabledLangList) {
            int roleRemarkIndex = ++i;
            this.addCellRegion(sheet, 1, roleRemarkIndex).setCellValue("roleRemark_" + enabledLang.getNumber());
            colIndexMap.put("roleRemark_" + enabledLang.getNumber(), roleRemarkIndex);
        }
        // Row 1 carries the keys that identify each column; hiding it keeps them out of sight
        // while they remain in the file.
        sheet.getRow(1).setHidden(true);

        LOGGER.info("Begin  addRoleHeader3.");

        CellStyle mustCellStyle = this.styles.getTitleMustInputStyle();
        CellStyle cellStyle = this.styles.getTitleStyle("header");
        CellStyle centerCellStyle = this.styles.getTitleStyle("header-center");
        // Wrap text is switched on for the three header styles so the longer, multi-line labels
        // fit inside the merged three-row header cells.
        mustCellStyle.setWrapText(true);
        cellStyle.setWrapText(true);
        centerCellStyle.setWrapText(true);

        // Scene and scene description span rows 2–4 in columns 0 and 1, like every other label, so
        // the header block is uniformly three rows high.
        this.addMergedRegionWithWhiteBorder(sheet, 2, 4, 0, 0, cellStyle, ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin", new Object[0]));
        this.addMergedRegionWithWhiteBorder(sheet, 2, 4, 1, 1, cellStyle, ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin", new Object[0]));
        String content = ResManager.loadKDString("*角色编码", "RoleTemplateExcelWriter_1", "hrmp-hrcs-formplugin", new Object[0]);
        String tip = ResManager.loadKDString("编码不允许重复", "RoleTemplateExcelWriter_13", "hrmp-hrcs-formplugin", new Object[0]);
        // The role code label uses the required style plus a hint, attached through the extra text
        // argument, saying codes may not repeat.
        this.addMergedRegionWithWhiteBorder(sheet, 2, 4, 2, 2, mustCellStyle, content, tip);

        tip = ResManager.loadKDString("名称不允许重复", "RoleTemplateExcelWriter_14", "hrmp-hrcs-formplugin", new Object[0]);
        // j restarts at 3, the first name column, and advances in step with the key loop above, so
        // each label sits over the key that i assigned to the same column.
        int j = 3;
        for (EnabledLang enabledLang : enabledLangList) {
            CellStyle style = cellStyle;
            // Only the current language's name column is required: it gets the red required style
            // and a * prefix in the formatted label, while other languages get the plain header
            // style and an empty prefix; each label includes the language's display name.
            if (lang.name().equals(enabledLang.getNumber())) {
                content = String.format(ResManager.loadKDString("%1$s角色名称（%2$s）", "RoleTemplateExcelWriter_2", "hrmp-hrcs-formplugin", new Object[0]), "*", enabledLang.getName());
                style = mustCellStyle;
            } else {
                content = String.format(ResManager.loadKDString("%1$s角色名称（%2$s）", "RoleTemplateExcelWriter_2", "hrmp-hrcs-formplugin", new Object[0]), "", enabledLang.getName());
            }
            this.addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, style, content, tip);
            j++;
        }

        // Role group code and name are optional, written in the plain header style without hints.
        content = ResManager.loadKDString("角色组编码", "RoleTemplateExcelWriter_3", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content);
        ++j;
        content = ResManager.loadKDString("角色组名称", "RoleTemplateExcelWriter_4", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content);

        ++j;
        // The three dropdown fields are required labels, and their hints list the same values that
        // setDropDown offers for these columns.
        content = ResManager.loadKDString("*角色成员范围属性", "RoleTemplateExcelWriter_5", "hrmp-hrcs-formplugin", new Object[0]);
        tip = ResManager.loadKDString("是否允许角色下用户自定义范围。\n录入值：允许自定义范围；不允许自定义；", "RoleTemplateExcelWriter_15", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, mustCellStyle, content, tip);

        ++j;
        content = ResManager.loadKDString("*自定义范围是否受限于角色范围", "RoleTemplateExcelWriter_6", "hrmp-hrcs-formplugin", new Object[0]);
        tip = ResManager.loadKDString("如果允许成员自定义数据范围，需设置自定义的范围是否允许超过角色限定的范围\n录入值：\n受角色范围影响\n不受角色范围影响\n仅受角色数据范围影响\n仅受角色字段权限影响", "RoleTemplateExcelWriter_16", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, mustCellStyle, content, tip);

        ++j;
        content = ResManager.loadKDString("*公开状态", "RoleTemplateExcelWriter_7", "hrmp-hrcs-formplugin", new Object[0]);
        tip = ResManager.loadKDString("状态值：公开、私有、分配\n分配和私有状态，必须设置所属管理员组。", "RoleTemplateExcelWriter_17", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, mustCellStyle, content, tip);


        // The admin group columns use the plain style even though their hints say a value is
        // needed for private and assigned scopes; the sheet itself does not enforce that rule.
        ++j;
        content = ResManager.loadKDString("所属管理员组编码", "RoleTemplateExcelWriter_8", "hrmp-hrcs-formplugin", new Object[0]);
        tip = ResManager.loadKDString("私有、分配状态时，必须填写所属管理员", "RoleTemplateExcelWriter_18", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content, tip);

        ++j;
        content = ResManager.loadKDString("所属管理员组名称", "RoleTemplateExcelWriter_9", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content);

        // The two open-range columns explain in their hints which public-scope states allow adding
        // admin groups for viewing and for editing.
        ++j;
        content = ResManager.loadKDString("角色公开范围（查看）", "RoleTemplateExcelWriter_10", "hrmp-hrcs-formplugin", new Object[0]);
        tip = ResManager.loadKDString("公开、私有状态无需设置\n分配状态下，可添加管理员组", "RoleTemplateExcelWriter_60", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content, tip);

        ++j;
        content = ResManager.loadKDString("角色公开范围（编辑）", "RoleTemplateExcelWriter_11", "hrmp-hrcs-formplugin", new Object[0]);
        tip = ResManager.loadKDString("公开、分配状态，可添加管理员分组", "RoleTemplateExcelWriter_61", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content, tip);

        ++j;
        // Remark labels come last, one per language in the same order as the roleRemark_ keys,
        // each label including the language's display name passed as the format argument.
        for (EnabledLang enabledLang : enabledLangList) {
            content = ResManager.loadKDString("角色描述（%s）", "RoleTemplateExcelWriter_12", "hrmp-hrcs-formplugin", new Object[]{enabledLang.getName()});
            this.addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content);
            ++j;
        }
        LOGGER.info("End  addRoleHeader.");
        return colIndexMap;
    }

    /**
     * Loads every demo role record with an empty filter, sorted by sceneid and then index so a
     * scene's records stay together in their set order, and hands them to scene, which writes them
     * from row 5.
     */
    private void addRoleListBody(SXSSFSheet sheet, Map<String, Integer> colIndexMap) {
        XSSFCellStyle cellStyle = (XSSFCellStyle) this.styles.getTitleStyle("body-common-column");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleinitdemo_role");
        DynamicObject[] items = serviceHelper.query("sceneid,scenename,scenedesc,index,rolenumber,rolename,rolegroupnumber,rolegroupname,roleproperty,rolecbisintersection,admingroupnumber,admingroupname,usescope,publicscopeview,publicscopeedit,roleremark", new QFilter[0], "sceneid,index");
        this.scene(sheet, items, colIndexMap);

    }

    /**
     * 成员角色信息页签组装
     */
    private void addMemberRoleSheetBody(SXSSFSheet sheet) {
        // Lays out a member-role demo on fixed rows: peach separator rows merged across columns
        // 0–16 at rows 10, 12, 14 and 17, with scene 2 on row 11, scene 3 on row 13, scene 4 from
        // row 15 and scene 5 from row 18. These fixed positions assume scenes 4 and 5 each take
        // exactly two rows.
        XSSFCellStyle cellStyle = (XSSFCellStyle) this.styles.getTitleStyle("body-common-column");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitdemo_userdim");
        DynamicObject[] items = serviceHelper.query("sceneid,scenename,scenedesc,index,usernumber,usernumbertip,username,usernametip,fileorgnumber,fileorgnumbertip,fileorgname,fileorgnametip,rolenumber,rolenumbertip,rolename,rolenametip,validstart,validstarttip,validend,validendtip,customenable,customenabletip,bucafunc,bucafunctip,orgrange,orgrangetip,dim_adminorg,dim_adminorgtip,dim_projectteam,dim_projectteamtip,dim_salarygroup,dim_salarygrouptip,dim_countryarea,dim_countryareatip", new QFilter[0], "sceneid,index");

        // 场景之间的分隔行
        this.addMergedRegionWithGrayBorder(sheet, 10, 10, 0, 16).setCellStyle(cellStyle);
        // Row height is in twentieths of a point, so 200 makes a 10-point strip that visually
        // separates one scene from the next.
        sheet.getRow(10).setHeight((short) 200);
        this.scene2(sheet, items);

        this.addMergedRegionWithGrayBorder(sheet, 12, 12, 0, 16).setCellStyle(cellStyle);
        sheet.getRow(12).setHeight((short) 200);
        this.scene3(sheet, items);


        this.addMergedRegionWithGrayBorder(sheet, 14, 14, 0, 16).setCellStyle(cellStyle);
        sheet.getRow(14).setHeight((short) 200);
        this.scene4(sheet, items);

        this.addMergedRegionWithGrayBorder(sheet, 17, 17, 0, 16).setCellStyle(cellStyle);
        sheet.getRow(17).setHeight((short) 200);
        this.scene5(sheet, items);

    }

    /**
     * 角色基本信息页签的示例数据
     */
    private void scene(SXSSFSheet sheet, DynamicObject[] items, Map<String, Integer> colIndexMap) {
        // Writes one row per record from row 5, directly under header rows 2–4. Each value goes to
        // the column looked up by key in colIndexMap, so the language order chosen for the header
        // does not matter here; the enabled language list is read again only to know which
        // localized values to copy.
        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        XSSFCellStyle commonCellStyle2 = (XSSFCellStyle) this.styles.getTextStyle("body-common2");

        int rowIndex = 5;

        //获取系统开启多语
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();

        // Entity metadata is fetched once before the loop; it supplies the combo properties used
        // to turn stored combo values into cell text.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hrcs_roleinitdemo_role");
        for (DynamicObject item : items) {
            // setRowStyle gives the row's empty cells the body style as well, so the whole row
            // shows the grey borders and not just the written cells.
            sheet.createRow(rowIndex).setRowStyle(commonCellStyle1);
            this.addCellRegion(sheet, rowIndex, 0, commonCellStyle1, item.getString("scenename"));
            this.addCellRegion(sheet, rowIndex, 1, commonCellStyle1, item.getString("scenedesc"));

            // 多语言的名称和描述
            for (EnabledLang enabledLang : enabledLangList) {
                String number = enabledLang.getNumber();
                // rolename and roleremark are multilingual values; get(number) picks the text for
                // one language code, which is written into the matching roleName_<code> and
                // roleRemark_<code> columns.
                this.addCellRegion(sheet, rowIndex, colIndexMap.get("roleName_" + number), commonCellStyle1, ((OrmLocaleValue) item.get("rolename")).get(number));
                this.addCellRegion(sheet, rowIndex, colIndexMap.get("roleRemark_" + number), commonCellStyle1, ((OrmLocaleValue) item.get("roleremark")).get(number));
            }
            this.addCellRegion(sheet, rowIndex, colIndexMap.get("roleNumber"), commonCellStyle1, item.getString("rolenumber"));
            this.addCellRegion(sheet, rowIndex, colIndexMap.get("roleGroupNumber"), commonCellStyle1, item.getString("rolegroupnumber"));
            this.addCellRegion(sheet, rowIndex, colIndexMap.get("roleGroupName"), commonCellStyle1, item.getString("rolegroupname"));
            // For the three combo fields, the stored value is passed to getItemByName of the
            // entity's ComboProp, and the cell shows what that returns; the property keys must
            // match the field names of the demo entity.
            this.addCellRegion(sheet, rowIndex, colIndexMap.get("roleProperty"), commonCellStyle1, ((ComboProp) mainType.getAllFields().get("roleproperty")).getItemByName( item.getString("roleproperty")));
            this.addCellRegion(sheet, rowIndex, colIndexMap.get("roleCBisIntersection"), commonCellStyle1, ((ComboProp)mainType.getAllFields().get("rolecbisintersection")).getItemByName( item.getString("rolecbisintersection")));
            this.addCellRegion(sheet, rowIndex, colIndexMap.get("useScope"), commonCellStyle1, ((ComboProp)mainType.getAllFields().get("usescope")).getItemByName( item.getString("usescope")));
            this.addCellRegion(sheet, rowIndex, colIndexMap.get("createAdminGrpNumber"), commonCellStyle1, item.getString("admingroupnumber"));
            this.addCellRegion(sheet, rowIndex, colIndexMap.get("createAdminGrpName"), commonCellStyle1, item.getString("admingroupname"));
            this.addCellRegion(sheet, rowIndex, colIndexMap.get("openRangeWithView"), commonCellStyle1, item.getString("publicscopeview"));
            this.addCellRegion(sheet, rowIndex, colIndexMap.get("openRangeWithEdit"), commonCellStyle1, item.getString("publicscopeedit"));
            ++rowIndex;

        }


    }

    /**
     * 场景2，写在第11行
     */
    private void scene2(SXSSFSheet sheet, DynamicObject[] items) {

        // Writes the single SCENE2 record on row 11. findAny().get() throws NoSuchElementException
        // when no record has sceneid 20000, and takes any one of them when several do.
        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        CellStyle commonCellStyle2 = this.styles.getTextStyle("body-common2");
        CellStyle commonCellStyle3 = this.styles.getTextStyle("body-common3");


        DynamicObject item = Arrays.stream(items).filter(it -> RoleDemoExcelWriter.SCENE2 == it.getInt("sceneid")).findAny().get();
        sheet.createRow(11).setRowStyle(commonCellStyle1);

        this.addCellRegion(sheet, 11, 0, commonCellStyle1, item.getString("scenename"));
        // The description uses body-common2 and the customenable cell in column 10 uses the red
        // body-common3 style, setting those two cells apart from the rest of the row.
        this.addCellRegion(sheet, 11, 1, commonCellStyle2, item.getString("scenedesc"));
        this.addCellRegion(sheet, 11, 2, commonCellStyle1, item.getString("usernumber"));
        this.addCellRegion(sheet, 11, 3, commonCellStyle1, item.getString("username"));
        this.addCellRegion(sheet, 11, 4, commonCellStyle1, item.getString("fileorgnumber"));
        this.addCellRegion(sheet, 11, 5, commonCellStyle1, item.getString("fileorgname"));
        this.addCellRegion(sheet, 11, 6, commonCellStyle1, item.getString("rolenumber"));
        this.addCellRegion(sheet, 11, 7, commonCellStyle1, item.getString("rolename"));
        this.addCellRegion(sheet, 11, 8, commonCellStyle1, this.formatDate(item.getDate("validstart")));
        this.addCellRegion(sheet, 11, 9, commonCellStyle1, this.formatDate(item.getDate("validend")));
        this.addCellRegion(sheet, 11, 10, commonCellStyle3, item.getString("customenable"));
        this.addCellRegion(sheet, 11, 11, commonCellStyle1, item.getString("bucafunc"));


        // A new style cloned from body-common1, centered and given its own grey font, so the
        // shared body style is left unchanged.
        XSSFCellStyle noLimitCellStyle = (XSSFCellStyle) this.wb.createCellStyle();
        noLimitCellStyle.cloneStyleFrom(commonCellStyle1);
        noLimitCellStyle.setAlignment(HorizontalAlignment.CENTER);
        Font font = wb.createFont();
        font.setColor(IndexedColors.GREY_25_PERCENT.getIndex());
        noLimitCellStyle.setFont(font);
        // Columns 12–16 of row 11 are merged into one cell whose text and hint both state that
        // this area needs no value.
        this.addMergedRegion(sheet, 11, 11, 12, 16, noLimitCellStyle, ResManager.loadKDString("此区域无需设值", "PermSheetHelper_54", "hrmp-hrcs-formplugin", new Object[0]), ResManager.loadKDString("此区域无需设值", "PermSheetHelper_54", "hrmp-hrcs-formplugin", new Object[0]));


    }

    /**
     * 场景3，写在第13行
     */
    private void scene3(SXSSFSheet sheet, DynamicObject[] items) {
        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        CellStyle commonCellStyle2 = this.styles.getTextStyle("body-common2");
        CellStyle commonCellStyle3 = this.styles.getTextStyle("body-common3");

        // Same lookup as scene 2, for sceneid 30000: it throws when no such record exists.
        DynamicObject item = Arrays.stream(items).filter(it -> RoleDemoExcelWriter.SCENE3 == it.getInt("sceneid")).findAny().get();

        sheet.createRow(13).setRowStyle(commonCellStyle1);

        this.addCellRegion(sheet, 13, 0, commonCellStyle1, item.getString("scenename"));
        this.addCellRegion(sheet, 13, 1, commonCellStyle2, item.getString("scenedesc"));
        this.addCellRegion(sheet, 13, 2, commonCellStyle1, item.getString("usernumber"));
        this.addCellRegion(sheet, 13, 3, commonCellStyle1, item.getString("username"));
        this.addCellRegion(sheet, 13, 4, commonCellStyle1, item.getString("fileorgnumber"));
        this.addCellRegion(sheet, 13, 5, commonCellStyle1, item.getString("fileorgname"));
        this.addCellRegion(sheet, 13, 6, commonCellStyle1, item.getString("rolenumber"));
        this.addCellRegion(sheet, 13, 7, commonCellStyle1, item.getString("rolename"));
        this.addCellRegion(sheet, 13, 8, commonCellStyle1, this.formatDate(item.getDate("validstart")));
        this.addCellRegion(sheet, 13, 9, commonCellStyle1, this.formatDate(item.getDate("validend")));
        this.addCellRegion(sheet, 13, 10, commonCellStyle3, item.getString("customenable"));
        this.addCellRegion(sheet, 13, 11, commonCellStyle1, item.getString("bucafunc"));
        // A line break is added after every semicolon, ASCII or full-width, so each listed value
        // shows on its own line: "A;B；C" becomes "A;\nB；\nC". The hint text gets the same
        // treatment.
        this.addCellRegion(sheet, 13, 12, commonCellStyle1, item.getString("orgrange").replaceAll(";", ";\n").replaceAll("；", "；\n"), item.getString("orgrangetip").replaceAll(";", ";\n").replaceAll("；", "；\n"));
        this.addCellRegion(sheet, 13, 13, commonCellStyle1, item.getString("dim_adminorg").replaceAll(";", ";\n").replaceAll("；", "；\n"));
        // Column 15 takes the salary group dimension with its hint, while column 14 is left
        // unwritten for this scene.
        this.addCellRegion(sheet, 13, 15, commonCellStyle1, item.getString("dim_salarygroup").replaceAll(";", ";\n").replaceAll("；", "；\n"), item.getString("dim_salarygrouptip").replaceAll(";", ";\n").replaceAll("；", "；\n"));
        // Columns 13 and 15 of row 13, the two dimension cells, get the pink background applied by
        // setPinkBackground on top of body-common1.
        this.setPinkBackground(sheet, 13, 13, commonCellStyle1);
        this.setPinkBackground(sheet, 13, 15, commonCellStyle1);

    }


    /**
     * 场景4，从第15行起逐条写入，首行说明使用单独样式
     */
    private void scene4(SXSSFSheet sheet, DynamicObject[] items) {
        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        CellStyle commonCellStyle2 = this.styles.getTextStyle("body-common2");
        CellStyle commonCellStyle3 = this.styles.getTextStyle("body-common3");


        // isFirst marks the first record: only its description uses body-common2, and every later
        // row falls back to the plain body style.
        boolean isFirst = true;
        int rowIndex = 15;

        // All SCENE4 records in the query's sceneid, index order; each becomes one row from row 15
        // upward.
        List<DynamicObject> newItems = Arrays.stream(items).filter(it -> RoleDemoExcelWriter.SCENE4 == it.getInt("sceneid")).collect(Collectors.toList());

        for (DynamicObject item : newItems) {
            sheet.createRow(rowIndex).setRowStyle(commonCellStyle1);
            this.addCellRegion(sheet, rowIndex, 0, commonCellStyle1, item.getString("scenename"));
            this.addCellRegion(sheet, rowIndex, 1, isFirst ? commonCellStyle2 : commonCellStyle1, item.getString("scenedesc"));
            this.addCellRegion(sheet, rowIndex, 2, commonCellStyle1, item.getString("usernumber"));

            this.addCellRegion(sheet, rowIndex, 3, commonCellStyle1, item.getString("username"));

            this.addCellRegion(sheet, rowIndex, 4, commonCellStyle1, item.getString("fileorgnumber"));
            this.addCellRegion(sheet, rowIndex, 5, commonCellStyle1, item.getString("fileorgname"));

            this.addCellRegion(sheet, rowIndex, 6, commonCellStyle1, item.getString("rolenumber"));
            this.addCellRegion(sheet, rowIndex, 7, commonCellStyle1, item.getString("rolename"));

            this.addCellRegion(sheet, rowIndex, 8, commonCellStyle1, this.formatDate(item.getDate("validstart")));
            this.addCellRegion(sheet, rowIndex, 9, commonCellStyle1, this.formatDate(item.getDate("validend")));

            this.addCellRegion(sheet, rowIndex, 10, commonCellStyle1, item.getString("customenable"), item.getString("customenabletip"));
            // The business function value is split onto separate lines at each semicolon and shown
            // in the red style, the value this scene highlights.
            this.addCellRegion(sheet, rowIndex, 11, commonCellStyle3, item.getString("bucafunc").replaceAll(";", ";\n").replaceAll("；", "；\n"));
            this.addCellRegion(sheet, rowIndex, 12, commonCellStyle1, item.getString("orgrange").replaceAll(";", ";\n").replaceAll("；", "；\n"), item.getString("orgrangetip").replaceAll(";", ";\n").replaceAll("；", "；\n"));
            this.addCellRegion(sheet, rowIndex, 13, commonCellStyle1, item.getString("dim_adminorg").replaceAll(";", ";\n").replaceAll("；", "；\n"));
            this.addCellRegion(sheet, rowIndex, 14, commonCellStyle1, item.getString("dim_projectteam").replaceAll(";", ";\n").replaceAll("；", "；\n"));

            ++rowIndex;
            isFirst = false;
        }
        // Column 0 is merged over rows 15 and 16, presuming exactly two SCENE4 records, so the
        // scene name appears once for both rows.
        this.addMergedRegion(sheet, 15, 16, 0, 0, commonCellStyle1, null);
        // The top border of row 16's description cell is cleared on its current style object, then
        // setWhiteTopBorder clones that style and sets a thin white top border, so the two
        // description cells read as one block.
        this.getRow(sheet, 16).getCell(1).getCellStyle().setBorderTop(BorderStyle.NONE);
        this.setWhiteTopBorder(sheet, 16, 1);

        this.setPinkBackground(sheet, 15, 13, commonCellStyle1);
        this.setPinkBackground(sheet, 15, 14, commonCellStyle1);

    }

    /**
     * 场景5，从第18行起逐条写入，首行说明使用单独样式
     */
    private void scene5(SXSSFSheet sheet, DynamicObject[] items) {
        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        CellStyle commonCellStyle2 = this.styles.getTextStyle("body-common2");
        CellStyle commonCellStyle3 = this.styles.getTextStyle("body-common3");

        boolean isFirst = true;
        // Same pattern as scene 4, starting at row 18 under the separator on row 17.
        int rowIndex = 18;

        // All SCENE5 records, in query order; the merges and pink cells below presume they take
        // rows 18 and 19.
        List<DynamicObject> newItems = Arrays.stream(items).filter(it -> RoleDemoExcelWriter.SCENE5 == it.getInt("sceneid")).collect(Collectors.toList());
        for (DynamicObject item : newItems) {
            sheet.createRow(rowIndex).setRowStyle(commonCellStyle1);

            this.addCellRegion(sheet, rowIndex, 0, commonCellStyle1, item.getString("scenename"));
            this.addCellRegion(sheet, rowIndex, 1, isFirst ? commonCellStyle2 : commonCellStyle1, item.getString("scenedesc"));
            this.addCellRegion(sheet, rowIndex, 2, commonCellStyle1, item.getString("usernumber"));

            this.addCellRegion(sheet, rowIndex, 3, commonCellStyle1, item.getString("username"));

            this.addCellRegion(sheet, rowIndex, 4, commonCellStyle1, item.getString("fileorgnumber"));
            this.addCellRegion(sheet, rowIndex, 5, commonCellStyle1, item.getString("fileorgname"));

            this.addCellRegion(sheet, rowIndex, 6, commonCellStyle1, item.getString("rolenumber"));
            this.addCellRegion(sheet, rowIndex, 7, commonCellStyle1, item.getString("rolename"));

            this.addCellRegion(sheet, rowIndex, 8, commonCellStyle1, this.formatDate(item.getDate("validstart")));
            this.addCellRegion(sheet, rowIndex, 9, commonCellStyle1, this.formatDate(item.getDate("validend")));

            this.addCellRegion(sheet, rowIndex, 10, commonCellStyle1, item.getString("customenable"), item.getString("customenabletip"));
            this.addCellRegion(sheet, rowIndex, 11, commonCellStyle1, item.getString("bucafunc"));
            this.addCellRegion(sheet, rowIndex, 12, commonCellStyle1, item.getString("orgrange").replaceAll(";", ";\n").replaceAll("；", "；\n"), item.getString("orgrangetip").replaceAll(";", ";\n").replaceAll("；", "；\n"));

            // Columns 13 and 15, admin organization and salary group, are shown in the red style
            // with one value per line; column 14 stays empty in this scene.
            this.addCellRegion(sheet, rowIndex, 13, commonCellStyle3, item.getString("dim_adminorg").replaceAll(";", ";\n").replaceAll("；", "；\n"));
            this.addCellRegion(sheet, rowIndex, 15, commonCellStyle3, item.getString("dim_salarygroup").replaceAll(";", ";\n").replaceAll("；", "；\n"));
            ++rowIndex;
            isFirst = false;

        }
        // Column 0 is merged over rows 18 and 19 so the scene name shows once for the two records.
        this.addMergedRegion(sheet, 18, 19, 0, 0, commonCellStyle1, null);

        // Gives row 19's description cell a white top border on a cloned style, joining it
        // visually to the description above.
        this.setWhiteTopBorder(sheet, 19, 1);

        // All four dimension cells of the two rows, columns 13 and 15 on rows 18 and 19, get the
        // pink background.
        this.setPinkBackground(sheet, 18, 13, commonCellStyle1);
        this.setPinkBackground(sheet, 18, 15, commonCellStyle1);
        this.setPinkBackground(sheet, 19, 13, commonCellStyle1);
        this.setPinkBackground(sheet, 19, 15, commonCellStyle1);
    }


    //CUSTOMROLEDATARULE
    public void addCustomRoleDataRuleSheet(String sheetName) {
        // Header rows 0–2 are written before the body, which starts at row 3; widths are then set
        // in units of 1/256 of a character, so 8000 makes the description column about 31
        // characters wide.
        SXSSFSheet sheet = this.wb.createSheet(sheetName);
        sheet.setZoom(75);
        this.addCustomRoleDataRuleHeader(sheet);
        this.addCustomRoleDataRuleBody(sheet);
        sheet.setColumnWidth(1, 8000);
        sheet.setColumnWidth(4, 3560);
        sheet.setColumnWidth(5, 3560);
        sheet.setColumnWidth(6, 2846);
        sheet.setColumnWidth(7, 3616);
        sheet.setColumnWidth(10, 3560);
        sheet.setColumnWidth(11, 3560);
        sheet.setColumnWidth(12, 2486);
        sheet.setColumnWidth(13, 3560);
        sheet.setColumnWidth(14, 3560);
    }

    /**
     * Writes the note on row 0, an empty hidden row 1 and fifteen labels on row 2, columns 0–14,
     * advancing j once per label; labels that begin with * use the red required style. Body rows
     * start at 3.
     */
    private void addCustomRoleDataRuleHeader(SXSSFSheet sheet) {
        int j = 0;

        //第0行第0列
        this.addCellRegionWithWhiteBorder(sheet, 0, j, this.styles.getTitleStyle(), ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25", "hrmp-hrcs-formplugin", new Object[0]));

        //第一行隐藏
        sheet.createRow(1).setHidden(true);

        //第三行
        j = 0;
        CellStyle mustCellStyle = this.styles.getTitleMustInputStyle();
        CellStyle cellStyle = this.styles.getTitleStyle("header");
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin", new Object[0]));
        // The permission item label carries a hint: several values are allowed, and an empty value
        // applies the data rule scheme to every permission item of the business object under the
        // role.
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*权限项", "PermSheetHelper_30", "hrmp-hrcs-formplugin", new Object[0]), ResManager.loadKDString("1、允许录入多个值\n2、值为空时，默认角色下业务对象的所有权限项范围都按同个数据规则方案", "PermSheetHelper_99", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*数据规则方案编码", "PermSheetHelper_35", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("数据规则方案名称", "PermSheetHelper_36", "hrmp-hrcs-formplugin", new Object[0]));
    }

    /**
     * One row per data-rule demo record from row 3, in header column order through j++; the last
     * three columns, permission item and scheme code and name, use the red style.
     */
    private void addCustomRoleDataRuleBody(SXSSFSheet sheet) {
        int j = 0;
        int rowIndex = 3;
        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        CellStyle commonCellStyle3 = this.styles.getTextStyle("body-common3");

        // Every record of the data-rule demo entity, with an empty filter, sorted by sceneid and
        // index.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitdemo_userdr");
        DynamicObject[] items = serviceHelper.query("sceneid,scenename,scenedesc,index,usernumber,usernumbertip,username,usernametip,fileorgnumber,fileorgnumbertip,fileorgname,fileorgnametip,rolenumber,rolenumbertip,rolename,rolenametip,appnumber,appnumbertip,appname,appnametip,entitynumber,entitynumbertip,entityname,entitynametip,permitem,permitemtip,datarulenumber,datarulenumbertip,datarulename,datarulenametip", new QFilter[0], "sceneid,index");
        for (DynamicObject item : items) {

            j = 0;
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("scenename"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("scenedesc"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("usernumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("username"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("fileorgnumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("fileorgname"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("rolenumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("rolename"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("appnumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("appname"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("entitynumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("entityname"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle3, item.getString("permitem"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle3, item.getString("datarulenumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle3, item.getString("datarulename"));
            rowIndex++;

        }

        // Merges rows 5 and 6 in columns 0 and 1, the third and fourth records, so they share one
        // scene and description cell; this presumes at least four records laid out that way.
        this.addMergedRegion(sheet, 5, 6, 0, 0, null, null);
        this.addMergedRegion(sheet, 5, 6, 1, 1, null, null);

        // rowIndex ends one past the last written row, so rowIndex - 1 is the last record's row,
        // which gets a height of 1000 twips, 50 points; with no records it is row 2, the header
        // row.
        sheet.getRow(rowIndex - 1).setHeight((short) 1000);
    }


    //CUSTOMROLEBASEDATADSP
    public void addCustomRoleBaseDataDataScopePropertySheet(String sheetName) {
        // Same build order as the data-rule sheet: header, then body, then widths; columns 14 and
        // 15 are set to 4633, about 18 characters.
        SXSSFSheet sheet = this.wb.createSheet(sheetName);
        sheet.setZoom(75);
        this.addCustomRoleBaseDataDataScopePropertyHeader(sheet);
        this.addCustomRoleBaseDataDataScopePropertyBody(sheet);
        sheet.setColumnWidth(1, 8000);
        sheet.setColumnWidth(4, 3560);
        sheet.setColumnWidth(5, 3560);
        sheet.setColumnWidth(6, 2846);
        sheet.setColumnWidth(7, 3616);
        sheet.setColumnWidth(10, 3560);
        sheet.setColumnWidth(11, 3560);
        sheet.setColumnWidth(12, 3560);
        sheet.setColumnWidth(13, 3560);
        sheet.setColumnWidth(14, 4633);
        sheet.setColumnWidth(15, 4633);
    }

    /**
     * Same note row, hidden row 1 and label row 2 as the data-rule sheet, but with sixteen
     * columns, 0–15: the permission item column is replaced by the base data property and base
     * data name pair.
     */
    private void addCustomRoleBaseDataDataScopePropertyHeader(SXSSFSheet sheet) {
        int j = 0;

        //第0行第0列
        this.addCellRegionWithWhiteBorder(sheet, 0, j, this.styles.getTitleStyle(), ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25", "hrmp-hrcs-formplugin", new Object[0]));

        //第一行隐藏
        sheet.createRow(1).setHidden(true);

        //第三行
        j = 0;
        CellStyle mustCellStyle = this.styles.getTitleMustInputStyle();
        CellStyle cellStyle = this.styles.getTitleStyle("header");
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin", new Object[0]));
        // Base data property key is required; its name column is informational.
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*基础资料属性", "PermSheetHelper_100", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("基础资料名称", "PermSheetHelper_34", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*数据规则方案编码", "PermSheetHelper_35", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("数据规则方案名称", "PermSheetHelper_36", "hrmp-hrcs-formplugin", new Object[0]));
    }

    /**
     * Writes at most one record on row 3: queryOne returns a single record in sceneid, index
     * order, or null, in which case the sheet keeps only its header.
     */
    private void addCustomRoleBaseDataDataScopePropertyBody(SXSSFSheet sheet) {
        int j = 0;
        int rowIndex = 3;
        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        CellStyle commonCellStyle3 = this.styles.getTextStyle("body-common3");


        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitdemo_userbd");
        DynamicObject item = serviceHelper.queryOne("sceneid,scenename,scenedesc,index,usernumber,usernumbertip,username,usernametip,fileorgnumber,fileorgnumbertip,fileorgname,fileorgnametip,rolenumber,rolenumbertip,rolename,rolenametip,appnumber,appnumbertip,appname,appnametip,entitynumber,entitynumbertip,entityname,entitynametip,propkey,propkeytip,propname,propnametip,datarulenumber,datarulenumbertip,datarulename,datarulenametip", new QFilter[0], "sceneid,index");
        if (null != item) {
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("scenename"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("scenedesc"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("usernumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("username"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("fileorgnumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("fileorgname"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("rolenumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("rolename"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("appnumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("appname"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("entitynumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("entityname"));
            // The last four columns, property key and name plus scheme code and name, use the red
            // style.
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle3, item.getString("propkey"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle3, item.getString("propname"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle3, item.getString("datarulenumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle3, item.getString("datarulename"));
        }

    }

    //CUSTOMROLEPROPERTYPERM
    public void addCustomRolePropertyPermSheet(String sheetName) {
        // Header then body, then widths for columns 1, 4–7 and 10–11; the remaining columns keep
        // their default width.
        SXSSFSheet sheet = this.wb.createSheet(sheetName);
        sheet.setZoom(75);
        this.addCustomRolePropertyPermHeader(sheet);
        this.addCustomRolePropertyPermBody(sheet);
        sheet.setColumnWidth(1, 8000);
        sheet.setColumnWidth(4, 3560);
        sheet.setColumnWidth(5, 3560);
        sheet.setColumnWidth(6, 2846);
        sheet.setColumnWidth(7, 3616);
        sheet.setColumnWidth(10, 3560);
        sheet.setColumnWidth(11, 3560);
    }

    /**
     * Sixteen labels on row 2, columns 0–15: the same eleven identity and object columns, then
     * field property and field name, then the view and edit permission columns.
     */
    private void addCustomRolePropertyPermHeader(SXSSFSheet sheet) {
        int j = 0;

        //第0行第0列
        this.addCellRegionWithWhiteBorder(sheet, 0, j, this.styles.getTitleStyle(), ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25", "hrmp-hrcs-formplugin", new Object[0]));

        //第一行隐藏
        sheet.createRow(1).setHidden(true);

        //第三行
        j = 0;
        CellStyle mustCellStyle = this.styles.getTitleMustInputStyle();
        CellStyle cellStyle = this.styles.getTitleStyle("header");
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*字段属性", "PermSheetHelper_101", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, cellStyle, ResManager.loadKDString("字段名称", "PermSheetHelper_38", "hrmp-hrcs-formplugin", new Object[0]));
        // View and edit are required; the hints give the allowed entries, allowed or not allowed,
        // and state that edit must be not allowed whenever view is not allowed.
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*查看", "PermSheetHelper_39", "hrmp-hrcs-formplugin", new Object[0]), ResManager.loadKDString("录入值：允许/不允许", "PermSheetHelper_55", "hrmp-hrcs-formplugin", new Object[0]));
        this.addCellRegion(sheet, 2, j++, mustCellStyle, ResManager.loadKDString("*编辑", "PermSheetHelper_40", "hrmp-hrcs-formplugin", new Object[0]), ResManager.loadKDString("录入值：允许/不允许\n录入要求：不允许查看时，必须设置为不允许编辑", "PermSheetHelper_56", "hrmp-hrcs-formplugin", new Object[0]));
    }

    /**
     * One row per field-permission demo record from row 3, in header column order; the view and
     * edit values are shown in the red style.
     */
    private void addCustomRolePropertyPermBody(SXSSFSheet sheet) {
        int j = 0;
        int rowIndex = 3;
        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        CellStyle commonCellStyle3 = this.styles.getTextStyle("body-common3");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitdemo_userfld");
        // Every record of the field-permission demo entity, with an empty filter, sorted by
        // sceneid and index.
        DynamicObject[] items = serviceHelper.query("sceneid,scenename,scenedesc,index,usernumber,usernumbertip,username,usernametip,fileorgnumber,fileorgnumbertip,fileorgname,fileorgnametip,rolenumber,rolenumbertip,rolename,rolenametip,appnumber,appnumbertip,appname,appnametip,entitynumber,entitynumbertip,entityname,entitynametip,propkey,propkeytip,propname,propnametip,canread,canreadtip,canwrite,canwritetip", new QFilter[0], "sceneid,index");
        for (DynamicObject item : items) {
            j = 0;
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("scenename"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("scenedesc"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("usernumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("username"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("fileorgnumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("fileorgname"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("rolenumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("rolename"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("appnumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("appname"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("entitynumber"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("entityname"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("propkey"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle1, item.getString("propname"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle3, item.getString("canread"));
            this.addCellRegion(sheet, rowIndex, j++, commonCellStyle3, item.getString("canwrite"));
            rowIndex++;

        }

    }

    /**
     * Converts a 1-based column number to Excel letters, which count in base 26 with digits 1–26
     * and no zero. Values below 1 throw IllegalArgumentException. Traces: 1 gives A, 26 gives Z,
     * 27 gives AA, 52 gives AZ, 53 gives BA, 703 gives AAA.
     */
    public static String getColumnLabel(int columnNo) {
        if (columnNo < 1) {
            throw new IllegalArgumentException();
        }
        StringBuilder sb = new StringBuilder(5);
        // Lowest letter first: a remainder of 0 stands for Z, and remainder becomes 26 so that
        // subtracting it leaves an exact multiple of 26; for 52 that leaves 26.
        int remainder = columnNo % 26;
        if (remainder == 0) {
            sb.append('Z');
            remainder = 26;
        } else {
            sb.append(SOURCES[remainder - 1]);
        }
        // Removes the letter just written and moves one place up, minus 1 because letters run 1–26
        // rather than 0–25; after that shift, remainder indexes SOURCES directly. For 53:
        // remainder 1 gives A, then (53-1)/26-1 = 1 gives B, then (1-1)/26-1 = -1 ends the loop.
        while ((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(SOURCES[remainder]);
        }
        // Letters were appended lowest first, so the builder is reversed before returning: B then
        // A for 53 reads BA.
        return sb.reverse().toString();
    }

    /**
     * 功能权限项清单
     */
    public void addFunctionItemSheet(String sheetName) {
        // This sheet is created on the underlying XSSFWorkbook and handled as an XSSFSheet, not an
        // SXSSFSheet, so its header and body are built through the XSSF overloads of the base
        // writer's helpers.
        XSSFSheet sheet = this.wb.getXSSFWorkbook().createSheet(sheetName);
        this.addFunctionItemHeader(sheet);
        this.addFunctionItemBody(sheet);

    }

    private void addFunctionItemHeader(XSSFSheet sheet) {

        // A separate RoleTemplateExcelWriter is created only to call addFunctionItemHeaderCol,
        // which draws the fixed function item header columns onto this sheet.
        RoleTemplateExcelWriter roleTemplateExcelWriter = new RoleTemplateExcelWriter();

        // 第一行
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString("注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、灰色列为系统自动加载数据不允许调整；4、请按角色勾选功能权限项；5、当调整了《角色基本信息》后，请检查当前页签的角色与对应的功能权限项是否正确", "RoleTemplateExcelWriter_21", "hrmp-hrcs-formplugin", new Object[0]));
        // Centered header style for the scene and description labels, each merged over rows 2–3,
        // and for the role columns filled by formula below.
        CellStyle centerCellStyle = styles.getTitleStyle("header-center");

        // 第一列
        addMergedRegionWithWhiteBorder(sheet, 2, 3, 0, 0, centerCellStyle, ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin", new Object[0]));
        // 第二列
        addMergedRegionWithWhiteBorder(sheet, 2, 3, 1, 1, centerCellStyle, ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin", new Object[0]));

        // 第三列
        int startRow = 1;
        int startCol = 2;
        // The fixed header columns start at row 1, column 2, right after the scene and description
        // columns; the body writes values for those columns in columns 2–10.
        roleTemplateExcelWriter.addFunctionItemHeaderCol(sheet, startRow, startCol);

        // 角色清单页签名称
        String roleSheetName = ResManager.loadKDString("角色清单", "PermSheetHelper_89", "hrmp-hrcs-formplugin", new Object[0]);

        // 按角色清单的行引用角色编码(C列)和名称(D列)，转置为本页签的列标题
        for (int i = 8; i < 308; i++) {
            // 300 role columns: i runs from 8 to 307 and the column is i+3, 11 to 310, reading
            // role list row i-2. Column 11 therefore reads Excel row 6, the 0-based row 5 where
            // the role list data starts, and column 310 reads row 305.
            Cell cell3 = addCellRegion(sheet, 2, i + 3);
            cell3.setCellStyle(centerCellStyle);
            cell3.setCellType(CellType.STRING);
            // 数组和文本使用 转置
            String str = "IF(COUNTBLANK(" + roleSheetName + "!C" + (i - 2) + "),\"\",TRANSPOSE(" + roleSheetName + "!C" + (i - 2) + "))";
            // Shows an empty string when the role list cell is blank and that cell's value
            // otherwise; for i = 8 the formula is
            // IF(COUNTBLANK(<sheet>!C6),"",TRANSPOSE(<sheet>!C6)). Column C is the role code
            // column, index 2, of the role list.
            cell3.setCellFormula(str);


            Cell cell21 = addCellRegion(sheet, 3, i + 3);
            cell21.setCellStyle(centerCellStyle);
            cell21.setCellType(CellType.STRING);
            String str2 = "IF(COUNTBLANK(" + roleSheetName + "!D" + (i - 2) + "),\"\",TRANSPOSE(" + roleSheetName + "!D" + (i - 2) + "))";
            // Row 3 takes column D of the same role list row, the first name column, which holds
            // the current language's name after the header's sort. roleSheetName must equal the
            // name passed to addRoleListSheet, or these references do not resolve.
            cell21.setCellFormula(str2);

        }

    }

    /**
     * Rows start at 4 under header rows 2–3. Each demo record is one scene whose entries fill one
     * row each; scene name and description are merged down the rows those entries take. Example: a
     * first scene with 3 entries merges rows 4–6 in columns 0 and 1, and the next scene starts at
     * row 7.
     */
    private void addFunctionItemBody(XSSFSheet sheet) {

        CellStyle commonCellStyle = this.styles.getTextStyle("body-common1");
        // Wrapping is switched off on the style object that the body-common1 lookup returned, so
        // cells written with it from here on stay on one line.
        commonCellStyle.setWrapText(false);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleinitdemo_fc");
        // Entry fields are requested with the entryentity. prefix; each record's entries then come
        // back as its entryentity collection, ordered by sceneid and index at the record level.
        DynamicObject[] items = serviceHelper.query("sceneid,scenename,scenedesc,index,entryentity.cloudnum,entryentity.cloudname,entryentity.appnum,entryentity.appname,entryentity.entitynum,entryentity.entityname,entryentity.bucafuncname,entryentity.dimname,entryentity.name,entryentity.payroll_01,entryentity.payroll_02,entryentity.payroll_03,entryentity.ch_020", new QFilter[0], "sceneid,index");


        int rowIndex = 4;
        for (DynamicObject item : items) {

            // The entry count decides how many rows the scene occupies, so it is read before
            // merging the scene's name and description cells.
            DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
            int num = entryentity.size();

            // 合并当前场景所占的行
            this.addMergedRegionWithWhiteBorder(sheet, rowIndex, num + rowIndex - 1, 0, 0, commonCellStyle, item.getString("scenename"));
            this.addMergedRegionWithWhiteBorder(sheet, rowIndex, num + rowIndex - 1, 1, 1, commonCellStyle, item.getString("scenedesc"));

            for (DynamicObject dynamicObject : entryentity) {
                // Columns 2–10 hold the nine function item fields under the template's header
                // columns; the four values after them land in columns 11–14, the first four role
                // columns whose titles come from the header formulas.
                int colIndex = 2;
                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("cloudnum"));
                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("cloudname"));

                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("appnum"));
                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("appname"));
                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("entitynum"));
                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("entityname"));

                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("name"));
                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("bucafuncname"));
                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("dimname"));
                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("payroll_01"));
                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("payroll_02"));
                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("payroll_03"));
                addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("ch_020"));

                // rowIndex advances per entry, not per record, so after a scene's last entry it
                // already points at the first row of the next scene.
                rowIndex++;
            }

        }
    }

}
