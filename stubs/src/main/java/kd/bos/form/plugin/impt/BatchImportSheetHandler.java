// Stand-in for the host platform: the sheet handler of a template import. The first sheet of a
// template has the title "<name> # <template number>" in row 0 (the number must be the import's
// form, ctx.getBillFormId()), the field keys in row 1 ("<field>", a reference by its number, or
// "<field>.<sub key>" for a value kept under the field), the captions in row 2 and one bill a row
// from row 3. Each bill goes to the file's row queue as {field: value} ({"number": text} for a
// reference, {sub key: text} under the field for a dotted key).
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;

public class BatchImportSheetHandler extends SheetHandler {

    private final ImportContext ctx;
    private final MainEntityType mainEntityType;
    private final String url;
    private final List<String> fieldKeys = new ArrayList<>();
    private Map<Integer, String> keys;

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url) {
        this.ctx = ctx;
        this.mainEntityType = mainEntityType;
        this.url = url;
    }

    @Override
    public void handleRow(ParsedRow row) {
        if (row.getRowNum() == 0) {
            String title = row.getData().values().stream().findFirst().orElse("");
            String number = title.contains("#") ? title.substring(title.lastIndexOf('#') + 1).trim() : "";
            if (!number.equals(ctx.getBillFormId())) {
                throw new KDBizException("The workbook is not a template of " + ctx.getBillFormId() + ": its title is \"" + title + "\"");
            }
        } else if (row.getRowNum() == 1) {
            keys = row.getData();
            fieldKeys.addAll(keys.values());
        } else if (row.getRowNum() > 2 && keys != null && !row.isEmpty()) {
            JSONObject bill = new JSONObject(new LinkedHashMap<>());
            row.getData().forEach((col, text) -> {
                String key = keys.get(col);
                if (key == null) {
                    return;
                }
                int dot = key.indexOf('.');
                if (dot > 0) {
                    JSONObject sub = bill.getJSONObject(key.substring(0, dot));
                    if (sub == null) {
                        sub = new JSONObject(new LinkedHashMap<>());
                        bill.put(key.substring(0, dot), sub);
                    }
                    sub.put(key.substring(dot + 1), text);
                } else if (mainEntityType.getProperty(key) instanceof BasedataProp) {
                    JSONObject ref = new JSONObject();
                    ref.put("number", text);
                    bill.put(key, ref);
                } else {
                    bill.put(key, text);
                }
            });
            try {
                ctx.getDataQueue(url).put(new ImportBillData(bill, row.getRowNum(), row.getRowNum(), null));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void endDocument() throws org.xml.sax.SAXException {
        super.endDocument();
        setInterrupt(true);
    }

    /** The field keys of row 1, in column order. */
    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
