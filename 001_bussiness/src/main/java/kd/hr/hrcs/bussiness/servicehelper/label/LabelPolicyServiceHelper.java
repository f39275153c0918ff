/*
 * Reads and updates label strategies (hrcs_lblstrategy) and their tasks (hrcs_labelpolicytask),
 * along with the join entities, entity relations and parameters of a label object. Task updates
 * find a task by policy id and task number, change its fields and save it back. The status, total
 * and progress updates are static synchronized, so in-process callers take turns on the class lock
 * for the whole read-modify-write. listParamByPolicyId first loads the policy to learn its label
 * and label object.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 标签策略及策略任务的数据服务
 */
public class LabelPolicyServiceHelper {

    private static final HRBaseServiceHelper POLICY_HELPER = new HRBaseServiceHelper("hrcs_lblstrategy");
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("hrcs_labelpolicytask");

    private LabelPolicyServiceHelper() {
    }

    /**
     * 标签策略（完整数据，可更新后保存）
     */
    public static DynamicObject getPolicyDy(Long policyId) {
        return POLICY_HELPER.loadDynamicObject(new QFilter("id", "=", policyId));
    }

    public static DynamicObject[] listNeedClearEsPolicyTask(QFilter[] filters) {
        return TASK_HELPER.query("id,number,labelpolicy,esstatus", filters);
    }

    /**
     * 任务的索引已清理
     */
    public static void updateEsStatusPolicyTask(DynamicObject policyTask) {
        // Reloads the full task by id rather than updating the passed object, which from
        // listNeedClearEsPolicyTask holds only four fields. esstatus "1" then marks its index as
        // cleared.
        DynamicObject task = TASK_HELPER.loadDynamicObject(new QFilter("id", "=", policyTask.getLong("id")));
        task.set("esstatus", "1");
        TASK_HELPER.updateOne(task);
    }

    private static DynamicObject getPolicyTask(Long policyId, String taskNumber) {
        return TASK_HELPER.loadDynamicObject(new QFilter("labelpolicy", "=", policyId).and(new QFilter("number", "=", taskNumber)));
    }

    /**
     * 更新任务状态及信息
     */
    public static synchronized void updatePolicyTask(Long policyId, String taskNumber, String status, String message) {
        DynamicObject task = getPolicyTask(policyId, taskNumber);
        // An unknown pair of policy id and task number is ignored without error, here and in the
        // two methods below.
        if (task == null) {
            return;
        }
        task.set("taskstatus", status);
        task.set("taskmessage", message);
        task.set("modifytime", new Date());
        TASK_HELPER.updateOne(task);
    }

    public static synchronized void updatePolicyTaskTotalQuantity(Long policyId, String taskNumber, int totalQuantity) {
        DynamicObject task = getPolicyTask(policyId, taskNumber);
        if (task == null) {
            return;
        }
        task.set("totalquantity", totalQuantity);
        TASK_HELPER.updateOne(task);
    }

    /**
     * 累加已处理数量和结果数量（各线程并发调用）
     */
    public static synchronized void addPolicyTaskQuantity(Long policyId, String taskNumber, int quantity, int resultQuantity) {
        DynamicObject task = getPolicyTask(policyId, taskNumber);
        if (task == null) {
            return;
        }
        // Adds to the stored counts: with 100 stored and a quantity of 20, 120 is saved. Because
        // the read and the write both happen under the class lock, two concurrent calls of 20 in
        // this process leave 140, not 120.
        task.set("quantity", task.getInt("quantity") + quantity);
        task.set("resultquantity", task.getInt("resultquantity") + resultQuantity);
        TASK_HELPER.updateOne(task);
    }

    /**
     * 手动任务的任务号
     */
    public static String geneTaskNumber() {
        // Seventeen digits from year to millisecond; two calls in the same millisecond get the
        // same number.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * 标签对象的主实体
     */
    public static DynamicObject getEntryByObjectId(Long objectId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_lbljoinentity");
        // Only the label object's join entity of type "main" is requested, as a single record.
        return helper.queryOne("id,index,entitynumber,entityalias,type,labelobject,ismainbo",
                new QFilter[]{new QFilter("labelobject.id", "=", objectId), new QFilter("type", "=", "main")});
    }

    public static DynamicObject[] getEntityRelation(Long objectId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_lblentityrelation");
        return helper.query("id,entityid,jointype,joinentityid,labelobject,relationtype,displayname,joinconditions",
                new QFilter[]{new QFilter("labelobject.id", "=", objectId)});
    }

    /**
     * 策略的标签和标签对象所用的参数（param 为标签对象字段）
     */
    public static DynamicObject[] listParamByPolicyId(Long policyId) {
        // The policy must exist, because its label id and label object id form the parameter
        // filter below.
        DynamicObject policy = getPolicyDy(policyId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_labelparam");
        return helper.query("id,label,labelobject,param,param.fieldpath,param.fieldalias,param.valuetype,param.complextype",
                new QFilter[]{new QFilter("label.id", "=", policy.getLong("label.id")),
                        new QFilter("labelobject.id", "=", policy.getLong("labelobject.id"))});
    }
}
