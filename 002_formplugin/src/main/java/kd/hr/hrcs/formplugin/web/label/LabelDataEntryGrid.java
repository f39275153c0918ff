/*
 * Each bind clears the grid's entry and refills it with one page of rows. Without real paging the
 * page is a slice of the data list. With real paging it is a slice of the id list, loaded through
 * LabelDataService by an id-in query ANDed with the filter. Page size and page index come from the
 * grid's own state.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.label.LabelDataService;

/**
 * 打标数据分页分录：每页 pageRow 行。数据全部在内存时（setData）取当前页；
 * 真分页时（setRealSplitPage）按 id 列表取当前页的 id，再按 id 与过滤条件查出数据。
 * 过滤条件与 id 列表写入页面缓存 "qFilter"、"id"，供下次请求重建分录时恢复。
 */
public class LabelDataEntryGrid extends EntryGrid {

    private List<Map<String, Object>> data;

    private QFilter filter;

    /**
     * Ids in display order. With real paging, its size is the row total, and each id must parse as
     * a Long from its string form.
     */
    private List<Object> idList;

    private LabelDataService labelDataService;

    /**
     * Chooses the page source: false slices data, true slices idList and queries the service.
     */
    private boolean realSplitPage;

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

    /**
     * A null filter removes the cached entry, so an earlier filter is not restored on a later
     * request.
     */
    public void setFilter(QFilter filter) {
        this.filter = filter;
        if (filter == null) {
            getView().getPageCache().remove("qFilter");
        } else {
            getView().getPageCache().put("qFilter", filter.toSerializedString());
        }
    }

    public void setIdList(List<Object> idList) {
        this.idList = idList;
        getView().getPageCache().put("id", SerializationUtils.toJsonString(idList));
    }

    public void setLabelDataService(LabelDataService labelDataService) {
        this.labelDataService = labelDataService;
    }

    public void setRealSplitPage(boolean realSplitPage) {
        this.realSplitPage = realSplitPage;
    }

    @Override
    public void bindData() {
        entryGridBindPageData();
    }

    /**
     * 把当前页的数据放入模型的分录
     */
    public void entryGridBindPageData() {
        // A page size of zero or less falls back to 20 rows.
        int pageRow = getPageRow() > 0 ? getPageRow() : 20;
        int total = realSplitPage ? (idList == null ? 0 : idList.size()) : (data == null ? 0 : data.size());
        int pageIndex = getEntryState().getCurrentPageIndex();
        // Ceiling division: 45 rows at 20 per page give (45 + 19) / 20 = 3 pages. Zero rows still
        // count as one page, so the clamp below never sets page 0.
        int lastPage = Math.max(1, (total + pageRow - 1) / pageRow);
        // When the row total shrinks below the current page, the index moves to the last page and
        // is written back, so the pager and the shown rows agree.
        if (pageIndex > lastPage) {
            pageIndex = lastPage;
            getEntryState().setCurrentPageIndex(pageIndex);
        }
        // Page 3 of 45 rows at 20 per page gives from 40 and to 45. Both are capped at the total,
        // so subList stays in range.
        int from = Math.min((pageIndex - 1) * pageRow, total);
        int to = Math.min(from + pageRow, total);
        List<Map<String, Object>> pageData;
        if (!realSplitPage) {
            pageData = data == null ? Collections.emptyList() : data.subList(from, to);
        } else if (from == to || labelDataService == null) {
            pageData = Collections.emptyList();
        } else {
            List<Long> pageIds = idList.subList(from, to).stream().map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
            QFilter pageFilter = new QFilter("id", "in", pageIds);
            if (filter != null) {
                pageFilter.and(filter);
            }
            pageData = labelDataService.getEntryDataList(pageFilter);
        }
        IDataModel model = getModel();
        String entryKey = getEntryKey();
        // The rebuild runs in init mode, and endInit sits in finally so the model leaves that mode
        // even if filling a row throws.
        model.beginInit();
        try {
            // The previous page's rows are removed first; otherwise each bind would append to
            // them.
            model.deleteEntryData(entryKey);
            for (Map<String, Object> rowData : new ArrayList<>(pageData)) {
                DynamicObject row = model.getEntryRowEntity(entryKey, model.createNewEntryRow(entryKey));
                for (Map.Entry<String, Object> value : rowData.entrySet()) {
                    // Keys without a matching entry property are skipped. Values are stored as
                    // strings, so 12 becomes "12", and null stays null.
                    if (row.containsProperty(value.getKey())) {
                        row.set(value.getKey(), value.getValue() == null ? null : String.valueOf(value.getValue()));
                    }
                }
            }
        } finally {
            model.endInit();
        }
    }
}
