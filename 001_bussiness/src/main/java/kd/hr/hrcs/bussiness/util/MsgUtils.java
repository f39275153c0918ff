package kd.hr.hrcs.bussiness.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Checks of the message-center service input (publisher and subscriber maps) and numbers of new
 * message-center records.
 */
public final class MsgUtils {

    private MsgUtils() {
    }

    /** Each key must have a value; blank text counts as none. */
    public static void validateIsNull(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            // Only String values are trimmed; a zero or an empty collection counts as a value.
            if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
                throw new KDBizException(String.format(Locale.ROOT,
                        ResManager.loadKDString("%s不能为空", "MsgUtils_0", "hrmp-hrcs-business"), key));
            }
        }
    }

    /** Each given value of a key with an expected type must be of that type. */
    public static void validateValueType(Map<String, Class> classMap, Map<String, Object> map) {
        map.forEach((key, value) -> {
            Class type = classMap.get(key);
            // Keys with no expected type and null values are not checked.
            if (type != null && value != null && !type.isInstance(value)) {
                throw new KDBizException(String.format(Locale.ROOT,
                        ResManager.loadKDString("%1$s类型错误，应为%2$s", "MsgUtils_1", "hrmp-hrcs-business"),
                        key, type.getSimpleName()));
            }
        });
    }

    /** No two maps may have the same value (ignoring case) under the key. */
    public static void validateValueDuplicate(List<Map<String, Object>> list, String key) {
        Set<String> seen = new HashSet<>();
        for (Map<String, Object> map : list) {
            // A missing value becomes "null", so two maps without the key count as duplicates;
            // "ABC" and "abc" also clash.
            String value = String.valueOf(map.get(key)).toLowerCase(Locale.ROOT);
            if (!seen.add(value)) {
                throw new KDBizException(String.format(Locale.ROOT,
                        ResManager.loadKDString("%1$s存在重复值：%2$s", "MsgUtils_2", "hrmp-hrcs-business"),
                        key, map.get(key)));
            }
        }
    }

    /**
     * The number of a new record: the entity's code rule number, else the entity's name without
     * the app prefix, the date and the next free sequence of that day (e.g. MSGPUBLISHER-20260601-0003).
     */
    public static String generateNumber(String entity) {
        // A null number (no code rule gives one) falls back to the built number below.
        String number = CodeRuleServiceHelper.readNumber(entity, null, null);
        if (number != null) {
            return number;
        }
        // Text after the first '_' in upper case, e.g. "hrcs_msgpublisher" gives "MSGPUBLISHER";
        // with no '_' indexOf is -1 and the whole name is used.
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase(Locale.ROOT) + "-"
                + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        // One past the count of today's numbers, e.g. two existing numbers give 0003.
        int seq = QueryServiceHelper.query(entity, "number", new QFilter[] {new QFilter("number", "like", prefix + "%")})
                .size() + 1;
        // Four digits with zero padding; past 9999 the number just grows longer.
        String candidate = prefix + String.format(Locale.ROOT, "%04d", seq);
        // The count falls short when numbers were deleted or set by hand (0001 gone, 0002 kept
        // gives 0002 again), so the sequence climbs until no record has the candidate.
        while (QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("number", "=", candidate)})) {
            candidate = prefix + String.format(Locale.ROOT, "%04d", ++seq);
        }
        return candidate;
    }
}
