// Host stand-in: the metadata of a form or entity, read from metadata/<number>.json on the class
// path. The file gives the entity's shape and, for a form, its controls, operations and the
// plug-ins bound to it:
// {"number", "name", "type": bill|basedata|form|param|query, "pk": long|string, "app" (param forms),
//  "alias" (table; default "t_<number>" for bill and basedata, none otherwise), "joins": [entities],
//  "entity" (a form of another entity: that entity's data with this form's controls and plug-ins)
//  (query; "entity": its main entity, "selectFields": {alias: display name} the fields it selects), "fields": {key: type}, "entries": {entry: {key: type or {sub-entry fields}}}, "mustInput": [keys],
//  "defaults": {combo field: the value a new row starts with},
//  "plugins": [class], "listPlugins": [class], "controls": {key: type or {"type", ...; "operation" a button runs}},
//  "returns": "json" (a dialog without its plug-in here whose opener reads a JSON object it returns),
//  "operations": {key: type; "newentry:<entry>" adds a row to the entry and makes it current},
//  "opPlugins": {operation key: [operation plug-in class]}, "columns": {field: column} (the table's columns that given SQL reads; the
//  store copies the entity's rows into that table, kd.bos.host.Tables)}
// Field types: text, mulilang, integer, long, decimal, boolean, date, combo[:value=name,...],
// basedata:<entity>, mulbasedata:<entity>, join:<entity> (a joined entity's row, in a query).
// A basedata reference to "<entity>.<entry>" points at that entry's rows. In a table the column
// of a field is "f<key>".
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public final class FormMeta {

    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    private final JSONObject json;
    private final MainEntityType entityType;
    private final Map<String, JSONObject> controls = new LinkedHashMap<>();

    private FormMeta(JSONObject json) {
        this.json = json;
        String number = json.getString("number");
        String type = getType();
        if (!"query".equals(type) && json.containsKey("entity")) {
            this.entityType = get(json.getString("entity")).getEntityType();
            readControls();
            return;
        }
        this.entityType = "basedata".equals(type) ? new BasedataEntityType(number)
                : "query".equals(type) ? new QueryEntityType(number) : new MainEntityType(number);
        entityType.setDisplayName(new LocaleString(json.getString("name")));
        entityType.setMainOrg(json.getString("mainOrg"));
        boolean stored = "bill".equals(type) || "basedata".equals(type);
        entityType.setAlias(json.containsKey("alias") ? json.getString("alias") : stored ? "t_" + number : "");
        getList("joins").forEach(join -> ((QueryEntityType) entityType).getJoinEntitys().add(new JoinEntity(join)));
        if (entityType instanceof QueryEntityType) {
            ((QueryEntityType) entityType).setEntityName(json.getString("entity"));
            JSONObject selects = json.getJSONObject("selectFields");
            if (selects != null) {
                selects.forEach((alias, name) -> ((QueryEntityType) entityType).getSelectFields().add(new QuerySelectField(alias, String.valueOf(name))));
            }
        }
        DynamicProperty pk = entityType.addProperty("string".equals(json.getString("pk")) ? new TextPk() : new LongPk());
        pk.setName("id");
        entityType.setPrimaryKey(pk);
        addFields(entityType, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                entityType.addProperty(entry(key, entries.getJSONObject(key)));
            }
        }
        if (stored) {
            setAliases(entityType);
        }
        JSONObject defaults = json.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((key, value) -> ((ComboProp) entityType.findProperty(key)).setDefaultValue(value));
        }
        for (String key : getList("mustInput")) {
            ((DynamicProperty) entityType.findProperty(key)).setMustInput(true);
        }
        JSONObject captions = json.getJSONObject("captions");
        if (captions != null) {
            captions.forEach((key, text) -> ((DynamicProperty) entityType.findProperty(key)).setDisplayName(new LocaleString(String.valueOf(text))));
        }
        readControls();
    }

    /** The form's controls; a control given by its type alone becomes {"type": type}. */
    private void readControls() {
        JSONObject spec = json.getJSONObject("controls");
        if (spec != null) {
            spec.forEach((key, value) -> controls.put(key, value instanceof JSONObject ? (JSONObject) value : new JSONObject(Map.of("type", value))));
        }
    }

    /** The metadata of a form or entity; a number without a file is refused. */
    public static FormMeta get(String number) {
        FormMeta meta = find(number);
        if (meta == null) {
            throw new KDBizException("No metadata for " + number);
        }
        return meta;
    }

    public static FormMeta find(String number) {
        if (number == null) {
            return null;
        }
        FormMeta meta = CACHE.get(number);
        if (meta == null) {
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
                if (in == null) {
                    return null;
                }
                meta = new FormMeta(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(number, meta);
        }
        return meta;
    }

    /** A primary key field. */
    private static final class LongPk extends LongProp implements PKFieldProp {
        /** A key set to a text that is not a number keeps that text, as the host keeps a key's value. */
        @Override
        public Object convert(Object value) {
            return Values.pk(null, value);
        }
    }

    private static final class TextPk extends TextProp implements PKFieldProp {
    }

    private static void setAliases(DynamicObjectType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            ((DynamicProperty) property).setAlias("f" + property.getName());
            if (property instanceof EntryProp) {
                setAliases(((EntryProp) property).getItemType());
            }
        }
    }

    private static DynamicProperty named(DynamicProperty property, String name) {
        property.setName(name);
        return property;
    }

    private static EntryProp entry(String key, JSONObject fields) {
        EntryType entryType = new EntryType(key);
        entryType.setPrimaryKey(entryType.addProperty(named(new LongPk(), "id")));
        entryType.addProperty(named(new IntegerProp(), "seq"));
        addFields(entryType, fields);
        EntryProp entry = new EntryProp();
        entry.setName(key);
        entry.setItemType(entryType);
        return entry;
    }

    /** Fields of an entity or entry; a field given as an object is a sub-entry with those fields. */
    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            type.addProperty(field.getValue() instanceof JSONObject ? entry(field.getKey(), (JSONObject) field.getValue())
                    : named(property(field.getValue().toString()), field.getKey()));
        }
    }

    private static DynamicProperty property(String spec) {
        int colon = spec.indexOf(':');
        String kind = colon < 0 ? spec : spec.substring(0, colon);
        String ref = colon < 0 ? null : spec.substring(colon + 1);
        switch (kind) {
            case "text":
                return new TextProp();
            case "mulilang":
                return new MuliLangTextProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateTimeProp();
            case "combo":
                ComboProp combo = new ComboProp();
                for (String item : ref == null ? new String[0] : ref.split(",")) {
                    String[] parts = item.split("=", 2);
                    combo.getComboItems().add(new ValueMapItem(parts[0], new LocaleString(parts.length > 1 ? parts[1] : parts[0])));
                }
                return combo;
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(ref);
                return basedata;
            case "join":
                JoinProperty join = new JoinProperty();
                join.setBaseEntityId(ref);
                return join;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(ref);
                DynamicObjectType item = new DynamicObjectType(ref);
                item.setPrimaryKey(item.addProperty(named(new LongPk(), "pkid")));
                BasedataProp target = new BasedataProp();
                target.setBaseEntityId(ref);
                item.addProperty(named(target, "fbasedataid"));
                mul.setItemType(item);
                return mul;
            default:
                throw new IllegalArgumentException("Unknown field type " + spec);
        }
    }

    public String getNumber() {
        return json.getString("number");
    }

    /** bill, basedata, form (nothing stored) or param (the parameters of app "app"). */
    public String getType() {
        String type = json.getString("type");
        return type == null ? "form" : type;
    }

    public String getApp() {
        return json.getString("app");
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public List<String> getList(String key) {
        return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : Collections.emptyList();
    }

    /** The table columns of the fields that given SQL reads, field → column; none when not given. */
    public Map<String, String> getColumns() {
        Map<String, String> columns = new LinkedHashMap<>();
        if (json.containsKey("columns")) {
            json.getJSONObject("columns").forEach((field, column) -> columns.put(field, String.valueOf(column)));
        }
        return columns;
    }

    /** Each control as {"type": ..., other settings}; a plain string gives the type. */
    public Map<String, JSONObject> getControls() {
        return controls;
    }

    /** The type of an operation: as the metadata names it, else the key itself. */
    public String getOperationType(String key) {
        JSONObject operations = json.getJSONObject("operations");
        String type = operations == null ? null : operations.getString(key);
        return type == null ? key : type;
    }

    /** The operation plug-in classes bound to an operation; none when not given. */
    public List<String> getOperationPlugins(String key) {
        JSONObject plugins = json.getJSONObject("opPlugins");
        return plugins == null || !plugins.containsKey(key) ? Collections.emptyList() : plugins.getJSONArray(key).toJavaList(String.class);
    }

    public List<String> getFieldKeys() {
        List<String> keys = new ArrayList<>();
        if (json.containsKey("fields")) {
            keys.addAll(json.getJSONObject("fields").keySet());
        }
        return keys;
    }

    /** A text setting of the metadata; null when not given. */
    public String getString(String key) {
        return json.getString(key);
    }

    /** An object entry of the metadata file (null when absent). */
    public JSONObject getJSONObject(String key) {
        return json.getJSONObject(key);
    }
}
