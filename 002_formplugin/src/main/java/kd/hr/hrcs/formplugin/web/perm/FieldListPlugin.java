/*
 * List plugin that shows the fields of an entity for selection, filling the list from a custom
 * data provider in place of a database query. For an ordinary entity, its properties are parsed
 * from metadata with the list filters applied. The main org field is removed and the rest are
 * sorted by field id unless isSorted is false. For a dynamic form, fields come from the
 * hrcs_dynaformctrl entry rows of that entity. In both branches already-selected fields are
 * skipped, and paging is applied in memory over the remaining rows while the total count is
 * recorded.
 */
package kd.hr.hrcs.formplugin.web.perm;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.FieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class FieldListPlugin extends AbstractListPlugin {

    private static final String BILL_FORM_ID = "hrcs_field_page";

    @Override
    public void initialize() {
        super.initialize();
        // 设置列表的单据表单
        BillList bList = (BillList)this.getControl("billlistap");
        // Rows use the hrcs_field_page layout, which is also the entity type of the rows the
        // provider builds.
        bList.setBillFormId(BILL_FORM_ID);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the standard provider, so getData below supplies all list rows.
        args.setListDataProvider(new ChooseFieldProviderImpl());
    }

    class ChooseFieldProviderImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            IFormView view = FieldListPlugin.this.getView();
            FieldPageCustomQueryService customQuery = new FieldPageCustomQueryService();
            String number = (String)view.getFormShowParameter()
                .getCustomParam("paramEntityName");
            // When the caller omits isDynamicFormType, the type is worked out from the entity
            // number through checkModelType.
            boolean isDynamicFormType = (view.getFormShowParameter()
                .getCustomParam("isDynamicFormType") == null)
                    ? EntityCtrlServiceHelper.checkModelType(number)
                    : (Boolean)view.getFormShowParameter()
                        .getCustomParam("isDynamicFormType");
            String mainOrgField = (String)view.getFormShowParameter()
                .getCustomParam("mainorgfield");
            // 已选择的属性，不再列出
            JSONArray idSetJSON = (JSONArray)view.getFormShowParameter()
                .getCustomParam("paramAllReadySelectedPropertyNameSet");
            // Ids the caller has already selected arrive as a JSON array of strings and are
            // excluded from the rows below.
            Set<String> idSet = Sets.newHashSetWithExpectedSize(16);
            if (idSetJSON != null) {
                for (int idx = 0; idx < idSetJSON.size(); idx++) {
                    idSet.add(idSetJSON.getString(idx));
                }
            }
            // 构建参数：过滤条件
            List<QFilter> filters = this.getQFilters();
            DynamicObjectCollection col = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType(BILL_FORM_ID), null);
            if (!isDynamicFormType) {
                Map<String, Object> formViewCustomParam =
                    view.getFormShowParameter().getCustomParams();
                // 获取实体元数据
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(
                    number);
                // Filters are joined into one condition string. With two filters f1 and f2 it
                // reads "1=1 and f1 and f2", and with none just "1=1".
                StringBuilder filterStr = new StringBuilder("1=1");
                if (filters.size() > 0) {
                    filters.forEach(it -> {
                        filterStr.append(" and ").append(it.toString());
                    });
                }
                // 查询
                List<String> noDBProps = new ArrayList<>(10);
                List<Map<String, String>> propertyMapInEntity = customQuery
                    .parsePropertySub(mainEntityType, null, formViewCustomParam,
                        filterStr.toString(), noDBProps);
                if (propertyMapInEntity.size() > 0) {
                    // 排除主组织字段
                    if (mainOrgField != null) {
                        // Removes the main org field so it cannot be chosen again.
                        propertyMapInEntity = propertyMapInEntity.stream()
                            .filter(it -> !it.get("field_id").equals(mainOrgField))
                            .collect(Collectors.toList());
                    }
                    // 默认按字段标识升序排序
                    Object isSorted = view.getFormShowParameter()
                        .getCustomParam("isSorted");
                    // Sorting is on by default and is turned off only by an explicit false.
                    if (isSorted == null || Boolean.TRUE.equals(isSorted)) {
                        propertyMapInEntity = propertyMapInEntity.stream().
                            sorted(Comparator.comparing(it -> it.get("field_id")))
                            .collect(Collectors.toList());
                    }

                    // index counts only rows that survive the selected-id skip, so paging matches
                    // the visible list. With start 20 and limit 10, rows with index 20 to 29 are
                    // returned.
                    int index = 0;
                    // 添加数据
                    for (Map<String, String> propMap : propertyMapInEntity) {
                        String fieldId = propMap.get("field_id");
                        String fieldNumber = propMap.get("field_name");
                        if (idSet.contains(fieldId)) {
                            continue;
                        }

                        // 字段关联的实体编码
                        String fieldEntNum = propMap.get("field_entityNum");

                        DynamicObject dObj = BusinessDataServiceHelper
                            .newDynamicObject(BILL_FORM_ID);
                        String idStr;
                        // The id joins the parts with "||". It ends with the linked entity number
                        // when there is one, otherwise with "true" or "false" for membership in
                        // noDBProps.
                        if (StringUtils.isNotEmpty(fieldEntNum)) {
                            idStr = fieldId + "||" + fieldNumber + "||" + fieldEntNum;
                        } else {
                            idStr = fieldId + "||" + fieldNumber + "||"
                                + noDBProps.contains(fieldId);
                        }
                        dObj.set("id", idStr);
                        dObj.set("fieldid", fieldId);
                        dObj.set("fieldnumber", fieldNumber);

                        if (index >= start && index < start + limit) {
                            col.add(dObj);
                        }
                        index++;
                    }
                    // The count is the total number of non-skipped rows, not the page size.
                    getQueryResult().setDataCount(index);
                } else {
                    // When no properties are found, an empty collection is returned and neither
                    // the query result's count nor its collection is set.
                    return new DynamicObjectCollection(
                        EntityMetadataCache.getDataEntityType(BILL_FORM_ID), null);
                }
            } else {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
                    "hrcs_dynaformctrl");
                // 获取动态表单元数据
                DynamicObject entity = serviceHelper.queryOne(
                    "entryentity.propkey,entryentity.propname",
                    new QFilter[] {new QFilter("entitytype", "=", number)});
                // With no control record for the entity, the empty collection is returned, again
                // without setting the query result.
                if (ObjectUtils.isEmpty(entity)) {
                    return col;
                }
                DynamicObjectCollection collection = entity
                    .getDynamicObjectCollection("entryentity");

                // 添加动态表单形态字段
                int position = 0;
                for (int index = 0; index < collection.size(); index++) {
                    DynamicObject row = collection.get(index);
                    String propKey = row.getString("propkey");
                    if (idSet.contains(propKey)) {
                        continue;
                    }
                    String propName = row.getString("propname");
                    DynamicObject dObj = BusinessDataServiceHelper
                        .newDynamicObject(BILL_FORM_ID);
                    // Dynamic form ids always end in "false" in the third segment.
                    dObj.set("id", propKey + "||" + propName + "||" + "false");
                    dObj.set("fieldid", propKey);
                    dObj.set("fieldnumber", propName);

                    // Here the paging position counts only entries that were not skipped.
                    if (position >= start && position < start + limit) {
                        col.add(dObj);
                    }
                    position++;
                }
                // The count covers all non-skipped entries, not just the returned page.
                getQueryResult().setDataCount(position);
            }

            // The page is also stored on the query result, so the list and the return value hold
            // the same collection.
            this.getQueryResult().setCollection(col);
            return col;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Only delegates to the parent handler.
        super.filterContainerSearchClick(args);
    }
}
