// Stand-in for the host platform: rows of values for an entry, by field, to create in one go.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = new ArrayList<>(Arrays.asList(fields));
    }

    /** Adds a field; its values, if given, go to the rows in order. */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            if (i == rows.size()) {
                rows.add(new Object[0]);
            }
            Object[] row = Arrays.copyOf(rows.get(i), fields.size());
            row[fields.size() - 1] = values[i];
            rows.set(i, row);
        }
    }

    /** Adds a row; the values follow the order of the fields. */
    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    /** Whether the row gives the field a value: a shorter row leaves the trailing fields unset. */
    boolean holds(String field, int row) {
        int index = fields.indexOf(field);
        return index >= 0 && index < rows.get(row).length;
    }

    public Object getValue(String field, int row) {
        int index = fields.indexOf(field);
        Object[] values = rows.get(row);
        return index < 0 || index >= values.length ? null : values[index];
    }
}
