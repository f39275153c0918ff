// Stand-in for the host's HR base layer: the import sheet handler's shared cell styles.
package kd.hr.hbp.formplugin.web.imp;

import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

public class HRSheetHandler {

    private HRSheetHandler() {
    }

    /**
     * Makes the style of a data format with an optional fill (indexed colour) and font colour, with
     * thin borders, keeps it in styles under key and returns it.
     */
    public static CellStyle getCellStyle(String format, Short background, Short color, String key,
            Map<String, CellStyle> styles, Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setDataFormat(workbook.createDataFormat().getFormat(format));
        if (background != null) {
            style.setFillForegroundColor(background);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        if (color != null) {
            Font font = workbook.createFont();
            font.setColor(color);
            style.setFont(font);
        }
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setWrapText(true);
        styles.put(key, style);
        return style;
    }
}
