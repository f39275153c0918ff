// Host stand-in: the in-memory data store. Rows are kept per entity number as copies whose
// references hold only the referenced row's id, so every load sees the current data; multi-language
// texts come back as OrmLocaleValue. New rows and entry rows get their ids from one sequence.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, Map<Object, String>> MARKED = new LinkedHashMap<>();
    /** Ids the store hands out: 64-bit like the host's, above any int, so JSON reads them back as longs. */
    private static final long FIRST_ID = 1_000_000_000_000L;
    private static final AtomicLong SEQUENCE = new AtomicLong(FIRST_ID);

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        MARKED.clear();
        SEQUENCE.set(FIRST_ID);
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** The row type of an entity number, or of an entry given as "entity.entry". */
    public static DynamicObjectType typeOf(String ref) {
        int dot = ref.indexOf('.');
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(dot < 0 ? ref : ref.substring(0, dot));
        return dot < 0 ? type : ((EntryProp) type.getProperty(ref.substring(dot + 1))).getItemType();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Inserts or replaces the rows; rows and entry rows without an id get one first. */
    public static synchronized DynamicObject[] save(DynamicObject... rows) {
        for (DynamicObject row : rows) {
            assignIds(row);
            table(row.getDataEntityType().getName()).put(row.getPkValue(), copy(row, row.getDataEntityType(), null));
        }
        Arrays.stream(rows).map(row -> row.getDataEntityType().getName()).distinct().forEach(Tables::sync);
        Arrays.stream(rows).map(row -> row.getDataEntityType().getName()).distinct()
                .forEach(entity -> EntryViews.sync(entity, Arrays.stream(rows).filter(r -> r.getDataEntityType().getName().equals(entity)).toArray(DynamicObject[]::new)));
        return rows;
    }

    private static void assignIds(DynamicObject row) {
        IDataEntityProperty pk = row.getDataEntityType().getPrimaryKey();
        if (pk instanceof LongProp && Values.isEmptyId(row.getPkValue())) {
            row.set(pk, nextId());
        }
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                row.getDynamicObjectCollection(property.getName()).forEach(Store::assignIds);
            }
        }
    }

    /** A copy of a row in which references hold only ids. */
    static DynamicObject copy(DynamicObject source, DynamicObjectType type, Object parent) {
        DynamicObject target = new DynamicObject(type);
        target.setParent(parent);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            Object value = source.getRaw(name);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, itemType, target));
                }
            } else if (property instanceof DynamicComplexProperty) {
                target.set(property, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            } else {
                target.set(property, value instanceof LocaleString ? new OrmLocaleValue((LocaleString) value) : value);
            }
        }
        return target;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObjectType type = typeOf(entity);
        DynamicObject row = table(entity).get(Values.pk(type, pk));
        return row == null ? null : copy(row, type, null);
    }

    /** The row a reference points at: a row of an entity, or a row of "entity.entry". */
    public static synchronized DynamicObject loadRef(String ref, Object id) {
        int dot = ref.indexOf('.');
        if (dot < 0) {
            return load(ref, id);
        }
        String entry = ref.substring(dot + 1);
        DynamicObjectType itemType = typeOf(ref);
        Object pk = Values.pk(itemType, id);
        for (DynamicObject row : table(ref.substring(0, dot)).values()) {
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                if (Objects.equals(entryRow.getPkValue(), pk)) {
                    return copy(entryRow, itemType, null);
                }
            }
        }
        return null;
    }

    /** Copies of the rows that pass every filter, in the order they were first saved. */
    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        DynamicObjectType type = typeOf(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (Filters.matches(row, filters)) {
                result.add(copy(row, type, null));
            }
        }
        return result;
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        DynamicObjectType type = typeOf(entity);
        int count = 0;
        for (Object pk : pks) {
            if (table(entity).remove(Values.pk(type, pk)) != null) {
                count++;
            }
        }
        Tables.sync(entity);
        EntryViews.sync(entity, null);
        return count;
    }

    /** Remembers the current rows; changes() then tells what changed since. */
    public static synchronized void mark() {
        MARKED.clear();
        TABLES.forEach((entity, rows) -> {
            Map<Object, String> printed = new LinkedHashMap<>();
            rows.forEach((pk, row) -> printed.put(pk, Rows.print(row)));
            MARKED.put(entity, printed);
        });
    }

    public static synchronized List<String> changes() {
        List<String> lines = new ArrayList<>();
        TABLES.forEach((entity, rows) -> {
            Map<Object, String> before = MARKED.getOrDefault(entity, Map.of());
            rows.forEach((pk, row) -> {
                String now = Rows.print(row);
                if (!before.containsKey(pk)) {
                    lines.add("added   " + entity + " " + now);
                } else if (!before.get(pk).equals(now)) {
                    lines.add("changed " + entity + " " + now);
                }
            });
            before.keySet().stream().filter(pk -> !rows.containsKey(pk))
                    .forEach(pk -> lines.add("deleted " + entity + " " + before.get(pk)));
        });
        return lines;
    }

    /** Replaces every row of the entity (kd.bos.host.EntryViews). */
    static synchronized void replace(String entity, List<DynamicObject> rows) {
        Map<Object, DynamicObject> table = table(entity);
        table.clear();
        DynamicObjectType type = typeOf(entity);
        rows.forEach(row -> table.put(row.getPkValue(), copy(row, type, null)));
    }

    /** A copy of a row (also one not stored), its references holding ids. */
    public static DynamicObject copyOf(DynamicObject row) {
        return copy(row, row.getDataEntityType(), null);
    }
}
