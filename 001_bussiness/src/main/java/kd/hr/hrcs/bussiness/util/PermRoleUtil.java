package kd.hr.hrcs.bussiness.util;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Conversions used by the role permission code.
 */
public class PermRoleUtil {

    private PermRoleUtil() {
    }

    /** The texts as Long ids; blank texts are left out, and a text that is not a number throws NumberFormatException. */
    public static Set<Long> str2LongSet(Set<String> values) {
        return values.stream().filter(value -> value != null && !value.trim().isEmpty())
                .map(value -> Long.valueOf(value.trim())).collect(Collectors.toSet());
    }
}
