// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);

    default String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    /** The column at the index as a long (a number or its text); null when empty. */
    default Long getLong(int index) {
        return kd.bos.host.Values.toLong(get(index));
    }

    default Boolean getBoolean(int index) {
        Object value = get(index);
        return value == null ? null : value instanceof Boolean ? (Boolean) value
                : "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
    }
}
