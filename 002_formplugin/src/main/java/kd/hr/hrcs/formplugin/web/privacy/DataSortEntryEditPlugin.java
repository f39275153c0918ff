/*
 * Lets the user edit one classification entry (name, description and filter condition) of a rows
 * list passed in by the opening form, and hands the edited values back to that form. The parent
 * sends the serialized rows as "entryentity", the edited row's position as "index" and the target
 * entity as "entityNum". afterCreateNewData copies the chosen row into the model and stores its
 * condition as a custom param. afterBindData then loads that condition into the filter grid. On
 * "add", beforeDoOperation rejects a name or condition that repeats another row, and
 * afterDoOperation returns the values to the parent and closes.
 */
package kd.hr.hrcs.formplugin.web.privacy;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.EntityOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * 数据分类条目-编辑页面插件
 */
@ExcludeFromJacocoGeneratedReport
public class DataSortEntryEditPlugin extends HRDataBaseEdit {

    /**
     * Key of the FilterGrid control where the classification condition is edited; both the
     * validation and the return step read its state.
     */
    private static final String CONDITION_PANEL = "filtergridap";
    private static final String DESCRIPTION = "description";
    private static final String ADD = "add";

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // JSON of every classification row held by the parent, deserialized by fromString into
        // entry rows.
        String entryentity = (String) formShowParameter.getCustomParam("entryentity");
        List<Object> entry = fromString(entryentity);
        // Position of the row being edited, as a string; it is empty or absent when a new row is
        // being added, so nothing is prefilled.
        String rowIndex = (String) formShowParameter.getCustomParam("index");
        if (!entry.isEmpty() && !StringUtils.isEmpty(rowIndex)) {
            DynamicObject row = (DynamicObject) entry.get(Integer.parseInt(rowIndex));
            this.getModel().setValue("name", row.get("entryname"));
            this.getModel().setValue(DESCRIPTION, row.get("entrydescription"));
            // The saved condition is stored as a custom param rather than in the model, so that
            // afterBindData can find it and load it into the filter grid.
            formShowParameter.setCustomParam("condition", row.getString("condition"));
        }
        // The index goes into the model, even when empty, so that afterDoOperation can return it
        // to the parent with the other values.
        this.getModel().setValue("index", rowIndex);
    }

    @Override
    public void afterBindData(EventObject ex) {
        super.afterBindData(ex);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityNum = (String) formShowParameter.getCustomParam("entityNum");
        String condition = (String) formShowParameter.getCustomParam("condition");
        // Without an entity number the grid is left unconfigured; see refreshFilterGrid.
        this.refreshFilterGrid(entityNum, condition);
    }

    /**
     * 校验分类名称及分类条件是否与其他分类重复。
     *
     * @param args 当前事件执行参数。
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        EntityOperate entityOperate = (EntityOperate) args.getSource();
        if (ADD.equals(entityOperate.getOperateKey())) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            List<Object> entry = this.fromString((String) formShowParameter.getCustomParam("entryentity"));
            String rowIndex = (String) formShowParameter.getCustomParam("index");
            FilterGrid filterGrid = (FilterGrid) this.getControl(CONDITION_PANEL);
            FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
            boolean isFcEmpty = fc == null || CollectionUtils.isEmpty(fc.getFilterRow());
            // Each row is checked against the form's values except the row being edited. For
            // example, when editing index "1" of three rows, only rows 0 and 2 can cause a
            // rejection.
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject row = (DynamicObject) entry.get(i);
                boolean isCurrent = Objects.equals(String.valueOf(i), rowIndex);
                ILocaleString value = (ILocaleString) getModel().getValue("name");
                // Names are compared after trimming, so "Sales " and "Sales" count as the same
                // name.
                if (Objects.equals(row.getString("entryname").trim(), value.getLocaleValue().trim()) && !isCurrent) {
                    getView().showErrorNotification(ResManager.loadKDString("分类名称已存在，请重新填写", "DataSortEntryEditPlugin_0", "hrmp-hrcs-formplugin"));
                    args.setCancel(true);
                    return;
                }
                String condition = row.getString("condition");
                // A stored condition only clashes when the current grid also has rows and isEquals
                // finds the two conditions the same.
                if (!StringUtils.isEmpty(condition)) {
                    FilterCondition oldFc = SerializationUtils.fromJsonString(condition, FilterCondition.class);
                    if (!isFcEmpty && this.isEquals(oldFc, fc) && !isCurrent) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("当前设置的分类条件与“%s”相同，请检查后重新设置", "DataSortEntryEditPlugin_1", "hrmp-hrcs-formplugin",
                                        row.getString("entryname")));
                        args.setCancel(true);
                        return;
                    }
                } else if (StringUtils.isEmpty(condition) && isFcEmpty && !isCurrent) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("当前设置的分类条件与“%s”相同，请检查后重新设置", "DataSortEntryEditPlugin_1", "hrmp-hrcs-formplugin",
                                    row.getString("entryname")));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (ADD.equals(args.getOperateKey())) {
            if (args.getOperationResult().isSuccess()) {
                Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
                returnData.put("name", this.getModel().getValue("name"));
                returnData.put(DESCRIPTION, this.getModel().getValue(DESCRIPTION));
                returnData.put("index", this.getModel().getValue("index"));
                FilterGrid filterGrid = (FilterGrid) this.getControl(CONDITION_PANEL);
                FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
                // The "condition" key is put in only when the grid has at least one row, so the
                // parent gets no condition for an empty grid.
                if (fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
                    String condition = SerializationUtils.toJsonString(fc);
                    returnData.put("condition", condition);
                }

                String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNum");
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                FilterBuilder filterBuilder = new FilterBuilder(entityType, fc);
                // The grid condition is built against the metadata of the entity named by
                // "entityNum". If building throws, the method returns early, so the form stays
                // open and nothing is returned to the parent.
                try {
                    filterBuilder.buildFilter();
                } catch (Exception e) {
                    return;
                }

                filterBuilder.getQFilter();
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    /**
     * Fills the filter grid with the filterable columns of the given entity, minus those removed
     * by HRPermCommonUtil.removeExtraColumn, and, when given, the condition JSON. updateView then
     * sends the changed grid to the client.
     */
    private void refreshFilterGrid(String entityNum, String condition) {
        if (HRStringUtils.isEmpty(entityNum)) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        List<Map<String, Object>> filterColumns = EntityTypeUtil.getInstance().getFilterColumns(entityType);
        HRPermCommonUtil.removeExtraColumn(filterColumns, entityType);
        FilterGrid filterGrid = (FilterGrid) this.getControl(CONDITION_PANEL);
        filterGrid.setEntityNumber(entityNum);
        filterGrid.setFilterColumns(filterColumns);
        if (HRStringUtils.isNotEmpty(condition)) {
            FilterCondition fc = SerializationUtils.fromJsonString(condition, FilterCondition.class);
            filterGrid.SetValue(fc);
        }
        this.getView().updateView(CONDITION_PANEL);
    }

    /**
     * Deserializes the parent's row JSON using the row type of the "entryentity" entry on
     * "hrcs_dataroleconfig". An empty row from that entity supplies the type to map the JSON onto.
     */
    private List<Object> fromString(String content) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dataroleconfig");
        DynamicObject dynamicObject = serviceHelper.generateEmptyEntryDynamicObject("entryentity");
        return Arrays.asList(DynamicObjectSerializeUtil.deserialize(content, dynamicObject.getDynamicObjectType()));
    }


    /**
     * 校验字段值，字段名称，逻辑，左右括号都相同则条件相同
     *
     * @return true、条件相同；false、条件不同
     */
    private boolean isEquals(FilterCondition oldFc, FilterCondition newFc) {
        // Counts matches between the rows of the two conditions. When the row counts differ, the
        // count stays zero, so the result is false whenever the new condition has rows. Otherwise,
        // each new row that matches an old row on isAllFieldEquals, with value lists of equal size
        // and the old list containing every new value, adds one. The value order does not matter.
        // The conditions are equal when the count reaches the new row count. Example: old rows A
        // and B, new rows B and A, each matching once, give a count of 2, which equals 2, so the
        // result is true.
        List<SimpleFilterRow> oldFilterRow = oldFc.getFilterRow();
        List<SimpleFilterRow> newFilterRow = newFc.getFilterRow();
        int sampleCount = 0;
        if (oldFilterRow.size() == newFilterRow.size()) {
            for (SimpleFilterRow oldRow : oldFilterRow) {
                List<FilterValue> oldFilterValueList = oldRow.getValue();
                List<Object> oldValueList = oldFilterValueList.stream().map(FilterValue::getValue).collect(Collectors.toList());
                for (SimpleFilterRow newRow : newFilterRow) {
                    if (this.isAllFieldEquals(oldRow, newRow)) {
                        List<Object> newValueList = newRow.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
                        if (oldValueList.size() == newValueList.size() && oldValueList.containsAll(newValueList)) {
                            sampleCount++;
                        }
                    }
                }
            }
        }
        return sampleCount == newFilterRow.size();
    }


    /**
     * Compares the row attributes other than the values: the field, the compare operator, the
     * and/or logic and both brackets.
     */
    private boolean isAllFieldEquals(SimpleFilterRow oldRow, SimpleFilterRow newRow) {
        return Objects.equals(oldRow.getFieldName(), newRow.getFieldName())
                && Objects.equals(oldRow.getCompareType(), newRow.getCompareType())
                && Objects.equals(oldRow.getLogic(), newRow.getLogic())
                && Objects.equals(oldRow.getLeftBracket(), newRow.getLeftBracket())
                && Objects.equals(oldRow.getRightBracket(), newRow.getRightBracket());
    }
}
