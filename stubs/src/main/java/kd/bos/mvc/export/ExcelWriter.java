// Stand-in for the host platform: the base of the export workbook writers; the workbook that a
// writer fills (SXSSF over an XSSF workbook).
package kd.bos.mvc.export;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelWriter {

    protected SXSSFWorkbook wb;
}
