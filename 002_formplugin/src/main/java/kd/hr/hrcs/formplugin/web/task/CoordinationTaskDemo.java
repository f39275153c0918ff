/*
 * Implements the coordination-task steps for rows of the hrcs_taskdemo entity. Every step except
 * validation finds the task by the request's "taskId" in the "tasks" array and saves it back.
 * updateTaskStatus stores the updated row under "currentTask" in the shared request map, and
 * saveLog reads it from there. saveLog therefore records status and dates only when
 * updateTaskStatus ran earlier on the same map.
 */
package kd.hr.hrcs.formplugin.web.task;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.message.coordination.CoordinationTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CoordinationTaskDemo extends CoordinationTask {


    /**
     * Accepts every request; no business check is applied.
     */
    @Override
    protected boolean validateBusiness(Map<String, Object> requestMap) {
        return true;
    }

    @Override
    protected void updateTaskStatus(Map<String, Object> requestMap) {
        // Expects the task array under "tasks", for example the rows loaded by getTasksByBatchNo.
        DynamicObject[] tasksByBatchNo = (DynamicObject[]) requestMap.get("tasks");
        Object taskId = requestMap.get("taskId");
        DynamicObject cur = null;
        Date date = new Date();
        for (DynamicObject dynamicObject : tasksByBatchNo) {
            // getLong yields a boxed Long here, so a row matches only when "taskId" is a Long of
            // the same value; an Integer or String id never matches.
            if(Objects.equals(dynamicObject.getLong("id"),taskId)){
                String testStatus = (String) requestMap.get("testStatus");
                // A "D" or "F" in "testStatus" is copied as is; any other value, null included,
                // sets status "E".
                if("D".equals(testStatus)){
                    dynamicObject.set("taskstatus","D");
                }else if("F".equals(testStatus)){
                    dynamicObject.set("taskstatus","F");
                }else{
                    dynamicObject.set("taskstatus","E");
                }
                // The same timestamp is used for every matching row.
                dynamicObject.set("enddate",date);
                cur = dynamicObject;
            }
        }
        // Published for saveLog, which builds the log entry from this row.
        requestMap.put("currentTask",cur);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_taskdemo");
        serviceHelper.saveOne(cur);
    }


    @Override
    protected void doBusiness(Map<String, Object> requestMap) {
        DynamicObject[] tasksByBatchNo = (DynamicObject[]) requestMap.get("tasks");
        Object taskId = requestMap.get("taskId");
        DynamicObject cur = null;
        for (DynamicObject dynamicObject : tasksByBatchNo) {
            if(Objects.equals(dynamicObject.getLong("id"),taskId)){
                // Starting a task stamps its start time and sets status "C"; unlike
                // updateTaskStatus it does not store "currentTask".
                dynamicObject.set("startdate",new Date());
                dynamicObject.set("taskstatus","C");
                cur = dynamicObject;
            }
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_taskdemo");
        serviceHelper.saveOne(cur);
    }

    @Override
    protected DynamicObject[] getTasksByBatchNo(String batchNo) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_taskdemo");
        // Loads every task whose batchNo equals the argument, with only the listed fields filled.
        return serviceHelper.query("id,number,name,batchno,bizappid,bizcloud,businesstag,parent,taskstatus,startdate,enddate,content",new QFilter[]{new QFilter("batchNo","=",batchNo)});
    }

    @Override
    protected void saveLog(Map<String, Object> requestMap) {
        Object taskId  = requestMap.get("taskId");
        DynamicObject currentTask = (DynamicObject) requestMap.get("currentTask");
        HRBaseServiceHelper serviceHelper2 = new HRBaseServiceHelper("hrcs_tasklogdemo");
        DynamicObject log = serviceHelper2.generateEmptyDynamicObject();
        log.set("task",taskId);
        // Status and dates are copied only when updateTaskStatus stored a row; otherwise the log
        // holds just the task id and fixed values.
        if(currentTask !=null) {
            log.set("taskstatus", currentTask.getString("taskstatus"));
            log.set("startdate", currentTask.getDate("startdate"));
            log.set("enddate", currentTask.getDate("enddate"));
        }
        log.set("exectype","B");
        log.set("creator",RequestContext.get().getCurrUserId());
        log.set("description","test");
        serviceHelper2.saveOne(log);
    }
}
