// Stand-in for the host platform: reads an .xlsx as a stream (POI's XSSFReader), sheet by sheet in
// workbook order, and hands each sheet's XML to the SheetHandler; stops after a sheet when the
// handler is interrupted. A handler's runtime exception comes out as it was thrown.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ExcelReader {

    public void read(InputStream in, SheetHandler handler)
            throws IOException, SAXException, OpenXML4JException, ParserConfigurationException {
        try (OPCPackage pkg = OPCPackage.open(in)) {
            XSSFReader reader = new XSSFReader(pkg);
            SharedStrings strings = reader.getSharedStringsTable();
            StylesTable styles = reader.getStylesTable();
            XSSFReader.SheetIterator names = reader.getSheetIterator();
            java.util.List<String> sheetNames = new java.util.ArrayList<>();
            while (names.hasNext()) {
                names.next().close();
                sheetNames.add(names.getSheetName());
            }
            handler.setSheetNames(sheetNames);
            XSSFReader.SheetIterator sheets = reader.getSheetIterator();
            while (sheets.hasNext()) {
                try (InputStream sheet = sheets.next()) {
                    handler.beginSheet(sheets.getSheetName(), strings, styles);
                    Comments comments = sheets.getSheetComments();
                    if (comments instanceof CommentsTable) {
                        handler.handleSheetComments(
                                Collections.singletonMap(sheets.getSheetName(), (CommentsTable) comments));
                    }
                    XMLReader parser = XMLHelper.newXMLReader();
                    parser.setContentHandler(handler);
                    parser.parse(new InputSource(sheet));
                } catch (SAXException e) {
                    if (e.getException() instanceof RuntimeException) {
                        throw (RuntimeException) e.getException();
                    }
                    throw e;
                }
                if (handler.isInterrupt()) {
                    break;
                }
            }
        }
    }
}
