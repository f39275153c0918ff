/*
 * List-page logic for the permission relation configuration (hrcs_permrelatcfg) that toggles each
 * selected row's isassign flag between "1" and "0" when the enable or disable operation runs.
 * Enable writes "1" to rows that hold "0" and reports how many were already "1". Disable first
 * demands that every selected row holds "1", then looks up hrcs_permrelat records whose entries
 * reference the selected permissions. It passes those matches to PermRtSyncService.calcRtPermRole
 * to find roles. If roles come back, a hrcs_syncroleperm dialog opens, and its close callback
 * reads an "isCanel" entry from the hrcs app cache to decide whether to report success.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.service.perm.dimension.PermRtSyncService;
import kd.hr.hrcs.common.model.RelatePermInfo;

/**
 * 权限关联设置
 */
@ExcludeFromJacocoGeneratedReport
public class PermRelateConfigPlugin extends HRDataBaseList {

    /**
     * Except for refresh, every operation key loads the selected rows, checks them and ends by
     * clearing the selection and reloading the list. Keys other than enable and disable only get
     * that final refresh.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Refresh returns early because the shared refresh at the end of this method would
        // otherwise re-trigger reloading for an operation that already reloads.
        if (operateKey.equals("refresh")) {
            return;
        }
        ListSelectedRowCollection selectedRows = getSelectedRows();

        // 选择数据是否满足规则
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        // Only id and isassign are loaded here; disable queries again later for the fields it
        // needs to build permissions.
        QFilter filter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        DynamicObject[] rows = serviceHelper.query("id,isassign", new QFilter[]{filter});
        String isAssign = "1";
        if (HRStringUtils.equals(operateKey, "enable")) {
            // Only rows still at "0" are changed, so rows already at "1" count as failures in the
            // result dialog below.
            List<DynamicObject> toUpdateRows = Arrays.stream(rows)
                    .filter(it -> it.getString("isassign").equals("0"))
                    .collect(Collectors.toList());
            toUpdateRows.forEach(it -> {
                it.set("isassign", isAssign);
            });
            // The limit of 10 is checked after the flags were set in memory but before the update,
            // so an oversized selection saves nothing.
            if (selectedRows.size() > 10) {
                this.getView().showTipNotification(ResManager.loadKDString("当前选中行已超出10条，请调整",
                        "PermRelateConfigPlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            serviceHelper.update(toUpdateRows.toArray(new DynamicObject[]{}));
            // Example: with 5 selected rows of which 3 were "0", the dialog title reads total 5,
            // success 3, failed 2, and only those 3 rows were saved.
            if (toUpdateRows.size() < rows.length) {
                // 构建错误提示
                String msg = String.format(Locale.ROOT, ResManager.loadKDString("共%1$s条数据，成功%2$s条，失败%3$s条",
                        "PermRelateConfigPlugin_1", "hrmp-hrcs-formplugin", new Object[0]), selectedRows.size(),
                        toUpdateRows.size(), selectedRows.size() - toUpdateRows.size());
                FormShowParameter parameter = new FormShowParameter();
                String errMsg = ResManager.loadKDString("失败原因：数据为允许状态，无需再设置",
                        "PermRelateConfigPlugin_2", "hrmp-hrcs-formplugin", new Object[0]);
                // 设置弹窗样式-居中
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setShowTitle(false);
                parameter.setFormId("bos_operationresult");
                parameter.setCustomParam("title", msg);
                parameter.setCustomParam("message", "");
                parameter.setCustomParam("errorMsg", errMsg);
                this.getView().showForm(parameter);
                refresh();
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("允许独立授权成功",
                    "PermRelateConfigPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
        } else if (HRStringUtils.equals(operateKey, "disable")) {
            // Disable is all-or-nothing: a single row not at "1" rejects the whole selection.
            List<DynamicObject> toUpdateRows = Arrays.stream(rows)
                    .filter(it -> it.getString("isassign").equals("1"))
                    .collect(Collectors.toList());
            // Unlike enable, the failure dialog reports zero successes and every selected row as
            // failed, nothing is updated, and it returns without refreshing the list.
            if (toUpdateRows.size() < rows.length) {
                // 构建错误提示
                String msg = String.format(Locale.ROOT, ResManager.loadKDString("共%1$s条数据，成功%2$s条，失败%3$s条",
                        "PermRelateConfigPlugin_1", "hrmp-hrcs-formplugin", new Object[0]), selectedRows.size(),
                        0, selectedRows.size());
                FormShowParameter parameter = new FormShowParameter();
                String errMsg = ResManager.loadKDString("失败原因：数据为不允许状态，无需再设置",
                        "PermRelateConfigPlugin_3", "hrmp-hrcs-formplugin", new Object[0]);
                // 设置弹窗样式-居中
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setShowTitle(false);
                parameter.setFormId("bos_operationresult");
                parameter.setCustomParam("title", msg);
                parameter.setCustomParam("message", "");
                parameter.setCustomParam("errorMsg", errMsg);
                this.getView().showForm(parameter);
                return;
            }
            if (selectedRows.size() > 10) {
                this.getView().showTipNotification(ResManager.loadKDString("当前选中行已超出10条，请调整",
                        "PermRelateConfigPlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            // 查询选中配置的权限元素
            Set<Long> pkIdSet = selectedRows.stream().map(it -> Long.parseLong(String.valueOf(it.getPrimaryKeyValue())))
                    .collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", pkIdSet);
            HRBaseServiceHelper authHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
            DynamicObject[] rowsData = authHelper.query("id,app.id,entitytype.number,permitem.number,isassign",
                    new QFilter[]{qFilter});
            // 封装授权权限
            List<RelatePermInfo> nAlonePermsList = Arrays.stream(rowsData)
                    .filter(it -> HRStringUtils.equals(it.getString("isassign"), "1"))
                    .map(it -> new RelatePermInfo(it.getString("entitytype.number"), it.getString("app.id"),
                            it.getString("permitem.number"), null)).collect(Collectors.toList());

            // 校验在不独立授权的情况下，是否会遗漏的其他授权
            // 获取当前要更新的配置和多选选中的配置
            QFilter mainQFilter = null;
            // The conditions are joined by or, so a hrcs_permrelat record matches when any entry
            // has the same app and entity type as a selected permission. Its permitemid must also
            // contain that permission number. The like test can also match longer numbers that
            // contain it, which matchRtPerm later narrows to exact matches.
            for (RelatePermInfo rp : nAlonePermsList) {
                if (mainQFilter == null) {
                    mainQFilter = new QFilter("entryentity" + "." + "app", "=", rp.getAppId())
                            .and(new QFilter("entryentity" + "." + "entitytypeid",
                                    "=", rp.getEntityNum()))
                            .and(new QFilter("entryentity" + "." + "permitemid", "like",
                                    "%" + rp.getPermId() + "%"));
                } else {
                    mainQFilter.or(new QFilter("entryentity" + "." + "app", "=", rp.getAppId())
                            .and(new QFilter("entryentity" + "." + "entitytypeid",
                                    "=", rp.getEntityNum()))
                            .and(new QFilter("entryentity" + "." + "permitemid", "like",
                                    "%" + rp.getPermId() + "%")));
                }
            }
            // 查询包含选择权限的权限元素主表数据，关联出其他需要授权的元素，比较与选中的是否一致
            HRBaseServiceHelper rtHelper = new HRBaseServiceHelper("hrcs_permrelat");
            // Entries of each record are read through the entryentity collection, so the related
            // entity number and app id come from the referenced objects.
            DynamicObject[] permRelates = rtHelper.query(
                    "entitytype,bizapp,mainpermitem,entryentity.entitytypeid,entryentity.app,entryentity.permitemid",
                    new QFilter[]{mainQFilter});
            // Both lists are filled in one pass: one main entry per hrcs_permrelat record, and one
            // related entry per entry permission that exactly matches a selected permission.
            List<RelatePermInfo> relatePermInfoList = Lists.newArrayListWithExpectedSize(permRelates.length);
            List<RelatePermInfo> mainPermInfoList = Lists.newArrayListWithExpectedSize(permRelates.length);
            Arrays.stream(permRelates).forEach(it -> {
                mainPermInfoList.add(new RelatePermInfo(null, null, null,
                        it.getString("entitytype.number"), it.getString("bizapp.id"),
                        it.getString("mainpermitem")));
                DynamicObjectCollection entryEntity = it.getDynamicObjectCollection("entryentity");
                entryEntity.forEach(itm -> {
                    String entityNum = itm.getString("entitytypeid.number");
                    String app = itm.getString("app.id");
                    String permItem = itm.getString("permitemid");
                    // permitemid can hold several comma-separated permission numbers; each is
                    // matched on its own. For example, "A,B" with B selected adds one related
                    // entry, for B.
                    if (permItem.contains(",")) {
                        String[] split = permItem.split(",");
                        for (String permStr : split) {
                            matchRtPerm(nAlonePermsList, relatePermInfoList, it, entityNum, app, permStr);
                        }
                    } else {
                        matchRtPerm(nAlonePermsList, relatePermInfoList, it, entityNum, app, permItem);
                    }
                });
            });
            // With no matching related permission, no roles can be affected, so the flags are
            // saved as "0" straight away.
            if (CollectionUtils.isEmpty(relatePermInfoList) || CollectionUtils.isEmpty(mainPermInfoList)) {
                // 相关权限不存在，则更新状态后提示
                updateStatus(rows);
                this.getView().showSuccessNotification(ResManager.loadKDString("不允许独立授权成功",
                        "PermRelateConfigPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
                refresh();
                return;
            }
            //计算、找出遗漏的角色权限
            Map<String, List<RelatePermInfo>> resultRolePermMap =
                    PermRtSyncService.calcRtPermRole(relatePermInfoList, mainPermInfoList);
            // An empty map from calcRtPermRole means no role needs syncing, so the same direct
            // update and success message apply.
            if (CollectionUtils.isEmpty(resultRolePermMap)) {
                // 相关权限不存在，则更新状态后提示
                updateStatus(rows);
                this.getView().showSuccessNotification(ResManager.loadKDString("不允许独立授权成功",
                        "PermRelateConfigPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
                refresh();
                return;
            }
            //打开弹窗
            FormShowParameter showParameter = new FormShowParameter();
            // The dialog gets the role map as JSON, the selected primary keys and the role count.
            // This plugin does not update the flags on this path; the list is only refreshed at
            // the end.
            showParameter.setFormId("hrcs_syncroleperm");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("roleInfo", SerializationUtils.toJsonString(resultRolePermMap));
            showParameter.setCustomParam("selRow", selectedRows.getPrimaryKeyValues());
            // The "alonePerm" action id ties the dialog's closing to the branch in closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "alonePerm"));
            showParameter.setCustomParam("roleCount", resultRolePermMap.size());
            this.getView().showForm(showParameter);
        }
        // This runs after enable's success notice, after opening the role dialog, and for any
        // other operation key. It does not run on the early returns above.
        refresh();
    }

    /**
     * Adds a related entry only when entity number, permission number and app id all equal one
     * selected permission. The entry pairs that related permission with the record's main entity
     * type, business app and main permission item.
     */
    private void matchRtPerm(List<RelatePermInfo> nAlonePermsList,
                             List<RelatePermInfo> relatePermInfoList, DynamicObject it,
                             String entityNum, String app, String permStr) {
        // 判断主档数据是不是需要独立授权的权限，选择；如果选中，则作为关联权限构造平台权限进行处理
        if (nAlonePermsList.stream().anyMatch(ite -> ite.getEntityNum().equals(entityNum)
                && ite.getPermId().equals(permStr) && ite.getAppId().equals(app))) {
            RelatePermInfo relatePermInfo = new RelatePermInfo(entityNum, app, permStr,// 不独立授权的权限
                    it.getString("entitytype.number"), it.getString("bizapp.id"), it.getString("mainpermitem"));
            relatePermInfoList.add(relatePermInfo);
        }
    }

    /**
     * Sets every given row to "0" and saves them in one update; callers pass the rows loaded at
     * the start of the operation.
     */
    private void updateStatus(DynamicObject[] rows) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        Arrays.stream(rows).forEach(it -> {
            it.set("isassign", "0");
        });
        serviceHelper.update(rows);
    }

    /**
     * The selection is cleared before reloading so rows that were just changed are not left
     * selected for the next operation.
     */
    private void refresh() {
        IListView view = (IListView) getView();
        view.clearSelection();
        view.refresh();
    }

    /**
     * For the role dialog, a success notice and list refresh happen only when the hrcs app cache
     * holds a non-null "isCanel" value.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "alonePerm")) {
            IHRAppCache appCache = HRAppCache.get("hrcs");
            Object isCanel = appCache.get("isCanel", Object.class);
            if (!Objects.isNull(isCanel)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("不允许独立授权成功",
                        "PermRelateConfigPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
                refresh();
            }
            // The key is removed whether or not it was set, so a value from one dialog cannot
            // affect the next close.
            appCache.remove("isCanel");
        }
    }
}
