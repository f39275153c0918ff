/*
 * Drives the edit form for a message subscription: it copies a chosen message publisher's details
 * and its API entries into the model, limits the F7 pickers for consumer app and publisher, and
 * switches toolbar buttons and view/edit status as operations succeed. Publisher data reaches the
 * model through setMsgModel and setAPIModel in three cases: when a new record is opened with a
 * primaryKeyValue parameter, when an existing record is bound, or when the msgpublisher field
 * changes. Before operations run, API subscribe and unsubscribe requests are checked row by row
 * and the grid status is changed in place. Cancelling the subscription may first show a confirm
 * dialog, whose callback runs the operation again with an option flag set. Choosing a consumer app
 * fills consumer cloud, subscription domain and a non-original flag, and that domain then limits
 * which publishers the publisher picker lists.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.HRMsgBaseConstants;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 消息订阅管理编辑页面
 */
public class MsgSubEdit extends HRDataBaseEdit implements BeforeF7SelectListener, HRMsgBaseConstants {
    /**
     * 业务类型实体key
     */
    private static final String HBSS_APPBUSINESSTYPE = "hbss_appbusinesstype";
    /**
     * 按钮，取消订阅
     **/
    private static final String BAR_CANCEL_SUB = "bar_cancelsub";
    /**
     * 按钮，修改
     **/
    private static final String BAR_MODIFY = "bar_modify";
    /**
     * 按钮，保存
     **/
    private static final String BAR_SAVE = "bar_save";
    /**
     * 按钮，订阅日志
     **/
    private static final String BAR_SUB_LOG = "bar_sublog";
    /**
     * 按钮，API订阅
     **/
    private static final String BAR_API_SUB = "bar_apisub";
    /**
     * 按钮，API取消订阅
     **/
    private static final String BAR_API_CANCEL_SUB = "bar_apicancelsub";
    /**
     * 字段，状态
     **/
    private static final String PUB_STATUS = "pubstatus";
    /**
     * 字段，是否可订阅
     **/
    private static final String IS_SUBSCRIBE = "issubscribe";
    /**
     * 操作，状态转换（取消订阅）
     **/
    private static final String STATUS_CONVERT = "statusconvert";
    /**
     * 是否已经确认
     **/
    private static final String AFTER_CONFIRM = "afterconfirm";
    /**
     * 字段，订阅域
     **/
    private static final String SUBSCRIBE_BD = "subscribebd";
    /**
     * 字段，消费云
     **/
    private static final String CONSUMER_CLOUD = "consumercloud";
    /**
     * 字段，消费应用
     **/
    private static final String CONSUMER_APP = "consumerapp";
    /**
     * Shared helper over the app entity; it finds apps whose masterid is in a given id set when
     * the consumer-app picker is filtered.
     */
    private static final HRBaseServiceHelper APP_HELPER = new HRBaseServiceHelper("bos_devportal_bizapp");

    @Override
    public void registerListener(EventObject e) {
        // Both pickers below send their events to beforeF7Select on this plugin, which picks the
        // filter logic by field name.
        super.registerListener(e);
        BasedataEdit consumerApp = this.getControl(CONSUMER_APP);
        // 设置消费应用监听
        consumerApp.addBeforeF7SelectListener(this);

        BasedataEdit msgPublisher = this.getControl("msgpublisher");
        // 设置消息源监听
        msgPublisher.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 获取当前视图相关数据模型
        IDataModel model = this.getModel();
        // 获取表单界面的参数，用于判断当前是否为新增操作
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // 判断是否新增
        if (baseShowParameter.getPkId() != null) {
            // A non-null pk means an existing subscription, so buttons are set to the view layout
            // before the message fields are refreshed.
            this.setViewButtonStatus();
            // 订阅消息数据更新
            HRBaseServiceHelper subHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
            // The pk goes through its string form into Long, so it must be numeric text; only the
            // publisher id and modifytime are read.
            DynamicObject subDy = subHelper.queryOriginalOne("msgpublisher.id,modifytime",
                    Long.valueOf(String.valueOf(baseShowParameter.getPkId())));
            // 拿到消息id查询出相关消息&API,把页面相关字段赋值
            long id = subDy.getLong("msgpublisher.id");
            // The publisher is read again so the header and message fields show its current
            // values, not the ones stored with the subscription.
            DynamicObject dy = MsgCenterServiceHelper.getPubDyById(id);
            // When no publisher is found, the values already bound are left untouched.
            if (dy == null) {
                return;
            }
            model.setValue("msgpublisher", subDy.getLong("msgpublisher.id"));
            this.setMsgModel(model, dy);
        } else {
            // A new record only forces the save button to show; other buttons keep their form
            // defaults.
            this.getView().setVisible(Boolean.TRUE, BAR_SAVE);
        }
    }

    /**
     * 设置消息档案变更时，界面模型值的清空或赋值以及界面的更新
     **/
    private void setModelValue(IDataModel model) {
        // A set publisher reloads the header and API grid from it; a cleared publisher blanks the
        // copied fields and empties the grid instead.
        if (model.getValue("msgpublisher") != null) {
            this.doSetModelValue(model);
        } else {
            // 开始init,不存在关联删除的问题。
            model.beginInit();
            model.setValue("name", "");
            model.setValue("msgcode", "");
            model.setValue("msgdomain", "");
            model.setValue("msgactiontype", "");
            model.setValue("pubdate", "");
            model.setValue("msgprobo", "");
            model.setValue("msgtag", "");
            model.setValue("puber", "");
            model.setValue("msgdescription", "");
            model.setValue("actioncloud", "");
            model.setValue("actionapp", "");
            model.setValue("issyspreset1", "");
            model.setValue("pubstatus", "");

            // Rows are deleted only when the grid has any, so an empty grid skips the delete call.
            DynamicObjectCollection listDys = model.getEntryEntity("apientryentity");
            if (listDys != null && listDys.size() > 0) {
                model.deleteEntryData("apientryentity");
            }
            // 真正执行init操作的地方
            model.getDataEntity(true);

            // 结束当前Init
            model.endInit();
            // 更新视图
            this.getView().updateView();
        }
    }

    /**
     * 按所选消息发布档案重新设置当前数据模型的消息信息及API分录
     **/
    private void doSetModelValue(IDataModel model) {
        // 将数据模型状态初始化为没有被赋值的状态；
        model.beginInit();
        // 消息档案id
        DynamicObject primaryKeyValue = (DynamicObject) model.getValue("msgpublisher");
        // 获取当前消息档案发布表的相关数据
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
        // The whole publisher record is loaded here, unlike beforeBindData, because its
        // apientryentity collection is needed to rebuild the grid.
        DynamicObject dy = helper.queryOne(primaryKeyValue.get("id"));
        this.setMsgModel(model, dy);
        // 获取发布的api数据
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dy.get("apientryentity");
        // 获取分录实体集合，并清空内部数据
        DynamicObjectCollection listDys = model.getEntryEntity("apientryentity");
        if (listDys != null && listDys.size() > 0) {
            model.deleteEntryData("apientryentity");
        }
        // 真正执行init操作的地方
        model.getDataEntity(true);
        // row counts only copied entries, so the grid rows stay contiguous; publisher entries with
        // apipubstatus P, X, P become grid rows 0 and 1.
        int row = 0;
        for (DynamicObject apiEntityDy : dynamicObjectCollection) {
            if (StringUtils.equals(apiEntityDy.getString("apipubstatus"), "P")) {
                this.setAPIModel(model, row, apiEntityDy, dy);
                row++;
            }
        }
        // 结束当前Init
        model.endInit();
        // 更新视图
        this.getView().updateView();
    }

    /**
     * Inserts a grid row at the given index and copies one publisher API entry into it. Every
     * copied row starts with apisubstatus "0" whatever the source holds. apipuberdate comes from
     * the publisher's publishdate, not from the entry, and pubapi keeps the source entry id.
     */
    private void setAPIModel(IDataModel model, int row, DynamicObject apiEntityDy, DynamicObject dy) {
        model.insertEntryRow("apientryentity", row);
        model.setValue("apisource", apiEntityDy.get("apisource.id"), row);
        model.setValue("issysset", apiEntityDy.get("issysset"), row);
        model.setValue("apipuberdate", dy.get("publishdate"), row);
        model.setValue("apisubstatus", "0", row);
        model.setValue("apienable", apiEntityDy.get("apienable"), row);
        model.setValue("apinumber", apiEntityDy.get("apinumber"), row);
        model.setValue("apiname", apiEntityDy.get("apiname"), row);
        model.setValue("apidescription", apiEntityDy.get("apidescription"), row);
        model.setValue("pubapi", apiEntityDy.get("id"), row);
        model.setValue("apiservice", apiEntityDy.get("apiservice"), row);
        model.setValue("apimethod", apiEntityDy.get("apimethod"), row);
        model.setValue("apipubcloud", apiEntityDy.get("apipubcloud"), row);
        model.setValue("apipubapp", apiEntityDy.get("apipubapp"), row);
        model.setValue("params", apiEntityDy.get("params"), row);
        model.setValue("inputparam", apiEntityDy.get("inputparam"), row);
        model.setValue("outputtype", apiEntityDy.get("outputtype"), row);
        model.setValue("outputparam", apiEntityDy.get("outputparam"), row);
        model.setValue("apitype", apiEntityDy.get("apitype"), row);
    }

    /**
     * Copies the publisher header into the subscription fields; reference fields get the
     * referenced id (the ".id" paths) so the model resolves the base data. beforeBindData,
     * afterCreateNewData and doSetModelValue all share it.
     */
    private void setMsgModel(IDataModel model, DynamicObject dy) {
        model.setValue("msgcode", dy.get("number"));// 编码
        model.setValue("msgdomain", dy.get("publishbd.id"));// 发布域
        model.setValue("msgactiontype", dy.get("actiontype.id"));// 动作类型
        model.setValue("action", dy.get("action.id"));// 动作
        model.setValue("pubdate", dy.get("publishdate"));// 发布日期
        model.setValue("msgprobo", dy.get("msgprobo"));// 消息生产方
        model.setValue("msgtag", dy.get("msgtag"));// 消息标签
        model.setValue("puber", dy.get("puber.id"));// 发布人
        model.setValue(IS_SUBSCRIBE, dy.get(IS_SUBSCRIBE));// 是否可订阅
        model.setValue("msgdescription", dy.get("description"));// 描述
        model.setValue("actioncloud", dy.get("actioncloud.id"));
        model.setValue("actionapp", dy.get("actionapp.id"));
        model.setValue("issyspreset1", dy.get("issyspreset"));// 是否系统预置
        model.setValue("name", dy.get("name"));
        model.setValue(PUB_STATUS, dy.get(PUB_STATUS));// 发布状态
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Resets the changed flag so values written by the refresh in beforeBindData are not
        // treated as user edits.
        this.getModel().setDataChanged(false);
        setViewStatus();
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        // System-preset subscriptions hide the modify button, so they stay read-only on this form.
        boolean issyspreset = dynamicObject.getBoolean("issyspreset");
        if (issyspreset) {
            this.getView().setVisible(false, BAR_MODIFY);
        }

    }

    private void setViewStatus() {
        // Only VIEW and EDIT are mapped to a bill status; any other show status leaves the bill
        // status as is. The cast requires the view to be a BillView.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();

        if (OperationStatus.VIEW.equals(operationStatus)) {
            BillView billView = (BillView) this.getView();
            billView.setBillStatus(BillOperationStatus.VIEW);
        } else if (OperationStatus.EDIT.equals(operationStatus)) {
            BillView billView = (BillView) this.getView();
            billView.setBillStatus(BillOperationStatus.EDIT);
        }
    }

    /**
     * msgsubno copies the bill number, and the subscriber defaults to the current user.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取当前视图相关数据模型
        IDataModel model = this.getModel();
        // 这时数据已经存在，取单据编号
        model.setValue("msgsubno", model.getValue("number"));
        // 初始化消息订阅人
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        model.setValue("suber", Long.valueOf(RequestContext.get().getCurrUserId()));
        // When the caller passes primaryKeyValue (a publisher id whose string form must parse as
        // Long), the publisher field is locked and its details are filled in.
        if (params.get("primaryKeyValue") != null) {
            Long primaryKeyValue = Long.valueOf(params.get("primaryKeyValue").toString());
            Control control = this.getView().getControl("msgpublisher");
            // The field is disabled before the lookup, so it stays locked even if the publisher is
            // not found and the method returns early.
            control.getView().setEnable(Boolean.FALSE, new String[]{"msgpublisher"});
            // 获取当前消息档案发布表的相关数据
            DynamicObject dy = MsgCenterServiceHelper.getPubDyById(primaryKeyValue);
            if (dy == null) {
                return;
            }
            model.setValue("msgpublisher", primaryKeyValue);
            this.setMsgModel(model, dy);
            // 获取发布的api数据
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dy.get("apientryentity");
            // Uses the same "P" filter and contiguous row numbering as doSetModelValue, so new and
            // reloaded records show the same API rows.
            int row = 0;
            for (DynamicObject apiEntityDy : dynamicObjectCollection) {
                if (StringUtils.equals(apiEntityDy.getString("apipubstatus"), "P")) {
                    this.setAPIModel(model, row, apiEntityDy, dy);
                    row++;
                }
            }
        }
    }

    /**
     * 操作响应事件
     **/
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // 获取操作结果
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // 获取当前执行的事件标识
        String operate = afterDoOperationEventArgs.getOperateKey();

        // Dispatches on the operation key after it runs; each handler changes the UI only when the
        // result is present and successful.
        switch (operate) {
            case "save":
                this.saveDo(opResult);
                break;
            case "statusconvert":
                this.cancelDo(opResult);
                break;
            case "modify":
                this.modifyDo(opResult);
                break;
            default:
                break;
        }
    }

    /**
     * 点击修改按钮事件
     **/
    private void modifyDo(OperationResult opResult) {
        // Switches to the edit layout: modify is hidden, and save plus both API subscribe buttons
        // are shown. This mirrors setViewButtonStatus.
        if (opResult != null && opResult.isSuccess()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_apisub"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_apicancelsub"});
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * 点击取消订阅按钮事件
     **/
    private void cancelDo(OperationResult opResult) {
        // After a successful cancellation, cancel, modify and save are hidden; the API buttons
        // keep their current visibility.
        if (opResult != null && opResult.isSuccess()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_cancelsub"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
        }
    }

    /**
     * 点击保存按钮事件
     **/
    private void saveDo(OperationResult opResult) {
        if (opResult != null && opResult.isSuccess()) {
            // A successful save goes back to the same view layout used when an existing record is
            // loaded.
            setViewButtonStatus();
        }
    }

    /**
     * 点击操作前按钮校验
     **/
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fop = (FormOperate) args.getSource();
        String operateKey = fop.getOperateKey();
        switch (operateKey) {
            case "apisub":
                // "1" asks opEntryApi to subscribe the selected API rows, and "0" (the next case)
                // asks it to unsubscribe them.
                this.opEntryApi(args, "1");
                break;
            // API取消订阅
            case "apisubcancel":
                this.opEntryApi(args, "0");
                break;
            case STATUS_CONVERT:
                FormOperate operate = (FormOperate) args.getSource();
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("msgpublisher");
                // 判断当前订阅消息是否可订阅
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
                // issubscribe is read fresh from the publisher record rather than from the model.
                // This needs msgpublisher to be set.
                DynamicObject dy = helper.queryOne(IS_SUBSCRIBE, dynamicObject.get("id"));
                String issubscribe = dy.getString(IS_SUBSCRIBE);
                // "1" blocks cancelling, "3" asks for confirmation first, and any other value lets
                // the operation go ahead with no check.
                if (StringUtils.equals("1", issubscribe)) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("当前订阅消息不允许取消订阅", "MsgSubEdit_0", "hrmp-hrcs-formplugin", new Object[0]));
                    args.setCancel(true);
                } else if (StringUtils.equals("3", issubscribe)) {
                    RefObject<String> afterConfirm = new RefObject<String>();
                    // First pass: the option has no afterconfirm variable, so the dialog is shown
                    // and this run is cancelled. confirmCallBack then starts a new run whose
                    // option already holds the flag, so that run skips the dialog.
                    if (!operate.getOption().tryGetVariableValue(AFTER_CONFIRM, afterConfirm)) {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
                        this.getView()
                                .showConfirm(
                                        ResManager.loadKDString("取消订阅后将不再收到消息推送，确认取消吗？", "MsgSubEdit_1",
                                                "hrmp-hrcs-formplugin", new Object[0]),
                                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
                        args.setCancel(true);
                    }
                    // Set after the check on both passes; on the first pass the run is already
                    // cancelled, so the re-run relies on the option built in confirmCallBack.
                    operate.getOption().setVariableValue(AFTER_CONFIRM, "true");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 确认回调函数
     **/
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // The id must match the one given to ConfirmCallBackListener in beforeDoOperation; other
        // dialogs are ignored.
        if (event.getCallBackId().equals("callBackId")) {
            int result = event.getResult().getValue();
            // Only Yes runs the operation again; any other answer leaves the subscription
            // unchanged.
            if (result == MessageBoxResult.Yes.getValue()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(AFTER_CONFIRM, "true");
                // 执行操作
                this.getView().invokeOperation(STATUS_CONVERT, operateOption);
            }
        }
    }

    /**
     * 实现api订阅与取消订阅逻辑，status=1：订阅，status=0：取消订阅
     **/
    private void opEntryApi(BeforeDoOperationEventArgs args, String status) {
        // desc is the localized verb inserted as {3} in the summary message for multi-row results.
        String desc = StringUtils.equals("1", status)
                ? ResManager.loadKDString("订阅", "MsgSubEdit_8", "hrmp-hrcs-formplugin", new Object[0])
                : ResManager.loadKDString("取消订阅", "MsgSubEdit_9", "hrmp-hrcs-formplugin", new Object[0]);
        String subStatus = (String) this.getModel().getValue("substatus");
        // A header substatus of "0" blocks any API change, whichever rows are selected.
        if (StringUtils.equals(subStatus, "0")) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("订阅消息处于未被订阅状态，API消息不能修改状态",
                            "MsgSubEdit_2", "hrmp-hrcs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        EntryGrid entity = this.getControl("apientryentity");
        int[] entrySelRowIndices = entity.getSelectRows();
        if (entrySelRowIndices.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "MsgSubEdit_3",
                    "hrmp-hrcs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Failed rows are collected here, while rows that pass are updated in place during the
        // loop, so one request can partly succeed.
        Set<Integer> cancelRows = Sets.newHashSetWithExpectedSize(entrySelRowIndices.length);
        StringBuilder errorMsg = new StringBuilder();
        for (int index : entrySelRowIndices) {
            String apiSubStatus = (String) this.getModel().getValue("apisubstatus", index);
            String apiNumber = (String) this.getModel().getValue("apinumber", index);
            String apiEnable = (String) this.getModel().getValue("apienable", index);
            // For subscribing, already-subscribed is checked before the apienable "B" test, so a
            // row that matches both reports only "已被订阅".
            if (StringUtils.equals("1", status)) {
                if (StringUtils.equals("1", apiSubStatus)) {
                    errorMsg.append(String
                            .format(Locale.ROOT, ResManager.loadKDString("%1$s:已被订阅", "MsgSubEdit_5",
                                    "hrmp-hrcs-formplugin", new Object[0]), apiNumber));
                    errorMsg.append('\n');
                    cancelRows.add(index);
                } else if ("B".equals(apiEnable)) {
                    errorMsg.append(String
                            .format(Locale.ROOT, ResManager.loadKDString("%1$s:已不可用，不能订阅", "MsgSubEdit_4",
                                    "hrmp-hrcs-formplugin", new Object[0]), apiNumber));
                    errorMsg.append('\n');
                    cancelRows.add(index);
                } else {
                    this.getModel().setValue("apisubstatus", "1", index);
                }
            } else {
                // For unsubscribing, only apisubstatus "0" fails; any other value is set to "0".
                if (StringUtils.equals("0", apiSubStatus)) {
                    errorMsg.append(String
                            .format(Locale.ROOT, ResManager.loadKDString("%1$s:未被订阅", "MsgSubEdit_6",
                                    "hrmp-hrcs-formplugin", new Object[0]), apiNumber));
                    errorMsg.append('\n');
                    cancelRows.add(index);
                } else {
                    this.getModel().setValue("apisubstatus", "0", index);
                }
            }
        }

        if (!cancelRows.isEmpty()) {
            // Drops the trailing newline added after the last error line.
            errorMsg.deleteCharAt(errorMsg.length() - 1);
            int[] newSelectRows;
            // A single failed selected row is shown as a plain error, and the selection is
            // cleared.
            if (entrySelRowIndices.length == 1) {
                this.getView().showErrorNotification(errorMsg.toString());
                newSelectRows = new int[0];
            } else {
                // The selection shrinks to the rows that passed. Example: selecting rows 0, 2 and
                // 5 with row 2 failing gives {0, 5}, and the message reads 3 total, 2 succeeded, 1
                // failed.
                newSelectRows =
                        Arrays.stream(entrySelRowIndices).boxed().filter(index -> !cancelRows.contains(index))
                                .mapToInt(Integer::valueOf).toArray();
                String msg = MessageFormat
                        .format(ResManager.loadKDString("共{0}条API，{3}成功{1}条，失败{2}条", "MsgSubEdit_7",
                                "hrmp-hrcs-formplugin", new Object[0]),
                                entrySelRowIndices.length, newSelectRows.length, cancelRows.size(), desc);
                // Shows the summary with the per-row errors as detail text; no callback is
                // attached, so closing it does nothing more.
                this.getView().showConfirm(msg, errorMsg.toString(), MessageBoxOptions.None, ConfirmTypes.Default, null);
            }
            // The operation itself is not cancelled when rows fail; only the grid selection is
            // narrowed to the rows that passed.
            entity.selectRows(newSelectRows, 0);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        IDataModel model = this.getModel();
        if (StringUtils.equalsIgnoreCase(fieldKey, "msgpublisher")) {
            // Changing the publisher reloads or clears all copied message data and API rows
            // through setModelValue.
            this.setModelValue(model);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, "number")) {
            // Keeps msgsubno matching the bill number, the same way afterCreateNewData sets it.
            model.setValue("msgsubno", model.getValue("number"));
        } else if (StringUtils.equalsIgnoreCase(fieldKey, CONSUMER_APP)) {
            DynamicObject appDynamicObject = (DynamicObject) model.getValue(CONSUMER_APP);
            if (appDynamicObject != null) {
                DynamicObject cloudDynamicObject =
                        BizCloudServiceHelp.getBizCloudByAppID(String.valueOf(appDynamicObject.get("id")));
                model.setValue(CONSUMER_CLOUD, cloudDynamicObject.get("id"));
                // Both the app id and its masterid are searched, so a business-type mapping
                // recorded against either one is found.
                Set<String> appIds = Sets.newHashSetWithExpectedSize(16);
                appIds.add(appDynamicObject.getString("id"));
                if (appDynamicObject.get("masterid") != null) {
                    appIds.add(appDynamicObject.getString("masterid"));
                }
                HRBaseServiceHelper appBuTypeHelper = new HRBaseServiceHelper(HBSS_APPBUSINESSTYPE);
                // Only one mapping row is taken; if an app maps to several business types, one of
                // them becomes the subscription domain.
                DynamicObject businessTypeDy = appBuTypeHelper
                        .queryOriginalOne("businesstype.id", new QFilter("app", "in", appIds));
                if (Objects.nonNull(businessTypeDy)) {
                    model.setValue(SUBSCRIBE_BD, businessTypeDy.get("businesstype.id"));
                } else {
                    model.setValue(SUBSCRIBE_BD, null);
                }
                // isnonoriginal is "1" when the app's isv differs from a fixed vendor value
                // (compared ignoring case), and "0" otherwise.
                if (!HRStringUtils.equalsIgnoreCase("kingdee", appDynamicObject.getString("isv"))) {
                    model.setValue("isnonoriginal", "1");
                } else {
                    model.setValue("isnonoriginal", "0");
                }
            } else {
                // Clearing the app resets all three fields it controls, so the publisher picker no
                // longer filters by domain or app.
                model.setValue(CONSUMER_CLOUD, null);
                model.setValue(SUBSCRIBE_BD, null);
                model.setValue("isnonoriginal", "0");
            }
        }
    }

    /**
     * 消息档案的F7过滤
     **/
    private void setMsgpublisherQFilterByF7(ListShowParameter showParameter) {
        // 订阅域是否有值
        if (this.getModel().getValue(SUBSCRIBE_BD) != null) {
            // 动态对象
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(SUBSCRIBE_BD);
            // 数据库查询sql
            String selectSql = "select fid as \"id\"  from  t_hrcs_subbsifield where fbasedataid = ("
                    + dynamicObject.getString("id") + ')';
            // Collects, on the hmp route, the publisher ids linked to the selected subscription
            // domain in t_hrcs_subbsifield.
            List<Long> ids = HRDBUtil.query(new DBRoute("hmp"), selectSql, null, rs -> {
                List<Long> stringList = new ArrayList<Long>(16);
                while (rs.next()) {
                    stringList.add(rs.getLong("id"));
                }
                return stringList;
            });

            // Lists publishers linked to the chosen domain plus those with no domain link at all.
            QFilter filter = new QFilter("id", "in", ids);
            // 发布域为空的情况单独判断
            filter.or("subbusfield.fbasedataid", "is null", null);
            showParameter.getListFilterParameter().setFilter(filter);
            // 选择了消费应用但没有订阅域时，不显示任何消息
        } else if (this.getModel().getValue(CONSUMER_APP) != null) {
            // When neither domain nor consumer app is set, neither branch runs and the publisher
            // list is not filtered.
            QFilter qFilter = new QFilter("id", "=", 0L);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 根据消息获取订阅业务类型
     * 
     * @return 订阅业务类型id集合
     **/
    private List<Long> setSubScribeQFilterByF7() {
        // With no publisher chosen, the returned list is empty and the subscription-domain picker
        // filter is left unchanged.
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("msgpublisher");
        List<Long> ids = Lists.newArrayListWithExpectedSize(10);
        if (dynamicObject != null) {
            // 数据库查询sql
            String selectSql =
                    "select fbasedataid as \"basedataid\"  from t_hrcs_subbsifield where fid = ("
                            + dynamicObject.getString("id") + ')';
            // The callback fills ids directly and returns null; the list returned by this method
            // is the one built here.
            HRDBUtil.query(new DBRoute("hmp"), selectSql, null, rs -> {
                while (rs.next()) {
                    ids.add(rs.getLong("basedataid"));
                }
                return null;
            });
            // 设置订阅域
            BasedataEdit subscribeF7 = this.getControl(SUBSCRIBE_BD);
            // Limits the subscription-domain picker to the domains linked to this publisher; the
            // filter is set even when no domains were found.
            QFilter qFilter = new QFilter("id", "in", ids);
            subscribeF7.setQFilter(qFilter);
        }
        return ids;
    }

    /**
     * 根据订阅业务类型设置application过滤条件
     * 
     * @param subscribeIds 订阅业务类型
     * @param showParameter 显示参数
     **/
    private void setConsumerAppF7BySubscribeIds(List<Long> subscribeIds, ListShowParameter showParameter) {
        // 如果订阅id不为空，查询出业务类型对应的应用
        HRBaseServiceHelper appBuTypeHelper = new HRBaseServiceHelper(HBSS_APPBUSINESSTYPE);
        // Maps the business types to app ids through the app-business-type entity.
        DynamicObject[] appIds = appBuTypeHelper.queryOriginalArray("app.id",
                new QFilter[]{new QFilter("businesstype", "in", subscribeIds)});
        if (Objects.nonNull(appIds)) {
            Set<String> appIdSet = Stream.of(appIds).map(dy -> dy.getString("app.id"))
                    .collect(Collectors.toSet());
            // Adds apps whose masterid is one of the mapped apps. Example: the types map to app A
            // and app B has masterid A, so the picker lists both A and B.
            QFilter filter = new QFilter("masterid", "in", appIdSet);
            DynamicObjectCollection dyColl = APP_HELPER
                    .queryOriginalCollection("id", new QFilter[]{filter});
            if (dyColl != null && dyColl.size() > 0) {
                appIdSet.addAll(dyColl.stream().map(dy -> dy.getString("id")).collect(Collectors.toSet()));
            }
            QFilter qFilter = new QFilter("id", "in", appIdSet);
            showParameter.getListFilterParameter().setFilter(qFilter);
            // 列表中显示扩展应用
            showParameter.getCustomParams().put("isShowExtapp", "true");
        }
    }

    /**
     * 视图状态设置
     **/
    private void setViewButtonStatus() {
        // View layout: cancel and modify are shown, while save and the API subscribe buttons are
        // hidden. modifyDo applies the reverse.
        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_cancelsub"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_modify"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_apisub"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_apicancelsub"});
        this.getView().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取当前字段name
        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // For the consumer-app picker, the publisher's linked domains decide the filter. When
        // there are any, only apps mapped to those business types are listed; otherwise the
        // general app filter applies.
        if (HRStringUtils.equals(fieldKey, CONSUMER_APP)) {
            // 获取订阅id
            List<Long> subscribeId = this.setSubScribeQFilterByF7();
            if (!CollectionUtils.isEmpty(subscribeId)) {
                this.setConsumerAppF7BySubscribeIds(subscribeId, showParameter);
            } else {
                // 同应用相关的过滤条件一致
                MsgCenterServiceHelper.setAppFilter(showParameter);
            }
        } else if (HRStringUtils.equals(fieldKey, "msgpublisher")) {
            // The publisher picker is limited by the subscription domain or consumer app already
            // chosen on the form.
            this.setMsgpublisherQFilterByF7(showParameter);
        }

    }

}
