// Host stand-in: flat queries over the store, as the host's query services give them. Each
// selected field ("path", "path alias" or "path as alias") becomes a column; a row is returned per stored row,
// or per entry row when a field of an entry is selected.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Queries {

    private Queries() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType entityType = Store.typeOf(entity);
        List<String[]> fields = new ArrayList<>();
        String entry = null;
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+(as\\s+)?");
            if (parts[0].isEmpty()) {
                continue;
            }
            fields.add(new String[] {parts[0], parts.length > 1 ? parts[1] : parts[0]});
            if (entityType.getProperty(parts[0].split("\\.")[0]) instanceof EntryProp) {
                entry = parts[0].split("\\.")[0];
            }
        }
        // Fields the rows are ordered by are read too, as the database can order by any column.
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String key = part.trim().split("\\s+")[0];
            if (!key.isEmpty() && fields.stream().noneMatch(f -> f[1].equals(key))) {
                fields.add(new String[] {key, key});
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        fields.forEach(f -> rowType.registerSimpleProperty(f[1], Object.class));
        List<DynamicObject> rows = new ArrayList<>();
        Map<DynamicObject, DynamicObject> sources = new IdentityHashMap<>();
        for (DynamicObject row : Store.query(entity)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : row.getDynamicObjectCollection(entry);
            // The entry is joined as a left join: a row without entry rows still gives one row.
            entryRows = entryRows.isEmpty() ? Collections.singletonList(null) : entryRows;
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> pinned = entryRow == null ? Map.of() : Map.of(entry, entryRow);
                if (Filters.matches(row, pinned, filters)) {
                    DynamicObject flat = new DynamicObject(rowType);
                    for (String[] field : fields) {
                        List<Object> values = Filters.resolve(row, field[0], pinned);
                        flat.set(field[1], values.isEmpty() ? null : values.get(0));
                    }
                    rows.add(flat);
                    sources.put(flat, row);
                }
            }
        }
        // Fields that are not selected are read from the stored row, as the host orders by any field.
        sort(rows, orderBy, (flat, path) -> flat.getDataEntityType().getProperty(path) != null ? flat.get(path)
                : Filters.resolve(sources.get(flat), path, Map.of()).get(0));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        result.addAll(top > 0 && rows.size() > top ? rows.subList(0, top) : rows);
        return result;
    }

    /** Sorts rows by "field [asc|desc], ..."; each field must be a column or a property of the rows. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sort(List<DynamicObject> rows, String orderBy) {
        sort(rows, orderBy, DynamicObject::get);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<DynamicObject> rows, String orderBy, BiFunction<DynamicObject, String, Object> key) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(
                    row -> (Comparable) Values.plain(key.apply(row, words[0])), Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }
}
