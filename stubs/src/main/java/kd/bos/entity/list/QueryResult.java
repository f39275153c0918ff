// Stand-in for the host platform: what a list's data provider found: the rows of the page shown
// and the count of all rows (the pager's total).
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {

    private int dataCount;
    private DynamicObjectCollection collection;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    private int billDataCount;

    /** The rows of the page read. */
    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }
}
