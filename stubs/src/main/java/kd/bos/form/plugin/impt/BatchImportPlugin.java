// Stand-in for the host platform: the base of a background import. setContext gives it the import
// run and its steps ("resolveExcel": read the files into the row queues, "importData": take the
// rows off the queues and import them). Each run() takes the next step not yet taken, so handing
// the plug-in to a pool once per step runs reading and importing side by side.
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.host.FileStore;
import kd.bos.host.Rows;
import kd.bos.host.Store;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public abstract class BatchImportPlugin implements Runnable {

    private static final Log LOG = LogFactory.getLog(BatchImportPlugin.class);

    protected ImportContext ctx;
    private RequestContext rc;
    private final Queue<String> steps = new ConcurrentLinkedQueue<>();

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.rc = rc;
        this.ctx = ctx;
        steps.clear();
        steps.addAll(startArgs);
        return this;
    }

    @Override
    public void run() {
        String step = steps.poll();
        if (step == null) {
            return;
        }
        RequestContext.set(rc);
        try {
            if ("resolveExcel".equals(step)) {
                resolveExcel();
            } else if ("importData".equals(step)) {
                importData();
            } else {
                throw new IllegalArgumentException("Unknown import step " + step);
            }
        } catch (Throwable e) {
            LOG.error("Import step " + step + " failed", e);
        } finally {
            if ("resolveExcel".equals(step)) {
                // the files count as read however reading ended, so the importing step stops waiting
                ctx.getAllUrls().forEach(ctx::setResolveComplete);
            }
        }
    }

    /**
     * Reads the files of the run into the row queues (ctx.getDataQueue). Generic: the first sheet
     * of each file has the field keys in row 0 ("entitytype", "<entry>.<key>") and the data from
     * row 1; a row with every entity field empty is one more entry row of the bill above. One
     * ImportBillData per bill: the entity fields, and per entry a JSONArray of row objects;
     * reference fields as {"number": text}.
     */
    protected void resolveExcel() {
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileStore.open(url)) {
                new ExcelReader().read(in, new BillSheetHandler(url));
            } catch (Exception e) {
                ctx.getLogger(url).log(0, e).fail();
            }
        }
    }

    /**
     * Takes the rows off the queues and imports them. Generic: beforeSave, then each bill left is
     * saved (over the stored bill with the same key fields when the import type is "overridenew");
     * a bill that fails is logged against its first row.
     */
    protected void importData() throws Throwable {
        for (String url : ctx.getAllUrls()) {
            LinkedBlockingQueue<ImportBillData> queue = ctx.getDataQueue(url);
            List<ImportBillData> bills = new ArrayList<>();
            while (!ctx.isResolveComplete(url) || !queue.isEmpty()) {
                ImportBillData bill = queue.poll(100, TimeUnit.MILLISECONDS);
                if (bill != null) {
                    bills.add(bill);
                }
            }
            ImportLogger logger = ctx.getLogger(url);
            beforeSave(bills, logger);
            for (ImportBillData bill : bills) {
                try {
                    save(bill.getData());
                } catch (RuntimeException e) {
                    logger.log(bill.getStartIndex(), e).fail();
                }
            }
        }
    }

    /** Checks or changes the bills read before they are saved; remove a bill to leave it out. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The fields (comma-separated) that find the stored bill an import overrides. */
    public String getDefaultKeyFields() {
        return "number";
    }

    /** "new" adds every bill; "overridenew" overrides the stored bill with the same key fields. */
    public String getDefaultImportType() {
        return "new";
    }

    private void save(JSONObject data) {
        DynamicObjectType type = Store.typeOf(ctx.getBillFormId());
        JSONObject values = resolve(type, ctx.getBillFormId(), data);
        if ("overridenew".equals(getDefaultImportType())) {
            QFilter[] filters = Arrays.stream(getDefaultKeyFields().split(",")).map(String::trim)
                    .map(key -> new QFilter(type.getProperty(key) instanceof BasedataProp ? key + ".id" : key, "=",
                            values.get(key)))
                    .toArray(QFilter[]::new);
            Store.query(ctx.getBillFormId(), filters).stream().findFirst()
                    .ifPresent(stored -> values.put("id", stored.getPkValue()));
        }
        Store.save(Rows.fromJson(type, values));
    }

    /** The values with references as the ids of the rows their numbers name, entries row by row. */
    private static JSONObject resolve(DynamicObjectType type, String ref, JSONObject data) {
        JSONObject values = new JSONObject(new LinkedHashMap<>());
        data.forEach((key, value) -> {
            if (type.getProperty(key) instanceof BasedataProp) {
                String entity = ((BasedataProp) type.getProperty(key)).getBaseEntityId();
                String number = ((JSONObject) value).getString("number");
                values.put(key, Store.query(entity, new QFilter("number", "=", number)).stream().findFirst()
                        .orElseThrow(() -> new KDBizException(key + ": no " + entity + " numbered " + number))
                        .getPkValue());
            } else if (value instanceof JSONArray) {
                JSONArray rows = new JSONArray();
                ((JSONArray) value).forEach(row -> rows.add(resolve(Store.typeOf(ref + "." + key), ref, (JSONObject) row)));
                values.put(key, rows);
            } else {
                values.put(key, value);
            }
        });
        return values;
    }

    /** Reads the first sheet of a file into bills on the file's queue. */
    private class BillSheetHandler extends SheetHandler {

        private final String url;
        private final DynamicObjectType type = Store.typeOf(ctx.getBillFormId());
        private Map<Integer, String> keys;
        private JSONObject bill;
        private int start;
        private int end;

        BillSheetHandler(String url) {
            this.url = url;
        }

        @Override
        public void handleRow(ParsedRow row) {
            if (keys == null) {
                keys = row.getData();
                return;
            }
            JSONObject head = new JSONObject(new LinkedHashMap<>());
            Map<String, JSONObject> entryRows = new LinkedHashMap<>();
            row.getData().forEach((col, text) -> {
                String key = keys.get(col);
                int dot = key == null ? -1 : key.indexOf('.');
                if (dot < 0 && key != null) {
                    head.put(key, value(type, key, text));
                } else if (key != null) {
                    String entry = key.substring(0, dot);
                    String field = key.substring(dot + 1);
                    entryRows.computeIfAbsent(entry, k -> new JSONObject(new LinkedHashMap<>()))
                            .put(field, value(Store.typeOf(ctx.getBillFormId() + "." + entry), field, text));
                }
            });
            if (head.isEmpty() && entryRows.isEmpty()) {
                return;
            }
            if (bill == null || !head.isEmpty()) {
                flush();
                bill = head;
                start = row.getRowNum();
                type.getProperties().stream().filter(EntryProp.class::isInstance)
                        .forEach(entry -> bill.put(entry.getName(), new JSONArray()));
            }
            end = row.getRowNum();
            entryRows.forEach((entry, entryRow) -> bill.getJSONArray(entry).add(entryRow));
        }

        private Object value(DynamicObjectType rowType, String key, String text) {
            if (rowType.getProperty(key) instanceof BasedataProp) {
                JSONObject ref = new JSONObject();
                ref.put("number", text);
                return ref;
            }
            return text;
        }

        private void flush() {
            if (bill == null) {
                return;
            }
            try {
                ctx.getDataQueue(url).put(new ImportBillData(bill, start, end, null));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            bill = null;
        }

        @Override
        public void endDocument() throws org.xml.sax.SAXException {
            super.endDocument();
            flush();
            ImportLogger logger = ctx.getLogger(url);
            logger.setRowIndex(0);
            logger.setLastRowIndex(getRowCount() - 1);
            setInterrupt(true);
        }
    }
}
