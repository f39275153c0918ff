// Host stand-in: value conversions shared by the properties, the store, the filters and the
// runner's printing.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.LongProp;

public final class Values {

    private Values() {
    }

    private static boolean blank(Object value) {
        return value == null || "".equals(value);
    }

    public static Integer toInteger(Object value) {
        return blank(value) ? null : value instanceof Integer ? (Integer) value : new BigDecimal(value.toString()).intValue();
    }

    public static Long toLong(Object value) {
        return blank(value) ? null : value instanceof Long ? (Long) value : new BigDecimal(value.toString()).longValue();
    }

    public static BigDecimal toDecimal(Object value) {
        return blank(value) ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public static Boolean toBoolean(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    /** Dates are read from a Date, epoch milliseconds, "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". */
    public static Date toDate(Object value) {
        if (blank(value) || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().replace('T', ' ');
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + value, e);
        }
    }

    /** An id in the type that the primary key of the given entity type holds. */
    public static Object pk(DynamicObjectType type, Object id) {
        if (id instanceof DynamicObject) {
            return ((DynamicObject) id).getPkValue();
        }
        IDataEntityProperty pk = type == null ? null : type.getPrimaryKey();
        if (pk == null || pk instanceof LongProp) {
            return id instanceof String && !((String) id).matches("-?\\d+") ? id : toLong(id);
        }
        return id == null ? null : id.toString();
    }

    public static boolean isEmptyId(Object id) {
        return blank(id) || id instanceof Number && ((Number) id).longValue() == 0L;
    }

    /** The value that filters compare and the printout shows: a row by its id, a text by its current language. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    public static String format(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            Object number = row.containsProperty("number") ? row.get("number") : row.containsProperty("name") ? row.get("name") : null;
            return number == null || "".equals(number.toString()) ? String.valueOf(row.getPkValue()) : row.getPkValue() + "(" + number + ")";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof ILocaleString) {
            return String.valueOf(((ILocaleString) value).getLocaleValue());
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> e.getKey() + "=" + format(e.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        if (value instanceof Collection) {
            List<String> items = ((Collection<?>) value).stream().map(Values::format).collect(Collectors.toList());
            return items.toString();
        }
        if (value instanceof Object[]) {
            return format(java.util.Arrays.asList((Object[]) value));
        }
        return String.valueOf(value);
    }
}
