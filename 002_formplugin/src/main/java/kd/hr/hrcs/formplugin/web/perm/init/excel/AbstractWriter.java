package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Base of the permission-init workbook writers: the workbook, cells and merged regions with their
 * styles and tips (cell comments), the HR function names offered in the function-type column, and
 * the workbook's hand-over to the temp-file cache.
 */
public abstract class AbstractWriter {

    /**
     * Set by the subclass. flush disposes its temporary files, so a writer's streamed rows can be
     * flushed only once.
     */
    protected SXSSFWorkbook wb;

    /** The pink copy of each body style (the cells a custom range must fill). */
    private final Map<CellStyle, CellStyle> pinkStyles = new HashMap<>();

    private String[] functionTypeNames;

    /** The plain body font of the writer. */
    public abstract Font getOriginalFont();

    public SXSSFWorkbook getWorkbook() {
        return wb;
    }

    /** The row of the sheet, created when it does not exist yet. */
    public SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        return (SXSSFRow) rowOf(sheet, rowIndex);
    }

    /** The cell at (rowIndex, colIndex), created with its row when missing. */
    public Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex) {
        Row row = rowOf(sheet, rowIndex);
        Cell cell = row.getCell(colIndex);
        return cell == null ? row.createCell(colIndex) : cell;
    }

    public Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle, String cellValue) {
        return addCellRegion(sheet, rowIndex, colIndex, cellStyle, cellValue, null);
    }

    /** Writes the value with the style (either may be null) and the tip as the cell's comment. */
    public Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle, String cellValue, String tip) {
        Cell cell = addCellRegion(sheet, rowIndex, colIndex);
        // A null style or value leaves the cell's current one in place. addMergedRegion relies on
        // this: it styles the cells first and writes the value afterwards.
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
        if (cellValue != null) {
            cell.setCellValue(cellValue);
        }
        addTip(sheet, cell, tip);
        return cell;
    }

    public Cell addCellRegionWithWhiteBorder(Sheet sheet, int rowIndex, int colIndex) {
        return addCellRegionWithWhiteBorder(sheet, rowIndex, colIndex, null, null, null);
    }

    public Cell addCellRegionWithWhiteBorder(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle, String cellValue) {
        return addCellRegionWithWhiteBorder(sheet, rowIndex, colIndex, cellStyle, cellValue, null);
    }

    /** A cell whose style (the given one, or the cell's own) has thin white borders. */
    public Cell addCellRegionWithWhiteBorder(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle, String cellValue, String tip) {
        Cell cell = addCellRegion(sheet, rowIndex, colIndex, cellStyle, cellValue, tip);
        // The borders are set on the style object itself, so every other cell sharing that style
        // gets white borders too.
        if (cellStyle != null) {
            setBorders(cellStyle, IndexedColors.WHITE.getIndex());
        }
        return cell;
    }

    public Cell addMergedRegionWithWhiteBorder(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol,
            CellStyle cellStyle, String cellValue) {
        return addMergedRegionWithWhiteBorder(sheet, firstRow, lastRow, firstCol, lastCol, cellStyle, cellValue, null);
    }

    public Cell addMergedRegionWithWhiteBorder(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol,
            CellStyle cellStyle, String cellValue, String tip) {
        if (cellStyle != null) {
            // The borders are set on the shared style object, which changes every cell that
            // already uses it.
            setBorders(cellStyle, IndexedColors.WHITE.getIndex());
        }
        return addMergedRegion(sheet, firstRow, lastRow, firstCol, lastCol, cellStyle, cellValue, tip);
    }

    /** Merges the region (with thin grey borders) and returns its first cell. */
    public Cell addMergedRegionWithGrayBorder(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        // A new style on each call, so every grey region adds one style to the workbook.
        CellStyle style = wb.createCellStyle();
        setBorders(style, IndexedColors.GREY_25_PERCENT.getIndex());
        return addMergedRegion(sheet, firstRow, lastRow, firstCol, lastCol, style, null, null);
    }

    public Cell addMergedRegion(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol, CellStyle cellStyle,
            String cellValue) {
        return addMergedRegion(sheet, firstRow, lastRow, firstCol, lastCol, cellStyle, cellValue, null);
    }

    /**
     * Every cell of the region gets the style (so borders show all round); the value and the tip go
     * to the first cell, which is returned. A region of one cell is not merged.
     */
    public Cell addMergedRegion(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol, CellStyle cellStyle,
            String cellValue, String tip) {
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstCol; c <= lastCol; c++) {
                addCellRegion(sheet, r, c, cellStyle, null, null);
            }
        }
        // POI rejects a merged region of a single cell, so such a region is only styled.
        if (firstRow != lastRow || firstCol != lastCol) {
            sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
        }
        // The loop above passed no value, so the value and the tip are written here, on the first
        // cell only.
        return addCellRegion(sheet, firstRow, firstCol, cellStyle, cellValue, tip);
    }

    /** The cell keeps its value and gets a pink-filled copy of the style. */
    public void setPinkBackground(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle) {
        // One pink copy per base style, not one per cell. A workbook holds a limited number of
        // cell styles, so a new style for every pink cell would run out on large sheets.
        CellStyle pink = pinkStyles.computeIfAbsent(cellStyle, base -> {
            CellStyle style = wb.createCellStyle();
            style.cloneStyleFrom(base);
            style.setFillForegroundColor(IndexedColors.ROSE.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            return style;
        });
        addCellRegion(sheet, rowIndex, colIndex).setCellStyle(pink);
    }

    /** yyyy-MM-dd, empty for no date. */
    public String formatDate(Date date) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The names of the HR business-unit functions (hbss_hrbucafunc) in number order. */
    public String[] getFunctionTypeNames() {
        // Queried once per writer. An empty result is cached too, as an empty array, and is not
        // queried again.
        if (functionTypeNames == null) {
            functionTypeNames = Arrays.stream(new HRBaseServiceHelper("hbss_hrbucafunc").query("name", new QFilter[0], "number"))
                    .map(func -> func.getString("name")).toArray(String[]::new);
        }
        return functionTypeNames;
    }

    /**
     * Writes the workbook as "fileName.xlsx" to the temp-file cache, kept for the given seconds, and
     * returns its URL; the workbook's temporary files are removed.
     */
    public String flush(String fileName, int seconds) {
        // The whole file is buffered in memory before it goes to the cache.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), seconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Runs even when writing fails, so the workbook's temporary files are always removed.
            wb.dispose();
        }
    }

    private static Row rowOf(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    private static void setBorders(CellStyle style, short color) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setTopBorderColor(color);
        style.setRightBorderColor(color);
        style.setBottomBorderColor(color);
        style.setLeftBorderColor(color);
    }

    private static void addTip(Sheet sheet, Cell cell, String tip) {
        // A null or empty tip adds no comment, and no drawing is created for the sheet.
        if (tip == null || tip.isEmpty()) {
            return;
        }
        CreationHelper helper = sheet.getWorkbook().getCreationHelper();
        ClientAnchor anchor = helper.createClientAnchor();
        anchor.setCol1(cell.getColumnIndex());
        // The comment box spans 3 columns and 5 rows from the cell. For example, a tip on the cell
        // at column 2, row 1 is anchored from (2, 1) to (5, 6).
        anchor.setCol2(cell.getColumnIndex() + 3);
        anchor.setRow1(cell.getRowIndex());
        anchor.setRow2(cell.getRowIndex() + 5);
        // Reuses the sheet's drawing, so all tips of a sheet share one drawing.
        Drawing<?> drawing = sheet.getDrawingPatriarch() == null ? sheet.createDrawingPatriarch() : sheet.getDrawingPatriarch();
        Comment comment = drawing.createCellComment(anchor);
        comment.setString(helper.createRichTextString(tip));
        cell.setCellComment(comment);
    }
}
