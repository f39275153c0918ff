// Stand-in for the host platform: the handler of a streamed (SAX) .xlsx read by ExcelReader. It
// parses each sheet's XML and calls handleRow once per row element with the row's cells as text
// (column index -> value as displayed; empty cells left out), row and column indexes from 0.
// endDocument ends each sheet; the sheet's list validations then go to handleDataValidation, its
// comments go to handleSheetComments before its rows. setInterrupt(true) stops the reading after
// the current sheet.
package kd.bos.impt;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SheetHandler extends DefaultHandler {

    private final DataFormatter formatter = new DataFormatter();
    private boolean interrupt;
    private String sheetName;
    private SharedStrings sharedStrings;
    private StylesTable stylesTable;
    private int rowCount;
    private Set<CellValidation> validations = new LinkedHashSet<>();

    private Map<Integer, String> rowData;
    private int rowIndex;
    private boolean rowHidden;
    private int colIndex;
    private String cellType;
    private String cellStyle;
    private StringBuilder text;
    private boolean inInlineString;
    private String[] validation;

    public abstract void handleRow(ParsedRow row);

    /** The list and other validations of the sheet just read. */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    /** The comments of the sheet about to be read, by sheet name. */
    public void handleSheetComments(Map<String, CommentsTable> comments) {
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    /** The sheet being read (or just read, in endDocument). */
    public String getSheetName() {
        return sheetName;
    }

    /** The rows of the sheet: up to its last used row, as its dimension or its rows so far say. */
    public int getRowCount() {
        return rowCount;
    }

    void beginSheet(String name, SharedStrings strings, StylesTable styles) {
        this.sheetName = name;
        this.sharedStrings = strings;
        this.stylesTable = styles;
        this.rowCount = 0;
        this.rowIndex = -1;
        this.validations = new LinkedHashSet<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        switch (name) {
            case "dimension":
                String ref = attributes.getValue("ref");
                if (ref != null) {
                    rowCount = new CellReference(ref.substring(ref.indexOf(':') + 1)).getRow() + 1;
                }
                break;
            case "row":
                String r = attributes.getValue("r");
                rowIndex = r != null ? Integer.parseInt(r) - 1 : rowIndex + 1;
                String hidden = attributes.getValue("hidden");
                rowHidden = "1".equals(hidden) || "true".equals(hidden);
                rowData = new LinkedHashMap<>();
                colIndex = -1;
                break;
            case "c":
                String cellRef = attributes.getValue("r");
                colIndex = cellRef != null ? new CellReference(cellRef).getCol() : colIndex + 1;
                cellType = attributes.getValue("t");
                cellStyle = attributes.getValue("s");
                text = null;
                break;
            case "is":
                inInlineString = true;
                break;
            case "v":
                text = new StringBuilder();
                break;
            case "t":
                if (inInlineString) {
                    text = text == null ? new StringBuilder() : text;
                }
                break;
            case "dataValidation":
                validation = new String[] {attributes.getValue("type"), attributes.getValue("sqref"), null, null};
                break;
            case "formula1":
            case "formula2":
                if (validation != null) {
                    text = new StringBuilder();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (text != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        switch (name) {
            case "is":
                inInlineString = false;
                break;
            case "c":
                String value = text == null ? null : cellValue(text.toString());
                if (value != null && !value.isEmpty()) {
                    rowData.put(colIndex, value);
                }
                text = null;
                break;
            case "row":
                rowCount = Math.max(rowCount, rowIndex + 1);
                handleRow(new ParsedRow(sheetName, rowIndex, rowData, rowHidden));
                rowData = null;
                break;
            case "formula1":
            case "formula2":
                if (validation != null && text != null) {
                    validation["formula1".equals(name) ? 2 : 3] = text.toString();
                    text = null;
                }
                break;
            case "dataValidation":
                validations.add(new CellValidation(validation[0], validation[1], validation[2], validation[3]));
                validation = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        if (!validations.isEmpty()) {
            handleDataValidation(validations);
        }
    }

    private String cellValue(String raw) {
        if (cellType == null || "n".equals(cellType)) {
            return raw.isEmpty() ? null : number(raw);
        }
        switch (cellType) {
            case "s":
                return sharedStrings.getItemAt(Integer.parseInt(raw.trim())).getString();
            case "b":
                return "0".equals(raw) ? "FALSE" : "TRUE";
            default:
                // inline strings, formula strings and errors as written
                return raw;
        }
    }

    /** A number as the cell shows it; a date as yyyy-MM-dd (with the time when it has one). */
    private String number(String raw) {
        double number = Double.parseDouble(raw);
        int formatIndex = 0;
        String format = null;
        if (cellStyle != null && stylesTable != null) {
            XSSFCellStyle style = stylesTable.getStyleAt(Integer.parseInt(cellStyle));
            formatIndex = style.getDataFormat();
            format = style.getDataFormatString();
        }
        if (format == null) {
            format = BuiltinFormats.getBuiltinFormat(formatIndex);
        }
        if (DateUtil.isADateFormat(formatIndex, format) && DateUtil.isValidExcelDate(number)) {
            Date date = DateUtil.getJavaDate(number);
            boolean withTime = number != Math.floor(number);
            return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(date);
        }
        if (format == null || "General".equalsIgnoreCase(format)) {
            return new BigDecimal(raw).stripTrailingZeros().toPlainString();
        }
        return formatter.formatRawCellContents(number, formatIndex, format);
    }

    /** One row of a sheet. */
    public static class ParsedRow {

        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data;
        private final boolean hideRow;

        public ParsedRow(String sheetName, int rowNum, Map<Integer, String> data, boolean hideRow) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
            this.data = data;
            this.hideRow = hideRow;
        }

        public String getSheetName() {
            return sheetName;
        }

        /** From 0. */
        public int getRowNum() {
            return rowNum;
        }

        /** Column index (from 0) -> cell text, in column order; empty cells are left out. */
        public Map<Integer, String> getData() {
            return data;
        }

        /** Whether the row has no cell with text. */
        public boolean isEmpty() {
            return data == null || data.isEmpty();
        }

        public boolean isHideRow() {
            return hideRow;
        }
    }

    /** A validation of a sheet: its type ("list"...), the cells (sqref) and its formulas. */
    public static class CellValidation {

        private final String type;
        private final String sqref;
        private final String formula1;
        private final String formula2;

        public CellValidation(String type, String sqref, String formula1, String formula2) {
            this.type = type;
            this.sqref = sqref;
            this.formula1 = formula1;
            this.formula2 = formula2;
        }

        public String getType() {
            return type;
        }

        public String getSqref() {
            return sqref;
        }

        public String getFormula1() {
            return formula1;
        }

        public String getFormula2() {
            return formula2;
        }
    }

    private java.util.List<String> sheetNames = new java.util.ArrayList<>();

    /** The names of all sheets of the workbook being read, in workbook order. */
    public java.util.List<String> getSheetNames() {
        return sheetNames;
    }

    void setSheetNames(java.util.List<String> sheetNames) {
        this.sheetNames = sheetNames;
    }
}
