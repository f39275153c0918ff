/*
 * Builds an Excel workbook of worked examples for permission initialization with four sheets. The
 * sheets cover user-role assignments, custom role data rules, custom role base data rules and
 * custom role field permissions. The constructor creates the streaming workbook and configures
 * named cell styles in the shared ExportSheetStyle. Each public add...Sheet method then creates a
 * sheet, writes a localized header, fills example rows read from its own HR base data entity, and
 * sets column widths. Body code fetches styles under the same keys the constructor configured. Row
 * and column positions are fixed numbers, so the example records must fit the slots those numbers
 * describe.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.StringUtils;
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
 * Inherits the wb workbook field and the cell, merge, row, background and date helpers called
 * throughout; this class only chooses the positions, texts, hints and styles passed to them.
 */
public class DemoExcelWriter extends AbstractWriter {

    // 示例数据中的场景编号（sceneid）
    private static final int SCENE1 = 10000;
    private static final int SCENE2 = 20000;
    private static final int SCENE3 = 30000;
    private static final int SCENE4 = 40000;
    private static final int SCENE5 = 50000;

    /**
     * Style registry built over wb. The constructor tunes entries under keys such as "header",
     * "body-common1" and "body-common3", and later methods look them up by the same keys. A key
     * renamed in one place must therefore be renamed in every other place that uses it.
     */
    private ExportSheetStyle styles;
    /**
     * Plain 12-point font created once in the constructor; it becomes the font of body-common1 and
     * is handed out by getOriginalFont.
     */
    private final Font originalFont;


    public DemoExcelWriter() {
        // A window of -1 tells SXSSF never to flush rows to disk, so every row stays reachable.
        // The scene methods depend on this when they go back to earlier rows, for example
        // sheet.getRow(10) after a merge, or marking rows 6 to 8 after the scene 1 loop has moved
        // on.
        wb = new SXSSFWorkbook(-1);
        // Any temporary files SXSSF writes are gzip-compressed, trading CPU time for disk space.
        wb.setCompressTempFiles(true);
        styles = new ExportSheetStyle(wb, null);

        // Created before the body styles so body-common1 can reuse it; 12 points matches the size
        // given to every header font below.
        originalFont = wb.createFont();
        originalFont.setFontHeightInPoints((short) 12);

        // 提示区格式
        XSSFCellStyle tipsCellStyle = (XSSFCellStyle)styles.getTitleStyle();
        // The default title style carries the notice text in row 0 of each sheet. Its existing
        // font object is made bold and 12 points in place rather than replaced.
        Font tipsFont = tipsCellStyle.getFont();
        tipsFont.setBold(true);
        tipsFont.setFontHeightInPoints((short) 12);

        // 字段行格式
        XSSFCellStyle headerCellStyle = (XSSFCellStyle)styles.getTitleStyle("header");
        // The header fill is an RGB XSSFColor; the null second argument supplies no indexed colour
        // map. The required and centred header styles below use the same RGB value, so all header
        // cells share one background.
        headerCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
        // 字段行边框格式
        headerCellStyle.setBorderRight(BorderStyle.THIN);
        headerCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderRight(BorderStyle.THIN);
        headerCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        // 字段行字体格式
        Font headerCellFont = headerCellStyle.getFont();
        headerCellFont.setBold(true);
        headerCellFont.setFontHeightInPoints((short) 12);

        // 字段行格式（必录）
        XSSFCellStyle headerMustInputCellStyle = (XSSFCellStyle)styles.getTitleMustInputStyle();
        // Required-field header: the same fill and white borders as the plain header plus a red
        // font. The header methods give it to every column whose label starts with an asterisk.
        headerMustInputCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
        // 字段行边框格式
        headerMustInputCellStyle.setBorderTop(BorderStyle.THIN);
        headerMustInputCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerMustInputCellStyle.setBorderRight(BorderStyle.THIN);
        headerMustInputCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerMustInputCellStyle.setBorderBottom(BorderStyle.THIN);
        headerMustInputCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerMustInputCellStyle.setBorderLeft(BorderStyle.THIN);
        headerMustInputCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        // 字段行字体格式
        Font headerMustInputFont = headerMustInputCellStyle.getFont();
        headerMustInputFont.setBold(true);
        headerMustInputFont.setFontHeightInPoints((short) 12);
        headerMustInputFont.setColor(IndexedColors.RED.getIndex());

        // 字段行格式（居中）
        XSSFCellStyle headerCenterCellStyle = (XSSFCellStyle)styles.getTitleStyle("header-center");
        // Centred header, used for the grouped role dimension titles above columns 13 to 16 of the
        // user-role sheet.
        headerCenterCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
        // 字段行边框格式
        headerCenterCellStyle.setBorderTop(BorderStyle.THIN);
        headerCenterCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderRight(BorderStyle.THIN);
        headerCenterCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCenterCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCenterCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        // 字段行居中格式
        headerCenterCellStyle.setAlignment(org.apache.poi.ss.usermodel.HorizontalAlignment.CENTER);
        // 字段行字体格式
        Font headerCenterCellFont = headerCenterCellStyle.getFont();
        headerCenterCellFont.setBold(true);
        headerCenterCellFont.setFontHeightInPoints((short) 12);

        // 列背景色格式（共用字段）
        XSSFCellStyle commonColumnCellStyle = (XSSFCellStyle)styles.getTitleStyle("body-common-column");
        // Fill and grey borders for the merged separator rows that addMemberRoleSheetBody places
        // between scenes. It is fetched there by the key "body-common-column".
        commonColumnCellStyle.setFillForegroundColor(new XSSFColor(new Color(253, 233, 217), null));
        // 边框格式（共用字段）
        commonColumnCellStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonColumnCellStyle.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonColumnCellStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonColumnCellStyle.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonColumnCellStyle.setBorderTop(BorderStyle.THIN);
        commonColumnCellStyle.setBorderRight(BorderStyle.THIN);
        commonColumnCellStyle.setBorderBottom(BorderStyle.THIN);
        commonColumnCellStyle.setBorderLeft(BorderStyle.THIN);

        // 边框格式（场景字段）
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        // body-common1 is the default body style: the plain 12-point font and thin grey borders on
        // all four sides. The scene methods also use it as the row style of each new example row.
        commonCellStyle1.setFont(originalFont);
        commonCellStyle1.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBorderTop(BorderStyle.THIN);
        commonCellStyle1.setBorderRight(BorderStyle.THIN);
        commonCellStyle1.setBorderBottom(BorderStyle.THIN);
        commonCellStyle1.setBorderLeft(BorderStyle.THIN);

        // body-common3 has the same grey borders but its own red font, so the values placed in it
        // stand out from the rest of the row. Only the colour is set on that font, so it does not
        // take the 12-point size of body-common1.
        CellStyle commonCellStyle3 = styles.getTextStyle("body-common3");
        commonCellStyle3.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle3.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle3.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle3.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle3.setBorderTop(BorderStyle.THIN);
        commonCellStyle3.setBorderRight(BorderStyle.THIN);
        commonCellStyle3.setBorderBottom(BorderStyle.THIN);
        commonCellStyle3.setBorderLeft(BorderStyle.THIN);
        // 红色字体格式
        Font font = wb.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        commonCellStyle3.setFont(font);
    }

    /**
     * Overrides the parent accessor so callers get the same 12-point font object that body-common1
     * uses.
     */
    @Override
    public Font getOriginalFont() {
        return originalFont;
    }

    /**
     * 设置单元格上边框为白色细线。
     */
    private void setWhiteTopBorder(SXSSFSheet sheet, int rowIndex, int colIndex) {
        BorderStyle style;
        short color;
        style = BorderStyle.THIN;
        color = IndexedColors.WHITE.getIndex();
        // The cell must already exist at this position, because getCell returns null for a missing
        // cell.
        Cell cell = getRow(sheet, rowIndex).getCell(colIndex);
        // A new workbook style is cloned from the cell's current style before the top border
        // changes. Other cells that share the original style therefore keep their top border. Each
        // call adds one more style to the workbook.
        CellStyle cellStyle = wb.createCellStyle();
        cellStyle.cloneStyleFrom(cell.getCellStyle());
        cellStyle.setBorderTop(style);
        cellStyle.setTopBorderColor(color);
        cell.setCellStyle(cellStyle);
    }

    /**
     * 添加用户角色分配关系工作表。
     * 
     * @param sheetName
     */
    public void addMemberRoleSheet(String sheetName) {
        // Sheets appear in the order the add...Sheet methods are called. POI's createSheet throws
        // IllegalArgumentException if a sheet with the same name already exists in wb.
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // Zoom is a percentage, so the sheet opens at 75 percent.
        sheet.setZoom(75);
        // Header修饰
        addMemberRoleHeader(sheet);
        // 场景示例
        addMemberRoleSheetBody(sheet);

        // 列宽设置
        sheet.setColumnWidth(1, 8000);
        // Widths are in 1/256 of a character. The 8000 set on column 1 just above gives about 31
        // characters for the scene description, and 3560 gives about 14. Columns 0, 2, 3 and 16
        // keep the default width.
        sheet.setColumnWidth(4, 3560);
        sheet.setColumnWidth(5, 3560);
        // 2846 is about 11 characters for the role code; 3616, used for columns 7 to 11, is about
        // 14.
        sheet.setColumnWidth(6, 2846);
        sheet.setColumnWidth(7, 3616);
        sheet.setColumnWidth(8, 3616);
        sheet.setColumnWidth(9, 3616);
        sheet.setColumnWidth(10, 3616);
        sheet.setColumnWidth(11, 3616);
        // Columns 12 to 15, the business org range and dimension columns, get 5000, about 19.5
        // characters, because their multi-value examples are broken onto several lines.
        sheet.setColumnWidth(12, 5000);
        sheet.setColumnWidth(13, 5000);
        sheet.setColumnWidth(14, 5000);
        sheet.setColumnWidth(15, 5000);
    }

    /**
     * 添加用户角色分配关系sheet的表头。
     * 
     * @param sheet
     */
    private void addMemberRoleHeader(SXSSFSheet sheet) {
        // 提示区
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(),
            ResManager.loadKDString(
                "说明：1、页签名称不允许修改；2、标*的记录为必填项；3、不允许调整角色控权维度的顺序；4、鼠标移到标题行可查看字段录入要求",
                "PermSheetHelper_5", "hrmp-hrcs-formplugin", new Object[] {}));

        // Row 1 holds a fixed key for each data column from 2 to 16, while columns 0 and 1 get
        // none. Unlike the localized labels in rows 2 to 4, these strings do not depend on the
        // language. The two keys ending in #1010_S and #1020_S sit above the admin structure and
        // project team sub-columns 13 and 14.
        addCellRegion(sheet, 1, 2).setCellValue("usernum");
        addCellRegion(sheet, 1, 3).setCellValue("username");
        addCellRegion(sheet, 1, 4).setCellValue("orgnum");
        addCellRegion(sheet, 1, 5).setCellValue("orgname");
        addCellRegion(sheet, 1, 6).setCellValue("rolenum");
        addCellRegion(sheet, 1, 7).setCellValue("rolename");
        addCellRegion(sheet, 1, 8).setCellValue("starttime");
        addCellRegion(sheet, 1, 9).setCellValue("endtime");
        addCellRegion(sheet, 1, 10).setCellValue("datascope");
        addCellRegion(sheet, 1, 11).setCellValue("butype");
        addCellRegion(sheet, 1, 12).setCellValue("buorg");
        addCellRegion(sheet, 1, 13).setCellValue("adminorgteam#1010_S");
        addCellRegion(sheet, 1, 14).setCellValue("adminorgteam#1020_S");
        addCellRegion(sheet, 1, 15).setCellValue("payrollgrp");
        addCellRegion(sheet, 1, 16).setCellValue("country");
        // The row is hidden only after it is filled, so the keys stay in the file without being
        // seen. getRow finds row 1 here because the calls above created it.
        sheet.getRow(1).setHidden(true);

        // These are the three header styles configured in the constructor, fetched again by key.
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");
        CellStyle centerCellStyle = styles.getTitleStyle("header-center");

        // Wrap text is turned on so the \n breaks inside labels and hints show as separate lines.
        // It is set on the style objects returned by the lookups above, so every later cell that
        // uses those objects wraps as well.
        mustCellStyle.setWrapText(true);
        cellStyle.setWrapText(true);
        centerCellStyle.setWrapText(true);

        // 合并场景列，及添加说明
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 0, 0, cellStyle,
            ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin", new Object[] {}));
        // Like the scene column just above, columns 0 to 12 each become one merged header cell
        // spanning rows 2 to 4. Columns 13 to 16 instead split those rows into a three-level
        // dimension header further down.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 1, 1, cellStyle, ResManager
            .loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin", new Object[] {}));
        // 逐个合并填充表头
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 2, 2, mustCellStyle,
            ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin", new Object[] {}));
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 3, 3, cellStyle,
            ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin", new Object[] {}));
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 4, 4, mustCellStyle, ResManager
            .loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin", new Object[] {}));
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 5, 5, cellStyle, ResManager
            .loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin", new Object[] {}));
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 6, 6, mustCellStyle,
            ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin", new Object[] {}));
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 7, 7, cellStyle,
            ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin", new Object[] {}));
        // Both validity date columns pass the same hint as a second string, listing the three date
        // forms the header describes.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 8, 8, mustCellStyle, ResManager
            .loadKDString("*有效开始时间", "PermSheetHelper_12", "hrmp-hrcs-formplugin", new Object[] {}),
            ResManager.loadKDString(
                "有效期格式要求\nYYYY-MM-DD\nYYYY年MM月DD日\nYYYY/MM/DD",
                "PermSheetHelper_17", "hrmp-hrcs-formplugin", new Object[] {}));
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 9, 9, mustCellStyle, ResManager
            .loadKDString("*有效结束时间", "PermSheetHelper_13", "hrmp-hrcs-formplugin", new Object[] {}),
             ResManager.loadKDString(
                "有效期格式要求\nYYYY-MM-DD\nYYYY年MM月DD日\nYYYY/MM/DD",
                "PermSheetHelper_17", "hrmp-hrcs-formplugin", new Object[] {}));
        // The data scope hint separates two cases. A value already present in the downloaded data
        // fixes what can be imported, and an empty value leaves the user to pick either the role's
        // own range or a custom range.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 10, 10, mustCellStyle,
            ResManager.loadKDString("*数据范围属性", "PermSheetHelper_14", "hrmp-hrcs-formplugin", new Object[] {}),
            ResManager.loadKDString(
                "如果下载的数据自带值，则表示角色只允许按当前值导入；\n如果下载的角色无值，则可选：与角色范围一致或自定义范围",
                "PermSheetHelper_18", "hrmp-hrcs-formplugin", new Object[] {}));
        // The hint is the localized text followed by one function type name per line from the
        // inherited getFunctionTypeNames. For example, names A and B give "...：\nA\nB". If the
        // names are null, StringUtils.join returns null and the concatenation writes the word
        // "null".
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 11, 11, mustCellStyle,
            ResManager.loadKDString("*职能类型", "PermSheetHelper_15", "hrmp-hrcs-formplugin", new Object[] {}),
            ResManager.loadKDString("下载的角色自动识别职能类型。\n如果同个角色有2行记录，则表示角色有2个不同的职能类型\n数据包括：",
                "PermSheetHelper_97", "hrmp-hrcs-formplugin", new Object[] {}) + "\n"
                + StringUtils.join(getFunctionTypeNames(), "\n"));
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 12, 12, cellStyle,
            ResManager.loadKDString("业务组织范围", "PermSheetHelper_16", "hrmp-hrcs-formplugin", new Object[] {}),
            ResManager.loadKDString("当【数据范围属性=自定义范围】时，业务组织范围必录", "PermSheetHelper_20",
                "hrmp-hrcs-formplugin", new Object[] {}));
        // 角色控权维度
        addMergedRegionWithWhiteBorder(sheet, 3, 3, 13, 14, centerCellStyle,
            ResManager.loadKDString("行政类组织团队", "PermSheetHelper_41", "hrmp-hrcs-formplugin", new Object[] {}));
        // Under the row-3 group title that spans columns 13 to 14, the two sub-columns get single
        // cells in row 4, admin structure in 13 and project team in 14.
        addCellRegionWithWhiteBorder(sheet, 4, 13, cellStyle,
            ResManager.loadKDString("行政架构", "PermSheetHelper_42", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegionWithWhiteBorder(sheet, 4, 14, cellStyle,
            ResManager.loadKDString("项目团队架构", "PermSheetHelper_43", "hrmp-hrcs-formplugin", new Object[] {}));
        // Columns 15 and 16 have no sub-columns, so each spans rows 3 and 4 under the top-level
        // title.
        addMergedRegionWithWhiteBorder(sheet, 3, 4, 15, 15, centerCellStyle,
            ResManager.loadKDString("薪资核算组", "PermSheetHelper_44", "hrmp-hrcs-formplugin", new Object[] {}));
        addMergedRegionWithWhiteBorder(sheet, 3, 4, 16, 16, centerCellStyle,
            ResManager.loadKDString("国家地区", "PermSheetHelper_45", "hrmp-hrcs-formplugin", new Object[] {}));
        // The top-level title spans row 2 over all four dimension columns 13 to 16. Its hint
        // refers to the cells the scene methods colour with setPinkBackground.
        addMergedRegionWithWhiteBorder(sheet, 2, 2, 13, 16, centerCellStyle,
            ResManager.loadKDString("角色控权维度", "PermSheetHelper_46", "hrmp-hrcs-formplugin", new Object[] {}),
            ResManager.loadKDString("当【数据范围属性=自定义范围】时，必须设置标色区域的角色控权维度", "PermSheetHelper_22",
                "hrmp-hrcs-formplugin", new Object[] {}));
    }

    /**
     * Reads every record of the demo entity, since an empty QFilter array adds no condition, and
     * passes the same array to each scene method, which keeps only its own sceneid. Scenes occupy
     * fixed rows: scene 1 from row 5, scene 2 at row 11, scene 3 at row 13, scene 4 at rows 15 to
     * 16 and scene 5 at rows 18 to 19. One-row separators sit at rows 10, 12, 14 and 17, so each
     * scene must fit its slot.
     */
    private void addMemberRoleSheetBody(SXSSFSheet sheet) {
        XSSFCellStyle cellStyle = (XSSFCellStyle)styles.getTitleStyle("body-common-column");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitdemo_userdim");
        // Sorting by sceneid and then index keeps each scene's records in index order. The scene
        // loops write them in that order, top to bottom.
        DynamicObject[] items = serviceHelper.query(
            "sceneid,scenename,scenedesc,index,usernumber,usernumbertip,username,usernametip,fileorgnumber,fileorgnumbertip,fileorgname,fileorgnametip,rolenumber,rolenumbertip,rolename,rolenametip,validstart,validstarttip,validend,validendtip,customenable,customenabletip,bucafunc,bucafunctip,orgrange,orgrangetip,dim_adminorg,dim_adminorgtip,dim_projectteam,dim_projectteamtip,dim_salarygroup,dim_salarygrouptip,dim_countryarea,dim_countryareatip",
            new QFilter[] {}, "sceneid,index");

        // 10000-场景1
        scene1(sheet, items);
        // Separator row 10 is merged across columns 0 to 16 and given the separator fill. Row
        // height is in twips, so 200 is 10 points, thinner than the data rows around it.
        addMergedRegionWithGrayBorder(sheet, 10, 10, 0, 16).setCellStyle(cellStyle);
        sheet.getRow(10).setHeight((short)200);

        // 20000-场景2
        scene2(sheet, items);
        addMergedRegionWithGrayBorder(sheet, 12, 12, 0, 16).setCellStyle(cellStyle);
        sheet.getRow(12).setHeight((short)200);

        // 30000-场景3
        scene3(sheet, items);
        addMergedRegionWithGrayBorder(sheet, 14, 14, 0, 16).setCellStyle(cellStyle);
        sheet.getRow(14).setHeight((short)200);

        // 40000-场景4
        scene4(sheet, items);
        // Row 17 separates scene 4, which fills rows 15 and 16, from scene 5, which starts at row
        // 18.
        addMergedRegionWithGrayBorder(sheet, 17, 17, 0, 16).setCellStyle(cellStyle);
        sheet.getRow(17).setHeight((short)200);

        // 50000-场景5
        scene5(sheet, items);
    }

    /**
     * Writes scene 1 from row 5, one row per record whose sceneid is 10000. It fills only the
     * scene, role, data scope and function type columns 0, 1, 6, 7, 10 and 11, leaving user, org
     * and date columns blank. The merges and marks after the loop refer to rows 5 to 9, so five
     * records are expected: five records fill rows 5, 6, 7, 8 and 9 and end just before separator
     * row 10.
     */
    private void scene1(SXSSFSheet sheet, DynamicObject[] items) {
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        XSSFCellStyle commonCellStyle2 = (XSSFCellStyle)styles.getTextStyle("body-common2");
        int rowIndex = 5;

        List<DynamicObject> newItems =
            Arrays.stream(items).filter(it -> SCENE1 == it.getInt("sceneid")).collect(Collectors.toList());
        for (DynamicObject item : newItems) {// 循环明细
            // The row is created with body-common1 as its row style before its cells are written.
            // Columns left blank, such as user and dates, then still show the grey grid in Excel.
            sheet.createRow(rowIndex).setRowStyle(commonCellStyle1);// 新增行

            addCellRegion(sheet, rowIndex, 0, commonCellStyle1, item.getString("scenename"));
            addCellRegion(sheet, rowIndex, 1, commonCellStyle1, item.getString("scenedesc"));
            addCellRegion(sheet, rowIndex, 6, commonCellStyle1, item.getString("rolenumber"));
            addCellRegion(sheet, rowIndex, 7, commonCellStyle1, item.getString("rolename"));
            addCellRegion(sheet, rowIndex, 10, commonCellStyle1, item.getString("customenable"));
            addCellRegion(sheet, rowIndex, 11, commonCellStyle1, item.getString("bucafunc"));
            rowIndex++;
        }

        // Columns 0 and 1 are merged over rows 5 to 9 so the scene name and description show once
        // for the whole block; Excel shows the top-left cell's content in a merged region. The
        // name merge passes null for both style and text, while the description merge passes
        // body-common2.
        addMergedRegion(sheet, 5, 9, 0, 0, null, null);
        addMergedRegion(sheet, 5, 9, 1, 1, commonCellStyle2, null);

        // 角色控权维度标色
        setPinkBackground(sheet, 6, 13, commonCellStyle1);
        // Together with the call above, row 6 is marked in columns 13 and 15 and row 7 in the same
        // two columns. Row 8 is marked in columns 13 and 14, and rows 5 and 9 get no marks. Column
        // 13 is admin structure, 14 project team and 15 salary group in the header.
        setPinkBackground(sheet, 6, 15, commonCellStyle1);

        setPinkBackground(sheet, 7, 13, commonCellStyle1);
        setPinkBackground(sheet, 7, 15, commonCellStyle1);

        setPinkBackground(sheet, 8, 13, commonCellStyle1);
        setPinkBackground(sheet, 8, 14, commonCellStyle1);
    }

    /**
     * Writes scene 2 as one full row at row 11 from a record with sceneid 20000 taken with
     * findAny. get() throws NoSuchElementException when the query returned none. The data scope in
     * column 10 uses the red body-common3 style, and columns 12 to 16 become one merged note cell
     * instead of dimension values.
     */
    private void scene2(SXSSFSheet sheet, DynamicObject[] items) {
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        CellStyle commonCellStyle2 = styles.getTextStyle("body-common2");
        CellStyle commonCellStyle3 = styles.getTextStyle("body-common3");
        DynamicObject item =
            Arrays.stream(items).filter(it -> SCENE2 == it.getInt("sceneid")).findAny().get();
        // As in scene 1, the row and its default style are set up before any cell is written.
        sheet.createRow(11).setRowStyle(commonCellStyle1);

        addCellRegion(sheet, 11, 0, commonCellStyle1, item.getString("scenename"));
        addCellRegion(sheet, 11, 1, commonCellStyle2, item.getString("scenedesc"));
        addCellRegion(sheet, 11, 2, commonCellStyle1, item.getString("usernumber"));
        addCellRegion(sheet, 11, 3, commonCellStyle1, item.getString("username"));
        addCellRegion(sheet, 11, 4, commonCellStyle1, item.getString("fileorgnumber"));
        addCellRegion(sheet, 11, 5, commonCellStyle1, item.getString("fileorgname"));
        addCellRegion(sheet, 11, 6, commonCellStyle1, item.getString("rolenumber"));
        addCellRegion(sheet, 11, 7, commonCellStyle1, item.getString("rolename"));
        // Both validity dates pass through the inherited formatDate before being written, matching
        // the date-form hints on the header.
        addCellRegion(sheet, 11, 8, commonCellStyle1, formatDate(item.getDate("validstart")));
        addCellRegion(sheet, 11, 9, commonCellStyle1, formatDate(item.getDate("validend")));
        addCellRegion(sheet, 11, 10, commonCellStyle3, item.getString("customenable"));
        addCellRegion(sheet, 11, 11, commonCellStyle1, item.getString("bucafunc"));

        // A separate style is cloned from body-common1, so centring and the grey font apply to the
        // note cell only and leave body-common1 unchanged. Each call of scene2 adds one style and
        // one font to the workbook.
        XSSFCellStyle noLimitCellStyle = (XSSFCellStyle)wb.createCellStyle();
        noLimitCellStyle.cloneStyleFrom(commonCellStyle1);
        noLimitCellStyle.setAlignment(HorizontalAlignment.CENTER);
        Font font = wb.createFont();
        font.setColor(IndexedColors.GREY_25_PERCENT.getIndex());
        noLimitCellStyle.setFont(font);
        // Row 11, columns 12 to 16, becomes one merged cell whose value and hint are the same
        // localized note.
        addMergedRegion(sheet, 11, 11, 12, 16, noLimitCellStyle,
            ResManager.loadKDString("此区域无需设值", "PermSheetHelper_54", "hrmp-hrcs-formplugin", new Object[] {}),
            ResManager.loadKDString("此区域无需设值", "PermSheetHelper_54", "hrmp-hrcs-formplugin", new Object[] {}));
    }

    /**
     * Like scene 2 but on row 13 for sceneid 30000. It also fills the business org range in column
     * 12, admin structure in column 13 and salary group in column 15, then marks columns 13 and
     * 15. Columns 14 and 16 stay empty, and get() throws NoSuchElementException when no such
     * record exists.
     */
    private void scene3(SXSSFSheet sheet, DynamicObject[] items) {
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        CellStyle commonCellStyle2 = styles.getTextStyle("body-common2");
        CellStyle commonCellStyle3 = styles.getTextStyle("body-common3");
        DynamicObject item =
            Arrays.stream(items).filter(it -> SCENE3 == it.getInt("sceneid")).findAny().get();
        sheet.createRow(13).setRowStyle(commonCellStyle1);
        addCellRegion(sheet, 13, 0, commonCellStyle1, item.getString("scenename"));
        addCellRegion(sheet, 13, 1, commonCellStyle2, item.getString("scenedesc"));
        addCellRegion(sheet, 13, 2, commonCellStyle1, item.getString("usernumber"));
        addCellRegion(sheet, 13, 3, commonCellStyle1, item.getString("username"));
        addCellRegion(sheet, 13, 4, commonCellStyle1, item.getString("fileorgnumber"));
        addCellRegion(sheet, 13, 5, commonCellStyle1, item.getString("fileorgname"));
        addCellRegion(sheet, 13, 6, commonCellStyle1, item.getString("rolenumber"));
        addCellRegion(sheet, 13, 7, commonCellStyle1, item.getString("rolename"));
        addCellRegion(sheet, 13, 8, commonCellStyle1, formatDate(item.getDate("validstart")));
        addCellRegion(sheet, 13, 9, commonCellStyle1, formatDate(item.getDate("validend")));
        addCellRegion(sheet, 13, 10, commonCellStyle3, item.getString("customenable"));
        addCellRegion(sheet, 13, 11, commonCellStyle1, item.getString("bucafunc"));
        // A line break is inserted after each ASCII and full-width semicolon so multi-value lists
        // wrap inside the cell; for example "A;B；C" becomes "A;\nB；\nC". replaceAll reads its
        // first argument as a regex, and a semicolon there matches itself. The tip text gets the
        // same treatment.
        addCellRegion(sheet, 13, 12, commonCellStyle1,
            item.getString("orgrange").replaceAll(";", ";\n").replaceAll("；", "；\n"),
            item.getString("orgrangetip").replaceAll(";", ";\n").replaceAll("；", "；\n"));
        addCellRegion(sheet, 13, 13, commonCellStyle1,
            item.getString("dim_adminorg").replaceAll(";", ";\n").replaceAll("；", "；\n"));
        addCellRegion(sheet, 13, 15, commonCellStyle1,
            item.getString("dim_salarygroup").replaceAll(";", ";\n").replaceAll("；", "；\n"),
            item.getString("dim_salarygrouptip").replaceAll(";", ";\n").replaceAll("；", "；\n"));

        // These marks match the two dimension columns filled above, as the dimension header's hint
        // asks.
        setPinkBackground(sheet, 13, 13, commonCellStyle1);
        setPinkBackground(sheet, 13, 15, commonCellStyle1);
    }

    /**
     * Writes scene 4 from row 15, one row per record with sceneid 40000. Only the first row's
     * description uses body-common2, and later rows use body-common1. The merge and border calls
     * after the loop name rows 15 and 16, so two records are expected.
     */
    private void scene4(SXSSFSheet sheet, DynamicObject[] items) {
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        CellStyle commonCellStyle2 = styles.getTextStyle("body-common2");
        CellStyle commonCellStyle3 = styles.getTextStyle("body-common3");
        boolean isFirst = true;
        int rowIndex = 15;

        List<DynamicObject> newItems =
            Arrays.stream(items).filter(it -> SCENE4 == it.getInt("sceneid")).collect(Collectors.toList());
        for (DynamicObject item : newItems) {// 循环明细
            sheet.createRow(rowIndex).setRowStyle(commonCellStyle1);// 新增行

            addCellRegion(sheet, rowIndex, 0, commonCellStyle1, item.getString("scenename"));
            // isFirst is true only during the first pass, because it is cleared at the end of each
            // iteration.
            addCellRegion(sheet, rowIndex, 1, isFirst ? commonCellStyle2 : commonCellStyle1,
                item.getString("scenedesc"));
            addCellRegion(sheet, rowIndex, 2, commonCellStyle1, item.getString("usernumber"));
            addCellRegion(sheet, rowIndex, 3, commonCellStyle1, item.getString("username"));
            addCellRegion(sheet, rowIndex, 4, commonCellStyle1, item.getString("fileorgnumber"));
            addCellRegion(sheet, rowIndex, 5, commonCellStyle1, item.getString("fileorgname"));
            addCellRegion(sheet, rowIndex, 6, commonCellStyle1, item.getString("rolenumber"));
            addCellRegion(sheet, rowIndex, 7, commonCellStyle1, item.getString("rolename"));
            addCellRegion(sheet, rowIndex, 8, commonCellStyle1, formatDate(item.getDate("validstart")));
            addCellRegion(sheet, rowIndex, 9, commonCellStyle1, formatDate(item.getDate("validend")));
            // In this scene the data scope cell also carries its hint from customenabletip.
            addCellRegion(sheet, rowIndex, 10, commonCellStyle1, item.getString("customenable"),
                item.getString("customenabletip"));
            // Function type is the red column in this scene and may hold several values, split
            // onto separate lines at each semicolon.
            addCellRegion(sheet, rowIndex, 11, commonCellStyle3,
                item.getString("bucafunc").replaceAll(";", ";\n").replaceAll("；", "；\n"));
            addCellRegion(sheet, rowIndex, 12, commonCellStyle1,
                item.getString("orgrange").replaceAll(";", ";\n").replaceAll("；", "；\n"),
                item.getString("orgrangetip").replaceAll(";", ";\n").replaceAll("；", "；\n"));
            addCellRegion(sheet, rowIndex, 13, commonCellStyle1,
                item.getString("dim_adminorg").replaceAll(";", ";\n").replaceAll("；", "；\n"));
            addCellRegion(sheet, rowIndex, 14, commonCellStyle1,
                item.getString("dim_projectteam").replaceAll(";", ";\n").replaceAll("；", "；\n"));

            rowIndex++;
            isFirst = false;
        }

        // 场景列合并
        addMergedRegion(sheet, 15, 16, 0, 0, commonCellStyle1, null);
        getRow(sheet, 16).getCell(1).getCellStyle().setBorderTop(BorderStyle.NONE);
        // 场景说明列第2行上边框设为白色
        setWhiteTopBorder(sheet, 16, 1);

        // Only the first row of scene 4 is marked, in columns 13 and 14, the two admin org team
        // sub-columns.
        setPinkBackground(sheet, 15, 13, commonCellStyle1);
        setPinkBackground(sheet, 15, 14, commonCellStyle1);
    }

    /**
     * Same shape as scene 4, from row 18 for records with sceneid 50000; the merges and borders
     * after the loop name rows 18 and 19, so two records are expected. Admin structure in column
     * 13 and salary group in column 15 use the red style, and both rows are marked in those
     * columns. Column 14 is not written.
     */
    private void scene5(SXSSFSheet sheet, DynamicObject[] items) {
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        CellStyle commonCellStyle2 = styles.getTextStyle("body-common2");
        CellStyle commonCellStyle3 = styles.getTextStyle("body-common3");
        boolean isFirst = true;
        int rowIndex = 18;

        List<DynamicObject> newItems =
            Arrays.stream(items).filter(it -> SCENE5 == it.getInt("sceneid")).collect(Collectors.toList());
        for (DynamicObject item : newItems) {// 循环明细
            sheet.createRow(rowIndex).setRowStyle(commonCellStyle1);// 新增行

            addCellRegion(sheet, rowIndex, 0, commonCellStyle1, item.getString("scenename"));
            addCellRegion(sheet, rowIndex, 1, isFirst ? commonCellStyle2 : commonCellStyle1,
                item.getString("scenedesc"));
            addCellRegion(sheet, rowIndex, 2, commonCellStyle1, item.getString("usernumber"));
            addCellRegion(sheet, rowIndex, 3, commonCellStyle1, item.getString("username"));
            addCellRegion(sheet, rowIndex, 4, commonCellStyle1, item.getString("fileorgnumber"));
            addCellRegion(sheet, rowIndex, 5, commonCellStyle1, item.getString("fileorgname"));
            addCellRegion(sheet, rowIndex, 6, commonCellStyle1, item.getString("rolenumber"));
            addCellRegion(sheet, rowIndex, 7, commonCellStyle1, item.getString("rolename"));
            addCellRegion(sheet, rowIndex, 8, commonCellStyle1, formatDate(item.getDate("validstart")));
            addCellRegion(sheet, rowIndex, 9, commonCellStyle1, formatDate(item.getDate("validend")));
            addCellRegion(sheet, rowIndex, 10, commonCellStyle1, item.getString("customenable"),
                item.getString("customenabletip"));
            // Unlike scene 4, function type is written as stored here, without semicolon line
            // breaks and in the plain style.
            addCellRegion(sheet, rowIndex, 11, commonCellStyle1, item.getString("bucafunc"));
            addCellRegion(sheet, rowIndex, 12, commonCellStyle1,
                item.getString("orgrange").replaceAll(";", ";\n").replaceAll("；", "；\n"),
                item.getString("orgrangetip").replaceAll(";", ";\n").replaceAll("；", "；\n"));
            addCellRegion(sheet, rowIndex, 13, commonCellStyle3,
                item.getString("dim_adminorg").replaceAll(";", ";\n").replaceAll("；", "；\n"));
            addCellRegion(sheet, rowIndex, 15, commonCellStyle3,
                item.getString("dim_salarygroup").replaceAll(";", ";\n").replaceAll("；", "；\n"));
            rowIndex++;
            isFirst = false;
        }

        // 场景列合并
        addMergedRegion(sheet, 18, 19, 0, 0, commonCellStyle1, null);
        // 场景说明列第2行上边框设为白色
        setWhiteTopBorder(sheet, 19, 1);

        // Both rows of scene 5 are marked in columns 13 and 15, the two dimensions this scene
        // fills.
        setPinkBackground(sheet, 18, 13, commonCellStyle1);
        setPinkBackground(sheet, 18, 15, commonCellStyle1);
        setPinkBackground(sheet, 19, 13, commonCellStyle1);
        setPinkBackground(sheet, 19, 15, commonCellStyle1);
    }

    /**
     * 
     * 添加自定义角色数据规则工作表
     * 
     * @param sheetName
     */
    public void addCustomRoleDataRuleSheet(String sheetName) {
        // Same sequence as the user-role sheet: create the sheet, write the header, write the
        // body, then set widths.
        SXSSFSheet sheet = wb.createSheet(sheetName);
        sheet.setZoom(75);
        // Header修饰
        addCustomRoleDataRuleHeader(sheet);
        // 场景示例
        addCustomRoleDataRuleBody(sheet);

        // 列宽设置
        sheet.setColumnWidth(1, 8000);
        // Widths again are in 1/256 of a character. Column 12, the permission item, gets 2486,
        // about 9.7 characters, while columns 2, 3, 8 and 9 keep the default width.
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
     * Writes a single header row. Row 0 holds the notice, row 1 is empty and hidden, and row 2 has
     * one label per column from 0 to 14, with required labels in the red-font title style. Unlike
     * the user-role sheet, no header cells are merged and row 1 carries no field keys.
     */
    private void addCustomRoleDataRuleHeader(SXSSFSheet sheet) {
        // 提示区
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString(
            "说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25",
            "hrmp-hrcs-formplugin", new Object[] {}));

        // Row 1 is created and hidden but left empty, so the labels sit on row 2 as in the
        // user-role sheet.
        sheet.createRow(1).setHidden(true);

        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");

        // 逐个填充表头
        addCellRegion(sheet, 2, 0, cellStyle,
            ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 1, cellStyle,
            ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 2, mustCellStyle,
            ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 3, cellStyle,
            ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 4, mustCellStyle,
            ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 5, cellStyle,
            ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 6, mustCellStyle,
            ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 7, cellStyle,
            ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 8, mustCellStyle,
            ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 9, cellStyle,
            ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 10, mustCellStyle,
            ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 11, cellStyle,
            ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin", new Object[] {}));
        // The permission item column's hint says it accepts several values. It also says an empty
        // value applies the rule scheme to all of the business object's permission items.
        addCellRegion(sheet, 2, 12, mustCellStyle,
            ResManager.loadKDString("*权限项", "PermSheetHelper_30", "hrmp-hrcs-formplugin", new Object[] {}),
            ResManager.loadKDString("1、允许录入多个值\n2、值为空时，默认角色下业务对象的所有权限项范围都按同个数据规则方案",
                "PermSheetHelper_99", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 13, mustCellStyle,
            ResManager.loadKDString("*数据规则方案编码", "PermSheetHelper_35", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 14, cellStyle,
            ResManager.loadKDString("数据规则方案名称", "PermSheetHelper_36", "hrmp-hrcs-formplugin", new Object[] {}));
    }

    /**
     * Writes every record of the demo entity in sceneid, index order, one per row from row 3.
     * Columns 12 to 14, the permission item and data rule scheme, use the red style.
     */
    private void addCustomRoleDataRuleBody(SXSSFSheet sheet) {
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        CellStyle commonCellStyle3 = styles.getTextStyle("body-common3");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitdemo_userdr");
        DynamicObject[] items = serviceHelper.query(
            "sceneid,scenename,scenedesc,index,usernumber,usernumbertip,username,usernametip,fileorgnumber,fileorgnumbertip,fileorgname,fileorgnametip,rolenumber,rolenumbertip,rolename,rolenametip,appnumber,appnumbertip,appname,appnametip,entitynumber,entitynumbertip,entityname,entitynametip,permitem,permitemtip,datarulenumber,datarulenumbertip,datarulename,datarulenametip",
            new QFilter[] {}, "sceneid,index");
        // Row 3 is the first row below header row 2.
        int rowIndex = 3;

        for (DynamicObject item : items) {// 循环明细
            addCellRegion(sheet, rowIndex, 0, commonCellStyle1, item.getString("scenename"));
            addCellRegion(sheet, rowIndex, 1, commonCellStyle1, item.getString("scenedesc"));
            addCellRegion(sheet, rowIndex, 2, commonCellStyle1, item.getString("usernumber"));
            addCellRegion(sheet, rowIndex, 3, commonCellStyle1, item.getString("username"));
            addCellRegion(sheet, rowIndex, 4, commonCellStyle1, item.getString("fileorgnumber"));
            addCellRegion(sheet, rowIndex, 5, commonCellStyle1, item.getString("fileorgname"));
            addCellRegion(sheet, rowIndex, 6, commonCellStyle1, item.getString("rolenumber"));
            addCellRegion(sheet, rowIndex, 7, commonCellStyle1, item.getString("rolename"));
            addCellRegion(sheet, rowIndex, 8, commonCellStyle1, item.getString("appnumber"));
            addCellRegion(sheet, rowIndex, 9, commonCellStyle1, item.getString("appname"));
            addCellRegion(sheet, rowIndex, 10, commonCellStyle1, item.getString("entitynumber"));
            addCellRegion(sheet, rowIndex, 11, commonCellStyle1, item.getString("entityname"));
            addCellRegion(sheet, rowIndex, 12, commonCellStyle3, item.getString("permitem"));
            addCellRegion(sheet, rowIndex, 13, commonCellStyle3, item.getString("datarulenumber"));
            addCellRegion(sheet, rowIndex, 14, commonCellStyle3, item.getString("datarulename"));
            rowIndex++;
        }

        // The third and fourth records, rows 5 and 6, are merged in columns 0 and 1 to show one
        // scene name and description. This assumes those two records belong to the same scene.
        addMergedRegion(sheet, 5, 6, 0, 0, null, null);
        addMergedRegion(sheet, 5, 6, 1, 1, null, null);
        // After the loop rowIndex is one past the last written row, so rowIndex - 1 is the last
        // example row. 1000 twips is 50 points. With no records rowIndex stays 3, so header row 2
        // gets this height.
        sheet.getRow(rowIndex - 1).setHeight((short)1000);
    }

    /**
     * 
     * 添加自定义角色基础资料数据规则工作表
     * 
     * @param sheetName
     */
    public void addCustomRoleBaseDataDataScopePropertySheet(String sheetName) {
        SXSSFSheet sheet = wb.createSheet(sheetName);
        sheet.setZoom(75);
        // Header修饰
        addCustomRoleBaseDataDataScopePropertyHeader(sheet);
        // 场景示例
        addCustomRoleBaseDataDataScopePropertyBody(sheet);

        // 列宽设置
        sheet.setColumnWidth(1, 8000);
        // Columns 14 and 15, the rule scheme code and name, get 4633, about 18 characters.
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
     * Uses the same single-row header as the data rule sheet, over columns 0 to 15. Base data
     * property and name take columns 12 and 13, which moves the rule scheme code and name to 14
     * and 15.
     */
    private void addCustomRoleBaseDataDataScopePropertyHeader(SXSSFSheet sheet) {
        // 提示区
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString(
            "说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25",
            "hrmp-hrcs-formplugin", new Object[] {}));

        sheet.createRow(1).setHidden(true);

        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");
        // 逐个填充表头
        addCellRegion(sheet, 2, 0, cellStyle,
            ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 1, cellStyle,
            ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 2, mustCellStyle,
            ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 3, cellStyle,
            ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 4, mustCellStyle,
            ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 5, cellStyle,
            ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 6, mustCellStyle,
            ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 7, cellStyle,
            ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 8, mustCellStyle,
            ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 9, cellStyle,
            ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 10, mustCellStyle,
            ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 11, cellStyle,
            ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 12, mustCellStyle,
            ResManager.loadKDString("*基础资料属性", "PermSheetHelper_100", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 13, cellStyle,
            ResManager.loadKDString("基础资料名称", "PermSheetHelper_34", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 14, mustCellStyle,
            ResManager.loadKDString("*数据规则方案编码", "PermSheetHelper_35", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 15, cellStyle,
            ResManager.loadKDString("数据规则方案名称", "PermSheetHelper_36", "hrmp-hrcs-formplugin", new Object[] {}));
    }

    /**
     * Shows one example only. queryOne reads a single record of the demo entity, and when it
     * returns null the sheet keeps just its header rows. Columns 12 to 15 use the red style.
     */
    private void addCustomRoleBaseDataDataScopePropertyBody(SXSSFSheet sheet) {
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        CellStyle commonCellStyle3 = styles.getTextStyle("body-common3");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitdemo_userbd");
        DynamicObject item = serviceHelper.queryOne(
            "sceneid,scenename,scenedesc,index,usernumber,usernumbertip,username,usernametip,fileorgnumber,fileorgnumbertip,fileorgname,fileorgnametip,rolenumber,rolenumbertip,rolename,rolenametip,appnumber,appnumbertip,appname,appnametip,entitynumber,entitynumbertip,entityname,entitynametip,propkey,propkeytip,propname,propnametip,datarulenumber,datarulenumbertip,datarulename,datarulenametip",
            new QFilter[] {}, "sceneid,index");

        // Nothing is written to row 3 unless a record was found.
        if (null != item) {
            addCellRegion(sheet, 3, 0, commonCellStyle1, item.getString("scenename"));
            addCellRegion(sheet, 3, 1, commonCellStyle1, item.getString("scenedesc"));
            addCellRegion(sheet, 3, 2, commonCellStyle1, item.getString("usernumber"));
            addCellRegion(sheet, 3, 3, commonCellStyle1, item.getString("username"));
            addCellRegion(sheet, 3, 4, commonCellStyle1, item.getString("fileorgnumber"));
            addCellRegion(sheet, 3, 5, commonCellStyle1, item.getString("fileorgname"));
            addCellRegion(sheet, 3, 6, commonCellStyle1, item.getString("rolenumber"));
            addCellRegion(sheet, 3, 7, commonCellStyle1, item.getString("rolename"));
            addCellRegion(sheet, 3, 8, commonCellStyle1, item.getString("appnumber"));
            addCellRegion(sheet, 3, 9, commonCellStyle1, item.getString("appname"));
            addCellRegion(sheet, 3, 10, commonCellStyle1, item.getString("entitynumber"));
            addCellRegion(sheet, 3, 11, commonCellStyle1, item.getString("entityname"));
            addCellRegion(sheet, 3, 12, commonCellStyle3, item.getString("propkey"));
            addCellRegion(sheet, 3, 13, commonCellStyle3, item.getString("propname"));
            addCellRegion(sheet, 3, 14, commonCellStyle3, item.getString("datarulenumber"));
            addCellRegion(sheet, 3, 15, commonCellStyle3, item.getString("datarulename"));
        }
    }

    /**
     * 
     * 添加自定义角色字段权限工作表
     * 
     * @param sheetName
     */
    public void addCustomRolePropertyPermSheet(String sheetName) {
        SXSSFSheet sheet = wb.createSheet(sheetName);
        sheet.setZoom(75);
        // Header修饰
        addCustomRolePropertyPermHeader(sheet);
        // 场景示例
        addCustomRolePropertyPermBody(sheet);

        // 列宽设置
        sheet.setColumnWidth(1, 8000);
        // Columns 12 to 15 keep the default width on this sheet.
        sheet.setColumnWidth(4, 3560);
        sheet.setColumnWidth(5, 3560);
        sheet.setColumnWidth(6, 2846);
        sheet.setColumnWidth(7, 3616);
        sheet.setColumnWidth(10, 3560);
        sheet.setColumnWidth(11, 3560);
    }

    /**
     * Follows the layout of the other custom role headers. Columns 12 and 13 hold the field key
     * and field name, and columns 14 and 15 hold the view and edit flags. Their hints give the two
     * allowed words and the rule that a field which cannot be viewed must not be editable.
     */
    private void addCustomRolePropertyPermHeader(SXSSFSheet sheet) {
        // 提示区
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString(
            "说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25",
            "hrmp-hrcs-formplugin", new Object[] {}));

        sheet.createRow(1).setHidden(true);
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");

        addCellRegion(sheet, 2, 0, cellStyle,
            ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 1, cellStyle,
            ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 2, mustCellStyle,
            ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 3, cellStyle,
            ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 4, mustCellStyle,
            ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 5, cellStyle,
            ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 6, mustCellStyle,
            ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 7, cellStyle,
            ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 8, mustCellStyle,
            ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 9, cellStyle,
            ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 10, mustCellStyle,
            ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 11, cellStyle,
            ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 12, mustCellStyle,
            ResManager.loadKDString("*字段属性", "PermSheetHelper_101", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 13, cellStyle,
            ResManager.loadKDString("字段名称", "PermSheetHelper_38", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 14, mustCellStyle,
            ResManager.loadKDString("*查看", "PermSheetHelper_39", "hrmp-hrcs-formplugin", new Object[] {}),
            ResManager.loadKDString("录入值：允许/不允许", "PermSheetHelper_55", "hrmp-hrcs-formplugin", new Object[] {}));
        addCellRegion(sheet, 2, 15, mustCellStyle,
            ResManager.loadKDString("*编辑", "PermSheetHelper_40", "hrmp-hrcs-formplugin", new Object[] {}),
            ResManager.loadKDString("录入值：允许/不允许\n录入要求：不允许查看时，必须设置为不允许编辑",
                "PermSheetHelper_56", "hrmp-hrcs-formplugin", new Object[] {}));
    }

    /**
     * Writes all field permission examples from row 3 in sceneid, index order, with only the view
     * and edit columns 14 and 15 in red. Unlike the data rule sheet, no cells are merged and no
     * row height is changed.
     */
    private void addCustomRolePropertyPermBody(SXSSFSheet sheet) {
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        CellStyle commonCellStyle3 = styles.getTextStyle("body-common3");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitdemo_userfld");
        DynamicObject[] items = serviceHelper.query(
            "sceneid,scenename,scenedesc,index,usernumber,usernumbertip,username,usernametip,fileorgnumber,fileorgnumbertip,fileorgname,fileorgnametip,rolenumber,rolenumbertip,rolename,rolenametip,appnumber,appnumbertip,appname,appnametip,entitynumber,entitynumbertip,entityname,entitynametip,propkey,propkeytip,propname,propnametip,canread,canreadtip,canwrite,canwritetip",
            new QFilter[] {}, "sceneid,index");
        int rowIndex = 3;

        for (DynamicObject item : items) {// 循环明细
            addCellRegion(sheet, rowIndex, 0, commonCellStyle1, item.getString("scenename"));
            addCellRegion(sheet, rowIndex, 1, commonCellStyle1, item.getString("scenedesc"));
            addCellRegion(sheet, rowIndex, 2, commonCellStyle1, item.getString("usernumber"));
            addCellRegion(sheet, rowIndex, 3, commonCellStyle1, item.getString("username"));
            addCellRegion(sheet, rowIndex, 4, commonCellStyle1, item.getString("fileorgnumber"));
            addCellRegion(sheet, rowIndex, 5, commonCellStyle1, item.getString("fileorgname"));
            addCellRegion(sheet, rowIndex, 6, commonCellStyle1, item.getString("rolenumber"));
            addCellRegion(sheet, rowIndex, 7, commonCellStyle1, item.getString("rolename"));
            addCellRegion(sheet, rowIndex, 8, commonCellStyle1, item.getString("appnumber"));
            addCellRegion(sheet, rowIndex, 9, commonCellStyle1, item.getString("appname"));
            addCellRegion(sheet, rowIndex, 10, commonCellStyle1, item.getString("entitynumber"));
            addCellRegion(sheet, rowIndex, 11, commonCellStyle1, item.getString("entityname"));
            addCellRegion(sheet, rowIndex, 12, commonCellStyle1, item.getString("propkey"));
            addCellRegion(sheet, rowIndex, 13, commonCellStyle1, item.getString("propname"));
            // The view and edit values are written exactly as stored; the header hints list the
            // two words these columns accept.
            addCellRegion(sheet, rowIndex, 14, commonCellStyle3, item.getString("canread"));
            addCellRegion(sheet, rowIndex, 15, commonCellStyle3, item.getString("canwrite"));
            rowIndex++;
        }
    }
}
