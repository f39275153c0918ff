/*
 * Confirmation form that lists each app, business object and permission item about to be
 * synchronized, with the roles that use it, and then runs the sync as a background job.
 * afterCreateNewData builds the rows from the roleInfo form parameter through the inherited
 * initRolePermInfo and stores the row count in the permission cache. When OK is pressed, the
 * inherited startJob reads that count back through getPermCount. When the job form closes,
 * closedCallBack logs the operation and shows the counts the task returned, and confirmCallBack
 * closes this form if that dialog returns Cancel.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.dimension.PermRtSyncService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;

/**
 * 同步角色提交编辑功能
 */
@ExcludeFromJacocoGeneratedReport
public class PermRelateSyncEdit extends SyncEdit {
    /**
     * Number of grid rows built in afterCreateNewData, one per distinct app|object|permission-item
     * key; startJob reaches it only through the cache, not through this field.
     */
    private int permCount;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // OK is wired as a click listener and handled in click; cancel is registered for item
        // clicks and has no branch in this class.
        Button btnOk = this.getControl("btnok");
        btnOk.addClickListener(this);
        Button cancel = this.getControl("btncancel");
        cancel.addItemClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only OK triggers the sync; the base startJob takes roleInfo, roleCount and selRow from
        // the form parameters and permCount from getPermCount.
        if ("btnok".equals(key)) {
            this.startJob();
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Reacts only to the result dialog raised in closedCallBack, and closes the form when that
        // dialog answers Cancel; any other answer leaves it open.
        if (actionId.equals("syncRoleBtn")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            this.getView().close();
        }

    }

    @Override
    public int getPermCount() {
        // Reads the value that afterCreateNewData cached under the same type and key; an absent or
        // empty entry gives 0, and a non-numeric entry makes parseInt throw NumberFormatException.
        String cacheType = HRPermCacheMgr.getType4RoleDimValue();
        String cacheKey = "hrcs_syncroleperm";
        String cache = HRPermCacheMgr.getCache(cacheType, cacheKey);
        if (HRStringUtils.isEmpty(cache)) {
            return 0;
        }
        return Integer.parseInt(cache);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "permSyncTask")) {
            Map<String, Object> result = (Map) closedCallBackEvent.getReturnData();
            // Null return data means the job form closed without a result, so nothing is logged or
            // shown.
            if (result == null) {
                return;
            }
            String sycRoleName = ResManager.loadKDString("同步角色", "PermRelateSyncEdit_02", "hrmp-hrcs-formplugin", new Object[0]);
            String sycOpt = ResManager.loadKDString("同步角色操作执行成功", "PermRelateSyncEdit_03", "hrmp-hrcs-formplugin", new Object[0]);
            PermRtSyncService.writeOpLog(true, this.getView().getFormShowParameter().getAppId(), "hrcs_permrelat", sycRoleName, sycOpt, null);
            // The result is nested JSON: taskinfo is a serialized TaskInfo, and its data field is
            // itself a JSON map holding roleCount and permCount as strings.
            String taskInfoStr = (String) result.get("taskinfo");
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            Map<String, Object> taskInfoMap = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
            String roleCount = (String) taskInfoMap.get("roleCount");
            String permCount = (String) taskInfoMap.get("permCount");
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("syncRoleBtn", this);
            // %1$s receives permCount and %2$s receives roleCount, so 12 and 3 produce a message
            // reporting 12 permission items synced and 3 roles updated.
            String confirmTip = String.format(ResManager.loadKDString("同步角色成功，同步%1$s条关联权限项，更新%2$s个角色", "PermRelateSyncEdit_01", "hrmp-hrcs-formplugin", new Object[0]), permCount, roleCount);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OK, ConfirmTypes.Default, confirmCallBackListener);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        LinkedHashMap<String, List<String>> entryMap = new LinkedHashMap(16);
        List<String> roleIdList = Lists.newArrayListWithExpectedSize(16);
        this.initRolePermInfo(entryMap, roleIdList);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Map<String, String> roleMap = PermRelateServiceHelper.getRoleInfo(roleIdList);
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("app", new Object[0]);
        vs.addField("busyobj", new Object[0]);
        vs.addField("permitem", new Object[0]);
        vs.addField("role", new Object[0]);

        for (Map.Entry<String, List<String>> entryRe : entryMap.entrySet()) {
            String[] key = entryRe.getKey().split("\\|");
            List<String> roles = entryRe.getValue();
            // Counts grouped keys, not role links, so three roles that share one permission item
            // add 1, not 3.
            ++this.permCount;
            // The key parts are app id, entity number and permission item, in the order
            // initRolePermInfo joined them; the role column holds distinct role names joined by
            // commas.
            vs.addRow(new Object[]{key[0], key[1], key[2], this.getRoleName(roles, roleMap)});
        }
        String cacheType = HRPermCacheMgr.getType4RoleDimValue();
        String cacheKey = "hrcs_syncroleperm";
        // Must happen here, before OK can be pressed, because getPermCount reads this value back
        // when startJob builds the job parameters.
        HRPermCacheMgr.putCacheToday(cacheType, cacheKey, String.valueOf(this.permCount));
        // The rows are created inside the model's initialization bracket, and updateView then
        // refreshes the grid on the client.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }
}
