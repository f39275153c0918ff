/*
 * Filters built per user-role relation by HRDataPermServiceHelper and PermDimDataCheckService are
 * turned into where-script text, keyed by the same relation ids. toScript walks a QFilter and its
 * joined filters recursively; condition writes one comparison, and literal writes one value. In:
 * null and not-in lists get special handling. Numbers, booleans, dates and text each have their
 * own form.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.common.collect.Maps;

import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * The where-scripts twin of the data-rule and dimension filters, per user-role relation: the same conditions
 * written as text ("org in (1, 2) and (name = 'a')").
 */
public class DataRuleScriptServiceHelper {

    private DataRuleScriptServiceHelper() {
    }

    public static Map<Long, String> assembleUserEntryDataRuleScript(String appId, String entityNumber, String permItemId,
                                                                    List<UserRoleInfo> userRoleInfoList) {
        // The user id is read from the first role info; an empty list passes a null user.
        Long userId = userRoleInfoList.isEmpty() ? null : userRoleInfoList.get(0).getUserId();
        return toScripts(HRDataPermServiceHelper.assembleUserEntryDataRuleQFilter(userId, appId, entityNumber, permItemId, userRoleInfoList));
    }

    public static Map<Long, String> assembleUserDimValueScript(Long userId, String appId, String entityNumber,
                                                               List<UserRoleInfo> userRoleInfoList, Map<String, Object> customParam) {
        // The caller's map is copied, so adding the script flag leaves it unchanged.
        Map<String, Object> scriptParam = customParam == null ? new HashMap<>() : new HashMap<>(customParam);
        scriptParam.put("permMserviceIsFromScript", "true");
        return toScripts(PermDimDataCheckService.assembleUserDimValueQFilter(userId, appId, entityNumber, userRoleInfoList, scriptParam));
    }

    private static Map<Long, String> toScripts(Map<Long, QFilter> filters) {
        Map<Long, String> scripts = Maps.newHashMapWithExpectedSize(filters.size());
        filters.forEach((relatId, filter) -> scripts.put(relatId, toScript(filter)));
        return scripts;
    }

    /** The filter as text; joined filters are applied left to right, as QFilter does. */
    static String toScript(QFilter filter) {
        // Example: a joined by "AND" to b, then by "OR" to c, gives "((a) and (b)) or (c)". The
        // text built so far is wrapped before each join, which keeps the left-to-right order.
        String script = condition(filter.getProperty(), filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            script = "(" + script + ") " + nest.getOp().toLowerCase() + " (" + toScript(nest.getFilter()) + ")";
        }
        return script;
    }

    private static String condition(String property, String cp, Object value) {
        // "is null" and "is not null" take no value.
        if (cp.endsWith("null")) {
            return property + " " + cp;
        }
        // Covers both "in" and "not in"; a collection, an array or a single value are all read as
        // a list of items.
        if (cp.endsWith("in")) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? List.of((Object[]) value) : List.of(value);
            if (items.isEmpty()) {
                // An empty "in" can match nothing and becomes 1 = 2; an empty "not in" matches
                // everything and becomes 1 = 1.
                return "in".equals(cp) ? "1 = 2" : "1 = 1";
            }
            return property + " " + cp + " (" + items.stream().map(DataRuleScriptServiceHelper::literal).collect(Collectors.joining(", ")) + ")";
        }
        return property + " " + cp + " " + literal(value);
    }

    private static String literal(Object value) {
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            // Booleans are written as 1 and 0.
            return (Boolean) value ? "1" : "0";
        }
        // Dates are formatted in the JVM's default time zone. Single quotes in text are doubled,
        // so it's becomes 'it''s'.
        String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : String.valueOf(value);
        return "'" + text.replace("'", "''") + "'";
    }
}
