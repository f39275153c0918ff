/*
 * Turns an in-memory list of contract entity fields into the rows of a paged list. getData filters
 * the list with the list's current QFilters through decideIsShowByFilter and builds one row per
 * remaining field from an empty hrcs_entityfieldmp object. While building the rows it records
 * where the preselected field number sits, then cuts out the requested page. The isClickNode flag
 * makes that page start at row zero. getSelectIndexStr only has a value after getData has run and
 * found the preselected number, and an empty source list or an empty page raises a business
 * exception instead of returning rows.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.econtract.EContEntityField;

/**
 * 实体字段列表数据提供（按过滤条件筛选并分页）.
 **/
public class EntityFieldMappingProvider extends ListDataProvider {

    /**
     * Source fields supplied by the caller; filtering builds a new list and leaves this one as it
     * is.
     */
    private List<EContEntityField> entityFieldList;
    private boolean isClickNode;
    /**
     * Position, as text, of the row whose number equals selectFieldNumber, counted over the whole
     * filtered list rather than the page; stays null when nothing matches, and the last match
     * wins.
     */
    private String selectIndexStr;
    private String selectFieldNumber;

    public EntityFieldMappingProvider(List<EContEntityField> entityFieldList, boolean isClickNode, String selectFieldNumber) {
        this.entityFieldList = entityFieldList;
        this.isClickNode = isClickNode;
        this.selectFieldNumber = selectFieldNumber;
    }

    /**
     * Rebuilds every row on each call, then returns only the slice for start and limit, so the
     * filters and the preselected index always reflect the full list.
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        HRBaseServiceHelper mappingHelper = new HRBaseServiceHelper("hrcs_entityfieldmp");
        List<DynamicObject> totalListData = Lists.newArrayListWithCapacity(16);
        if (this.entityFieldList != null && !this.entityFieldList.isEmpty()) {
            List<QFilter> qFilters = this.getQFilters();
            List<EContEntityField> filteredEntityFieldList;
            if (qFilters != null && !qFilters.isEmpty()) {
                // A field survives only if every filter keeps it; the loop stops at the first
                // filter that rejects it.
                filteredEntityFieldList = this.entityFieldList.stream().filter(
                entityField -> {
                    boolean isShow = true;
                    for(QFilter qFilter : qFilters) {
                        isShow = this.decideIsShowByFilter(qFilter, entityField, isShow);
                        if (!isShow) {
                            break;
                        }
                    }
                    return isShow;
                }).collect(Collectors.toList());
            } else {
                filteredEntityFieldList = this.entityFieldList;
            }
            for(int i = 0; i < filteredEntityFieldList.size(); ++i) {
                EContEntityField entityField = filteredEntityFieldList.get(i);
                DynamicObject row = mappingHelper.generateEmptyDynamicObject();
                row.set("number", entityField.getNumber());
                row.set("name", entityField.getLocalName());
                row.set("entityname", entityField.getEntityLongName());
                // The id column carries the whole field serialized as JSON, so a selected row can
                // be turned back into the field object.
                row.set("id", SerializationUtils.toJsonString(entityField));
                if (HRStringUtils.equals(row.getString("number"), this.selectFieldNumber)) {
                    this.selectIndexStr = String.valueOf(i);
                }
                totalListData.add(row);
            }

            // On a node click the page restarts at the first row, whatever start the list asked
            // for.
            if (this.isClickNode()) {
                start = 0;
            }

            List<DynamicObject> subList = Lists.newArrayListWithCapacity(16);
            // Worked example with limit 10 and start 10: 25 rows give rows 10 to 19, 15 rows give
            // rows 10 to 14 through the last branch, and 11 rows give just row 10 through the
            // middle branch.
            if (start + limit < totalListData.size()) {
                subList = totalListData.subList(start, start + limit);
            } else if (totalListData.size() - 1 == start) {
                subList.add(totalListData.get(start));
            } else {
                subList = totalListData.subList(start, totalListData.size());
            }

            DynamicObjectCollection listData = new DynamicObjectCollection();
            subList.forEach(row -> listData.add(row));
            // An empty page is reported with the same "no matching fields" message as an empty
            // source list.
            if (listData.isEmpty()) {
                String msg = ResManager.loadKDString("未搜索到符合条件的字段", "EntityFieldMappingProvider_0", "hrmp-hrcs-formplugin", new Object[0]);
                throw new KDBizException(msg);
            } else {
                return listData;
            }
        } else {
            String msg = ResManager.loadKDString("未搜索到符合条件的字段", "EntityFieldMappingProvider_0", "hrmp-hrcs-formplugin", new Object[0]);
            throw new KDBizException(msg);
        }
    }

    /**
     * The filter's origin value is split on "#": the part before it names the column, the part
     * after it is the search text. A column text containing only "number" tests the field number,
     * one containing only "name" tests the local name, and anything else tests both, always as a
     * substring match.
     */
    private boolean decideIsShowByFilter(QFilter qFilter, EContEntityField entityField, boolean isShow) {
        String originValue = (String)qFilter.getOriginValue();
        String[] filterCon = originValue.split("#");
        String value = filterCon[1];
        // Text containing the backspace character is a list of alternatives, and the field is kept
        // if any one of them matches. In this branch the incoming isShow is ignored, and the
        // result is false when none match. For example, "ab\bcd" against the number "xcdx" returns
        // true on the second alternative.
        if (value.contains("\b")) {
            String[] valueFinal = value.split("\b");
            for(String singleValue : valueFinal) {
                isShow = false;
                if (filterCon[0].contains("number") && !filterCon[0].contains("name")) {
                    if (entityField.getNumber().contains(singleValue)) {
                        isShow = true;
                        return isShow;
                    }
                } else if (!filterCon[0].contains("number") && filterCon[0].contains("name")) {
                    if (entityField.getLocalName().contains(singleValue)) {
                        isShow = true;
                        return isShow;
                    }
                } else if (entityField.getNumber().contains(singleValue) || entityField.getLocalName().contains(singleValue)) {
                    isShow = true;
                    return isShow;
                }
            }
        } else if (filterCon[0].contains("number") && !filterCon[0].contains("name")) {
            if (!entityField.getNumber().contains(value)) {
                isShow = false;
            }
        } else if (!filterCon[0].contains("number") && filterCon[0].contains("name")) {
            if (!entityField.getLocalName().contains(value)) {
                isShow = false;
            }
        } else if (!entityField.getNumber().contains(value) && !entityField.getLocalName().contains(value)) {
            isShow = false;
        }
        return isShow;
    }

    public boolean isClickNode() {
        return this.isClickNode;
    }

    public void setClickNode(boolean clickNode) {
        this.isClickNode = clickNode;
    }

    public String getSelectIndexStr() {
        return this.selectIndexStr;
    }
}
