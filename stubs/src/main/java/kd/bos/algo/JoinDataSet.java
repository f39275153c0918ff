// Stand-in for the host platform: a join of two DataSets being built (on, select, finish). A left
// join keeps each left row once, with the values of the first right row whose key equals its own;
// an inner join keeps only the left rows that have such a right row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.host.Db;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private String leftKey;
    private String rightKey;
    private final boolean inner;
    private String[] fields;

    public JoinDataSet(DataSet left, DataSet right, boolean inner) {
        this.left = left;
        this.right = right;
        this.inner = inner;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftKey = leftField;
        this.rightKey = rightField;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    /** The fields of the left rows, then those of the right rows. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.fields = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, fields, 0, leftFields.length);
        System.arraycopy(rightFields, 0, fields, leftFields.length, rightFields.length);
        return this;
    }

    public DataSet finish() {
        List<Row> rightRows = new ArrayList<>();
        right.forEachRemaining(rightRows::add);
        right.close();
        List<Row> rows = new ArrayList<>();
        left.forEachRemaining(row -> {
            Row match = rightRows.stream().filter(other -> Objects.equals(String.valueOf(row.get(leftKey)),
                    String.valueOf(other.get(rightKey)))).findFirst().orElse(null);
            if (inner && match == null) {
                return;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields) {
                Object value = row.get(field);
                values.put(field, value == null && match != null ? match.get(field) : value);
            }
            rows.add(Db.row(values));
        });
        left.close();
        return Db.dataSet(rows);
    }
}
