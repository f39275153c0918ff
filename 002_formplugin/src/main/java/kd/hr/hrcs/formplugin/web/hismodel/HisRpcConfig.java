/*
 * Edit-form plugin that narrows the pickers for business-app and entity fields and fills two
 * entity entries from a multi-select list. registerListener attaches this plugin to four basedata
 * controls, so beforeF7Select runs for them. App fields are limited to the HR common clouds, and
 * taskbizapp also drops apps already used by other hrcs_taskconfig records. Entity pickers receive
 * the chosen task apps as a custom parameter. The addentity and exclnewentry operations open a
 * modal tree list of hbp_entityobject tagged with an action id, and closedCallBack uses that id to
 * append one row per selected record to entryentity or excludeentryentity.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

@ExcludeFromJacocoGeneratedReport
public class HisRpcConfig extends HRDataBaseEdit implements BeforeF7SelectListener{

    /**
     * 业务应用
     */
    private static final String BIZ_APP = "bizapp";

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        List<QFilter> listFilters = Lists.newArrayList();
        List<QFilter> treeFilters = Lists.newArrayList();
        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (HRStringUtils.equals(fieldKey, HisRpcConfig.BIZ_APP) || HRStringUtils.equals(fieldKey, "taskbizapp")) {
            // When no common cloud ids come back, no cloud filter is added and the app list is not
            // limited by cloud.
            Set<String> allHRCommonCloudIds = HRCloudServiceHelper.getAllHRCommonCloudIds();
            if (!allHRCommonCloudIds.isEmpty()) {
                listFilters.add(new QFilter("bizcloud", "in", allHRCommonCloudIds));
            }

            // 操作任务数据源适用业务应用时，剔除别的任务使用过的业务应用
            // 注：适用业务应用字段为多选基础资料控件
            if (HRStringUtils.equals(fieldKey, "taskbizapp")) {
                // The current record's id is passed so that its own apps stay selectable; only
                // apps held by other task configurations are excluded.
                Set<String> excludedAppSet = this.getExcludedAppSet((Long)this.getModel().getValue("id"));
                listFilters.add(new QFilter("id", "not in", excludedAppSet));
            }
        } else if (HRStringUtils.equals(fieldKey, "entity") || HRStringUtils.equals(fieldKey, "excludeentity")) {
            // Entity pickers are restricted through a custom parameter carrying app ids rather
            // than through a QFilter.
            this.setEntityFilter(showParameter);
        }

        // Filters are set on the show parameter only when at least one was built.
        if (!listFilters.isEmpty()) {
            showParameter.getListFilterParameter().setQFilters(listFilters);
        }
        if (!treeFilters.isEmpty()) {
            showParameter.getTreeFilterParameter().setQFilters(treeFilters);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering here is what makes beforeF7Select fire for the bizapp, taskbizapp, entity
        // and excludeentity controls.
        BasedataEdit bizAppEdit = this.getView().getControl(BIZ_APP);
        bizAppEdit.addBeforeF7SelectListener(this);
        BasedataEdit taskBizAppEdit = this.getView().getControl("taskbizapp");
        taskBizAppEdit.addBeforeF7SelectListener(this);
        BasedataEdit entityEdit = this.getView().getControl("entity");
        entityEdit.addBeforeF7SelectListener(this);
        BasedataEdit entityEdit2 = this.getView().getControl("excludeentity");
        entityEdit2.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        if ("addentity".equals(formOperate.getOperateKey())) {
            // The action id passed here comes back in closedCallBack, so its spelling and casing
            // must match the strings tested there.
            ListShowParameter showParameter = this.getEntityShowParameter("addEntity");
            this.getView().showForm(showParameter);
        } else if ("exclnewentry".equals(formOperate.getOperateKey())) {
            ListShowParameter showParameter = this.getEntityShowParameter("exclNewEntry");
            this.getView().showForm(showParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // Each action id is paired with the entry and the entity field it fills; a null returnData
        // (no selection) adds no rows.
        if (HRStringUtils.equals(actionId, "addEntity")) {
            this.newEntryRow("entryentity", "entity", returnData);
        } else if (HRStringUtils.equals(actionId, "exclNewEntry")) {
            this.newEntryRow("excludeentryentity", "excludeentity", returnData);
        }
    }

    /**
     * Collects the id of every app in the multi-select taskbizapp field (each element wraps the
     * app under fbasedataid) and passes them as the "bizappids" custom parameter in JSON. For two
     * chosen apps with ids "1" and "2" the parameter is ["1","2"]; with none chosen it is set to
     * null.
     */
    private void setEntityFilter(ListShowParameter showParameter) {
        // 任务数据源适用的业务应用
        DynamicObjectCollection taskBizApp = (DynamicObjectCollection)this.getModel().getValue("taskbizapp");
        List<String> appIdList = Lists.newArrayListWithExpectedSize(taskBizApp.size());
        for (DynamicObject app : taskBizApp){
            String id = app.getDynamicObject("fbasedataid").getString("id");
            appIdList.add(id);
        }

        showParameter.setCustomParam("bizappids", appIdList.isEmpty() ? null : SerializationUtils.toJsonString(appIdList));
    }

    private ListShowParameter getEntityShowParameter(String actionId){
        ListShowParameter showParameter = new ListShowParameter();
        // Opens the tree-list form over hbp_entityobject as a modal lookup, 960 by 580, with
        // multiple selection allowed.
        showParameter.setFormId("bos_treelistf7");
        showParameter.setBillFormId("hbp_entityobject");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setLookUp(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setMultiSelect(true);

        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        showParameter.setCloseCallBack(closeCallBack);

        // Applies the same task-app restriction as the entity F7 pickers.
        this.setEntityFilter(showParameter);

        return showParameter;
    }

    /**
     * Gathers the primary keys of the selected rows, loads all matching hbp_entityobject records
     * in a single query, and indexes them by id. It then walks the selection in order and appends
     * one entry row per selected key, with the entity field set to the loaded record.
     */
    private void newEntryRow(String entryNumber, String entityFieldKey, Object returnData){
        if (returnData != null){
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection)returnData;
            List<Object> idList = Lists.newArrayListWithExpectedSize(selectedRowCol.size());
            selectedRowCol.forEach(row -> idList.add(row.getPrimaryKeyValue()));

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbp_entityobject");
            DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", idList)});
            // Keys come from an "in" query on id, so each id occurs once and toMap meets no
            // duplicate keys.
            Map<Object, DynamicObject> entityMap = Arrays.stream(results)
                    .collect(Collectors.toMap(result -> result.get("id"), result -> result));

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryNumber);
            selectedRowCol.forEach(row -> {
                DynamicObject dynamicObject = new DynamicObject(entryEntity.getDynamicObjectType());
                dynamicObject.set(entityFieldKey, entityMap.get(row.getPrimaryKeyValue()));
                this.getModel().createNewEntryRow(entryNumber, dynamicObject);
            });
        }
    }

    /**
     * Loads every task configuration except the one with the given id and unions the app ids from
     * their taskbizapp collections. For example, editing record 10 while record 11 holds apps 1
     * and 2 and record 12 holds apps 2 and 3 gives {1, 2, 3}; the set drops the repeated 2.
     */
    private Set<String> getExcludedAppSet(long id){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_taskconfig");
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "!=", id)});

        Set<String> excludeAppIdList = Sets.newHashSetWithExpectedSize(results.length);
        for (DynamicObject result : results){
            DynamicObjectCollection taskBizApps = result.getDynamicObjectCollection("taskbizapp");
            for (DynamicObject taskBizApp : taskBizApps){
                // Reads the nested basedata id through the fbasedataid path of the multi-select
                // element.
                String appId = taskBizApp.getString("fbasedataid.id");
                excludeAppIdList.add(appId);
            }
        }
        return excludeAppIdList;
    }
}
