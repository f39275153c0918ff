// Stand-in for the host platform: the rows of a query, read once, in order.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();
}
