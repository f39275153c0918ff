/*
 * List plugin for message subscriber records that checks row operations, fills list columns with
 * publisher data and adjusts the list when it is opened as a subscription detail picker. Before
 * the subscribe, enable/disable and status-convert operations run, the single selected row is read
 * again from hrcs_msgsubscriber. If its substatus does not allow the operation, the operation is
 * cancelled with a notice. Status convert may ask for confirmation and then run itself again with
 * an afterconfirm option. A custom data provider loads publisher info for each fetched page into
 * processDataMap. packageData then reads that map for each cell to fill display values and to
 * show, hide or lock operation-column items.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.lang.Lang;
import kd.bos.list.IListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;

import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class MsgSubedList extends HRDataBaseList {
    private static final String AFTERCONFIRM = "afterconfirm";
    /**
     * Publisher info keyed by subscriber row id. It is replaced each time a non-empty page is
     * fetched and is read by packageData; rows missing from the map keep their default cell
     * values.
     */
    private Map<Long, DynamicObject> processDataMap = new HashMap<>();
    private static final Log LOGGER = LogFactory.getLog(MsgSubedList.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The close button is relabelled only in detail-picker mode (see checkIsDetailOpenList);
        // the label is keyed by the current language tag with '-' changed to '_'.
        if (checkIsDetailOpenList()) {
            Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(3);
            Map<String, String> nameMap = Maps.newHashMapWithExpectedSize(1);
            nameMap.put(Lang.get().getLangTag().replace("-", "_"), ResManager.loadKDString("关闭","",""));
            fieldMap.put("text", nameMap);
            this.getView().updateControlMetadata("btnclose", fieldMap);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In detail-picker mode the OK button is hidden and the grid's row checkbox setting is
        // turned off.
        if (checkIsDetailOpenList()) {
            this.getView().setVisible(Boolean.FALSE, "btnok");
            this.updateControlMeta();
        }
    }

    /**
     * Queues a client-side updateControlMetadata action for gridview that sets selcheckbox to
     * false.
     */
    private void updateControlMeta() {
        Map<String, Object> clientConfig = new HashMap(1);
        clientConfig.put("selcheckbox", false);
        List<Object> list = new ArrayList(2);
        list.add("gridview");
        list.add(clientConfig);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("updateControlMetadata", list);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fop = (FormOperate) args.getSource();
        String operateKey = fop.getOperateKey();
        // Each case only checks or redirects; setting cancel on args stops the operation.
        // viewsublog opens the log list and does not cancel, so the operation goes on.
        switch(operateKey) {
            case "statusconvert":
                this.statusConvert(args);
                break;
            case "sub":
                this.check(args);
                break;
            case "enable":
            case "disable":
                this.checkSubStatus(args);
                break;
            case "viewsublog":
                this.openSubLog();
            default:
        }
    }
    /**
     * Guards subscribe. More than one selected row is rejected. With one row, the record is read
     * from hrcs_msgsubscriber by its primary key, and a substatus of "1" is rejected as already
     * subscribed.
     */
    private void check(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedRowCollection = args.getListSelectedData();
        if (selectedRowCollection.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("仅能操作一条数据", "MsgSubList_0", "hrmp-hrcs-formplugin"));
            args.setCancel(true);
        } else {
            HRBaseServiceHelper subhelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
            DynamicObject subdy = subhelper.queryOne(selectedRowCollection.get(0).getPrimaryKeyValue());
            if ("1".equalsIgnoreCase(subdy.getString("substatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选事件已被订阅，无需再次订阅", "MsgSubedList_6", "hrmp-hrcs-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }
    /**
     * Guards enable and disable with the same single-row rule. A substatus of "0" (not subscribed)
     * cancels with a tip notification rather than an error.
     */
    private void checkSubStatus(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedRowCollection = args.getListSelectedData();
        if (selectedRowCollection.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("仅能操作一条数据", "MsgSubList_0", "hrmp-hrcs-formplugin"));
            args.setCancel(true);
        } else {
            HRBaseServiceHelper subhelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
            DynamicObject subdy = subhelper.queryOne(selectedRowCollection.get(0).getPrimaryKeyValue());
            String substatus= subdy.getString("substatus");
            if (HRStringUtils.equals("0",substatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("未订阅所选业务事件，无法执行该操作。", "MsgSubedList_0",  "hrmp-hrcs-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Guards unsubscribe. After the single-row and substatus checks, the linked publisher's
     * issubscribe value decides the outcome: "1" forbids cancelling, "3" requires confirmation,
     * and any other value lets the operation run unchanged.
     */
    private void statusConvert(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        ListSelectedRowCollection selectedRowCollection = args.getListSelectedData();
        if (selectedRowCollection.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("仅能操作一条数据", "MsgSubList_0", "hrmp-hrcs-formplugin"));
            args.setCancel(true);
        } else {
            HRBaseServiceHelper subhelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
            DynamicObject subdy = subhelper.queryOne(selectedRowCollection.get(0).getPrimaryKeyValue());
            if ("0".equalsIgnoreCase(subdy.getString("substatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选事件未被订阅，无需取消订阅", "MsgSubedList_5", "hrmp-hrcs-formplugin"));
                args.setCancel(true);
            } else {
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
                DynamicObject dy = helper.queryOne("issubscribe", subdy.getLong("msgpublisher.id"));
                String issubscribe = dy.getString("issubscribe");
                if (StringUtils.equals("1", issubscribe)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前订阅消息不允许取消订阅", "MsgSubedList_1", "hrmp-hrcs-formplugin"));
                    args.setCancel(true);
                } else if (StringUtils.equals("3", issubscribe)) {
                    // 首次执行先弹出确认框，确认后带标记重新执行操作
                    RefObject<String> afterConfirm = new RefObject();
                    // On the first run the option has no afterconfirm variable, so the confirm
                    // dialog is shown and this run is cancelled. When confirmCallBack runs the
                    // operation again with the variable set, this branch is skipped and the
                    // operation goes ahead.
                    if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
                        this.getView().showConfirm(ResManager.loadKDString("取消订阅后将不再收到消息推送，确认取消吗？", "MsgSubedList_2", "hrmp-hrcs-formplugin"),  MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
                        args.setCancel(true);
                    }

                    // Marks the option so that a later pass through this check with the same
                    // option skips the dialog.
                    operate.getOption().setVariableValue("afterconfirm", "true");
                }

            }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only the dialog raised by statusConvert uses this callback id. A Yes answer runs
        // statusconvert again with afterconfirm set; No does nothing, so the earlier cancel
        // stands.
        if (event.getCallBackId().equals("callBackId")) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("statusconvert", operateOption);
            }
        }
    }
    /**
     * Wraps the default provider so that each page fetch also loads publisher info for exactly the
     * fetched rows; an empty page leaves processDataMap unchanged.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dynamicObjects = super.getData(start, limit);
                if (dynamicObjects.isEmpty()) {
                    return dynamicObjects;
                } else {
                    List<Long> idList = new ArrayList();
                    Iterator rowIterator = dynamicObjects.iterator();

                    while(rowIterator.hasNext()) {
                        DynamicObject row = (DynamicObject)rowIterator.next();
                        idList.add(row.getLong("id"));
                    }

                    if (!idList.isEmpty()) {
                        // The map is replaced, not merged, so it holds only the rows of the latest
                        // page.
                        MsgSubedList.this.processDataMap = MsgCenterServiceHelper.getPubInfoListBySuberId(idList);
                    }

                    return dynamicObjects;
                }
            }
        });
    }
    @Override
    public void packageData(PackageDataEvent dataEvent) {
        super.packageData(dataEvent);
        // If the helper returned null, cells keep their default formatting and the
        // operation-column rules below are skipped.
        if (this.processDataMap == null) {
            return;
        }
        // Operation-column visibility is set before the map lookup, so it also applies to rows
        // with no publisher info.
        dealSubUnsub(dataEvent);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)dataEvent.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // The row id is cast to Long to match the map's keys.
        Long rowId = (Long)dataEvent.getRowData().get("id");
        DynamicObject dy = this.processDataMap.get(rowId);
        if (dy != null) {
            // Maps list field keys to the publisher object's property names; for example,
            // msgdomain.name shows publishbd.name. The two date columns are reformatted by
            // setDateField.
            switch(fieldKey) {
                case "puber.name":
                    dataEvent.setFormatValue(dy.get("puber.name"));
                    break;
                case "msgdomain.name":
                    dataEvent.setFormatValue(dy.get("publishbd.name"));
                    break;
                case "msgactiontype.name":
                    dataEvent.setFormatValue(dy.get("actiontype.name"));
                    break;
                case "pubstatus":
                    dataEvent.setFormatValue(dy.get("pubstatus"));
                    break;
                case "msgmodifydate":
                    setDateField(dataEvent, "modifytime", dy);
                    break;
                case "pubdate":
                    setDateField(dataEvent, "publishdate", dy);
                default:

            }
        }

    }
    /**
     * Acts on operation-column cells only. sub is hidden when substatus is empty or "1", and unsub
     * is hidden when it is "0". enable and disable are locked when substatus is "0". Only one of
     * the pair is visible: enable when the row's enable is "0", disable otherwise. For example,
     * substatus "1" with enable "1" shows unsub and disable.
     */
    private void dealSubUnsub(PackageDataEvent dataEvent) {
        if (dataEvent.getSource() instanceof ListOperationColumnDesc) {
            DynamicObject rowData = dataEvent.getRowData();
            String substatus =rowData.getString("substatus");
            String enable = rowData.getString("enable");
            List<OperationColItem> operationColItems = (List<OperationColItem>) dataEvent.getFormatValue();
            for (OperationColItem item: operationColItems) {
                if ("sub".equals(item.getOperationKey())) {
                    if(HRStringUtils.isEmpty(substatus) || "1".equals(substatus)) {
                        item.setVisible(false);
                    }
                } else if ("unsub".equals(item.getOperationKey())) {
                    if ("0".equals(substatus)) {
                        item.setVisible(false);
                    }
                }else if ("enable".equals(item.getOperationKey())) {
                    if("0".equals(substatus)) {
                        item.setLocked(true);
                    }
                    if(HRStringUtils.isEmpty(enable) || "1".equals(enable)) {
                        item.setVisible(false);
                    }
                }else if ("disable".equals(item.getOperationKey())) {
                    if("0".equals(substatus)) {
                        item.setLocked(true);
                    }
                    if("0".equals(enable)) {
                        item.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * Parses the stored date text and writes the cell as yyyy/MM/dd. A null value leaves the cell
     * as it is, and a parse failure is only logged, so the cell keeps its earlier value.
     */
    private void setDateField(PackageDataEvent event,String dyKey,DynamicObject dy) {
        if(dy.getString(dyKey) != null) {
            try {
                event.setFormatValue(HRDateTimeUtils.format(HRDateTimeUtils.parseDate(dy.getString(dyKey)),"yyyy/MM/dd"));
            } catch (ParseException e) {
                LOGGER.error(e.getMessage());
            }
        }
    }
    /**
     * Opens the hrcs_submgslog list in a new main tab.
     */
    private void openSubLog() {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("bos_list");
        formShowParameter.setBillFormId("hrcs_submgslog");
        this.getView().showForm(formShowParameter);
    }
    /**
     * When the list is opened with the custom parameter isPub equal to "1", the
     * listoperationcolumnap operation column is removed before the columns are built. Removal goes
     * through the iterator so the list can be changed while it is being walked.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String isPub = (String)listShowParameter.getCustomParam("isPub");
        if (StringUtils.equals(isPub, "1")) {
            List<IListColumn> columns = args.getListColumns();
            Iterator<IListColumn> iterator = columns.iterator();

            while(iterator.hasNext()) {
                IListColumn column = iterator.next();
                if (column instanceof ListOperationColumn && "listoperationcolumnap".equals(((ListOperationColumn)column).getKey())) {
                    iterator.remove();
                }
            }
        }

    }
    /**
     * True only when the list is shown as a bos_listf7 picker over hrcs_msgsubscriber_inh with the
     * custom parameter subDetail set to "1". The cast expects the show parameter to be a
     * ListShowParameter.
     */
    private boolean checkIsDetailOpenList() {
        ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        String billFormId = formShowParameter.getBillFormId();
        if ("bos_listf7".equals(formId) && "hrcs_msgsubscriber_inh".equals(billFormId)) {
            String subDetail = (String)formShowParameter.getCustomParam("subDetail");
            if ("1".equals(subDetail)) {
                return true;
            }
        }

        return false;
    }
}
