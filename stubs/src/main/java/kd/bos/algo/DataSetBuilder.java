// Stand-in for the host platform: collects rows of values, one per column of its RowMeta, into a
// DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Db;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        Field[] fields = rowMeta.getFields();
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i++) {
            row.put(fields[i].getName(), i < values.length ? values[i] : null);
        }
        rows.add(Db.row(row));
        return this;
    }

    public DataSet build() {
        return Db.dataSet(rows);
    }
}
