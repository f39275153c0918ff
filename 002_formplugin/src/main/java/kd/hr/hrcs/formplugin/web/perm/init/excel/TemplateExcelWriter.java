/*
 * Builds a streaming .xlsx workbook of permission-import templates and stores it as a temporary
 * download. The constructor sets up the shared header and body cell styles once. Callers then add
 * sheets for member roles with their control dimensions, custom data rules, base-data rules or
 * field permissions, and finish with writeFile, which writes the bytes, returns the URL and
 * disposes the workbook. Every sheet keeps its instructions in row 0 and a hidden row 1 of field
 * keys naming each column, with visible titles and data rows below. The member-role sheet derives
 * its dimension columns from the data, fills each row by matching values to the row 1 keys, and
 * sizes columns from a per-sheet width cache.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * 功能：导出模板excel writer
 */
public class TemplateExcelWriter extends AbstractWriter {

    private static final Log LOGGER = LogFactory.getLog(TemplateExcelWriter.class);

    /**
     * 表格样式
     */
    protected ExportSheetStyle styles;
    /**
     * Base 12-point font for body text, created once per workbook and shared by the body styles
     * below; getOriginalFont hands out this same object.
     */
    protected final Font originalFont;
    /**
     * 列宽缓存
     */
    protected Map<Integer, Integer> columnWidthMap;


    public TemplateExcelWriter() {
        // A window of -1 keeps every written row in memory instead of flushing it to disk. The
        // member-role body depends on this, because it reads the hidden key row 1 back long after
        // writing it. The compression flag only matters for rows that do get flushed to temporary
        // files.
        wb = new SXSSFWorkbook(-1);
        wb.setCompressTempFiles(true);
        this.styles = new ExportSheetStyle(wb, null);
        this.originalFont = wb.createFont();
        this.originalFont.setFontHeightInPoints((short) 12);


        // The title style used for the row 0 instruction cell becomes bold 12-point. The font is
        // taken from the style itself, so the change lands on whatever font that style already
        // uses.
        XSSFCellStyle tipsCellStyle = (XSSFCellStyle) this.styles.getTitleStyle();
        Font tipsFont = tipsCellStyle.getFont();
        tipsFont.setBold(true);
        tipsFont.setFontHeightInPoints((short) 12);


        // Column-title style, fetched again later under the key "header": an RGB fill shared by
        // all three header variants, thin white borders on every side, and bold 12-point text.
        XSSFCellStyle headerCellStyle = (XSSFCellStyle) this.styles.getTitleStyle("header");
        headerCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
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
        // Required-field variant with the same fill and borders but a red font. The sheets below
        // use it for most titles that begin with an asterisk.
        XSSFCellStyle headerMustInputCellStyle = (XSSFCellStyle) this.styles.getTitleMustInputStyle();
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
        // Centred variant, fetched later as "header-center", for titles merged across several
        // dimension columns.
        XSSFCellStyle headerCenterCellStyle = (XSSFCellStyle) this.styles.getTitleStyle("header-center");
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


        // Default data-cell style, fetched as "body-common1" by every body writer in this class:
        // the 12-point base font with thin light-grey borders on all sides.
        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        commonCellStyle1.setFont(originalFont);
        commonCellStyle1.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBorderTop(BorderStyle.THIN);
        commonCellStyle1.setBorderRight(BorderStyle.THIN);
        commonCellStyle1.setBorderBottom(BorderStyle.THIN);
        commonCellStyle1.setBorderLeft(BorderStyle.THIN);


        // Error-message body style with the same borders. The base font set first is replaced by
        // the red font at the end, so red is the font it keeps.
        CellStyle commonCellStyle2 = this.styles.getTextStyle("body-errormsg");
        commonCellStyle2.setFont(originalFont);
        commonCellStyle2.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle2.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle2.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle2.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle2.setBorderTop(BorderStyle.THIN);
        commonCellStyle2.setBorderRight(BorderStyle.THIN);
        commonCellStyle2.setBorderBottom(BorderStyle.THIN);
        commonCellStyle2.setBorderLeft(BorderStyle.THIN);
        Font redFont = this.styles.getRedFont();
        commonCellStyle2.setFont(redFont);


    }

    /**
     * 写入临时文件
     *
     * @param fileName Excel文件名（不含扩展名）
     * @return 生成文件的下载链接
     * @throws IOException
     */
    public String writeFile(String fileName)
            throws IOException {
        // The whole workbook is serialised into memory and then replayed through an input stream
        // into the temp file cache; the numeric third argument is passed through as given. The
        // finally block disposes and closes the workbook even when writing or saving throws, so
        // writeFile has to be the last call on a writer: sheets cannot be added after it.
        try {
            try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
                this.wb.write(outStream);
                outStream.flush();
                try (ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray())) {
                    // The extension is appended here, e.g. a fileName of "roles" is stored as
                    // "roles.xlsx".
                    fileName = fileName + ".xlsx";
                    return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
                }
            }
        } finally {
            wb.dispose();
            wb.close();
        }
    }

    @Override
    public Font getOriginalFont() {
        return this.originalFont;
    }


    public void addMemberRoleSheet(String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress,final boolean queryDimValue) {
        // The width cache is rebuilt for each member-role sheet so widths from an earlier call
        // never carry over. The header runs first because it writes the hidden key row the body
        // matches against and returns the column just past the last dimension column. Both phases
        // feed cacheColumnWidth, and the widths are applied only once both have finished.
        this.columnWidthMap = new HashMap<>();

        // Read once and passed to both header and body so they agree on whether the two
        // validity-date columns exist. Those two columns shift every later column right by two.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // 创建sheet
        SXSSFSheet sheet = wb.createSheet(sheetName);
        //①一级表头
        int lastColumnIndex = this.addMemberRoleHeader(sheet, memberRoleSheetList, enableValidateTime);
        //①表体
        this.addMemberRoleSheetBody(sheet, sheetName, memberRoleSheetList, feedbackProgress, enableValidateTime, lastColumnIndex,queryDimValue);


        // Cached widths are byte counts, while POI column widths are in 1/256 of a character, so a
        // cached 12 becomes 3072.
        this.columnWidthMap.forEach((key, value) -> sheet.setColumnWidth(key, value * 256));
    }

    private int addMemberRoleHeader(SXSSFSheet sheet, List<MemberRoleSheet> memberRoleSheetList, boolean enableValidateTime) {
        LOGGER.info("Begin  addMemberRoleHeader.");
        // Layout built here: fixed columns 0-5 hold member, org and role. With validity dates,
        // columns 6-7 hold start and end and columns 8-10 hold data scope, function type and
        // business org; without dates those three sit at 6-8. Dimension columns follow, and the
        // returned value is the index one past the last of them.
        int startColumnIndex = 6;
        // Row 0, column 0 holds the usage instructions in the bold title style.
        this.addCellRegionWithWhiteBorder(sheet,
                0, 0,
                this.styles.getTitleStyle(),
                ResManager.loadKDString("说明：1、页签名称不允许修改；2、标*的记录为必填项；3、不允许调整角色控权维度的顺序；4、鼠标移到标题行可查看字段录入要求",
                        "PermSheetHelper_5",
                        "hrmp-hrcs-formplugin",
                        new Object[0])
        );
        LOGGER.info("Begin  addMemberRoleHeader 2.");
        int secondRowTemp = 0;
        // Row 1 gets a machine-readable key for every column and is then hidden. The body later
        // reads these strings by column index to decide where dimension values go, so the text
        // written here controls placement.
        this.addCellRegion(sheet, 1, 0).setCellValue("usernum");
        this.addCellRegion(sheet, 1, 1).setCellValue("username");
        this.addCellRegion(sheet, 1, 2).setCellValue("orgnum");
        this.addCellRegion(sheet, 1, 3).setCellValue("orgname");
        this.addCellRegion(sheet, 1, 4).setCellValue("rolenum");
        this.addCellRegion(sheet, 1, 5).setCellValue("rolename");
        // secondRowTemp counts the two date columns so the next three keys move from 6-8 to 8-10.
        if (enableValidateTime) {
            this.addCellRegion(sheet, 1, startColumnIndex).setCellValue("starttime");
            this.addCellRegion(sheet, 1, startColumnIndex + 1).setCellValue("endtime");
            secondRowTemp += 2;
        }
        this.addCellRegion(sheet, 1, startColumnIndex + secondRowTemp).setCellValue("datascope");
        this.addCellRegion(sheet, 1, startColumnIndex + secondRowTemp + 1).setCellValue("butype");
        this.addCellRegion(sheet, 1, startColumnIndex + secondRowTemp + 2).setCellValue("buorg");
        this.getRow(sheet, 1).setHidden(true);
        LOGGER.info("Begin  addMemberRoleHeader3.");


        int nextColTemp = 0;
        // These are the workbook-wide style objects configured in the constructor. Turning on wrap
        // text below changes them for every cell that uses them, including cells on sheets added
        // later.
        CellStyle mustCellStyle = this.styles.getTitleMustInputStyle();
        CellStyle cellStyle = this.styles.getTitleStyle("header");
        CellStyle centerCellStyle = this.styles.getTitleStyle("header-center");
        //解决单字段超长换行问题
        mustCellStyle.setWrapText(true);
        cellStyle.setWrapText(true);
        centerCellStyle.setWrapText(true);

        String content = ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin", new Object[0]);
        // Each fixed title is merged over rows 2-4 so it spans all three header levels that the
        // dimension columns use. The same title text then seeds the width cache for its column.
        this.addMergedRegionWithWhiteBorder(sheet,
                2,
                4,
                0, 0,
                mustCellStyle,
                content);
        this.cacheColumnWidth(0, content);

        content = ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet,
                2,
                4,
                1, 1,
                cellStyle,
                content);
        this.cacheColumnWidth(1, content);

        content = ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet,
                2,
                4,
                2, 2,
                mustCellStyle,
                content);
        this.cacheColumnWidth(2, content);

        content = ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet,
                2,
                4,
                3, 3,
                cellStyle,
                content);
        this.cacheColumnWidth(3, content);

        content = ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet,
                2,
                4,
                4, 4,
                mustCellStyle,
                content);
        this.cacheColumnWidth(4, content);

        content = ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet,
                2,
                4,
                5, 5,
                cellStyle,
                content);
        this.cacheColumnWidth(5, content);

        if (enableValidateTime) {
            // The date titles carry a cell tip listing the accepted date formats. nextColTemp does
            // for the visible titles what secondRowTemp does for the keys.
            content = ResManager.loadKDString("*有效开始时间", "PermSheetHelper_12", "hrmp-hrcs-formplugin", new Object[0]);
            this.addMergedRegionWithWhiteBorder(sheet,
                    2,
                    4,
                    startColumnIndex, startColumnIndex,
                    mustCellStyle,
                    content,
                    ResManager.loadKDString("有效期格式要求\nYYYY-MM-DD\nYYYY年MM月DD日\nYYYY/MM/DD",
                            "PermSheetHelper_17",
                            "hrmp-hrcs-formplugin",
                            new Object[0])
            );
            this.cacheColumnWidth(startColumnIndex, content);

            content = ResManager.loadKDString("*有效结束时间", "PermSheetHelper_13", "hrmp-hrcs-formplugin", new Object[0]);
            this.addMergedRegionWithWhiteBorder(sheet,
                    2,
                    4,
                    startColumnIndex + 1, startColumnIndex + 1,
                    mustCellStyle,
                    content,
                    ResManager.loadKDString("有效期格式要求\nYYYY-MM-DD\nYYYY年MM月DD日\nYYYY/MM/DD",
                            "PermSheetHelper_17",
                            "hrmp-hrcs-formplugin",
                            new Object[0])
            );
            this.cacheColumnWidth(startColumnIndex + 1, content);
            nextColTemp += 2;
        }

        // The data-scope tip says that a prefilled value must be imported as is, while a blank
        // value lets the user choose custom range or same as role range.
        content = ResManager.loadKDString("*数据范围属性", "PermSheetHelper_14", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet,
                2,
                4,
                startColumnIndex + nextColTemp, startColumnIndex + nextColTemp,
                mustCellStyle,
                content,
                ResManager.loadKDString("如果下载的数据自带值，则表示角色只允许按当前值导入；\n如果下载的角色无值，则可选：与角色范围一致或自定义范围",
                        "PermSheetHelper_18",
                        "hrmp-hrcs-formplugin",
                        new Object[0])
        );
        this.cacheColumnWidth(startColumnIndex + nextColTemp, content);

        content = ResManager.loadKDString("*职能类型", "PermSheetHelper_15", "hrmp-hrcs-formplugin", new Object[0]);
        // The function-type tip appends every name from getFunctionTypeNames, one per line; the
        // body's drop-down offers the same list.
        this.addMergedRegionWithWhiteBorder(sheet,
                2,
                4,
                startColumnIndex + nextColTemp + 1, startColumnIndex + nextColTemp + 1,
                mustCellStyle,
                content,
                ResManager.loadKDString("下载的角色自动识别职能类型。\n如果同个角色有2行记录，则表示角色有2个不同的职能类型\n数据包括：",
                        "PermSheetHelper_97",
                        "hrmp-hrcs-formplugin",
                        new Object[0])
                        + "\n" + StringUtils.join(this.getFunctionTypeNames(), "\n"));
        this.cacheColumnWidth(startColumnIndex + nextColTemp + 1, content);

        // Business org is not marked required; its tip says it is required when the data scope is
        // the custom range.
        content = ResManager.loadKDString("业务组织范围", "PermSheetHelper_16", "hrmp-hrcs-formplugin", new Object[0]);
        this.addMergedRegionWithWhiteBorder(sheet,
                2,
                4,
                startColumnIndex + nextColTemp + 2, startColumnIndex + nextColTemp + 2,
                cellStyle,
                content,
                ResManager.loadKDString("当【数据范围属性=自定义范围】时，业务组织范围必录",
                        "PermSheetHelper_20",
                        "hrmp-hrcs-formplugin",
                        new Object[0])
        );
        this.cacheColumnWidth(startColumnIndex + nextColTemp + 2, content);

        // 其他维度
        LOGGER.info("Begin  addMemberRoleHeader dims.");
        // Gathers every dimension across all rows and functions, drops those without a number, and
        // keeps one Dim per id. When two share an id, any structure project of the second whose
        // left value is not yet in the first is added to the collection returned by the first's
        // getStructProject, so the kept Dim object itself is modified. Example: same id with
        // projects {P1} and {P1, P2} leaves one dim holding {P1, P2}. The merged dims are then
        // ordered by getDimComparator.
        List<MemberRoleSheet.Dim> dims = memberRoleSheetList.stream()
                .map(MemberRoleSheet::getFuns)
                .flatMap(funs -> funs.stream().flatMap(fun -> fun.getDims().stream()))
                .distinct()
                .filter(dim -> Objects.nonNull(dim.getNumber()))
                .collect(Collectors.toMap(MemberRoleSheet.Dim::getId, Function.identity(), (dim1, dim2) -> {
                    Set<String> allDim1StructProjectIds = dim1.getStructProject().stream().map(Triple::getLeft).collect(Collectors.toSet());
                    for (Triple<String, String, Set<Pair<String, String>>> dim2StructProject : dim2.getStructProject()) {
                        if (!allDim1StructProjectIds.contains(dim2StructProject.getLeft())) {
                            dim1.getStructProject().add(dim2StructProject);
                        }
                    }
                    return dim1;
                }))
                .values()//去重完毕
                .stream()
                .sorted(this.getDimComparator())
                .collect(Collectors.toList());

        // Dimension columns begin after the three scope columns: 6 + 0 + 3 = 9 without dates and 6
        // + 2 + 3 = 11 with them. These are the same indexes fillCommonData returns, and the body
        // depends on that match.
        startColumnIndex = startColumnIndex + nextColTemp + 3;
        int nextColumnIndex = startColumnIndex;

        LOGGER.info("Begin  addMemberRoleHeader other dims: {}.", dims.size());
        // Each dimension takes one column per structure project, or a single column when it has no
        // projects.
        for (MemberRoleSheet.Dim dim : dims) {
            if (CollectionUtils.isNotEmpty(dim.getStructProject())) {
                String dimNumber = dim.getNumber();
                String dimName = dim.getName();
                //合并多列
                if (dim.getStructProject().size() > 1) {
                    // With several projects, the dimension name in row 3 is centred and merged
                    // across all of them; three projects starting at column 9 merge columns 9-11.
                    this.addMergedRegionWithWhiteBorder(sheet,
                            3, 3,
                            nextColumnIndex, nextColumnIndex + dim.getStructProject().size() - 1,
                            centerCellStyle,
                            dimName
                    );
                } else {
                    this.addCellRegionWithWhiteBorder(sheet,
                            3, nextColumnIndex,
                            cellStyle,
                            dimName
                    );
                }
                //三级表头显示
                Set<String> projectStructNumbers = dim.getStructProject().stream().map(Triple::getLeft).collect(Collectors.toSet());
                // Project columns follow the order returned by
                // DynamicControlHelper.sortStructProjectsByNumber. Each returned record is matched
                // back to its triple through its "number" field, and when two triples share a
                // number the map below keeps the first.
                List<DynamicObject> items = DynamicControlHelper.sortStructProjectsByNumber(projectStructNumbers);
                Map<String, Triple<String, String, Set<Pair<String, String>>>> projectStructMap = dim.getStructProject().stream().collect(Collectors.toMap(Triple::getLeft, it -> it, (oldValue, newValue) -> oldValue));

                for (DynamicObject item : items) {
                    Triple<String, String, Set<Pair<String, String>>> structProject = projectStructMap.get(item.getString("number"));
                    // Row 4 shows the project's display text (the triple's middle value) and also
                    // seeds the width cache for that column.
                    this.addCellRegionWithWhiteBorder(sheet, 4,
                            nextColumnIndex,
                            cellStyle,
                            structProject.getMiddle()
                    );
                    this.cacheColumnWidth(nextColumnIndex, structProject.getMiddle());
                    // The row 1 key is dimNumber#projectNumber, e.g. "D01#P2". The body builds
                    // keys the same way to find this column.
                    this.addCellRegionWithWhiteBorder(sheet, 1, nextColumnIndex)
                            .setCellValue(dimNumber + "#" + structProject.getLeft());
                    ++nextColumnIndex;
                }
            } else {
                // A dimension without projects has its name merged over rows 3-4, and its row 1
                // key is the bare dimension number.
                this.addMergedRegionWithWhiteBorder(sheet,
                        3, 4,
                        nextColumnIndex, nextColumnIndex,
                        cellStyle,
                        dim.getName());
                this.cacheColumnWidth(nextColumnIndex, dim.getName());
                this.addCellRegionWithWhiteBorder(sheet, 1, nextColumnIndex)
                        .setCellValue(dim.getNumber());
                ++nextColumnIndex;
            }
        }

        // Row 2 puts all dimension columns under one title with a tip. nextColumnIndex - 1 >
        // startColumnIndex means at least two columns: start 9 with next 12 merges 9-11, while a
        // single column at 9 (next 10) gets a plain cell. With no dimensions nothing is written in
        // row 2 past the fixed columns.
        if (dims.size() > 0) {
            if (nextColumnIndex - 1 > startColumnIndex) {
                this.addMergedRegionWithWhiteBorder(sheet,
                        2, 2,
                        startColumnIndex, nextColumnIndex - 1,
                        centerCellStyle,
                        ResManager.loadKDString("角色控权维度", "PermSheetHelper_21", "hrmp-hrcs-formplugin", new Object[0]),
                        ResManager.loadKDString("当【数据范围属性=自定义范围】时，必须设置标色区域的角色控权维度", "PermSheetHelper_22", "hrmp-hrcs-formplugin", new Object[0])
                );
            } else {
                this.addCellRegionWithWhiteBorder(sheet,
                        2, startColumnIndex,
                        centerCellStyle,
                        ResManager.loadKDString("角色控权维度", "PermSheetHelper_21", "hrmp-hrcs-formplugin", new Object[0]),
                        ResManager.loadKDString("当【数据范围属性=自定义范围】时，必须设置标色区域的角色控权维度", "PermSheetHelper_22", "hrmp-hrcs-formplugin", new Object[0])
                );
            }
        }
        LOGGER.info("End  addMemberRoleHeader.");
        return nextColumnIndex;
    }


    /**
     * Writes data rows from row 5, one per function and dimension group of each member role, then
     * adds drop-down validation if any row was written. rowCount and nextRowIndex advance
     * together, so rowCount ends as the number of data rows.
     */
    private void addMemberRoleSheetBody(SXSSFSheet sheet, String sheetName,
                                        List<MemberRoleSheet> memberRoleSheetList,
                                        Consumer<Triple<String, Long, Long>> feedbackProgress,
                                        boolean enableValidateTime,
                                        int lastColumnIndex, final boolean queryDimValue) {
        LOGGER.info("Begin addMemberRoleSheetBody.");

        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");

        int rowCount;
        int nextRowIndex = 5;
        // Looks up up front which role/function pairs have records in hrcs_rolebu, so
        // fillCommonData can choose the data scope from a map instead of querying once per row.
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        // Each role and function pair becomes one clause; role id R1 with function 3 gives
        // "(role='R1' and hrbucafunc = 3)".
        List<String> qFilterStrList = memberRoleSheetList.stream()
                .flatMap(memberRoleSheet -> memberRoleSheet.getFuns().stream().map(fun ->
                        "(role='" + memberRoleSheet.getRoleId() + "' and hrbucafunc = " + fun.getId() + ")"
                ))
                .collect(Collectors.toList());
        LOGGER.info("Got addMemberRoleSheetBody qFilterStrList size: {}.", qFilterStrList.size());
        Map<String, Integer> buCountMap = new HashMap<>();
        // Clauses are sent in chunks of 100 joined by "or", with one query per chunk so no single
        // filter grows unbounded; "1!=1" is a filter that matches nothing if a chunk is empty.
        // Results are keyed role#function with the value 1, duplicates keep the first, and putAll
        // merges the chunks, so the map records presence, not a real count.
        Lists.partition(qFilterStrList, 100).forEach(qFilterItem -> {
            String qFilterStr = qFilterItem.stream()
                    .reduce((acc, item) -> acc + " or " + item)
                    .orElse("1!=1");
            LOGGER.info("Got addMemberRoleSheetBody qFilterStr: {}.", qFilterStr);
            QFilter qFilter = QFilter.of(qFilterStr);


            buCountMap.putAll(
                    Arrays.stream(roleBuHelper.query(
                            "id,role,hrbucafunc",
                            new QFilter[]{qFilter}
                    )).collect(Collectors.toMap(it -> it.getString("role") + "#" + it.getString("hrbucafunc"), it -> 1, (oldValue, newValue) -> oldValue))
            );
        });

        LOGGER.info("Begin addMemberRoleSheetBody.");
        rowCount = 0;
        for (MemberRoleSheet memberRoleSheet : memberRoleSheetList) {
            for (MemberRoleSheet.FunctionType fun : memberRoleSheet.getFuns()) {


                //按groupId分组
                Collection<List<MemberRoleSheet.Dim>> listGroupDims = fun.getDims().stream()
                        .filter(dim -> Objects.nonNull(dim) && Objects.nonNull(dim.getNumber()))
                        .collect(Collectors.groupingBy(MemberRoleSheet.Dim::getGroupId))
                        .values();
                // Dimensions with no number are dropped, as in the header, and the rest are
                // grouped by group id. Each group gets its own row, so a function with two groups
                // repeats its common columns on two rows.
                if (CollectionUtils.isNotEmpty(listGroupDims)) {
                    for (List<MemberRoleSheet.Dim> groupDims : listGroupDims) {
                        ++rowCount;
                        // Writes the fixed columns up to business org. The returned pair says
                        // whether the scope equals the role's own range and gives the first
                        // dimension column, 11 or 9.
                        Pair<Boolean, Integer> pair = fillCommonData(sheet,
                                memberRoleSheet,
                                fun,
                                commonCellStyle1,
                                buCountMap,
                                enableValidateTime,
                                nextRowIndex,
                                queryDimValue);
                        boolean sameWithRole = pair.getKey();
                        int dimNextColumnIndex = pair.getValue();
                        // Dimension cells are filled only when the scope differs from the role's
                        // range; rows that use the role's range leave every dimension column
                        // empty.
                        if (!sameWithRole) {
                            //处理列
                            Map<String, MemberRoleSheet.Dim> allDimSet = new HashMap<>();
                            //同组的维度拼到一行  不同组的维度拼到另外一行
                            List<MemberRoleSheet.Dim> sortedDimList = groupDims.stream()
                                    .sorted(this.getDimComparator())
                                    .collect(Collectors.toList());
                            // allDimSet is keyed exactly like hidden row 1:
                            // dimNumber#projectNumber for dims with projects, the bare number
                            // otherwise. If two dims in the group produce the same key, the later
                            // one in sorted order replaces the earlier.
                            for (MemberRoleSheet.Dim dim : sortedDimList) {
                                if (null != dim.getStructProject() && !dim.getStructProject().isEmpty()) {
                                    dim.getStructProject().forEach(cf -> {
                                        // Each project gets its own Dim copy whose values are the
                                        // dimension's values plus that project's value pairs. Both
                                        // the value set and the project set are new sets, so
                                        // nothing is added to the source dim here.
                                        Set<Pair<String, String>> classifyDimValues = new HashSet<>(dim.getDimValues());
                                        classifyDimValues.addAll(cf.getRight());
                                        MemberRoleSheet.Dim classifyDim = new MemberRoleSheet.Dim(dim.getGroupId(),
                                                dim.getId(),
                                                dim.getName(),
                                                dim.getNumber(),
                                                dim.getEnable(),
                                                dim.getDataSource(),
                                                new HashSet<>(dim.getStructProject()),
                                                dim.isAll(),
                                                classifyDimValues);
                                        allDimSet.put(dim.getNumber() + "#" + cf.getLeft(), classifyDim);
                                    });
                                } else {
                                    allDimSet.put(dim.getNumber(), dim);
                                }
                            }


                            // Walks every dimension column and finds its dim through the row 1 key
                            // at that column. Position therefore comes from the header, not from
                            // the sort above, and a column whose key has no dim in this group
                            // stays empty.
                            for (; dimNextColumnIndex < lastColumnIndex; ++dimNextColumnIndex) {
                                MemberRoleSheet.Dim dim = allDimSet.get(sheet.getRow(1).getCell(dimNextColumnIndex).getStringCellValue());
                                if (Objects.nonNull(dim)) {
                                    if (queryDimValue) {
                                        String cellValue = "ALL";
                                        // The cell reads "ALL" for a dim covering everything.
                                        // Otherwise each value pair is formatted value first, then
                                        // key: Pair("K1", "Name") gives "Name【K1】；". Entries are
                                        // joined by newlines, and no values give an empty string.
                                        if (!dim.isAll()) {
                                            cellValue = dim.getDimValues().stream().filter(Objects::nonNull).map(it -> String.format(ResManager.loadKDString("%1$s【%2$s】；", "TemplateExcelWriter_0", "hrmp-hrcs-formplugin", new Object[0]), it.getValue(), it.getKey())).reduce((acc, item) -> acc + "\n" + item).orElse("");
                                        }
                                        this.addCellRegion(sheet, nextRowIndex, dimNextColumnIndex, commonCellStyle1,
                                                cellValue);
                                    }
                                    // The background is set on every matched column even when
                                    // queryDimValue is false, so a template without values still
                                    // shows which dimensions the row expects.
                                    setPinkBackground(sheet, nextRowIndex, dimNextColumnIndex, commonCellStyle1);
                                }
                            }
                        }

                        ++nextRowIndex;
                    }
                } else {
                    // A function with no numbered dimensions still gets one row holding only the
                    // common columns.
                    ++rowCount;
                    fillCommonData(sheet,
                            memberRoleSheet,
                            fun,
                            commonCellStyle1,
                            buCountMap,
                            enableValidateTime,
                            nextRowIndex,
                            queryDimValue);
                    ++nextRowIndex;
                }
            }
        }

        // Validation is added only when at least one data row exists.
        if (rowCount > 0) {
            // The data-scope column is 8 with validity dates and 6 without, matching where
            // fillCommonData writes it.
            int dropDownIndex = enableValidateTime ? 8 : 6;
            // 添加数据范围属性下拉框约束
            DataValidationHelper helper = sheet.getDataValidationHelper();
            // The range covers rows 5 to 5 + rowCount inclusive, e.g. 3 data rows give rows 5-8.
            CellRangeAddressList dataScopeValueList = new CellRangeAddressList(5, 5 + rowCount, dropDownIndex, dropDownIndex);
            String[] dataScopeItems = new String[]{
                    ResManager.loadKDString("自定义范围", "PermSheetHelper_24", "hrmp-hrcs-formplugin", new Object[0]),
                    ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23", "hrmp-hrcs-formplugin", new Object[0])
            };
            // An explicit two-item list: custom range and same as role range, in the same
            // localized texts fillCommonData writes.
            DataValidationConstraint dataScopeValueConstraint = helper.createExplicitListConstraint(dataScopeItems);
            DataValidation dataScopeDataValidation = helper.createValidation(dataScopeValueConstraint, dataScopeValueList);
            sheet.addValidationData(dataScopeDataValidation);


            //添加职能类型下拉框约束
            CellRangeAddressList funValueList = new CellRangeAddressList(5, 5 + rowCount, dropDownIndex + 1, dropDownIndex + 1);
            // Function-type names go into column A of a separate sheet, one per row, and the
            // workbook name "hidden" points at them: three names give hiddenSheet!$A$1:$A$3. The
            // drop-down reads from that name instead of an inline list, which sidesteps Excel's
            // length limit on explicit lists.
            String[] items = this.getFunctionTypeNames();
            // 2.创建一个隐藏的sheet页,用于防止下拉选项过多
            Sheet hiddenSheet = wb.createSheet("hiddenSheet");
            // Row index is zero-based while the A1 reference is one-based, so name i lands in cell
            // A(i+1) and the last one in $A$items.length.
            for (int index = 0; index < items.length; index++) {
                hiddenSheet.createRow(index).createCell(0).setCellValue(items[index]);
            }

            // 3.创建Name标签
            Name wbName = wb.createName();
            // The sheet name "hiddenSheet" and the name "hidden" are fixed, and POI rejects a
            // second sheet with the same name, so this block can run at most once per workbook.
            wbName.setNameName("hidden");
            wbName.setRefersToFormula("hiddenSheet!$A$1:$A$" + items.length);

            // 4.引用Name标签、创建约束
            DataValidationConstraint funValueConstraint = helper.createFormulaListConstraint("hidden");
            // The hiding step after this targets workbook sheet index 1, which is this helper
            // sheet only when the member-role sheet was the first sheet created in the workbook.
            DataValidation funDataValidation = helper.createValidation(funValueConstraint, funValueList);
            sheet.addValidationData(funDataValidation);

            //隐藏sheet
            wb.setSheetHidden(1, true);
        }
        LOGGER.info("End addMemberRoleSheetBody.");
    }

    private Pair<Boolean, Integer> fillCommonData(SXSSFSheet sheet,
                                                  MemberRoleSheet memberRoleSheet,
                                                  MemberRoleSheet.FunctionType fun,
                                                  CellStyle commonCellStyle1,
                                                  Map<String, Integer> buCountMap, boolean enableValidateTime, int nextRowIndex,
                                                  final boolean queryDimValue) {
        // Scope rule: a non-empty customEnable decides first, where "1" means custom range and any
        // other value means same as role. Otherwise, role property "1" gives a blank cell when the
        // role has business-unit records for this function (the user picks) and custom range when
        // it has none. Every other case keeps same as role.
        String dataScopeProperty = ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23", "hrmp-hrcs-formplugin", new Object[0]);
        if (HRStringUtils.isNotEmpty(memberRoleSheet.getCustomEnable())) {
            dataScopeProperty = this.getCustomEnableStr(memberRoleSheet.getCustomEnable());
        } else if (HRStringUtils.equals("1", memberRoleSheet.getRoleProperty())) {
            int count = buCountMap.getOrDefault(memberRoleSheet.getRoleId() + "#" + fun.getId(), 0);
            if (count > 0) {
                dataScopeProperty = "";
            } else {
                dataScopeProperty = ResManager.loadKDString("自定义范围", "PermSheetHelper_24", "hrmp-hrcs-formplugin", new Object[0]);
            }
        }
        // sameWithRole compares the localized texts, so a blank scope counts as not the same. That
        // lets the row show business orgs and dimension values.
        boolean sameWithRole = HRStringUtils.equals(dataScopeProperty, ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23", "hrmp-hrcs-formplugin", new Object[0]));

        // The row is created here with the body style, so cells left empty in this row still carry
        // the body formatting.
        sheet.createRow(nextRowIndex).setRowStyle(commonCellStyle1);
        this.addCellRegion(sheet, nextRowIndex, 0, commonCellStyle1,
                memberRoleSheet.getMemberNumber()
        );
        this.addCellRegion(sheet,
                nextRowIndex, 1,
                commonCellStyle1,
                memberRoleSheet.getMemberName()
        );
        this.addCellRegion(sheet,
                nextRowIndex, 2,
                commonCellStyle1,
                memberRoleSheet.getOrgNumber()
        );
        this.addCellRegion(sheet,
                nextRowIndex, 3,
                commonCellStyle1,
                memberRoleSheet.getOrgName()
        );
        this.addCellRegion(sheet,
                nextRowIndex, 4,
                commonCellStyle1,
                memberRoleSheet.getRoleNumber()
        );
        this.addCellRegion(sheet,
                nextRowIndex, 5,
                commonCellStyle1,
                memberRoleSheet.getRoleName()
        );
        // 11 is the first dimension column when the two date columns are present; the else branch
        // sets 9.
        int dimNextColumnIndex = 11;
        if (enableValidateTime) {
            // Validity dates go through formatDate before they are written into columns 6 and 7.
            this.addCellRegion(sheet,
                    nextRowIndex, 6,
                    commonCellStyle1,
                    this.formatDate(memberRoleSheet.getValidStart())
            );

            this.addCellRegion(sheet,
                    nextRowIndex, 7,
                    commonCellStyle1,
                    this.formatDate(memberRoleSheet.getValidEnd())
            );

            this.addCellRegion(sheet,
                    nextRowIndex, 8,
                    commonCellStyle1,
                    dataScopeProperty    //数据范围属性
            );

            this.addCellRegion(sheet,
                    nextRowIndex, 9,
                    commonCellStyle1,
                    fun.getName()
            );
            this.cacheColumnWidth(9, fun.getName());
            // Business orgs are listed only when values were requested and the scope is not the
            // role's range. Each pair is formatted key first, then value: Pair("B01", "Sales")
            // gives "B01【Sales】；", one entry per line.
            if (queryDimValue && !sameWithRole) {
                this.addCellRegion(sheet,
                        nextRowIndex, 10,
                        commonCellStyle1,
                        fun.getBuOrgs().stream().map(it -> String.format(ResManager.loadKDString("%1$s【%2$s】；", "TemplateExcelWriter_0", "hrmp-hrcs-formplugin", new Object[0]), it.getKey(), it.getValue())).reduce((acc, item) -> acc + "\n" + item).orElse("")
                );
            }
        } else {
            // Without dates, data scope, function type and business org sit at 6, 7 and 8,
            // matching the keys in hidden row 1.
            this.addCellRegion(sheet,
                    nextRowIndex, 6,
                    commonCellStyle1,
                    dataScopeProperty    //数据范围属性
            );

            this.addCellRegion(sheet,
                    nextRowIndex, 7,
                    commonCellStyle1,
                    fun.getName()
            );
            this.cacheColumnWidth(7, fun.getName());
            if (queryDimValue && !sameWithRole) {
                this.addCellRegion(sheet,
                        nextRowIndex, 8,
                        commonCellStyle1,
                        fun.getBuOrgs().stream().map(it -> String.format(ResManager.loadKDString("%1$s【%2$s】；", "TemplateExcelWriter_0", "hrmp-hrcs-formplugin", new Object[0]), it.getKey(), it.getValue())).reduce((acc, item) -> acc + "\n" + item).orElse("")
                );
            }
            dimNextColumnIndex = 9;
        }
        // The caller uses the flag to decide whether to fill dimensions and the index as the first
        // column to scan.
        return Pair.of(sameWithRole, dimNextColumnIndex);
    }

    /**
     * Layout: instructions in row 0, hidden keys in row 1, one level of titles in row 2, data from
     * row 3. This sheet does not use the width cache.
     */
    public void addCustomRoleDataRuleSheet(String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress) {
        // 创建sheet
        SXSSFSheet sheet = wb.createSheet(sheetName);
        //①表头
        this.addCustomRoleDataRuleHeader(sheet);
        // Widths are fixed in 1/256 of a character, so 4700 is about 18 characters wide. Columns 0
        // and 1 keep the default width.
        sheet.setColumnWidth(2, 4900);
        sheet.setColumnWidth(3, 4500);
        sheet.setColumnWidth(4, 4700);
        sheet.setColumnWidth(5, 4700);
        sheet.setColumnWidth(6, 4700);
        sheet.setColumnWidth(7, 4700);
        sheet.setColumnWidth(8, 4700);
        sheet.setColumnWidth(9, 4900);
        sheet.setColumnWidth(10, 4700);
        sheet.setColumnWidth(11, 5000);
        sheet.setColumnWidth(12, 5300);
        //①表体
        this.addCustomRoleDataRuleBody(sheet, sheetName, memberRoleSheetList, feedbackProgress);
    }

    private void addCustomRoleDataRuleHeader(SXSSFSheet sheet) {
        this.addCellRegionWithWhiteBorder(sheet,
                0, 0,
                this.styles.getTitleStyle(),
                ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求",
                        "PermSheetHelper_25",
                        "hrmp-hrcs-formplugin",
                        new Object[0]));

        // The keys in row 1 for columns 0-12 line up one for one with the visible titles written
        // in row 2 below.
        this.addCellRegion(sheet, 1, 0).setCellValue("usernum");
        this.addCellRegion(sheet, 1, 1).setCellValue("username");
        this.addCellRegion(sheet, 1, 2).setCellValue("orgnum");
        this.addCellRegion(sheet, 1, 3).setCellValue("orgname");
        this.addCellRegion(sheet, 1, 4).setCellValue("rolenum");
        this.addCellRegion(sheet, 1, 5).setCellValue("rolename");
        this.addCellRegion(sheet, 1, 6).setCellValue("appnum");
        this.addCellRegion(sheet, 1, 7).setCellValue("appname");
        this.addCellRegion(sheet, 1, 8).setCellValue("entitynum");
        this.addCellRegion(sheet, 1, 9).setCellValue("entityname");
        this.addCellRegion(sheet, 1, 10).setCellValue("perm");
        this.addCellRegion(sheet, 1, 11).setCellValue("rulenum");
        this.addCellRegion(sheet, 1, 12).setCellValue("rulename");
        sheet.getRow(1).setHidden(true);

        CellStyle mustCellStyle = this.styles.getTitleMustInputStyle();
        CellStyle cellStyle = this.styles.getTitleStyle("header");

        this.addCellRegion(sheet,
                2, 0,
                mustCellStyle,
                ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 1,
                cellStyle,
                ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 2,
                mustCellStyle,
                ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 3,
                cellStyle,
                ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 4,
                mustCellStyle,
                ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 5,
                cellStyle,
                ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 6,
                mustCellStyle,
                ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 7,
                cellStyle,
                ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 8,
                mustCellStyle,
                ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 9,
                cellStyle,
                ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin", new Object[0])
        );
        // The permission-item tip says several values may be entered, and when it is empty every
        // permission item of the business object follows the same data rule scheme.
        this.addCellRegion(sheet, 2, 10,
                cellStyle,
                ResManager.loadKDString("*权限项", "PermSheetHelper_30", "hrmp-hrcs-formplugin", new Object[0]),
                ResManager.loadKDString("允许录入多个值为空默认角色下业务对象的所有权限项范围都按同个数据规则方案",
                        "PermSheetHelper_47",
                        "hrmp-hrcs-formplugin",
                        new Object[0])
        );
        this.addCellRegion(sheet, 2, 11,
                mustCellStyle,
                ResManager.loadKDString("*数据规则方案编码", "PermSheetHelper_35", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 12,
                cellStyle,
                ResManager.loadKDString("数据规则方案名称", "PermSheetHelper_36", "hrmp-hrcs-formplugin", new Object[0])
        );
    }

    /**
     * Writes one row per data rule of every member role, starting at row 3. The member, org and
     * role columns 0-5 repeat on each of a member's rows, and a member with no data rules adds no
     * rows.
     */
    private void addCustomRoleDataRuleBody(SXSSFSheet sheet, String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress) {
        int nextRowIndex = 3;

        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        for (MemberRoleSheet memberRoleSheet : memberRoleSheetList) {
            for (MemberRoleSheet.DataRule dataRule : memberRoleSheet.getDataRules()) {

                this.addCellRegion(sheet, nextRowIndex, 0, commonCellStyle1,
                        memberRoleSheet.getMemberNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 1,
                        commonCellStyle1,
                        memberRoleSheet.getMemberName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 2,
                        commonCellStyle1,
                        memberRoleSheet.getOrgNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 3,
                        commonCellStyle1,
                        memberRoleSheet.getOrgName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 4,
                        commonCellStyle1,
                        memberRoleSheet.getRoleNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 5,
                        commonCellStyle1,
                        memberRoleSheet.getRoleName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 6,
                        commonCellStyle1,
                        dataRule.getAppNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 7,
                        commonCellStyle1,
                        dataRule.getAppName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 8,
                        commonCellStyle1,
                        dataRule.getEntityNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 9,
                        commonCellStyle1,
                        dataRule.getEntityName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 10,
                        commonCellStyle1,
                        dataRule.getPermItemName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 11,
                        commonCellStyle1,
                        dataRule.getDataRuleSchemeNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 12,
                        commonCellStyle1,
                        dataRule.getDataRuleSchemeName()
                );

                ++nextRowIndex;

            }
        }
    }

    /**
     * Same layout as the data-rule sheet with one more column: base-data property and base-data
     * name take the place of the permission item, giving 14 columns.
     */
    public void addCustomRoleBaseDataDataScopePropertySheet(String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress) {
        // 创建sheet
        SXSSFSheet sheet = wb.createSheet(sheetName);
        //①表头
        this.addCustomRoleBaseDataDataScopePropertyHeader(sheet);
        // Fixed widths in 1/256 of a character for columns 2-13; columns 0 and 1 keep the default
        // width.
        sheet.setColumnWidth(2, 4900);
        sheet.setColumnWidth(3, 4500);
        sheet.setColumnWidth(4, 4700);
        sheet.setColumnWidth(5, 4700);
        sheet.setColumnWidth(6, 4700);
        sheet.setColumnWidth(7, 4700);
        sheet.setColumnWidth(8, 4700);
        sheet.setColumnWidth(9, 4900);
        sheet.setColumnWidth(10, 4900);
        sheet.setColumnWidth(11, 4700);
        sheet.setColumnWidth(12, 5000);
        sheet.setColumnWidth(13, 5300);
        //①表体
        this.addCustomRoleBaseDataDataScopePropertyBody(sheet, sheetName, memberRoleSheetList, feedbackProgress);
    }

    private void addCustomRoleBaseDataDataScopePropertyHeader(SXSSFSheet sheet) {
        this.addCellRegionWithWhiteBorder(sheet,
                0, 0,
                this.styles.getTitleStyle(),
                ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求",
                        "PermSheetHelper_25",
                        "hrmp-hrcs-formplugin",
                        new Object[0]));

        this.addCellRegion(sheet, 1, 0).setCellValue("usernum");
        this.addCellRegion(sheet, 1, 1).setCellValue("username");
        this.addCellRegion(sheet, 1, 2).setCellValue("orgnum");
        this.addCellRegion(sheet, 1, 3).setCellValue("orgname");
        this.addCellRegion(sheet, 1, 4).setCellValue("rolenum");
        this.addCellRegion(sheet, 1, 5).setCellValue("rolename");
        this.addCellRegion(sheet, 1, 6).setCellValue("appnum");
        this.addCellRegion(sheet, 1, 7).setCellValue("appname");
        this.addCellRegion(sheet, 1, 8).setCellValue("entitynum");
        this.addCellRegion(sheet, 1, 9).setCellValue("entityname");
        // Columns 10 and 11 hold the base-data property key and its entity name; the data rule
        // scheme moves to columns 12-13.
        this.addCellRegion(sheet, 1, 10).setCellValue("basedataprop");
        this.addCellRegion(sheet, 1, 11).setCellValue("basedataname");
        this.addCellRegion(sheet, 1, 12).setCellValue("rulenum");
        this.addCellRegion(sheet, 1, 13).setCellValue("rulename");
        sheet.getRow(1).setHidden(true);

        CellStyle mustCellStyle = this.styles.getTitleMustInputStyle();
        CellStyle cellStyle = this.styles.getTitleStyle("header");

        this.addCellRegion(sheet,
                2, 0,
                mustCellStyle,
                ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 1,
                cellStyle,
                ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 2,
                mustCellStyle,
                ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 3,
                cellStyle,
                ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 4,
                mustCellStyle,
                ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 5,
                cellStyle,
                ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 6,
                mustCellStyle,
                ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 7,
                cellStyle,
                ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 8,
                mustCellStyle,
                ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 9,
                cellStyle,
                ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 10,
                mustCellStyle,
                ResManager.loadKDString("基础资料属性", "PermSheetHelper_33", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 11,
                cellStyle,
                ResManager.loadKDString("基础资料名称", "PermSheetHelper_34", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 12,
                mustCellStyle,
                ResManager.loadKDString("*数据规则方案编码", "PermSheetHelper_35", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 13,
                cellStyle,
                ResManager.loadKDString("数据规则方案名称", "PermSheetHelper_36", "hrmp-hrcs-formplugin", new Object[0])
        );
    }

    /**
     * Writes one row per base-data rule of every member role from row 3, repeating the member
     * columns 0-5 on each row.
     */
    private void addCustomRoleBaseDataDataScopePropertyBody(SXSSFSheet sheet, String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress) {
        int nextRowIndex = 3;
        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        for (MemberRoleSheet memberRoleSheet : memberRoleSheetList) {
            for (MemberRoleSheet.BaseDataRule baseDataRule : memberRoleSheet.getBaseDataRules()) {

                this.addCellRegion(sheet, nextRowIndex, 0, commonCellStyle1,
                        memberRoleSheet.getMemberNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 1,
                        commonCellStyle1,
                        memberRoleSheet.getMemberName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 2,
                        commonCellStyle1,
                        memberRoleSheet.getOrgNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 3,
                        commonCellStyle1,
                        memberRoleSheet.getOrgName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 4,
                        commonCellStyle1,
                        memberRoleSheet.getRoleNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 5,
                        commonCellStyle1,
                        memberRoleSheet.getRoleName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 6,
                        commonCellStyle1,
                        baseDataRule.getAppNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 7,
                        commonCellStyle1,
                        baseDataRule.getAppName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 8,
                        commonCellStyle1,
                        baseDataRule.getEntityNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 9,
                        commonCellStyle1,
                        baseDataRule.getEntityName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 10,
                        commonCellStyle1,
                        baseDataRule.getPropKey()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 11,
                        commonCellStyle1,
                        baseDataRule.getPropEntityName()
                );
                this.addCellRegion(sheet, nextRowIndex, 12, commonCellStyle1,
                        baseDataRule.getDataRuleSchemeNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 13,
                        commonCellStyle1,
                        baseDataRule.getDataRuleSchemeName()
                );

                ++nextRowIndex;

            }
        }
    }

    /**
     * Field-permission sheet with the same row layout as the rule sheets; its last two columns
     * hold view and edit permissions.
     */
    public void addCustomRolePropertyPermSheet(String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress) {
        // 创建sheet
        SXSSFSheet sheet = wb.createSheet(sheetName);
        //①表头
        this.addCustomRolePropertyPermHeader(sheet);
        // Widths are set only up to column 11, so the view and edit columns 12-13 keep the default
        // width.
        sheet.setColumnWidth(2, 4900);
        sheet.setColumnWidth(3, 4500);
        sheet.setColumnWidth(4, 4700);
        sheet.setColumnWidth(5, 4700);
        sheet.setColumnWidth(6, 4700);
        sheet.setColumnWidth(7, 4700);
        sheet.setColumnWidth(8, 4700);
        sheet.setColumnWidth(9, 4900);
        sheet.setColumnWidth(10, 4900);
        sheet.setColumnWidth(11, 4700);
        //①表体
        this.addCustomRolePropertyPermBody(sheet, sheetName, memberRoleSheetList, feedbackProgress);
    }

    private void addCustomRolePropertyPermHeader(SXSSFSheet sheet) {
        this.addCellRegionWithWhiteBorder(sheet,
                0, 0,
                this.styles.getTitleStyle(),
                ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求",
                        "PermSheetHelper_25",
                        "hrmp-hrcs-formplugin",
                        new Object[0])
        );

        this.addCellRegion(sheet, 1, 0).setCellValue("usernum");
        this.addCellRegion(sheet, 1, 1).setCellValue("username");
        this.addCellRegion(sheet, 1, 2).setCellValue("orgnum");
        this.addCellRegion(sheet, 1, 3).setCellValue("orgname");
        this.addCellRegion(sheet, 1, 4).setCellValue("rolenum");
        this.addCellRegion(sheet, 1, 5).setCellValue("rolename");
        this.addCellRegion(sheet, 1, 6).setCellValue("appnum");
        this.addCellRegion(sheet, 1, 7).setCellValue("appname");
        this.addCellRegion(sheet, 1, 8).setCellValue("entitynum");
        this.addCellRegion(sheet, 1, 9).setCellValue("entityname");
        // Columns 10-13 are field key, field name, view and edit.
        this.addCellRegion(sheet, 1, 10).setCellValue("fieldprop");
        this.addCellRegion(sheet, 1, 11).setCellValue("fieldname");
        this.addCellRegion(sheet, 1, 12).setCellValue("view");
        this.addCellRegion(sheet, 1, 13).setCellValue("edit");
        this.getRow(sheet, 1).setHidden(true);

        CellStyle mustCellStyle = this.styles.getTitleMustInputStyle();
        CellStyle cellStyle = this.styles.getTitleStyle("header");

        this.addCellRegion(sheet,
                2, 0,
                mustCellStyle,
                ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 1,
                cellStyle,
                ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 2,
                mustCellStyle,
                ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 3,
                cellStyle,
                ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 4,
                mustCellStyle,
                ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 5,
                cellStyle,
                ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 6,
                mustCellStyle,
                ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 7,
                cellStyle,
                ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 8,
                mustCellStyle,
                ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 9,
                cellStyle,
                ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 10,
                mustCellStyle,
                ResManager.loadKDString("字段属性", "PermSheetHelper_37", "hrmp-hrcs-formplugin", new Object[0])
        );
        this.addCellRegion(sheet, 2, 11,
                cellStyle,
                ResManager.loadKDString("字段名称", "PermSheetHelper_38", "hrmp-hrcs-formplugin", new Object[0])
        );
        // The view tip lists the allowed entries: allowed or not allowed.
        this.addCellRegion(sheet, 2, 12,
                mustCellStyle,
                ResManager.loadKDString("*查看", "PermSheetHelper_39", "hrmp-hrcs-formplugin", new Object[0]),
                ResManager.loadKDString("录入值：允许/不允许",
                        "PermSheetHelper_48",
                        "hrmp-hrcs-formplugin",
                        new Object[0])
        );
        // The edit tip adds the rule that when viewing is not allowed, editing must also be set to
        // not allowed.
        this.addCellRegion(sheet, 2, 13,
                mustCellStyle,
                ResManager.loadKDString("*编辑", "PermSheetHelper_40", "hrmp-hrcs-formplugin", new Object[0]),
                ResManager.loadKDString("录入值：允许/不允许\n录入要求：不允许查看时，必须设置为不允许编辑",
                        "PermSheetHelper_49",
                        "hrmp-hrcs-formplugin",
                        new Object[0])
        );
    }


    /**
     * Writes one row per field permission of every member role from row 3. The view and edit cells
     * turn the isNoView and isNoEdit flags into text through getFieldBanStr.
     */
    private void addCustomRolePropertyPermBody(SXSSFSheet sheet, String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress) {
        int nextRowIndex = 3;
        CellStyle commonCellStyle1 = this.styles.getTextStyle("body-common1");
        for (MemberRoleSheet memberRoleSheet : memberRoleSheetList) {
            for (MemberRoleSheet.FieldPerm fieldPerm : memberRoleSheet.getFieldPerms()) {

                this.addCellRegion(sheet, nextRowIndex, 0, commonCellStyle1,
                        memberRoleSheet.getMemberNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 1,
                        commonCellStyle1,
                        memberRoleSheet.getMemberName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 2,
                        commonCellStyle1,
                        memberRoleSheet.getOrgNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 3,
                        commonCellStyle1,
                        memberRoleSheet.getOrgName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 4,
                        commonCellStyle1,
                        memberRoleSheet.getRoleNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 5,
                        commonCellStyle1,
                        memberRoleSheet.getRoleName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 6,
                        commonCellStyle1,
                        fieldPerm.getAppNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 7,
                        commonCellStyle1,
                        fieldPerm.getAppName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 8,
                        commonCellStyle1,
                        fieldPerm.getEntityNumber()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 9,
                        commonCellStyle1,
                        fieldPerm.getEntityName()
                );
                this.addCellRegion(sheet,
                        nextRowIndex, 10,
                        commonCellStyle1,
                        fieldPerm.getFieldNumber()
                );
                this.addCellRegion(sheet, nextRowIndex, 11, commonCellStyle1,
                        fieldPerm.getFieldName()
                );
                // A true isNoView flag is written as the not-allowed text, so the cell states the
                // permission, not the flag.
                this.addCellRegion(sheet, nextRowIndex, 12, commonCellStyle1,
                        this.getFieldBanStr(fieldPerm.isNoView())
                );
                this.addCellRegion(sheet, nextRowIndex, 13, commonCellStyle1,
                        this.getFieldBanStr(fieldPerm.isNoEdit())
                );

                ++nextRowIndex;

            }
        }
    }


    /**
     * Keeps the widest content seen for each column, measured as byte length in the platform
     * default charset; null content counts as 0. Under UTF-8, "姓名" is 6 bytes, so CJK text gets
     * about three width units per character. columnWidthMap is assigned only in
     * addMemberRoleSheet, so this works only inside that call.
     */
    protected void cacheColumnWidth(int columnIndex, String content) {
        this.columnWidthMap.put(columnIndex, Math.max(this.columnWidthMap.getOrDefault(columnIndex, 0), Optional.ofNullable(content)
                .map(it -> it.getBytes().length).orElseGet(() -> 0)));
    }

    /**
     * true maps to the not-allowed text and false to the allowed text.
     */
    protected String getFieldBanStr(boolean isBan) {
        if (isBan) {
            return ResManager.loadKDString("不允许", "PermSheetHelper_58", "hrmp-hrcs-formplugin", new Object[0]);
        } else {
            return ResManager.loadKDString("允许", "PermSheetHelper_57", "hrmp-hrcs-formplugin", new Object[0]);
        }
    }

    /**
     * Only the exact string "1" maps to custom range; any other value gives same as role range.
     */
    private String getCustomEnableStr(String customEnable) {
        if (HRStringUtils.equals(customEnable, "1")) {
            return ResManager.loadKDString("自定义范围", "PermSheetHelper_24", "hrmp-hrcs-formplugin", new Object[0]);
        }
        return ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23", "hrmp-hrcs-formplugin", new Object[0]);
    }

    /**
     * Orders dimensions that have structure projects before those without, then by getEnable in
     * descending order, then by data source compared in lower case. Two dims that both have
     * projects, or both lack them, tie at the first step and fall through to the later keys. The
     * header uses this order for column placement, while the body only sorts with it, since its
     * placement comes from the row 1 keys.
     */
    private Comparator<MemberRoleSheet.Dim> getDimComparator() {
        Comparator<MemberRoleSheet.Dim> comparator = (it1, it2) -> {
            if (CollectionUtils.isNotEmpty(it1.getStructProject()) && CollectionUtils.isNotEmpty(it2.getStructProject())) {
                return 0;
            } else if (CollectionUtils.isNotEmpty(it1.getStructProject())) {
                return -1;
            } else if (CollectionUtils.isNotEmpty(it2.getStructProject())) {
                return 1;
            }
            return 0;
        };
        comparator = comparator
                .thenComparing(MemberRoleSheet.Dim::getEnable, Comparator.reverseOrder())
                .thenComparing(it -> it.getDataSource().toLowerCase());
        return comparator;
    }
}
