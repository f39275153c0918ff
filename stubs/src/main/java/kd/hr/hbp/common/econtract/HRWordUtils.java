// Stand-in for the host's HR base layer: reading a Word (.docx) contract template from the file
// store (or a temporary upload) and finding its template variables ${...}.
package kd.hr.hbp.common.econtract;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import kd.bos.host.FileStore;

public class HRWordUtils {

    private HRWordUtils() {
    }

    /** The document at the url; null when it is not a .docx file. */
    public static XWPFDocument getXWPFDocumentFromUrl(String url, boolean isTempFile) throws IOException {
        if (url == null || !FileStore.resolve(url).getFileName().toString().toLowerCase().endsWith(".docx")) {
            return null;
        }
        try (InputStream in = FileStore.open(url)) {
            return new XWPFDocument(in);
        }
    }

    /** The text of the paragraphs and table cells, one line each. */
    public static StringBuffer getStringFormWord(XWPFDocument document) {
        StringBuffer text = new StringBuffer();
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            text.append(paragraph.getText()).append('\n');
        }
        for (XWPFTable table : document.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    text.append(cell.getText()).append('\n');
                }
            }
        }
        return text;
    }

    /**
     * The template variables "${name}" of the text, in the order found, each once; one whose "}"
     * is missing before the next "${" or the line's end is kept as written (no closing brace).
     */
    public static Set<String> getAllKeywords(StringBuffer text) {
        Set<String> keywords = new LinkedHashSet<>();
        int start = text.indexOf("${");
        while (start >= 0) {
            int next = text.indexOf("${", start + 2);
            int lineEnd = text.indexOf("\n", start);
            int end = Math.min(next < 0 ? text.length() : next, lineEnd < 0 ? text.length() : lineEnd);
            int close = text.indexOf("}", start);
            keywords.add(close >= 0 && close < end ? text.substring(start, close + 1) : text.substring(start, end).trim());
            start = next;
        }
        return keywords;
    }
}
