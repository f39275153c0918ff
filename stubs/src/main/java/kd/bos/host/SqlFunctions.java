// Host stand-in: SQL functions of the host's databases that the embedded H2 database lacks,
// declared as aliases in db/schema.sql.
package kd.bos.host;

public final class SqlFunctions {

    private SqlFunctions() {
    }

    /** CHARINDEX(find, text): the 1-based position of find in text, 0 when absent. */
    public static int charindex(String find, String text) {
        return find == null || text == null ? 0 : text.indexOf(find) + 1;
    }

    /** TO_INTEGER(value): the value as a whole number. */
    public static Long toInteger(String value) {
        return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
    }
}
