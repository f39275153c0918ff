/*
 * Builds the role-initialisation workbook one sheet at a time on the underlying XSSF workbook of a
 * streaming workbook, with shared header, body and error styles set up once in the constructor. A
 * caller adds the role sheet first, because it fills roleNumbers and roleNames, which the function
 * sheet then reads to lay out and tick its role columns. The function sheet's header also links to
 * the role sheet by TRANSPOSE formulas, and the dimension and data-range sheets query the enabled
 * dimensions and struct projects. Every sheet writes its keys in row 1 before notice hides that
 * row, and showErrorMsg shifts most sheets right by one column.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * The role-initialisation workbook: role list, function permissions, dimensions, data ranges and
 * field permissions. Each sheet has a notice in row 0 and its column keys in the hidden row 1 (the
 * keys the role import reads); the titles follow, then the rows of the given RoleExcel (none for an
 * empty template). With error messages shown, column 0 of the role, function, dimension and field
 * sheets carries the errors (the data range sheet gets its error column from the record writer).
 */
public class RoleTemplateExcelWriter extends AbstractWriter {

    /**
     * Resource application under which every localized title, tip and notice of this writer is
     * looked up.
     */
    private static final String APP = "hrmp-hrcs-formplugin";
    /** Role columns of the function sheet: the roles of the role sheet's rows 6 to 305. */
    private static final int ROLE_COLUMNS = 300;
    /**
     * Tick mark written into chosen role and dimension cells, and offered as the only drop-down
     * value in those columns.
     */
    private static final String TICK = "√";

    /**
     * Shared styles of this workbook, adjusted in the constructor and reused by every sheet writer
     * below.
     */
    protected ExportSheetStyle styles;
    /**
     * Twelve-point font set as the font of the body-common1 style, which all data cells use.
     */
    protected final Font originalFont;
    /**
     * When true, column 0 carries error messages and most sheets shift their columns one to the
     * right (see offset()).
     */
    protected final boolean showErrorMsg;
    /** Role numbers and names (request language) in the order of the role sheet's rows. */
    private final List<String> roleNumbers = new ArrayList<>();
    /**
     * Kept in step with roleNumbers: entry j of each describes the role written in row 5 + j of
     * the role sheet.
     */
    private final List<String> roleNames = new ArrayList<>();

    /**
     * Writes a plain template or export without an error column.
     */
    public RoleTemplateExcelWriter() {
        this(false);
    }

    public RoleTemplateExcelWriter(boolean showErrorMsg) {
        this.showErrorMsg = showErrorMsg;
        // A window of -1 keeps every row in memory instead of flushing, which addDataRangeSheet
        // relies on when it reads row 1 back after writing the header.
        wb = new SXSSFWorkbook(-1);
        styles = new ExportSheetStyle(wb, null);
        originalFont = wb.createFont();
        originalFont.setFontHeightInPoints((short) 12);
        // The three blue header styles get the same RGB fill and wrap text, so long titles break
        // inside their merged cells.
        for (CellStyle header : Arrays.asList(styles.getTitleStyle("header"), styles.getTitleStyle("header-center"),
                styles.getTitleMustInputStyle())) {
            ((XSSFCellStyle) header).setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
            header.setWrapText(true);
        }
        // Gray header marks the nine function columns of the function sheet, whose notice calls
        // gray columns system data.
        styles.getTitleStyle("header-gray").setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        CellStyle body = styles.getTextStyle("body-common1");
        body.setFont(originalFont);
        // A separate red font for body-common3; the error style below uses the style set's own red
        // font instead.
        Font red = wb.createFont();
        red.setColor(IndexedColors.RED.getIndex());
        styles.getTextStyle("body-common3").setFont(red);
        styles.getTextStyle("body-errormsg").setFont(styles.getRedFont());
    }

    /**
     * Returns the twelve-point body font created in the constructor.
     */
    @Override
    public Font getOriginalFont() {
        return originalFont;
    }

    /**
     * Column shift of the data columns: 1 when column 0 is reserved for error messages, else 0.
     */
    private int offset() {
        return showErrorMsg ? 1 : 0;
    }

    /**
     * Resolves the localized string for key in APP, passing text as the source text.
     */
    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, APP);
    }

    /** Writes the titles of one column: row 1 key, titles merged over the given rows. */
    private void title(XSSFSheet sheet, int keyRow, int lastRow, int col, String key, String title, String tip) {
        // Example: with keyRow 1 and lastRow 4 the key goes in row 1 and the title is merged over
        // rows 2 to 4 of column col.
        addCellRegion(sheet, keyRow, col).setCellValue(key);
        // A leading asterisk marks a required column and picks the must-input style; other titles
        // use the blue header style.
        CellStyle style = title.startsWith("*") ? styles.getTitleMustInputStyle() : styles.getTitleStyle("header");
        addMergedRegionWithWhiteBorder(sheet, keyRow + 1, lastRow, col, col, style, title, tip);
    }

    /**
     * Puts the notice in cell (0, 0) and hides the key row; row 1 must already hold a cell, so
     * every sheet writes its header before calling this.
     */
    private void notice(XSSFSheet sheet, String notice) {
        addCellRegion(sheet, 0, 0, styles.getTitleStyle(), notice);
        sheet.getRow(1).setZeroHeight(true);
    }

    /**
     * Merges column 0 from row 2 down to lastRow under the error title, matching the height of the
     * other titles on the sheet.
     */
    private void errorTitle(XSSFSheet sheet, int lastRow) {
        if (showErrorMsg) {
            addMergedRegionWithWhiteBorder(sheet, 2, lastRow, 0, 0, styles.getTitleMustInputStyle(),
                    ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_0", APP));
        }
    }

    /**
     * Null, empty or whitespace-only messages leave the cell unwritten, as does a writer built
     * without error messages.
     */
    private void error(XSSFSheet sheet, int row, String errorMsg) {
        if (showErrorMsg && errorMsg != null && !errorMsg.trim().isEmpty()) {
            addCellRegion(sheet, row, 0, styles.getTextStyle("body-errormsg"), errorMsg);
        }
    }

    /** The enabled languages, the request's language first. */
    private static List<EnabledLang> languages() {
        // Sorting by the boolean "is not the request language" puts false, the request language,
        // first; List.sort is stable, so the remaining languages keep the service's order.
        List<EnabledLang> langs = new InteServiceImpl().getEnabledLang();
        String current = RequestContext.get().getLang().name();
        langs.sort(Comparator.comparing((EnabledLang lang) -> !current.equals(lang.getNumber())));
        return langs;
    }

    // ---------------------------------------------------------------- role list

    public void addRoleSheet(String sheetName, RoleExcel roleExcel) {
        // Header keys go in row 1 from column offset(), titles fill rows 2 to 4, and role rows
        // start at row 5.
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        Map<String, Integer> colIndexMap = addRoleHeaderCol(sheet, 1, offset());
        errorTitle(sheet, 4);
        notice(sheet, text("注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、鼠标移到标题行可查看字段录入要求；4、一次最多导入300个角色；5、当调整了《角色基本信息》后，请检查《角色功能权限》页签中角色列勾选的权限项是否正确",
                "RoleTemplateExcelWriter_0"));
        CellStyle body = styles.getTextStyle("body-common1");
        MainEntityType roleType = MetadataServiceHelper.getDataEntityType("hrcs_role");
        // First data row; it is row 6 in spreadsheet terms, the row the function sheet's formulas
        // start from.
        int rowIndex = 5;
        // A null RoleExcel or role set writes no rows, giving an empty template.
        for (RoleExcel.RoleSheet role : roleExcel == null || roleExcel.getRoleSet() == null
                ? Collections.<RoleExcel.RoleSheet>emptyList() : roleExcel.getRoleSet()) {
            // Records the role in sheet order, so function-sheet role column j matches row 5 + j
            // here.
            roleNumbers.add(role.getRoleNumber());
            // The name kept for the function sheet is the one in the request language, which
            // languages() returns first.
            roleNames.add(item(role.getRoleName(), languages().get(0)));
            error(sheet, rowIndex, role.getErrorMsg());
            addCellRegion(sheet, rowIndex, colIndexMap.get("roleNumber"), body, role.getRoleNumber());
            for (EnabledLang lang : languages()) {
                addCellRegion(sheet, rowIndex, colIndexMap.get("roleName_" + lang.getNumber()), body, item(role.getRoleName(), lang));
                addCellRegion(sheet, rowIndex, colIndexMap.get("roleRemark_" + lang.getNumber()), body, item(role.getRoleRemark(), lang));
            }
            addCellRegion(sheet, rowIndex, colIndexMap.get("roleGroupNumber"), body, role.getRoleGroupNumber());
            addCellRegion(sheet, rowIndex, colIndexMap.get("roleGroupName"), body, role.getRoleGroupName());
            // Converts the stored option value to a display text through the combo field of the
            // hrcs_role entity; a null value leaves the cell empty.
            addCellRegion(sheet, rowIndex, colIndexMap.get("roleProperty"), body, comboName(roleType, "property", role.getRoleProperty()));
            addCellRegion(sheet, rowIndex, colIndexMap.get("roleCBisIntersection"), body,
                    comboName(roleType, "isintersection", role.getRoleCBisIntersection()));
            addCellRegion(sheet, rowIndex, colIndexMap.get("useScope"), body, comboName(roleType, "usescope", role.getUseScope()));
            addCellRegion(sheet, rowIndex, colIndexMap.get("createAdminGrpNumber"), body, role.getCreateAdminGrpNumber());
            addCellRegion(sheet, rowIndex, colIndexMap.get("createAdminGrpName"), body, role.getCreateAdminGrpName());
            addCellRegion(sheet, rowIndex, colIndexMap.get("openRangeWithView"), body, role.getOpenRangeWithView());
            addCellRegion(sheet, rowIndex, colIndexMap.get("openRangeWithEdit"), body, role.getOpenRangeWithEdit());
            rowIndex++;
        }
        // The three choice columns offer the texts of the role's options.
        for (String field : Arrays.asList("property", "isintersection", "usescope")) {
            // Maps each hrcs_role combo field to the column key used in the header.
            String key = "property".equals(field) ? "roleProperty" : "isintersection".equals(field) ? "roleCBisIntersection" : "useScope";
            // Offers the localized names of every option the combo field defines, in the field's
            // own order.
            String[] items = ((ComboProp) roleType.getAllFields().get(field)).getComboItems().stream()
                    .map(item -> item.getName().getLocaleValue()).toArray(String[]::new);
            dropDown(sheet, 5, 5 + ROLE_COLUMNS - 1, colIndexMap.get(key), colIndexMap.get(key), items);
        }
        colIndexMap.values().forEach(col -> sheet.setColumnWidth(col, 5000));
        // Freezes the key, title and notice rows (0 to 4) and the columns up to the first name
        // column, that is the error column if present, role number and request-language name.
        sheet.createFreezePane(offset() + 2, 5);
    }

    /**
     * Null-safe read of one language's text from a localized string.
     */
    private static String item(ILocaleString value, EnabledLang lang) {
        return value == null ? null : value.getItem(lang.getNumber());
    }

    /**
     * Null stays null so the cell is written empty.
     */
    private static String comboName(MainEntityType type, String field, String value) {
        return value == null ? null : ((ComboProp) type.getAllFields().get(field)).getItemByName(value);
    }

    /**
     * Adds an explicit-list validation over the rectangle firstRow..lastRow by firstCol..lastCol,
     * so those cells offer only the given items.
     */
    private static void dropDown(XSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol, String[] items) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        sheet.addValidationData(helper.createValidation(helper.createExplicitListConstraint(items),
                new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol)));
    }

    /**
     * The role columns from col: role number, one name column per enabled language (the request's
     * first), group, range property, intersection, scope, admin group, open ranges, then one remark
     * column per language. Keys in row, titles merged over the three rows below. Returns key to
     * column.
     */
    public Map<String, Integer> addRoleHeaderCol(XSSFSheet sheet, int row, int col) {
        // Insertion order follows the column order, and callers use the map both to place values
        // and to size every column.
        Map<String, Integer> colIndexMap = new LinkedHashMap<>(32);
        // Titles span three rows below the key row, e.g. rows 2 to 4 when row is 1.
        int last = row + 3;
        String current = RequestContext.get().getLang().name();
        int i = col;
        colIndexMap.put("roleNumber", i);
        title(sheet, row, last, i++, "roleNumber", text("*角色编码", "RoleTemplateExcelWriter_1"), text("编码不允许重复", "RoleTemplateExcelWriter_13"));
        for (EnabledLang lang : languages()) {
            colIndexMap.put("roleName_" + lang.getNumber(), i);
            // Only the request language's name column gets the asterisk and so the must-input
            // style; other names are optional. Example: with two languages and col 1, roleNumber
            // is at 1, names at 2 and 3, the nine fields at 4 to 12, remarks at 13 and 14.
            String name = String.format(text("%1$s角色名称（%2$s）", "RoleTemplateExcelWriter_2"), current.equals(lang.getNumber()) ? "*" : "", lang.getName());
            title(sheet, row, last, i++, "roleName_" + lang.getNumber(), name, text("名称不允许重复", "RoleTemplateExcelWriter_14"));
        }
        // Each entry is key, title, tip; a null tip writes the title without a hover note.
        String[][] fields = {
            {"roleGroupNumber", text("角色组编码", "RoleTemplateExcelWriter_3"), null},
            {"roleGroupName", text("角色组名称", "RoleTemplateExcelWriter_4"), null},
            {"roleProperty", text("*角色成员范围属性", "RoleTemplateExcelWriter_5"),
                text("是否允许角色下用户自定义范围。\n录入值：允许自定义范围；不允许自定义；", "RoleTemplateExcelWriter_15")},
            {"roleCBisIntersection", text("*自定义范围是否受限于角色范围", "RoleTemplateExcelWriter_6"),
                text("如果允许成员自定义数据范围，需设置自定义的范围是否允许超过角色限定的范围", "RoleTemplateExcelWriter_16")},
            {"useScope", text("*公开状态", "RoleTemplateExcelWriter_7"),
                text("状态值：公开、私有、分配\n分配和私有状态，必须设置所属管理员组。", "RoleTemplateExcelWriter_17")},
            {"createAdminGrpNumber", text("所属管理员组编码", "RoleTemplateExcelWriter_8"), text("私有、分配状态时，必须填写所属管理员", "RoleTemplateExcelWriter_18")},
            {"createAdminGrpName", text("所属管理员组名称", "RoleTemplateExcelWriter_9"), null},
            {"openRangeWithView", text("角色公开范围（查看）", "RoleTemplateExcelWriter_10"), text("公开、私有状态无需设置\n分配状态下，可添加管理员组", "RoleTemplateExcelWriter_60")},
            {"openRangeWithEdit", text("角色公开范围（编辑）", "RoleTemplateExcelWriter_11"), text("公开、分配状态，可添加管理员分组", "RoleTemplateExcelWriter_61")}};
        for (String[] field : fields) {
            colIndexMap.put(field[0], i);
            title(sheet, row, last, i++, field[0], field[1], field[2]);
        }
        for (EnabledLang lang : languages()) {
            colIndexMap.put("roleRemark_" + lang.getNumber(), i);
            title(sheet, row, last, i++, "roleRemark_" + lang.getNumber(),
                    ResManager.loadKDString("角色描述（%s）", "RoleTemplateExcelWriter_12", APP, lang.getName()), null);
        }
        return colIndexMap;
    }

    // ---------------------------------------------------------------- function permissions

    public void addFunctionItemSheet(String sheetName, RoleExcel roleExcel) {
        // Keys in row 1, titles in rows 2 and 3, item rows from row 4.
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        addFunctionItemHeader(sheet);
        int off = offset();
        // Role columns start after the nine function columns, which start at off.
        int roleStart = off + 9;
        CellStyle body = styles.getTextStyle("body-common1");
        int rowIndex = 4;
        // Sorted by cloud, app, entity and name joined with "#"; a null cloud number sorts as
        // empty text, while other null parts become the text "null" in the key.
        List<RoleExcel.FunctionItemSheet> items = roleExcel == null || roleExcel.getFunctionItemSet() == null
                ? Collections.emptyList() : roleExcel.getFunctionItemSet().stream().sorted(Comparator.comparing(
                        (RoleExcel.FunctionItemSheet item) -> Objects.toString(item.getCloudNumber(), "") + "#" + item.getAppNumber() + "#"
                                + item.getEntityNumber() + "#" + item.getName())).collect(Collectors.toList());
        // Red font for required dimension names inside rich text.
        Font redFont = wb.getXSSFWorkbook().createFont();
        redFont.setColor(IndexedColors.RED.getIndex());
        for (RoleExcel.FunctionItemSheet item : items) {
            // Entries with a role error but no id carry errors about the role columns rather than
            // a permission item; the second loop writes them after the item rows.
            if (item.getRoleErrMsg() != null && item.getId() == null) {
                // The role columns' own errors: one row under the items.
                continue;
            }
            error(sheet, rowIndex, item.getPermErrMsg());
            // Eight values written to columns off to off + 7, in the order of the header keys.
            String[] values = {item.getCloudNumber(), item.getCloudName(), item.getAppNumber(), item.getAppName(), item.getEntityNumber(),
                item.getEntityName(), item.getName(), item.getBuCaFuncName()};
            for (int i = 0; i < values.length; i++) {
                addCellRegion(sheet, rowIndex, off + i, body, values[i]);
            }
            Cell dimCell = addCellRegion(sheet, rowIndex, off + 8, body, item.getDimName());
            // Rebuilds the cell as rich text only when some dimensions are required; otherwise the
            // plain text written above stays.
            if (item.getDimName() != null && item.getRedDimName() != null && !item.getRedDimName().isEmpty()) {
                // The required dimensions are shown in red.
                XSSFRichTextString rich = new XSSFRichTextString(item.getDimName());
                // Tracks each name's start offset in the ';'-joined text. Example: "A;B;C" with B
                // required colours offsets 2 to 3, since A takes 0 and its separator 1.
                int from = 0;
                for (String dim : item.getDimName().split(";")) {
                    if (item.getRedDimName().contains(dim)) {
                        rich.applyFont(from, from + dim.length(), redFont);
                    }
                    from += dim.length() + 1;
                }
                dimCell.setCellValue(rich);
            }
            // Role numbers holding this item; the pair's key is the role number.
            Set<String> roles = item.getRoleSet() == null ? Collections.emptySet()
                    : item.getRoleSet().stream().map(Pair::getKey).collect(Collectors.toSet());
            // Only roles recorded by addRoleSheet get columns here, each ticked when it appears in
            // the item's role set.
            for (int j = 0; j < roleNumbers.size(); j++) {
                addCellRegion(sheet, rowIndex, roleStart + j, body, roles.contains(roleNumbers.get(j)) ? TICK : null);
            }
            rowIndex++;
        }
        // Each role-error entry adds one row below the items, with the message for each role under
        // that role's column.
        for (RoleExcel.FunctionItemSheet item : items) {
            if (showErrorMsg && item.getRoleErrMsg() != null && !item.getRoleErrMsg().isEmpty() && item.getId() == null) {
                for (int j = 0; j < roleNumbers.size(); j++) {
                    addCellRegion(sheet, rowIndex, roleStart + j, styles.getTextStyle("body-errormsg"), item.getRoleErrMsg().get(roleNumbers.get(j)));
                }
                rowIndex++;
            }
        }
        // Ticks can be chosen in all 300 role columns for rows 4 to 99999, not only in the columns
        // of the roles written now.
        dropDown(sheet, 4, 99999, roleStart, roleStart + ROLE_COLUMNS - 1, new String[]{TICK});
        for (int i = 0; i < 9; i++) {
            sheet.setColumnWidth(off + i, 4000);
        }
        // Freezes the function columns and the four title rows so the role columns scroll under
        // them.
        sheet.createFreezePane(roleStart, 4);
    }

    /**
     * Row 1 keys and the titles of the nine function columns, then in rows 2 and 3 of the role
     * columns the role numbers and names of the role sheet's rows 6 to 305 (TRANSPOSE formulas; the
     * roles written by this writer are also kept as the formulas' values).
     */
    public void addFunctionItemHeader(XSSFSheet sheet) {
        int off = offset();
        // Function keys in row 1, their group title in row 2 and titles in row 3, from column off.
        addFunctionItemHeaderCol(sheet, 1, off);
        if (showErrorMsg) {
            addMergedRegionWithWhiteBorder(sheet, 2, 3, 0, 0, styles.getTitleMustInputStyle(),
                    ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_0", APP));
        }
        notice(sheet, text("注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、灰色列为系统自动加载数据不允许调整；4、请按角色勾选功能权限项；5、当调整了《角色基本信息》后，请检查当前页签的角色与对应的功能权限项是否正确",
                "RoleTemplateExcelWriter_21"));
        // Formulas name the role sheet by this localized text, so the role sheet must be created
        // under the same name for the links to resolve.
        String roleSheet = text("角色基本信息", "PermSheetHelper_91");
        // Role number and request-language name sit in the role sheet's first two columns after
        // the error column, that is A and B, or B and C with errors.
        String numberCol = showErrorMsg ? "B" : "A";
        String nameCol = showErrorMsg ? "C" : "B";
        CellStyle center = styles.getTitleStyle("header-center");
        // Column j shows role-sheet row 6 + j. Example without errors, j = 2: column 11 holds
        // IF(COUNTBLANK(sheet!A8),"",TRANSPOSE(sheet!A8)).
        for (int j = 0; j < ROLE_COLUMNS; j++) {
            int col = off + 9 + j;
            int roleRow = 6 + j;
            String number = j < roleNumbers.size() ? roleNumbers.get(j) : "";
            Cell numberCell = addCellRegion(sheet, 2, col, center, null);
            numberCell.setCellFormula("IF(COUNTBLANK(" + roleSheet + "!" + numberCol + roleRow + "),\"\",TRANSPOSE(" + roleSheet + "!" + numberCol + roleRow + "))");
            // Setting a value after the formula stores it as the formula's cached result, so the
            // cell shows the role before the workbook recalculates.
            numberCell.setCellValue(number);
            Cell nameCell = addCellRegion(sheet, 3, col, center, null);
            nameCell.setCellFormula("IF(COUNTBLANK(" + roleSheet + "!" + nameCol + roleRow + "),\"\",TRANSPOSE(" + roleSheet + "!" + nameCol + roleRow + "))");
            // A role with no name, or a column past the written roles, caches empty text.
            nameCell.setCellValue(j < roleNames.size() ? Objects.toString(roleNames.get(j), "") : "");
        }
    }

    /** Keys cloudNum…dimName in row, a group title over them in row+1, their titles in row+2. */
    public void addFunctionItemHeaderCol(XSSFSheet sheet, int row, int col) {
        // Nine function columns; their keys must stay in this order, matching the values written
        // per item in addFunctionItemSheet.
        String[][] fields = {{"cloudNum", text("云编码", "RoleTemplateExcelWriter_22")}, {"cloudName", text("云名称", "RoleTemplateExcelWriter_23")},
            {"appNum", text("应用编码", "RoleTemplateExcelWriter_24")}, {"appName", text("应用名称", "RoleTemplateExcelWriter_25")},
            {"entityNum", text("业务对象编码", "RoleTemplateExcelWriter_26")}, {"entityName", text("业务对象名称", "RoleTemplateExcelWriter_27")},
            {"name", text("权限项", "RoleTemplateExcelWriter_28")}, {"buCaFuncName", text("职能类型", "RoleTemplateExcelWriter_29")},
            {"dimName", text("控权维度", "RoleTemplateExcelWriter_30")}};
        CellStyle gray = styles.getTitleStyle("header-gray");
        for (int i = 0; i < fields.length; i++) {
            addCellRegion(sheet, row, col + i).setCellValue(fields[i][0]);
            // Gray titles sit two rows below the keys, leaving the row between for the group
            // title.
            addCellRegionWithWhiteBorder(sheet, row + 2, col + i, gray, fields[i][1]);
        }
        // Group title merged across all nine columns in the row just below the keys.
        addMergedRegionWithWhiteBorder(sheet, row + 1, row + 1, col, col + fields.length - 1, styles.getTitleStyle("header-center"),
                text("功能权限项", "RoleTemplateExcelWriter_31"), text("灰色列是系统数据，请勿修改", "PermImportRoleFailedSheetHandler_1"));
    }

    // ---------------------------------------------------------------- dimensions

    public void addDimSheet(String sheetName, RoleExcel roleExcel) {
        // Keys in row 1, group title in row 2, titles in row 3, role rows from row 4.
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        int off = offset();
        addDimHeaderCol(sheet, 1, off);
        errorTitle(sheet, 3);
        notice(sheet, text("注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、不允许调整维度列；4、勾选当前角色需要控权的维度；5、鼠标移到标题行可查看字段录入要求",
                "RoleTemplateExcelWriter_34"));
        List<DynamicObject> dims = enabledDims();
        Map<String, Integer> dimCols = new HashMap<>(dims.size());
        CellStyle center = styles.getTitleStyle("header-center");
        // Dimension columns follow the role number, role name and function columns.
        int col = off + 3;
        for (DynamicObject dim : dims) {
            dimCols.put(dim.getString("number"), col);
            // The dimension number is the column key, and dimCols maps it back to the column for
            // ticking.
            addCellRegion(sheet, 1, col).setCellValue(dim.getString("number"));
            addCellRegionWithWhiteBorder(sheet, 3, col, center, dim.getString("name"));
            sheet.setColumnWidth(col++, 3500);
        }
        String tip = text("可根据《角色功能权限》页签获取色职能下的维度", "RoleTemplateExcelWriter_40");
        // Skipped when no dimension is enabled, since the merge would have to end before it
        // starts.
        if (!dims.isEmpty()) {
            addMergedRegionWithWhiteBorder(sheet, 2, 2, off + 3, col - 1, center, text("角色维度", "RoleTemplateExcelWriter_39"), tip);
        }
        RoleExcel.DimSheet dimSheet = roleExcel == null ? null : roleExcel.getDim();
        CellStyle body = styles.getTextStyle("body-common1");
        int rowIndex = 4;
        if (dimSheet != null && dimSheet.getList() != null) {
            // One row per role and function, ticking its dimensions.
            Map<Triple<String, String, String>, List<String>> rows = new LinkedHashMap<>();
            // Groups entries by their triple, keeping first-seen order; the key pair's key is the
            // dimension number to tick in that row.
            dimSheet.getList().forEach(item -> rows.computeIfAbsent(item.getValue(), key -> new ArrayList<>()).add(item.getKey().getKey()));
            for (Map.Entry<Triple<String, String, String>, List<String>> row : rows.entrySet()) {
                Triple<String, String, String> role = row.getKey();
                if (dimSheet.getRoleDimErrMsgMap() != null) {
                    // Error messages are looked up by the triple's left and right joined with "#",
                    // the values written to the role number and function columns.
                    error(sheet, rowIndex, dimSheet.getRoleDimErrMsgMap().get(role.getLeft() + "#" + role.getRight()));
                }
                addCellRegion(sheet, rowIndex, off, body, role.getLeft());
                addCellRegion(sheet, rowIndex, off + 1, body, role.getMiddle());
                addCellRegion(sheet, rowIndex, off + 2, body, role.getRight());
                for (String dimNumber : row.getValue()) {
                    // Dimensions that are not enabled have no column and are dropped from the row.
                    if (dimCols.containsKey(dimNumber)) {
                        addCellRegion(sheet, rowIndex, dimCols.get(dimNumber), body, TICK);
                    }
                }
                rowIndex++;
            }
            // Extra error rows follow the role rows: left is the role number, middle the function
            // and right the message.
            if (dimSheet.getAppendErrMsgs() != null) {
                for (Triple<String, String, String> error : dimSheet.getAppendErrMsgs()) {
                    error(sheet, rowIndex, error.getRight());
                    addCellRegion(sheet, rowIndex, off, body, error.getLeft());
                    addCellRegion(sheet, rowIndex++, off + 2, body, error.getMiddle());
                }
            }
        }
        // Tick drop-down over every dimension column, only when at least one exists.
        if (!dims.isEmpty()) {
            dropDown(sheet, 4, 99999, off + 3, col - 1, new String[]{TICK});
        }
        sheet.createFreezePane(off + 3, 4);
    }

    /** Keys roleNumber, roleName, buCaFuncName in row; titles merged over the two rows below. */
    public void addDimHeaderCol(XSSFSheet sheet, int row, int col) {
        // Titles merged over row + 1 and row + 2, with the three columns starting at col.
        title(sheet, row, row + 2, col, "roleNumber", text("*角色编码", "RoleTemplateExcelWriter_1"),
                text("必须是《角色基本信息》页签的角色", "RoleTemplateExcelWriter_56"));
        title(sheet, row, row + 2, col + 1, "roleName", text("角色名称", "RoleTemplateExcelWriter_32"), null);
        title(sheet, row, row + 2, col + 2, "buCaFuncName", text("*职能类型", "RoleTemplateExcelWriter_33"),
                text("可根据《角色功能权限》页签获取角色的职能类型", "PermImportRoleFailedSheetHandler_0"));
        for (int i = 0; i < 3; i++) {
            sheet.setColumnWidth(col + i, 4000);
        }
    }

    /** The enabled dimensions: org teams, base data, business units, enumerations; by number within each. */
    private static List<DynamicObject> enabledDims() {
        // Group order of the data sources; a dimension of any other source sorts after all four.
        List<String> types = Arrays.asList("orgteam", "basedata", "hrbu", "enum");
        // The query returns rows ordered by number, and the stable sort keeps that order within
        // each group.
        return Arrays.stream(new HRBaseServiceHelper("hrcs_dimension").query("id,number,name,datasource",
                new QFilter[]{new QFilter("enable", "=", "1")}, "number"))
                .sorted(Comparator.comparing(dim -> types.indexOf(dim.getString("datasource")) < 0 ? types.size()
                        : types.indexOf(dim.getString("datasource"))))
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- data ranges

    /** Returns the column after the last dimension column. */
    public int addDataRangeSheet(String sheetName, RoleExcel roleExcel) {
        // Unlike the other sheets the fixed columns start at 0 whatever showErrorMsg is; the error
        // column comes from the record writer.
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        // Header first, so that row 1 exists for notice and holds the dimension keys read back
        // below.
        int end = addDataRangeHeader(sheet, roleExcel);
        notice(sheet, text("注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、鼠标移到标题行可查看字段录入要求", "RoleTemplateExcelWriter_41"));
        Map<String, Integer> keyCols = new HashMap<>();
        // Maps each dimension key in row 1, a number or "number#project", to its column, starting
        // after the four fixed columns.
        for (int col = 4; col < end; col++) {
            keyCols.put(sheet.getRow(1).getCell(col).getStringCellValue(), col);
        }
        CellStyle body = styles.getTextStyle("body-common1");
        // Values can hold several lines, one per item, so the body style wraps.
        body.setWrapText(true);
        // Titles fill rows 2 to 4, so data starts at row 5.
        int rowIndex = 5;
        List<RoleExcel.DataRangeSheet> ranges = roleExcel == null || roleExcel.getDataRangeSet() == null ? Collections.emptyList()
                : roleExcel.getDataRangeSet().stream().sorted(Comparator.comparing(RoleExcel.DataRangeSheet::getRoleNumber)).collect(Collectors.toList());
        for (RoleExcel.DataRangeSheet range : ranges) {
            // One row per function of each range, repeating the role number and name.
            for (MemberRoleSheet.FunctionType fun : range.getFuns()) {
                addCellRegion(sheet, rowIndex, 0, body, range.getRoleNumber());
                addCellRegion(sheet, rowIndex, 1, body, range.getRoleName());
                addCellRegion(sheet, rowIndex, 2, body, fun.getName());
                // Business organisations are written number first; see values.
                addCellRegion(sheet, rowIndex, 3, body, values(fun.getBuOrgs(), true));
                for (MemberRoleSheet.Dim dim : fun.getDims()) {
                    // Dimensions without a number have no header column.
                    if (dim.getNumber() == null) {
                        continue;
                    }
                    // A dimension with struct projects fills one column per project, found by its
                    // "dim#project" key; a project without a column is skipped.
                    if (dim.getStructProject() != null && !dim.getStructProject().isEmpty()) {
                        for (Triple<String, String, Set<Pair<String, String>>> project : dim.getStructProject()) {
                            Integer col = keyCols.get(dim.getNumber() + "#" + project.getLeft());
                            if (col != null) {
                                // ALL replaces the listed values when the dimension covers
                                // everything.
                                addCellRegion(sheet, rowIndex, col, body, dim.isAll() ? "ALL" : values(project.getRight(), false));
                            }
                        }
                    } else if (keyCols.containsKey(dim.getNumber())) {
                        // A dimension without projects uses the column keyed by its plain number.
                        addCellRegion(sheet, rowIndex, keyCols.get(dim.getNumber()), body, dim.isAll() ? "ALL" : values(dim.getDimValues(), false));
                    }
                }
                rowIndex++;
            }
        }
        // Freezes the four fixed columns and the title rows 0 to 4.
        sheet.createFreezePane(4, 5);
        return end;
    }

    /** "number【name】；" per value, one a line; numberFirst: pairs of (number, name), else (name, number). */
    private static String values(Set<Pair<String, String>> values, boolean numberFirst) {
        // Null entries are dropped and the formatted lines sorted as text. Example: numberFirst
        // with pair (D01, Sales) gives "D01【Sales】；"; a null set gives empty text.
        return values == null ? "" : values.stream().filter(Objects::nonNull)
                .map(it -> String.format(ResManager.loadKDString("%1$s【%2$s】；", "TemplateExcelWriter_0", APP),
                        numberFirst ? it.getKey() : it.getValue(), numberFirst ? it.getValue() : it.getKey()))
                .sorted().collect(Collectors.joining("\n"));
    }

    /**
     * Fixed columns 0–3 and one column per dimension from column 4 (one per struct project of an
     * org-team dimension, keyed "dim#project"): the dimensions of the RoleExcel's data ranges, or all
     * enabled ones (org teams with the enabled struct projects) when it has none.
     */
    public int addDataRangeHeader(XSSFSheet sheet, RoleExcel roleExcel) {
        addDataRangeHeaderCol(sheet, 1, 0);
        // Dimension number to (dimension name, project number to project name); the linked maps
        // fix the column order.
        Map<String, Pair<String, Map<String, String>>> dims = new LinkedHashMap<>();
        if (roleExcel != null && roleExcel.getDataRangeSet() != null && !roleExcel.getDataRangeSet().isEmpty()) {
            // Collects every numbered dimension of all ranges, sorted by number; the first
            // occurrence's name is kept and projects from all occurrences are merged.
            roleExcel.getDataRangeSet().stream().flatMap(range -> range.getFuns().stream()).flatMap(fun -> fun.getDims().stream())
                    .filter(dim -> dim.getNumber() != null).sorted(Comparator.comparing(MemberRoleSheet.Dim::getNumber))
                    .forEach(dim -> {
                        Map<String, String> projects = dims.computeIfAbsent(dim.getNumber(), key -> Pair.of(dim.getName(), new LinkedHashMap<>())).getValue();
                        dim.getStructProject().stream().sorted(Comparator.comparing(Triple::getLeft))
                                .forEach(project -> projects.put(project.getLeft(), project.getMiddle()));
                    });
        } else {
            // Without data, every enabled struct project is offered, ordered by number.
            DynamicObject[] projects = new HRBaseServiceHelper("haos_structproject").query("number,name",
                    new QFilter[]{new QFilter("enable", "=", "1")}, "number");
            for (DynamicObject dim : enabledDims()) {
                Map<String, String> dimProjects = new LinkedHashMap<>();
                // Only org-team dimensions get project columns; other dimensions keep an empty
                // project map and so get one column.
                if ("orgteam".equals(dim.getString("datasource"))) {
                    Arrays.stream(projects).forEach(project -> dimProjects.put(project.getString("number"), project.getString("name")));
                }
                dims.put(dim.getString("number"), Pair.of(dim.getString("name"), dimProjects));
            }
        }
        CellStyle center = styles.getTitleStyle("header-center");
        int col = 4;
        // Example: dimension D1 with projects P1 and P2 at column 4 gets keys D1#P1 and D1#P2 in
        // columns 4 and 5, its name merged over row 3 there and the project names in row 4; the
        // next dimension starts at column 6.
        for (Map.Entry<String, Pair<String, Map<String, String>>> dim : dims.entrySet()) {
            Map<String, String> projects = dim.getValue().getValue();
            // A dimension without projects has one column whose title spans rows 3 and 4.
            if (projects.isEmpty()) {
                addCellRegion(sheet, 1, col).setCellValue(dim.getKey());
                addMergedRegionWithWhiteBorder(sheet, 3, 4, col, col, center, dim.getValue().getKey());
                sheet.setColumnWidth(col++, 5000);
                continue;
            }
            addMergedRegionWithWhiteBorder(sheet, 3, 3, col, col + projects.size() - 1, center, dim.getValue().getKey());
            for (Map.Entry<String, String> project : projects.entrySet()) {
                addCellRegion(sheet, 1, col).setCellValue(dim.getKey() + "#" + project.getKey());
                addCellRegionWithWhiteBorder(sheet, 4, col, center, project.getValue());
                sheet.setColumnWidth(col++, 5000);
            }
        }
        // With error messages the record writer puts the group title over the shifted columns.
        if (col > 4 && !showErrorMsg) {
            addMergedRegionWithWhiteBorder(sheet, 2, 2, 4, col - 1, center, text("角色维度", "RoleTemplateExcelWriter_39"),
                    text("与《角色维度》页签标记的角色维度保持一致；", "RoleDemoExcelWriter_51"));
        }
        // The first column after the dimensions, used by the caller and by addDataRangeSheet as
        // the key scan's end.
        return col;
    }

    /** Keys roleNumber, roleName, buCaFuncName, orgRange in row; titles merged over the three rows below. */
    public void addDataRangeHeaderCol(XSSFSheet sheet, int row, int col) {
        // Titles merged over row + 1 to row + 3, columns col to col + 3.
        title(sheet, row, row + 3, col, "roleNumber", text("*角色编码", "RoleTemplateExcelWriter_1"),
                text("1、必须是《角色基本信息》页签的角色\n2、《角色基本信息》中设置了“不允许自定义”的角色，必须设置数据范围；“允许自定义”的角色按需设置数据范围", "RoleTemplateExcelWriter_37"));
        title(sheet, row, row + 3, col + 1, "roleName", text("角色名称", "RoleTemplateExcelWriter_32"), null);
        title(sheet, row, row + 3, col + 2, "buCaFuncName", text("*职能类型", "RoleTemplateExcelWriter_33"),
                text("与《角色维度》页签标记的职能保持一致", "RoleTemplateExcelWriter_59"));
        title(sheet, row, row + 3, col + 3, "orgRange", text("业务组织范围", "RoleTemplateExcelWriter_35"),
                text("《角色基本信息》中设置了“不允许自定义范围”的角色，必须设置业务组织范围；“允许自定义范围”的角色按需设置数据范围", "RoleTemplateExcelWriter_55"));
        for (int i = 0; i < 4; i++) {
            sheet.setColumnWidth(col + i, 4500);
        }
    }

    // ---------------------------------------------------------------- field permissions

    public void addFieldPermSheet(String sheetName, RoleExcel roleExcel) {
        // Keys in row 1, titles in row 2, rows from row 3.
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        int off = offset();
        addFieldPermHeaderCol(sheet, 1, off);
        if (showErrorMsg) {
            // The error title is a single cell, since this sheet has only one title row.
            addCellRegionWithWhiteBorder(sheet, 2, 0, styles.getTitleMustInputStyle(), ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_0", APP));
        }
        notice(sheet, text("注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、鼠标移到标题行可查看字段录入要求", "RoleTemplateExcelWriter_41"));
        CellStyle body = styles.getTextStyle("body-common1");
        int rowIndex = 3;
        // Sorted by role, entity and field number joined with "#".
        List<RoleExcel.FieldPermSheet> perms = roleExcel == null || roleExcel.getFieldPermSet() == null ? Collections.emptyList()
                : roleExcel.getFieldPermSet().stream().sorted(Comparator.comparing((RoleExcel.FieldPermSheet perm) -> perm.getRoleNumber() + "#"
                        + perm.getEntityNumber() + "#" + perm.getFieldNumber())).collect(Collectors.toList());
        // The same two texts fill the view and edit cells and the drop-down, so written values
        // always match the offered choices.
        String allow = text("允许", "PermSheetHelper_57");
        String deny = text("不允许", "PermSheetHelper_58");
        for (RoleExcel.FieldPermSheet perm : perms) {
            error(sheet, rowIndex, perm.getErrorMsg());
            String[] values = {perm.getRoleNumber(), perm.getRoleName(), perm.getAppNumber(), perm.getAppName(), perm.getEntityNumber(),
                perm.getEntityName(), perm.getFieldNumber(), perm.getFieldName(), perm.isNoView() ? deny : allow, perm.isNoEdit() ? deny : allow};
            for (int i = 0; i < values.length; i++) {
                addCellRegion(sheet, rowIndex, off + i, body, values[i]);
            }
            rowIndex++;
        }
        // Allow/deny drop-down over the view and edit columns, off + 8 and off + 9.
        dropDown(sheet, 3, 99999, off + 8, off + 9, new String[]{allow, deny});
        // Freezes the error, role number and role name columns and the title rows.
        sheet.createFreezePane(off + 2, 3);
    }

    /** Keys roleNumber…edit in row, their titles in the row below. */
    public void addFieldPermHeaderCol(XSSFSheet sheet, int row, int col) {
        // The app and entity tips both point to the function sheet.
        String appTip = text("可参考《角色功能权限》页签", "RoleTemplateExcelWriter_45");
        String[][] fields = {
            {"roleNumber", text("*角色编码", "RoleTemplateExcelWriter_1"), text("必须是《角色基本信息》页签的角色", "RoleTemplateExcelWriter_56")},
            {"roleName", text("角色名称", "RoleTemplateExcelWriter_32"), null},
            {"appNum", text("*应用编码", "RoleTemplateExcelWriter_42"), appTip}, {"appName", text("应用名称", "RoleTemplateExcelWriter_43"), null},
            {"entityNum", text("*业务对象编码", "RoleTemplateExcelWriter_44"), appTip}, {"entityName", text("业务对象名称", "RoleTemplateExcelWriter_46"), null},
            {"fieldNumber", text("*字段属性", "RoleTemplateExcelWriter_47"), null}, {"fieldName", text("字段名称", "RoleTemplateExcelWriter_48"), null},
            {"view", text("*查看", "RoleTemplateExcelWriter_49"), text("录入值：允许/不允许", "RoleTemplateExcelWriter_51")},
            {"edit", text("*编辑", "RoleTemplateExcelWriter_50"), text("录入值：允许/不允许\n录入要求：不允许查看时，必须设置为不允许编辑", "RoleTemplateExcelWriter_52")}};
        for (int i = 0; i < fields.length; i++) {
            addCellRegion(sheet, row, col + i).setCellValue(fields[i][0]);
            // A leading asterisk picks the must-input style, as in title(), but titles here take
            // one cell instead of a merged region.
            CellStyle style = fields[i][1].startsWith("*") ? styles.getTitleMustInputStyle() : styles.getTitleStyle("header");
            addCellRegionWithWhiteBorder(sheet, row + 1, col + i, style, fields[i][1], fields[i][2]);
            sheet.setColumnWidth(col + i, 4000);
        }
    }
}
