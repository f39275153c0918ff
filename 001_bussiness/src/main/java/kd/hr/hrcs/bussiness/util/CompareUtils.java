/*
 * Evaluates rule filter conditions against model values. Each public test unwraps the model value
 * into its items through anyModel and reduces the filter to one key through single. compare then
 * decides by date, number or text, returning null when no order applies. Equality falls back to
 * text equality on null, while the strict tests treat null as no match.
 */
package kd.hr.hrcs.bussiness.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Compares a value of a data model with the value of a rule's filter row: texts, numbers, dates,
 * yes/no values, references (by id) and lists of them. A list on the model's side matches when one
 * of its values does. The strict tests (larger, less) are false on equal values.
 */
public class CompareUtils {

    private CompareUtils() {
    }

    public static boolean compareEquals(Object modelValue, Object filterValue) {
        return anyModel(modelValue, model -> {
            Object filter = single(filterValue);
            // A Boolean model is compared with the filter read as a yes/no: "1" or "true" in any
            // case is true, and anything else is false.
            if (model instanceof Boolean) {
                return Objects.equals(model, toBoolean(filter));
            }
            Integer compared = compare(model, filter);
            // Numbers compare by value regardless of scale, so model 5 and filter "5.0" are equal.
            // Two nulls are equal through the text fallback.
            return compared != null ? compared == 0 : Objects.equals(text(model), text(filter));
        });
    }

    public static boolean compareLargeThan(Object modelValue, Object filterValue) {
        return anyModel(modelValue, model -> {
            Integer compared = compare(model, single(filterValue));
            return compared != null && compared > 0;
        });
    }

    public static boolean compareLessThan(Object modelValue, Object filterValue) {
        return anyModel(modelValue, model -> {
            Integer compared = compare(model, single(filterValue));
            return compared != null && compared < 0;
        });
    }

    /** The filter text with % as any characters; without %, the model text contains it. */
    public static boolean compareLike(Object modelValue, Object filterValue) {
        // A null filter matches nothing.
        String filter = text(single(filterValue));
        if (filter == null) {
            return false;
        }
        // Each piece is quoted and the pieces are joined by ".*", and the match must cover the
        // whole text. "ab%c" becomes ab.*c. The split keeps trailing empty pieces, so "ab%" means
        // "starts with ab". A lone "%" matches any non-null text.
        String regex = filter.contains("%") ? Arrays.stream(filter.split("%", -1)).map(Pattern::quote)
                .reduce((a, b) -> a + ".*" + b).orElse("") : ".*" + Pattern.quote(filter) + ".*";
        // DOTALL lets the wildcard span line breaks.
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        return anyModel(modelValue, model -> {
            String text = text(model);
            return text != null && pattern.matcher(text).matches();
        });
    }

    /** The model value equals one of the filter values (a list, an array or a comma-separated text). */
    public static boolean compareIn(Object modelValue, Object filterValue) {
        List<Object> filters = values(filterValue);
        // A single text holding commas becomes a list: "1,2,3" gives "1", "2", "3". Pieces are not
        // trimmed, so " 2" still matches a number (toNumber trims) but not the text "2".
        if (filters.size() == 1 && filters.get(0) instanceof String && ((String) filters.get(0)).contains(",")) {
            filters = new ArrayList<>(Arrays.asList(((String) filters.get(0)).split(",")));
        }
        for (Object filter : filters) {
            if (compareEquals(modelValue, filter)) {
                return true;
            }
        }
        return false;
    }

    private interface Test {
        boolean test(Object model);
    }

    private static boolean anyModel(Object modelValue, Test test) {
        for (Object model : values(modelValue)) {
            // A row holding fbasedataid, as in multi-select base data, is replaced by the
            // referenced object, and key then takes that object's id.
            if (model instanceof DynamicObject && ((DynamicObject) model).getDataEntityType().getProperty("fbasedataid") != null) {
                model = ((DynamicObject) model).get("fbasedataid");
            }
            // An empty list or array on the model side matches nothing.
            if (test.test(key(model))) {
                return true;
            }
        }
        return false;
    }

    private static Object key(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static Object single(Object value) {
        List<Object> list = values(value);
        // Only the first element of a list filter counts; an empty list acts as null.
        return list.isEmpty() ? null : key(list.get(0));
    }

    /** Numbers and dates by their value, texts by their order; null when they can't be compared. */
    private static Integer compare(Object model, Object filter) {
        if (model == null || filter == null) {
            return null;
        }
        // A Date model compares with a Date filter or with filter text parsed by toDate;
        // unparsable text gives null.
        if (model instanceof Date) {
            Date date = filter instanceof Date ? (Date) filter : toDate(text(filter));
            return date == null ? null : ((Date) model).compareTo(date);
        }
        BigDecimal left = toNumber(model);
        BigDecimal right = toNumber(filter);
        // Number order applies only when both sides parse and at least one is an actual Number.
        // Two texts "10" and "9" compare as text, so "10" is less.
        if (left != null && right != null && (model instanceof Number || filter instanceof Number)) {
            return left.compareTo(right);
        }
        // A Number model against a non-numeric filter cannot be ordered.
        if (model instanceof Number) {
            return null;
        }
        return text(model).compareTo(text(filter));
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(text(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date toDate(String text) {
        // The format with time is tried first, then the date-only format; text fitting neither
        // gives null.
        for (String format : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(format, Locale.ROOT).parse(text.trim());
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = text(value);
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
