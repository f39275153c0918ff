// Host stand-in: the host tables that given SQL reads for data the store keeps. An entity whose
// metadata gives its table's columns ("columns": {field: column}) has its rows copied into its
// table ("alias") of the embedded database after each save and delete, so SQL reads what is stored.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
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
        String table = meta.getEntityType().getAlias();
        Db.update("delete from " + table, new Object[0]);
        String insert = "insert into " + table + " (" + String.join(", ", columns.values()) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        for (DynamicObject row : Store.query(entity)) {
            List<Object> values = new ArrayList<>();
            for (String field : columns.keySet()) {
                Object value = row.getRaw(field);
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            Db.update(insert, values.toArray());
        }
    }
}
