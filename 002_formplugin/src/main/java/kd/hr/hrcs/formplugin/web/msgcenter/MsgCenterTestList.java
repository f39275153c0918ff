/*
 * List plugin that handles the op_data and op_data_error operations to simulate a consumer
 * reporting a result. For each selected record, it loads the record, builds a parameter map with
 * the message-center id, business type id, handle status and a message, and calls
 * IHRCSMsgService.updateConsumeMsgInfo in hrcs. All other operations pass to the parent handler
 * unchanged.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class MsgCenterTestList extends HRDataBaseList {
    private static final String OP_DATA = "op_data";
    private static final String OP_DATA_ERROR = "op_data_error";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Only these two keys are handled here, and the parent beforeDoOperation is not called for
        // them.
        if (!OP_DATA.equals(op.getOperateKey()) && !OP_DATA_ERROR.equals(op.getOperateKey())) {
            super.beforeDoOperation(args);
            return;
        }
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection listSelectRows = view.getSelectedRows();
        if (listSelectRows.isEmpty()) { // 请选择至少一条数据进行处理
            this.getView().showErrorNotification(ResManager
                    .loadKDString("请选择至少一条数据进行处理", "MsgCenterTestList_0", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        Object[] ids = listSelectRows.getPrimaryKeyValues();
        // Loads the selected records of the list's own bill form, by their primary keys.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(view.getBillFormId());
        DynamicObject[] data = hrBaseServiceHelper.loadDynamicObjectArray(ids);
        try {
            for (DynamicObject dy : data) {
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(3);
                param.put("msgCenterId", dy.getLong("msgcenterbo.id"));
                param.put("businessTypeId", dy.getLong("msgbusinesstype.id"));
                // op_data sends handleStatus "1" with the success text; op_data_error sends "3"
                // with the failure text.
                param.put("handleStatus", OP_DATA.equals(op.getOperateKey()) ? "1" : "3");
                param.put("consumeMsg", OP_DATA.equals(op.getOperateKey())
                    ? ResManager.loadKDString("处理成功", "MsgCenterTestList_1", "hrmp-hrcs-formplugin", new Object[0])
                    : ResManager.loadKDString("处理失败", "MsgCenterTestList_2", "hrmp-hrcs-formplugin", new Object[0]));
                // Called once per record. If a call throws, the loop stops at that record and the
                // catch below only shows the message; calls already made are not undone here.
                HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSMsgService",
                    "updateConsumeMsgInfo", new Object[] {param});
            }
            // The success tip appears only after every selected record has been processed without
            // an exception.
            this.getView().showSuccessNotification(ResManager
                .loadKDString("处理成功", "MsgCenterTestList_1", "hrmp-hrcs-formplugin", new Object[0]));
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }

    }
}
