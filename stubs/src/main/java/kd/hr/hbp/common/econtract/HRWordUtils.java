// Stand-in for the host's HR base layer: reading a Word (.docx) contract template from the file
// store (or a temporary upload) and finding its template variables ${...}.
package kd.hr.hbp.common.econtract;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import kd.bos.host.FileStore;

public class HRWordUtils {

    private static final Pattern KEYWORD = Pattern.compile("\\$\\{([^{}]*)}");

    private HRWordUtils() {
    }

    /** The document at the url; null when it is not a .docx file. */
    public static XWPFDocument getXWPFDocumentFromUrl(String url, boolean isTempFile) throws IOException {
        if (url == null || !url.toLowerCase().endsWith(".docx")) {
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

    /** The names inside ${...}, in the order found, each once. */
    public static Set<String> getAllKeywords(StringBuffer text) {
        Set<String> keywords = new LinkedHashSet<>();
        Matcher matcher = KEYWORD.matcher(text);
        while (matcher.find()) {
            keywords.add(matcher.group(1));
        }
        return keywords;
    }
}
