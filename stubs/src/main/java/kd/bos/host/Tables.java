// Host stand-in: the host tables that given SQL reads for data the store keeps. An entity whose
// metadata gives its table's columns ("columns": {field: column}) has its rows copied into its
// table ("alias") of the embedded database after each save and delete, so SQL reads what is stored.
// A column given as "<table>.<column>" goes to that table instead; a field given as "<entry>.<key>"
// makes that table hold one line per row of the entry (key "id" the entry row's id), with the
// entity's own fields repeated on each.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Tables {

    private Tables() {
    }

    /** Rewrites the entity's table from its stored rows; nothing for an entity without columns. */
    static void sync(String entity) {
        FormMeta meta = FormMeta.find(entity);
        Map<String, String> columns = meta == null ? Map.of() : meta.getColumns();
        if (columns.isEmpty()) {
            return;
        }
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        columns.forEach((field, column) -> {
            int dot = column.indexOf('.');
            String table = dot < 0 ? meta.getEntityType().getAlias() : column.substring(0, dot);
            tables.computeIfAbsent(table, key -> new LinkedHashMap<>()).put(field, column.substring(dot + 1));
        });
        tables.forEach((table, fields) -> write(entity, table, fields));
    }

    private static void write(String entity, String table, Map<String, String> columns) {
        Db.update("delete from " + table, new Object[0]);
        String insert = "insert into " + table + " (" + String.join(", ", columns.values()) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        String entry = columns.keySet().stream().filter(field -> field.contains("."))
                .map(field -> field.substring(0, field.indexOf('.'))).findFirst().orElse(null);
        for (DynamicObject row : Store.query(entity)) {
            List<DynamicObject> lines = entry == null ? List.of(row) : row.getDynamicObjectCollection(entry);
            for (DynamicObject line : lines) {
                List<Object> values = new ArrayList<>();
                for (String field : columns.keySet()) {
                    Object value = field.startsWith(entry + ".") ? line.getRaw(field.substring(entry.length() + 1))
                            : row.getRaw(field);
                    values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                Db.update(insert, values.toArray());
            }
        }
    }
}
