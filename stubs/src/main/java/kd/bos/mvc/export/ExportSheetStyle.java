// Stand-in for the host platform: the cell styles of an export workbook, made once per key and
// kept, so changing a style changes it for every later use of its key. Each style has a font of
// its own. Title styles ("title" by default, "header", "header-center"...) are bold with a solid
// fill; text styles ("body-common1"...) are text-formatted ("@") with thin borders.
package kd.bos.mvc.export;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {

    private static final String MUST_INPUT = "header-mustinput";

    private final Workbook workbook;
    private final Font baseFont;
    private final Map<String, CellStyle> titleStyles = new HashMap<>();
    private final Map<String, CellStyle> textStyles = new HashMap<>();
    private Font redFont;

    /** baseFont: the font the styles' fonts copy (name and size); null for the workbook's default. */
    public ExportSheetStyle(Workbook workbook, Font baseFont) {
        this.workbook = workbook;
        this.baseFont = baseFont;
    }

    public CellStyle getTitleStyle() {
        return getTitleStyle("title");
    }

    public CellStyle getTitleStyle(String key) {
        return titleStyles.computeIfAbsent(key, k -> {
            Font font = font(true);
            if (MUST_INPUT.equals(k)) {
                font.setColor(IndexedColors.RED.getIndex());
            }
            CellStyle style = style(font);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            boolean title = "title".equals(k);
            style.setFillForegroundColor(title ? IndexedColors.WHITE.getIndex() : IndexedColors.PALE_BLUE.getIndex());
            if (!title) {
                borders(style, IndexedColors.WHITE.getIndex());
            }
            style.setWrapText(!title);
            if (k.contains("center")) {
                style.setAlignment(HorizontalAlignment.CENTER);
            }
            return style;
        });
    }

    /** The header style of a field that must be filled in: red bold text. */
    public CellStyle getTitleMustInputStyle() {
        return getTitleStyle(MUST_INPUT);
    }

    public CellStyle getTextStyle(String key) {
        return textStyles.computeIfAbsent(key, k -> {
            Font font = font(false);
            if (k.contains("red") || k.contains("error")) {
                font.setColor(IndexedColors.RED.getIndex());
            }
            CellStyle style = style(font);
            style.setDataFormat(workbook.createDataFormat().getFormat("@"));
            borders(style, IndexedColors.GREY_25_PERCENT.getIndex());
            return style;
        });
    }

    /** One red font of the workbook. */
    public Font getRedFont() {
        if (redFont == null) {
            redFont = font(false);
            redFont.setColor(IndexedColors.RED.getIndex());
        }
        return redFont;
    }

    private CellStyle style(Font font) {
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    private Font font(boolean bold) {
        Font font = workbook.createFont();
        if (baseFont != null) {
            font.setFontName(baseFont.getFontName());
            font.setFontHeightInPoints(baseFont.getFontHeightInPoints());
        }
        font.setBold(bold);
        return font;
    }

    private static void borders(CellStyle style, short color) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setTopBorderColor(color);
        style.setRightBorderColor(color);
        style.setBottomBorderColor(color);
        style.setLeftBorderColor(color);
    }
}
