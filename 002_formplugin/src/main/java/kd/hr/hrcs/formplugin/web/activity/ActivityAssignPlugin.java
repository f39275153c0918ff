/*
 * Drives a dialog that reassigns a to-do activity instance to the users picked in its handlers
 * field. Clicking confirm with an empty selection shows a notification and writes an operate-log
 * entry; otherwise it shows an OK/Cancel prompt whose callback runs confirm(). confirm() reads the
 * instance ID from the parent view's page cache, notes the prior task status, and calls
 * assignHandlers to save the new handlers, the status and an assignment record. On success it logs
 * a 10 to 20 status change, updates participants when the flow parameter asks for it, then closes
 * and refreshes the parent.
 */
package kd.hr.hrcs.formplugin.web.activity;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityNodeLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;
import kd.hr.hrcs.common.constants.activity.ActivityConstants;

/**
 * 待办任务分配页面插件
 */
public class ActivityAssignPlugin extends AbstractFormPlugin {
    /**
     * 待办任务实体
     */
    private static final String ENTITYNAME_INS = "hrcs_activityins";
    /**
     * Multi-select field on both this form and hrcs_activityins; each row's fbasedataid_id is a
     * user ID.
     */
    private static final String HANDLERS ="handlers";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() never receives events from the confirm button.
        this.addClickListeners("confirm");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only Button sources are handled, and among them only the one keyed confirm.
        if(evt.getSource() instanceof Button){
            String key = ((Button) evt.getSource()).getKey();
            if ("confirm".equals(key)) {
                DynamicObjectCollection collection = (DynamicObjectCollection)getModel().getValue(HANDLERS);
                // An empty selection never reaches the prompt, so this path never calls
                // assignHandlers with an empty user list.
                if(!collection.isEmpty()){
                    // The callback ID confirmActionId is what confirmCallBack matches before it
                    // calls confirm().
                    getView().showConfirm(ResManager.loadKDString("是否将任务分配给当前选中人员?", "ActivityAssignPlugin_1", "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmActionId"));
                } else {
                    String description = ResManager.loadKDString("请至少选择一个处理人", "ActivityAssignPlugin_2", "hrmp-hrcs-formplugin", new Object[0]);
                    String operationName = ResManager.loadKDString("分配处理人", "ActivityAssignPlugin_0", "hrmp-hrcs-formplugin", new Object[0]);
                    getView().showErrorNotification(description);
                    // 记录操作日志
                    OperateLogService.commonWriteLog(operationName, description, ENTITYNAME_INS, "15NPDX" + "/GJFOO");
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("confirmActionId".equals(callBackId)) {
            // Only a Yes result proceeds; any other result leaves the instance untouched and the
            // dialog open.
            if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
                confirm();
            }
        }
    }

    public void confirm(){
        // The parent must have stored the instance ID under actInsToAssign before opening this
        // dialog. A missing entry makes Long.valueOf throw NumberFormatException.
        Long actInsId = Long.valueOf(this.getView().getParentView().getPageCache().get("actInsToAssign"));
        DynamicObjectCollection userColl = (DynamicObjectCollection)getModel().getValue(HANDLERS);
        // Rows map to user IDs in selection order, and any duplicates are kept.
        List<Long> usrList = userColl.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toList());
        //将当前待办参与者改为已选处理人
        //分配前获取当前任务状态，分配后状态为待处理则为任务流转
        DynamicObject actInsInfo = ActivityInsServiceHelper.getActivityInsById("", actInsId);
        // Stays empty when the instance is not found, which later rules out the node-log entry.
        String preStatus = "";
        if (actInsInfo != null){
            preStatus = actInsInfo.getString("taskstatus");
        }
        // Returns the failed instance save result if that save failed, otherwise the result of
        // saving the assignment record.
        OperationResult operationResultSave = assignHandlers(actInsId,usrList);
        if (!operationResultSave.isSuccess()) {
            StringBuilder message = new StringBuilder();
            // Every error and validation message is joined with no separator into the detail text.
            operationResultSave.getAllErrorOrValidateInfo().forEach((row) -> {
                message.append(row.getMessage());
            });
            String description = ResManager.loadKDString("分配遇到了一点小问题", "ActivityAssignPlugin_3", "hrmp-hrcs-formplugin", new Object[0]);
            this.getView().showMessage(description, message.toString(), MessageTypes.Default);
            String operationName = ResManager.loadKDString("分配处理人", "ActivityAssignPlugin_0", "hrmp-hrcs-formplugin", new Object[0]);
            OperateLogService.commonWriteLog(operationName, description, ENTITYNAME_INS, "15NPDX" + "/GJFOO");
        } else {
            Integer flowParam = ActivityInsServiceHelper.getFlowParam(actInsId);
            //分配任务处理人后
            //活动实例状态为待处理，再记录节点待办流转历史
            DynamicObject afterActInsInfo = ActivityInsServiceHelper.getActivityInsById("", actInsId);
            // The instance is re-read after saving, and a log row is written only for the 10 to 20
            // change. For example, prior status 10 with saved status 20 logs an ASSIGN event by
            // the current user for the instance's process and node. A prior status of 20 writes
            // nothing.
            if ("10".equals(preStatus) && afterActInsInfo != null){
                if ("20".equals(afterActInsInfo.getString("taskstatus"))){
                    ActivityNodeLogServiceHelper.save("10", "20",
                            WorkflowEventEnum.ASSIGN.name(),
                            RequestContext.get().getCurrUserId(),
                            afterActInsInfo.getLong("wfprocessinsid"),afterActInsInfo.getString("wfnode"));
                }
            }
            // Participants are replaced with the same user list only when the flow parameter
            // equals FLOW_BY_HANDLE; otherwise only the handlers field changes.
            if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam)==0){
                //如果为选择处理人流转，则要更新待办参与人
                ActivityInsServiceHelper.updateParticipant(actInsId, usrList);
            }
            // The parent's refresh operation runs after the close so that it shows the new status
            // and handlers.
            getView().close();
            getView().getParentView().invokeOperation("refresh");
        }
    }

    /**
     * Replaces the whole handler set and forces the status to "20" whatever its previous value. It
     * then saves the instance and, under its own entity, a new hrcs_actassignrec record.
     */
    private OperationResult assignHandlers(Long actInsId, List<Long> usrList) {
        //更新待办任务状态为待处理的同时将处理人（人员）集合更新
        DynamicObject actInsInfo = BusinessDataServiceHelper.loadSingle(ENTITYNAME_INS,
                "biznum,taskstatus,handlers",
                new QFilter[]{new QFilter("id", "=", actInsId)});
        // Used here only to build empty bos_user objects that serve as references carrying just an
        // ID.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
        //保存两张表：待办任务、待办任务人员分配记录
        actInsInfo.set("taskstatus", "20");
        DynamicObjectCollection dyColl=actInsInfo.getDynamicObjectCollection(HANDLERS);
        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
        // Clearing first means earlier handlers are dropped rather than merged; a user who was
        // already assigned is simply added again as a new row.
        dyColl.clear();
        for (Long aLong : usrList) {
            // Each row is created from the collection's own row type so it matches the handlers
            // field structure. Its fbasedataid holds a stub user with only the ID set.
            DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
            DynamicObject handlerUsers = hrBaseServiceHelper.generateEmptyDynamicObject("bos_user");
            handlerUsers.set("id", aLong);
            mulBasedataDy.set("fbasedataid", handlerUsers);
            dyColl.add(mulBasedataDy);
        }
        //记录待办任务分配记录
        DynamicObject actAssignRec = BusinessDataServiceHelper.newDynamicObject("hrcs_actassignrec");
        actAssignRec.set("assigntype", "ASSIGN");
        actAssignRec.set("creator", RequestContext.get().getCurrUserId());
        actAssignRec.set("createtime", TimeServiceHelper.now());
        actAssignRec.set("activityins", actInsId);
        // Copies this form's description value into the record, and that value may be empty.
        actAssignRec.set("description", getModel().getValue("description"));
        // The instance is saved under hrcs_activityins, then the record under its own entity.
        // The first failure comes back in the returned OperationResult.
        OperationResult insResult = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                new DynamicObject[]{actInsInfo},OperateOption.create());
        // Returning here means no assignment record is saved for an instance that failed to save.
        if (!insResult.isSuccess()) {
            return insResult;
        }
        return OperationServiceHelper.executeOperate("save", "hrcs_actassignrec",
                new DynamicObject[]{actAssignRec},OperateOption.create());
    }
}
