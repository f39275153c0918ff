// Stand-in for the host platform: the rows of a query, read once, in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.host.Db;
import kd.bos.host.Expressions;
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
        return filter(QFilter.of(expression));
    }

    /** The remaining rows that pass a condition whose values may be named parameters ("id in ids"). */
    default DataSet filter(String expression, Map<String, Object> params) {
        return filter(Expressions.parse(expression, params));
    }

    private DataSet filter(QFilter condition) {
        List<Row> rows = new ArrayList<>();
        forEachRemaining(row -> {
            if (Filters.matches(row::get, condition)) {
                rows.add(row);
            }
        });
        close();
        return Db.dataSet(rows);
    }

    /** Same as filter. */
    default DataSet where(String expression) {
        return filter(expression);
    }

    /** The remaining rows sorted by the fields ("field" or "field desc"), nulls first. */
    @SuppressWarnings("unchecked")
    default DataSet orderBy(String[] fields) {
        List<Row> rows = new ArrayList<>();
        forEachRemaining(rows::add);
        close();
        Comparator<Row> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            Comparator<Row> byField = Comparator.comparing(row -> (Comparable<Object>) row.get(parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        rows.sort(order);
        return Db.dataSet(rows);
    }

    /**
     * The remaining rows, then the other's, whose values are taken by position under this
     * DataSet's field names (those of its first row; with no rows of its own, the other's rows as
     * they are).
     */
    default DataSet union(DataSet other) {
        List<Row> rows = new ArrayList<>();
        forEachRemaining(rows::add);
        close();
        List<String> fields = rows.isEmpty() ? null : Db.fields(rows.get(0));
        other.forEachRemaining(row -> {
            if (fields == null) {
                rows.add(row);
                return;
            }
            Map<String, Object> values = new java.util.LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                values.put(fields.get(i), row.get(i));
            }
            rows.add(Db.row(values));
        });
        other.close();
        return Db.dataSet(rows);
    }

    /** A left join with the other DataSet, completed by on, select and finish. */
    default JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, false);
    }

    /** An inner join with the other DataSet (left rows with a matching right row), completed by on, select and finish. */
    default JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, true);
    }
}
