// Host stand-in: evaluates QFilter on stored rows, as the host's database would. Property paths
// are matched without regard to case and go through references ("bizapp.bizcloud.number"),
// entries and multi-select references (any row may match). A row joined over an entry may be
// pinned so that paths into that entry read only that row. ftlike (full-text) matches values that
// contain the text.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Filters {

    private Filters() {
    }

    public static boolean matches(DynamicObject row, QFilter... filters) {
        return matches(row, Collections.emptyMap(), filters);
    }

    public static boolean matches(DynamicObject row, Map<String, DynamicObject> pinned, QFilter... filters) {
        Function<String, List<Object>> values = path -> resolve(row, path, pinned);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(filter, values)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether the values that a function gives for the filter's properties pass the filter. */
    public static boolean matches(Function<String, Object> values, QFilter filter) {
        return filter == null || test(filter, path -> Collections.singletonList(values.apply(path)));
    }

    /** A number in place of a property ("1=2") stands for itself. */
    private static boolean test(QFilter filter, Function<String, List<Object>> values) {
        String property = filter.getProperty();
        List<Object> found = property.matches("-?\\d+(\\.\\d+)?") ? List.of(new BigDecimal(property)) : values.apply(property);
        boolean result = compare(found, filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            boolean next = test(nest.getFilter(), values);
            result = QFilter.AND.equals(nest.getOp()) ? result && next : result || next;
        }
        return result;
    }

    /** The property of a type (case ignored), or null. */
    private static IDataEntityProperty property(DynamicObjectType type, String name) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    /** Whether a path names a property of the type, through references, entries and multi-selects. */
    public static boolean resolvable(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        IDataEntityProperty property = property(type, head);
        if (property == null || dot < 0) {
            return property != null;
        }
        String rest = path.substring(dot + 1);
        if (property instanceof MulBasedataProp) {
            DynamicObjectType item = ((MulBasedataProp) property).getItemType();
            return resolvable(item, rest) || resolvable(((DynamicComplexProperty) item.getProperty("fbasedataid")).getComplexType(), rest);
        }
        if (property instanceof DynamicCollectionProperty) {
            return resolvable(((DynamicCollectionProperty) property).getItemType(), rest);
        }
        return property instanceof DynamicComplexProperty && resolvable(((DynamicComplexProperty) property).getComplexType(), rest);
    }

    /** Every value a path reaches from the row; a reference at the end gives its id. */
    public static List<Object> resolve(DynamicObject row, String path, Map<String, DynamicObject> pinned) {
        List<Object> values = new ArrayList<>();
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        IDataEntityProperty property = property(row.getDataEntityType(), head);
        if (property == null) {
            if (row.getDataEntityType().getProperty(path) != null) {
                values.add(Values.plain(row.get(path)));
                return values;
            }
            if (rest != null && head.equals(row.getDataEntityType().getName())) {
                // A path may name its own entity first ("hrpi_employee.person"), as the host's ORM reads it.
                return resolve(row, rest, pinned);
            }
            throw new IllegalArgumentException("Property " + path + " does not exist in " + row.getDataEntityType().getName());
        }
        if (property instanceof DynamicCollectionProperty) {
            DynamicObject pinnedRow = pinned.get(property.getName());
            Collection<DynamicObject> items = pinnedRow != null ? List.of(pinnedRow) : (DynamicObjectCollection) row.get(property);
            for (DynamicObject item : items) {
                if (property instanceof MulBasedataProp && (rest == null || property(item.getDataEntityType(), rest.split("\\.")[0]) == null)) {
                    values.addAll(resolve(item, rest == null ? "fbasedataid" : "fbasedataid." + rest, pinned));
                } else if (rest != null) {
                    values.addAll(resolve(item, rest, pinned));
                }
            }
        } else if (property instanceof DynamicComplexProperty && rest != null) {
            Object raw = row.getRaw(property.getName());
            if ("id".equalsIgnoreCase(rest) && !(raw instanceof DynamicObject)) {
                values.add(Values.isEmptyId(raw) ? null : raw);
            } else {
                DynamicObject ref = (DynamicObject) row.get(property);
                if (ref != null) {
                    values.addAll(resolve(ref, rest, pinned));
                } else {
                    values.add(null);
                }
            }
        } else {
            Object value = property instanceof DynamicComplexProperty ? Values.plain(row.getRaw(property.getName())) : Values.plain(row.get(property));
            values.add(property instanceof DynamicComplexProperty && Values.isEmptyId(value) ? null : value);
        }
        return values;
    }

    private static boolean compare(List<Object> values, String cp, Object expected) {
        if ("is null".equals(cp)) {
            return values.isEmpty() || values.stream().anyMatch(Filters::isNull);
        }
        if ("is not null".equals(cp)) {
            return values.stream().anyMatch(v -> !isNull(v));
        }
        for (Object value : values) {
            if (value != null && compareOne(value, cp, expected)) {
                return true;
            }
            // An unset reference or number is stored as 0.
            if (value == null && "=".equals(cp) && expected instanceof Number && ((Number) expected).longValue() == 0L) {
                return true;
            }
            // An unset text (or reference by text id) is stored as "".
            if (value == null && "=".equals(cp) && "".equals(expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNull(Object value) {
        return value == null || "".equals(value);
    }

    private static boolean compareOne(Object value, String cp, Object expected) {
        switch (cp) {
            case "=":
                return same(value, expected);
            case "!=":
            case "<>":
                return !same(value, expected);
            case "in":
                return items(expected).stream().anyMatch(e -> same(value, e));
            case "not in":
                return items(expected).stream().noneMatch(e -> same(value, e));
            case "like":
                return like(value.toString(), String.valueOf(Values.plain(expected)));
            case "not like":
                return !like(value.toString(), String.valueOf(Values.plain(expected)));
            case "ftlike":
                return value.toString().contains(String.valueOf(Values.plain(expected)).replace("%", ""));
            case ">":
                return order(value, expected) > 0;
            case ">=":
                return order(value, expected) >= 0;
            case "<":
                return order(value, expected) < 0;
            case "<=":
                return order(value, expected) <= 0;
            default:
                throw new IllegalArgumentException("Unknown compare operator " + cp);
        }
    }

    private static List<Object> items(Object expected) {
        if (expected instanceof Collection) {
            return new ArrayList<>((Collection<?>) expected);
        }
        if (expected != null && expected.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
                items.add(java.lang.reflect.Array.get(expected, i));
            }
            return items;
        }
        return Arrays.asList(expected);
    }

    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    static boolean same(Object value, Object expected) {
        Object plain = Values.plain(expected);
        if (value instanceof Boolean || plain instanceof Boolean) {
            return plain != null && Objects.equals(Values.toBoolean(value), Values.toBoolean(plain));
        }
        BigDecimal a = number(value);
        BigDecimal b = number(plain);
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        if (value instanceof Date && plain != null) {
            return ((Date) value).getTime() == Values.toDate(plain).getTime();
        }
        return Objects.equals(String.valueOf(value), String.valueOf(plain));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object value, Object expected) {
        Object plain = Values.plain(expected);
        BigDecimal a = number(value);
        BigDecimal b = number(plain);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        if (value instanceof Date) {
            return ((Date) value).compareTo(Values.toDate(plain));
        }
        return ((Comparable) value.toString()).compareTo(String.valueOf(plain));
    }
}
