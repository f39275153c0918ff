// Stand-in for the host platform: the rows of a query, read once, in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.host.Db;
import kd.bos.host.Filters;
import kd.bos.orm.query.QFilter;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();

    /** The remaining rows that pass a condition written as text (see QFilter.of). */
    default DataSet filter(String expression) {
        QFilter condition = QFilter.of(expression);
        List<Row> rows = new ArrayList<>();
        forEachRemaining(row -> {
            if (Filters.matches(row::get, condition)) {
                rows.add(row);
            }
        });
        close();
        return Db.dataSet(rows);
    }
}
