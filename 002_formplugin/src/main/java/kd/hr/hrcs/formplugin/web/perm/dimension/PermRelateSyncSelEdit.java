/*
 * Selection variant of the role sync form: it builds the same app, business object and permission
 * item rows from roleInfo, preselects all of them after binding, and lets the user narrow the
 * choice before the background sync starts. When only some rows are selected, startJob cuts the
 * role-to-permission map down to those rows before handing it to the job, and computes the role
 * count itself rather than taking it from form parameters. The count field links
 * afterCreateNewData to afterBindData, which selects rows 0 to count-1. After the job closes, the
 * form logs the operation, shows the task's counts and closes on any answer to that dialog.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.dimension.PermRtSyncService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;

/**
 * 同步角色选择编辑功能
 */
@ExcludeFromJacocoGeneratedReport
public class PermRelateSyncSelEdit extends SyncEdit {

    private static final String PREKEY = "hrcs_syncrolesel";
    /**
     * Rows added in afterCreateNewData; afterBindData uses it to preselect exactly that many rows.
     */
    private int count = 0;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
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
        if ("btnok".equals(key)) {
            EntryGrid entry = (EntryGrid) this.getView().getControl("entryentity");
            // Selected indexes come from the grid's own state, so they index directly into the
            // entry data that startJob reads from the same grid.
            int[] selectedRows = entry.getEntryState().getSelectedRows();
            // An empty selection only shows a tip and returns; no job is dispatched.
            if (selectedRows.length == 0) {
                String tip = ResManager.loadKDString("请先选择同步数据", "PermRelateSyncSelEdit_01", "hrmp-hrcs-formplugin", new Object[0]);
                this.getView().showMessage(tip);
                return;
            }
            startJob(selectedRows, entry);
        }
    }

    /**
     * Builds the job parameters from the current selection and dispatches the HRRelatePermTask
     * job; the callback id permSyncTask routes the job result back to closedCallBack.
     */
    protected void startJob(int[] selectedRows, EntryGrid entry) {
        JobInfo jobInfo = new JobInfo();

        Object roleInfo = this.getView().getFormShowParameter().getCustomParam("roleInfo");
        Map<String, Object> params = new HashMap(1);
        // Parses roleInfo into a map so its lists can be filtered in place; the original string
        // stays available for the full-selection branch.
        LinkedHashMap<String, List<Map<String, Object>>> resultRolePermMap = (LinkedHashMap) SerializationUtils.fromJsonString((String) roleInfo, Map.class);
        LinkedHashMap<String, List<Map<String, Object>>> resultRolePermMapCp = Maps.newLinkedHashMapWithExpectedSize(16);
        DynamicObject[] data = entry.getEntryData().getDataEntitys();
        // When every row is selected, the original roleInfo string is passed unchanged and
        // roleCount is the number of role keys in it; permCount is the number of selected rows in
        // both branches.
        if (selectedRows.length == data.length) {
            params.put("roleInfo", roleInfo);
            params.put("roleCount", resultRolePermMap.keySet().size());
            params.put("permCount", selectedRows.length);
        } else {
            Set<String> roleSet = Sets.newHashSetWithExpectedSize(data.length);
            Set<String> reRoleSet = Sets.newHashSetWithExpectedSize(data.length);
            Set<String> permSet = Sets.newHashSetWithExpectedSize(data.length);

            for (int index : selectedRows) {
                // permSet collects the permission item numbers of the selected rows. roleSet
                // collects the individual names from the comma-joined role column, so rows "A,B"
                // and "B,C" give {A,B,C} and a roleCount of 3.
                DynamicObject row = data[index];
                DynamicObject permitem = row.getDynamicObject("permitem");
                String number = permitem.getString("number");
                permSet.add(number);
                String role = row.getString("role");
                String[] split = role.split(",");
                roleSet.addAll((Set) Arrays.stream(split).collect(Collectors.toSet()));
            }

            // keep only the selected permission items per role; roles left without any are dropped
            for (Map.Entry<String, List<Map<String, Object>>> entryMap : resultRolePermMap.entrySet()) {
                List<Map<String, Object>> value = entryMap.getValue();
                // For each role, copies the entries whose permId is not in permSet into
                // resultRolePermMapCp under the same role key.
                List<Map<String, Object>> ntVale = (List) value.stream().filter(it -> {
                    String permId = (String) it.get("permId");
                    return !permSet.contains(permId);
                }).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(ntVale)) {
                    List<Map<String, Object>> ntVale2 = (List) resultRolePermMapCp.get(entryMap.getKey());
                    if (CollectionUtils.isEmpty(ntVale2)) {
                        resultRolePermMapCp.put(entryMap.getKey(), ntVale);
                    } else {
                        ntVale2.addAll(ntVale);
                    }
                }
                // Mutates the parsed list in place, removing entries whose permId is not in
                // permSet; a role with permIds [p1, p2] and permSet {p1} keeps only p1.
                value.removeIf(it -> {
                    String permId = (String) it.get("permId");
                    return !permSet.contains(permId);
                });
                // Emptied roles are collected here and removed after the loop, because removing
                // keys from resultRolePermMap while iterating its entry set would throw
                // ConcurrentModificationException.
                if (value.size() == 0) {
                    reRoleSet.add(entryMap.getKey());
                }
            }

            reRoleSet.forEach(resultRolePermMap::remove);
            // The filtered map is serialized back to JSON, so the job receives roleInfo in the
            // same format as in the full-selection branch.
            params.put("roleInfo", SerializationUtils.toJsonString(resultRolePermMap));
            params.put("roleCount", roleSet.size());
            params.put("permCount", selectedRows.length);
        }

        jobInfo.setParams(params);
        // Must match the action id that closedCallBack checks.
        CloseCallBack closeCallBack = new CloseCallBack(this, "permSyncTask");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobInfo.setAppId("hrcs");
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        // Each dispatch gets a random id; the job runs in realtime mode in the caller's language
        // and can be sent to the background, but it cannot be stopped from the progress form.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(RequestContext.get().getLang());
        jobFormInfo.setCanStop(false);
        jobInfo.setJobType(JobType.REALTIME);
        // The scheduler resolves the task by this fully qualified name, so renaming or moving that
        // class requires changing this string.
        jobInfo.setTaskClassname("kd.hr.hrcs.bussiness.service.perm.dimension.HRRelatePermTask");
        String sycRoleName = ResManager.loadKDString("同步角色关联权限项", "PermRelateSyncEdit_04", "hrmp-hrcs-formplugin", new Object[0]);
        jobInfo.setName(sycRoleName);
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Unlike the submit form, any answer to the result dialog closes this form.
        if (actionId.equals("syncRoleBtn")) {
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "permSyncTask")) {
            Map<String, Object> result = (Map) closedCallBackEvent.getReturnData();
            // Null return data means no result, so nothing is logged or shown.
            if (result == null) {
                return;
            }
            String sycRoleName = ResManager.loadKDString("同步角色", "PermRelateSyncEdit_02", "hrmp-hrcs-formplugin", new Object[0]);
            String sycOpt = ResManager.loadKDString("同步角色操作执行成功", "PermRelateSyncEdit_03", "hrmp-hrcs-formplugin", new Object[0]);
            PermRtSyncService.writeOpLog(true, this.getView().getFormShowParameter().getAppId(), "hrcs_permrelat", sycRoleName, sycOpt, null);
            // taskinfo is a JSON TaskInfo whose data field is a nested JSON map; roleCount and
            // permCount are read from it as strings and substituted as %2$s and %1$s.
            String taskInfoStr = (String) result.get("taskinfo");
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            Map<String, Object> taskInfoMap = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
            String roleCount = (String) taskInfoMap.get("roleCount");
            String permCount = (String) taskInfoMap.get("permCount");
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("syncRoleBtn", this);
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
            // Names are distinct and comma-joined, which is the format the partial-selection
            // branch of startJob splits on.
            String role = this.getRoleName(roles, roleMap);
            vs.addRow(new Object[]{key[0], key[1], key[2], role});
            // Incremented once per added row, so afterBindData selects exactly as many rows as
            // were created.
            ++this.count;
        }

        // Rows are created inside the model's initialization bracket.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entry = (EntryGrid) this.getView().getControl("entryentity");
        // Selects every row by default, so pressing OK without changing the selection takes the
        // full-selection branch of startJob.
        entry.selectRows(this.getIntArray(this.count), 0);
    }

    /**
     * Returns the indexes 0 to rowCount-1, so 3 gives [0, 1, 2] and 0 gives an empty array.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];

        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }

        return intArray;
    }
}
