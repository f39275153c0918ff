// Stand-in for the host's HR import/export layer: exports an entity's rows to an .xlsx template
// workbook and imports such a workbook, calling the plug-ins bound to the import template (its
// metadata file: "entity", "exportPlugins", "importPlugins", "sheetHandler"). The workbook's first
// sheet has the title "<entity name> # <template>" in row 0, the field keys in row 1, the
// captions in row 2 and one row a bill from row 3 (kd.bos.form.plugin.impt.BatchImportSheetHandler
// reads it). The import checks the columns against the entity's fields, then saves the bills with
// the submit operation, a bill over the stored one with the same number.
package kd.hr.hies.business;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.host.FileStore;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Rows;
import kd.bos.host.Store;
import kd.bos.impt.ExcelReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class HRImportExportService {

    private HRImportExportService() {
    }

    /**
     * Writes the rows (all when ids is empty) of the template's entity to a workbook kept as an
     * attachment at path; returns the path.
     */
    public static String exportData(String template, List<Object> ids, String path) {
        FormMeta meta = FormMeta.get(template);
        String entity = meta.getString("entity");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<HRExportPlugin> plugins = plugins(meta.getList("exportPlugins"));
        ExportHeaderWriterFormat header = new ExportHeaderWriterFormat(entity, 0);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property == type.getPrimaryKey() || property instanceof EntryProp || property instanceof MulBasedataProp) {
                continue;
            }
            header.getFields().add(property.getName());
            Map<String, Object> props = new HashMap<>();
            props.put("DisplayName", property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString());
            props.put("InputType", "varchar");
            props.put("PropType", property.getClass().getSimpleName());
            header.getProperties().put(property.getName(), props);
        }
        List<ExportHeaderWriterFormat> headers = new ArrayList<>(List.of(header));
        plugins.forEach(p -> p.beforeCreateHeaderColumn(new kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs(headers)));
        List<DynamicObject> rows = ids == null || ids.isEmpty() ? Store.query(entity)
                : Store.query(entity, new QFilter("id", "in", ids));
        List<Map<Integer, Map<String, Object>>> dataRows = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<Integer, Map<String, Object>> cells = new LinkedHashMap<>();
            for (ExportHeaderWriterFormat block : headers) {
                for (int i = 0; i < block.getFields().size(); i++) {
                    String key = block.getFields().get(i);
                    Map<String, Object> cell = new HashMap<>();
                    cell.put("key", key);
                    cell.put("val", type.getProperty(key) == null ? null : text(row.get(key)));
                    cells.put(block.getStartColNumber() + i, cell);
                }
            }
            dataRows.add(cells);
        }
        plugins.forEach(p -> p.beforeWriteData(new BeforeWriteDataEventArgs(dataRows)));
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(entity);
            sheet.createRow(0).createCell(0).setCellValue(text(type.getDisplayName()) + " # " + template);
            Row keys = sheet.createRow(1);
            Row captions = sheet.createRow(2);
            for (ExportHeaderWriterFormat block : headers) {
                for (int i = 0; i < block.getFields().size(); i++) {
                    String key = block.getFields().get(i);
                    keys.createCell(block.getStartColNumber() + i).setCellValue(key);
                    Object caption = block.getProperties().getOrDefault(key, Map.of()).get("DisplayName");
                    captions.createCell(block.getStartColNumber() + i).setCellValue(caption == null ? key : caption.toString());
                }
            }
            for (int r = 0; r < dataRows.size(); r++) {
                Row data = sheet.createRow(r + 3);
                dataRows.get(r).forEach((col, cell) -> {
                    if (cell.get("val") != null) {
                        data.createCell(col).setCellValue(String.valueOf(cell.get("val")));
                    }
                });
            }
            workbook.write(out);
            return FileStore.saveAttachment(path, new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Imports the workbook at url (a file store URL or path) through the template; returns the
     * counts ("total", "success", "failed") and the errors.
     */
    public static Map<String, Object> importData(String template, String url) {
        FormMeta meta = FormMeta.get(template);
        String entity = meta.getString("entity");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<HRImportPlugin> plugins = plugins(meta.getList("importPlugins"));
        Map<String, Object> result = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        AfterInitContextArgs init = new AfterInitContextArgs();
        plugins.forEach(p -> p.afterInitContext(init));
        ImportContext ctx = new ImportContext(null, null, meta.getApp(), meta.getApp(), "hies", template, init.getSubmitOP(), url);
        BatchImportSheetHandler handler;
        try (InputStream in = FileStore.open(url)) {
            String handlerClass = meta.getString("sheetHandler");
            handler = handlerClass == null ? new BatchImportSheetHandler(ctx, type, url)
                    : (BatchImportSheetHandler) Class.forName(handlerClass)
                            .getConstructor(ImportContext.class, MainEntityType.class, String.class).newInstance(ctx, type, url);
            new ExcelReader().read(in, handler);
        } catch (RuntimeException e) {
            return failed(result, errors, e.getMessage());
        } catch (Exception e) {
            return failed(result, errors, e.toString());
        }
        BeforeTemplateValidateEventArgs validate = new BeforeTemplateValidateEventArgs();
        plugins.forEach(p -> p.beforeTemplateValidate(validate));
        List<String> ignored = validate.getIgnoreValidateMap().getOrDefault(entity, List.of());
        for (String key : handler.getFieldKeys()) {
            if (type.getProperty(key) == null && !ignored.contains(key)) {
                errors.add("Column " + key + " is not a field of " + entity);
            }
        }
        if (!errors.isEmpty()) {
            return failed(result, errors, null);
        }
        List<ImportBillData> bills = new ArrayList<>();
        ctx.getDataQueue(url).forEach(bill -> {
            JSONObject data = new JSONObject(new LinkedHashMap<>());
            data.put(entity, bill.getData());
            bills.add(new ImportBillData(data, bill.getStartIndex()));
        });
        ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>();
        plugins.forEach(p -> p.afterValidate(new AfterValidateEventArgs(bills, customParams)));
        Map<String, OperateOption> options = new HashMap<>();
        plugins.forEach(p -> p.beforeCallOperation(new BeforeCallOperationEventArgs(options, customParams)));
        OperateOption option = options.getOrDefault(entity, OperateOption.create());
        Host.show("import " + template + ": operation " + init.getSubmitOP() + " of " + entity + " with options " + option.getVariables());
        int success = 0;
        for (ImportBillData bill : bills) {
            try {
                DynamicObject row = row(type, Store.typeOf(entity), bill.getData().getJSONObject(entity));
                OperationResult done = OperationServiceHelper.executeOperate(init.getSubmitOP(), entity, new DynamicObject[] {row}, option);
                if (!done.isSuccess()) {
                    throw new IllegalStateException(done.getMessage());
                }
                success++;
            } catch (RuntimeException e) {
                errors.add("Row " + (bill.getStartIndex() + 1) + ": " + e.getMessage());
            }
        }
        result.put("total", bills.size());
        result.put("success", success);
        result.put("failed", bills.size() - success);
        result.put("errors", errors);
        return result;
    }

    private static Map<String, Object> failed(Map<String, Object> result, List<String> errors, String error) {
        if (error != null) {
            errors.add(error);
        }
        result.put("total", 0);
        result.put("success", 0);
        result.put("failed", 0);
        result.put("errors", errors);
        return result;
    }

    /** The bill as a row of the entity: its fields, references by number, over the stored row of its number. */
    private static DynamicObject row(MainEntityType type, DynamicObjectType rowType, JSONObject data) {
        Map<String, Object> values = new LinkedHashMap<>();
        data.forEach((key, value) -> {
            IDataEntityProperty property = type.getProperty(key);
            if (property instanceof BasedataProp) {
                String ref = ((BasedataProp) property).getBaseEntityId();
                String number = ((JSONObject) value).getString("number");
                values.put(key, Store.query(ref, new QFilter("number", "=", number)).stream().findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(key + ": no " + ref + " numbered " + number)).getPkValue());
            } else if (property != null && !(value instanceof JSONObject)) {
                values.put(key, value);
            }
        });
        if (type.getProperty("number") != null && data.get("number") != null) {
            Store.query(type.getName(), new QFilter("number", "=", data.get("number"))).stream().findFirst()
                    .ifPresent(stored -> values.put("id", stored.getPkValue()));
        }
        return Rows.fromJson(rowType, values);
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.getDataEntityType().getProperty("number") != null ? ref.getString("number") : String.valueOf(ref.getPkValue());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> plugins(List<String> classes) {
        List<T> plugins = new ArrayList<>();
        for (String name : classes == null ? List.<String>of() : classes) {
            try {
                plugins.add((T) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the plug-in " + name, e);
            }
        }
        return plugins;
    }
}
