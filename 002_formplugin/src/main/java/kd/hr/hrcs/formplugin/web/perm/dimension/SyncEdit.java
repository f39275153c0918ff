/*
 * Base form plugin shared by the two role sync forms. It turns the roleInfo JSON parameter into
 * groups keyed by app, entity and permission item, formats lists of role ids into display names,
 * and dispatches the HRRelatePermTask job. initRolePermInfo fills collections supplied by the
 * caller, which the subclasses' afterCreateNewData turns into grid rows. startJob takes most of
 * its parameters from the form's custom parameters and permCount from getPermCount, which
 * subclasses override.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;

/**
 * 同步编辑功能
 */
@ExcludeFromJacocoGeneratedReport
public class SyncEdit
        extends HRDynamicFormBasePlugin implements ClickListener {

    /**
     * Drops duplicate ids, keeping first-seen order, then joins their names with commas: roles
     * [r1, r2, r1] named A and B give "A,B". An id missing from roleMap is appended as the text
     * null, and an empty list gives an empty string.
     */
    protected String getRoleName(List<String> roles, Map<String, String> roleMap) {
        List<String> collect = roles.stream().distinct().collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();
        int size = collect.size();

        for (int idx = 0; idx < size; ++idx) {
            sb.append(roleMap.get(collect.get(idx)));
            if (idx < size - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Default count of 0; a subclass that dispatches through this startJob overrides it to supply
     * the real value.
     */
    protected int getPermCount() {
        return 0;
    }

    /**
     * roleInfo, roleCount and selRow are passed through as the form parameters hold them; the
     * callback id permSyncTask is what the subclasses' closedCallBack checks.
     */
    protected void startJob() {
        JobInfo jobInfo = new JobInfo();
        Object roleInfo = this.getView().getFormShowParameter().getCustomParam("roleInfo");
        Object roleCount = this.getView().getFormShowParameter().getCustomParam("roleCount");
        Object selRow = this.getView().getFormShowParameter().getCustomParam("selRow");
        Object permCount = this.getPermCount();
        Map<String, Object> params = new HashMap(1);
        params.put("roleInfo", roleInfo);
        params.put("roleCount", roleCount);
        params.put("permCount", permCount);
        params.put("selRow", selRow);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "permSyncTask");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobInfo.setAppId("hrcs");
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(RequestContext.get().getLang());
        jobFormInfo.setCanStop(false);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname("kd.hr.hrcs.bussiness.service.perm.dimension.HRRelatePermTask");
        String sycRoleName = ResManager.loadKDString("同步角色关联权限项", "SyncEdit_01", "hrmp-hrcs-formplugin", new Object[0]);
        jobInfo.setName(sycRoleName);
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * Expects roleInfo to be a JSON object that maps each role id to a list of maps with appId,
     * entityNum and permId; entryMap and roleIdList are output parameters filled in place.
     */
    protected void initRolePermInfo(LinkedHashMap<String, List<String>> entryMap, List<String> roleIdList) {
        Object roleInfo = this.getView().getFormShowParameter().getCustomParam("roleInfo");
        LinkedHashMap<String, List<Map<String, Object>>> resultRolePermMap = (LinkedHashMap) SerializationUtils.fromJsonString((String) roleInfo, Map.class);
        Map<String, String> permInfoMap = PermRelateServiceHelper.getPermInfo();

        // group roles by "app|entity|permission item"
        for (Map.Entry<String, List<Map<String, Object>>> entry : resultRolePermMap.entrySet()) {
            for (Map<String, Object> rp : entry.getValue()) {
                String role = entry.getKey();
                // Adds one entry per role-permission pair, so a role with three items appears
                // three times in roleIdList.
                roleIdList.add(role);
                // The permission id is replaced by its value in permInfoMap, and the LinkedHashMap
                // keeps first-seen key order for the grid. If R1 and R2 both grant p on app a and
                // entity e, they share one key that maps to [R1, R2]; subclasses split the key on
                // | into three columns.
                String key = rp.get("appId") + "|" + rp.get("entityNum") + "|" + permInfoMap.get(rp.get("permId"));
                entryMap.computeIfAbsent(key, ky -> new ArrayList<>(16)).add(role);
            }
        }
    }
}
