// Stand-in for the host platform: where a list takes the rows of a page from. By default the
// stored rows of the list's entity that pass the list's filters; a plug-in may give its own.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.QueryResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider implements kd.bos.entity.list.IListDataProvider {

    private String entityNumber;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private final QueryResult queryResult = new QueryResult();

    void setList(String entityNumber, List<QFilter> qFilters, String orderBy) {
        this.entityNumber = entityNumber;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The rows at positions start to start + limit - 1. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.query(entityNumber, qFilters.toArray(new QFilter[0]));
        if (orderBy != null) {
            kd.bos.host.Queries.sort(rows, orderBy);
        }
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityNumber), null);
        page.addAll(rows.subList(Math.min(start, rows.size()), (int) Math.min((long) start + limit, rows.size())));
        queryResult.setDataCount(rows.size());
        queryResult.setCollection(page);
        return page;
    }

    /** The rows of the list (as the last page read counted them, or read now). */
    public int getDataCount() {
        if (queryResult.getCollection() == null) {
            getData(0, Integer.MAX_VALUE);
        }
        return (int) queryResult.getDataCount();
    }

    public int getRealCount() {
        return getDataCount();
    }

    public int getBillDataCount() {
        return getDataCount();
    }

    public List<kd.bos.entity.list.SummaryResult> getSummaryResults() {
        return new ArrayList<>();
    }
}
