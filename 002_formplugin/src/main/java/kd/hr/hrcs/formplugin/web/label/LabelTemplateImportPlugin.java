/*
 * Handles the template download button of a label data import page. A click loads the label
 * object's configuration; if any manual entry row is marked as a search field, a modal
 * hrcs_downtemplate form first collects a filter. Otherwise, or once that form returns its QFilter
 * under the "importFilter" callback, the export form hrcs_labelexportperm opens. That form runs
 * LabelTemplateExportTask and returns task info under the "exportUrl" callback. When the task has
 * ended, the URL in the task data is sent to the client as a download.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.LabelObjectServiceHelper;
import kd.hr.hrcs.common.constants.label.LblStrategyConstants;

public class LabelTemplateImportPlugin extends AbstractFormPlugin implements LblStrategyConstants {


    private static final String BTN_TEMPLATE = "btndowntpl";
    /**
     * Used both as the close-callback action id of the export form and as the key of the URL in
     * the task data.
     */
    private static final String ACTION_ID_EXPORT = "exportUrl";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the template button is listened to, so click handles a single key.
        this.addClickListeners(new String[]{BTN_TEMPLATE});
    }

    public void click(EventObject evt) {
        super.click(evt);
        // 获取事件源
        Control source = (Control) evt.getSource();
        String eventKey = source.getKey();
        if (BTN_TEMPLATE.equals(eventKey)) {
            showFilterForm();
        }
    }

    /**
     * Dispatches on the action id. Export results need a map that contains "taskinfo" as a JSON
     * string. Filter results must be non-null and are read as a map from "importFilter" to a
     * QFilter.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if(HRStringUtils.equals(ACTION_ID_EXPORT, actionId)){
            if(returnData instanceof Map){
                Map<String, Object> result = (Map<String, Object>) returnData;
                if(result.containsKey("taskinfo")){
                    String taskInfoStr = (String)result.get("taskinfo");
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    handleTaskInfo(taskInfo);
                }
            }
        }else if(HRStringUtils.equals("importFilter",actionId) && returnData != null){
            Map<String, QFilter> qFilterMap = (Map<String, QFilter>) closedCallBackEvent.getReturnData();
            QFilter qFilter = qFilterMap.get("importFilter");
            showDownTemForm(qFilter);
        }

    }



    /**
     * The download is added only when the task has ended, its data parses to a map, and that map
     * holds a non-empty URL. An unfinished task shows a failure tip instead.
     */
    private void handleTaskInfo(TaskInfo taskInfo) {
        if(taskInfo.isTaskEnd()){

            //任务成功后可进行的操作
            Map<String,String> taskInfoMap = JSONObject.parseObject(taskInfo.getData(), Map.class);

            // Missing or unparsable task data ends the handling silently, with no tip.
            if(Objects.isNull(taskInfoMap)){
                return;
            }

            String exportUrl = taskInfoMap.get(ACTION_ID_EXPORT);

            if(HRStringUtils.isNotEmpty(exportUrl)) {
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                // Pushes a download action to the client with the export URL.
                clientViewProxy.addAction("download", exportUrl);
            }
        }
        else
        {
            this.getView().showTipNotification(ResManager.loadKDString("构建导出URL失败！", "HRMultiEntityExportPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
        }
    }

    private void showFilterForm(){
        // The label object id arrives as a string; a non-numeric value makes parseLong throw.
        Long lblObjId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("labelobject"));
        DynamicObject lblObjConfig = LabelObjectServiceHelper.getLblObjConfig(lblObjId);
        DynamicObjectCollection entry = lblObjConfig.getDynamicObjectCollection("manualentryentity");
        // The filter dialog is needed only when at least one manual entry row is marked as a
        // search field.
        boolean hasSearch = entry.stream().anyMatch(row -> row.getBoolean("manualsearchfield"));
        if(hasSearch){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrcs_downtemplate");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Copies every custom parameter of this page, so the filter form sees the same label
            // object context.
            showParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
            showParameter.setCloseCallBack(new CloseCallBack(this, "importFilter"));
            this.getView().showForm(showParameter);
        }else{
            showDownTemForm(null);
        }

    }


    /**
     * Opens the export form with the label, the label object, a display entity name and the task
     * class it must run. qFilter may be null, in which case no "importFilter" parameter is passed.
     */
    private void showDownTemForm(QFilter qFilter){
        //弹出导出模板页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_labelexportperm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("label", this.getView().getFormShowParameter().getCustomParam("label"));
        showParameter.setCustomParam("labelobject", this.getView().getFormShowParameter().getCustomParam("labelobject"));
        showParameter.getCustomParams().put("entityname", ResManager.loadKDString("打标数据模板", "PermRoleInitTemplatePlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
        showParameter.getCustomParams().put("taskClassName", "kd.hr.hrcs.formplugin.web.label.task.LabelTemplateExportTask");

        if (qFilter != null) {
            // The filter travels as its serialized string form, since custom parameters are passed
            // along as plain values.
            showParameter.setCustomParam("importFilter", qFilter.toSerializedString());
        }
        showParameter.setCustomParam("labelObjFilter", this.getView().getFormShowParameter().getCustomParam("labelObjFilter"));
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_EXPORT));
        this.getView().showForm(showParameter);
    }

}
