// Host stand-in: entities the host maps onto the table of another entity's entry rows. An entity
// whose metadata says "entryOf": "<entity>.<entry>" with "viewFields": {field: entry field, or
// "^<field>" for a field of the row that holds the entry} has one row per entry row (the same id),
// rewritten whenever the holding entity is saved or deleted (its metadata lists the views under
// "entryViews"); saving a view row writes its fields back into the entry row it stands for.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

final class EntryViews {

    private EntryViews() {
    }

    /** After a save or delete of the entity: its views rebuilt, or its own rows written back. */
    static void sync(String entity, DynamicObject[] saved) {
        FormMeta meta = FormMeta.find(entity);
        if (meta == null) {
            return;
        }
        for (String view : meta.getList("entryViews")) {
            rebuild(entity, view);
        }
        String entryOf = meta.getString("entryOf");
        if (entryOf != null && saved != null) {
            writeBack(entryOf, meta.getJSONObject("viewFields"), saved);
        }
    }

    private static void rebuild(String entity, String view) {
        FormMeta meta = FormMeta.get(view);
        String entry = meta.getString("entryOf").substring(entity.length() + 1);
        JSONObject fields = meta.getJSONObject("viewFields");
        DynamicObjectType type = Store.typeOf(view);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject holder : Store.query(entity)) {
            for (DynamicObject entryRow : holder.getDynamicObjectCollection(entry)) {
                DynamicObject row = new DynamicObject(type);
                row.set("id", entryRow.getPkValue());
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    String source = String.valueOf(field.getValue());
                    DynamicObject from = source.startsWith("^") ? holder : entryRow;
                    String name = source.startsWith("^") ? source.substring(1) : source;
                    row.set(field.getKey(), "id".equals(name) ? from.getPkValue() : from.getRaw(name));
                }
                rows.add(row);
            }
        }
        Store.replace(view, rows);
    }

    private static void writeBack(String entryOf, JSONObject fields, DynamicObject[] saved) {
        int dot = entryOf.indexOf('.');
        String entity = entryOf.substring(0, dot);
        String entry = entryOf.substring(dot + 1);
        for (DynamicObject row : saved) {
            for (DynamicObject holder : Store.query(entity)) {
                DynamicObject entryRow = holder.getDynamicObjectCollection(entry).stream()
                        .filter(e -> Objects.equals(e.getPkValue(), row.getPkValue())).findFirst().orElse(null);
                if (entryRow == null) {
                    continue;
                }
                fields.forEach((field, source) -> {
                    if (!String.valueOf(source).startsWith("^")) {
                        entryRow.set(String.valueOf(source), row.getRaw(field));
                    }
                });
                Store.save(holder);
            }
        }
    }
}
