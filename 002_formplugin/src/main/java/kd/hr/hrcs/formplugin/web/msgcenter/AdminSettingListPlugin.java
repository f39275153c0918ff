/*
 * Adds users as message-center administrators from a list form. When the "newadmin" operation
 * finishes, a modal multi-select list of platform users opens. Its close callback turns each
 * chosen row into a new hrcs_msgadminsetting record with a pre-generated id, drops users who
 * already have a record, saves the rest, writes an operation log and refreshes the list. The
 * string "newadmin" links the opened picker to the callback, so the operation key, the callback
 * action id and the check in closedCallBack must stay the same.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 消息中心告警配置清单List插件
 */
@ExcludeFromJacocoGeneratedReport
public class AdminSettingListPlugin extends HRDataBaseList {
    /**
     * Used both as the operation key matched in afterDoOperation and as the callback action id
     * checked in closedCallBack.
     */
    public static final String ADD_ADMIN = "newadmin";
    private static final String ADMIN_USERID = "adminuserid";
    /**
     * Resolved once when the class loads, and used only as the app id passed to the operation log.
     */
    private static final String HRCS_APPID = PermCommonUtil.getAppIdFromSuspectedAppNum("hrcs");

    /**
     * 操作监听
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only the "newadmin" key opens the user picker; every other operation key falls through
        // and nothing happens.
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case ADD_ADMIN:
                openBosUserF7();
                break;
            default:
                break;
        }
    }

    /**
     * 弹出BOS用户列表，供用户多项选择
     */
    private void openBosUserF7() {
        ListShowParameter fsp = ShowFormHelper.createShowListForm("bos_user", true, 0, true);
        CloseCallBack closeCallBack = new CloseCallBack();
        fsp.setCloseCallBack(closeCallBack);
        // 将新打开的页面的显示样式设置为模式
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 设置多选
        fsp.setMultiSelect(true);
        // 是否设置标题栏
        fsp.setShowTitle(false);
        fsp.setHasRight(true);
        // The action id "newadmin" passed here is the value closedCallBack compares against
        // ADD_ADMIN, so changing one without the other stops any admin from being added.
        fsp.setCloseCallBack(new CloseCallBack(this, "newadmin"));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Callbacks from other child forms return here without refreshing; only "newadmin"
        // callbacks reach the refresh at the end.
        if (!ADD_ADMIN.equalsIgnoreCase(event.getActionId())) {
            return;
        }
        // Null return data (the picker closed without a selection being confirmed) skips all
        // inserting but still reaches the refresh below.
        Optional.ofNullable(returnData).ifPresent(data -> {
            ListSelectedRowCollection listRowData = (ListSelectedRowCollection) returnData;
            DynamicObjectCollection pubLogDys = new DynamicObjectCollection();
            List<Long> userIds = Lists.newArrayListWithCapacity(10);
            //为待新增的清单记录预生成主键
            long[] pkIds = DBServiceHelper.genLongIds("hrcs_msgadminsetting", listRowData.size());
            for (int i = 0; i < listRowData.size(); i++) {
                ListSelectedRow row = listRowData.get(i);
                String name = row.getName();
                String number = row.getNumber();
                // The selected bos_user row's primary key becomes the admin user id; a key that is
                // not numeric makes parseLong throw NumberFormatException.
                long userId = Long.parseLong(String.valueOf(row.getPrimaryKeyValue()));
                DynamicObject pubMsgLogDyn = BusinessDataServiceHelper.newDynamicObject("hrcs_msgadminsetting");
                pubMsgLogDyn.set("id", pkIds[i]);
                pubMsgLogDyn.set(ADMIN_USERID, userId);
                pubMsgLogDyn.set("number", number);
                pubMsgLogDyn.set("name", name);
                pubMsgLogDyn.set("createtime", new Date());
                pubMsgLogDyn.set("creator", RequestContext.get().getCurrUserId());
                pubMsgLogDyn.set("status", "C");
                pubMsgLogDyn.set("enable", "1");
                pubLogDys.add(pubMsgLogDyn);
                userIds.add(userId);
            }
            //待新增消息中心配置清单信息验重
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgadminsetting");
            // A single query loads every existing setting whose adminuserid is among the selected
            // users, so duplicates are found in one round trip.
            DynamicObject[] dynamicObjects = serviceHelper.query(ADMIN_USERID, new QFilter[]{new QFilter(ADMIN_USERID, "in", userIds)});
            if (null != dynamicObjects && dynamicObjects.length > 0) {
                // Keyed by the referenced user's id. The merge function keeps the first name when
                // one user already has several settings; without it, toMap would throw
                // IllegalStateException.
                Map<Long, String> names = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getDynamicObject(ADMIN_USERID).getLong("id"), dy -> dy.getDynamicObject(ADMIN_USERID).getString("name"), (k1, k2) -> k1));
                // Example: the user selects ids 1, 2 and 3, and 2 already exists; records for 1
                // and 3 stay to be saved and the tip names user 2.
                pubLogDys.removeIf(dy -> names.containsKey(dy.getLong(ADMIN_USERID)));
                // names.values() is formatted through its collection toString, so the names appear
                // inside square brackets and are separated by commas.
                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("{0},已存在清单中，无需重复新增", "AdminSettingListPlugin_1", "hrmp-hrcs-formplugin", new Object[0]), names.values()));
            }
            // If every selected user already exists, nothing is saved and no operation log is
            // written.
            if (pubLogDys.size() > 0) {
                serviceHelper.save(pubLogDys);
                OperateLogService.commonWriteLog(ResManager.loadKDString("F7确定保存", "AdminSettingListPlugin_2", "hrmp-hrcs-formplugin", new Object[0]), ResManager.loadKDString("F7确定保存成功", "AdminSettingListPlugin_3", "hrmp-hrcs-formplugin", new Object[0]), "hrcs_msgadminsetting", HRCS_APPID);
            }

        });
        this.getView().invokeOperation("refresh");
    }

}
