/*
 * Edit-form plugin for a message publisher record, covering its header fields and a grid of API
 * rows. On load it shows toolbar buttons by whether the record is new. It uses the persisted
 * publish status to decide on the publish button. It locks saved records into view status until
 * the modify operation switches them to edit. Before the entry operations run, it checks the
 * selected rows, sets each row's publish status in the model, narrows the grid selection and can
 * cancel. After a successful operation it adjusts the buttons. Field changes fill dependent
 * values, F7 pickers are filtered, and the subscribed-business picker's result is checked.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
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
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 消息发布编辑页面表单插件
 */
public class MsgPublishEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Entity that links an application to a business type; the actionapp change looks up publishbd
     * in it.
     */
    private static final String HBSS_APPBUSINESSTYPE = "hbss_appbusinesstype";

    private static final String BAR_SAVE = "bar_save";
    private static final String SAVE_AND_PUB = "saveandpub";
    private static final String PUB_MSG = "pubmsg";
    private static final String BAR_MODIFY = "bar_modify";
    /**
     * Header publish status; the code treats "N" as unpublished, "P" as published and "S" as
     * stopped, and the API rows use the same codes in apipubstatus.
     */
    private static final String PUB_STATUS = "pubstatus";
    private static final String ACTION_TYPE = "actiontype";
    private static final String ACTION = "action";
    private static final String SUB_BUSINESS_FIELD = "subbusfield";
    /**
     * Holds a JSON list of business type ids, used as the baseline of preset business types that
     * checkBusinessCanRemove refuses to drop.
     */
    private static final String SUB_BUSINESS_FIELDS = "subbusfields";
    private static final String PUB_ER = "puber";
    private static final String BAR_NEW_ENTRY = "bar_newentry";
    private static final String BAR_DELETE_ENTRY = "bar_deleteentry";
    private static final String BAR_STOP_ENTRY = "bar_stopentry";
    private static final String BAR_API_PUB = "bar_apipub";
    private static final String NUMBER = "number";
    private static final String ACTION_APP = "actionapp";
    private static final String ACTION_CLOUD = "actioncloud";
    private static final String PUBLISH_BD = "publishbd";
    private static final String API_ENTRY_ENTITY = "apientryentity";
    private static final String API_TYPE = "apitype";
    private static final String API_PUB_STATUS = "apipubstatus";
    private static final String API_SOURCE = "apisource";
    private static final String API_NUMBER = "apinumber";
    private static final String API_PUB_APP = "apipubapp";
    private static final String API_NAME = "apiname";
    private static final String API_SERVICE = "apiservice";
    private static final String API_METHOD = "apimethod";
    private static final String API_DESCRIPTION = "apidescription";
    private static final String PARAMS = "params";
    private static final String INPUT_PARAM = "inputparam";
    private static final String OUT_PUT_TYPE = "outputtype";
    private static final String OUT_PUT_PARAM = "outputparam";
    /**
     * API type written into every row added by newentry.
     */
    private static final String TYPE_COMMON = "1";

    /**
     * Each of the four basedata fields gets this plugin as its F7 listener, so beforeF7Select
     * receives their picker events; the casts assume these controls are BasedataEdit.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 注册工具栏事件
        this.addItemClickListeners("advcontoolbarap");

        BasedataEdit apiSource = (BasedataEdit) this.getControl("apisource");
        apiSource.addBeforeF7SelectListener(this);
        BasedataEdit actionApp = (BasedataEdit) this.getControl("actionapp");
        actionApp.addBeforeF7SelectListener(this);
        BasedataEdit action = (BasedataEdit) this.getControl("action");
        action.addBeforeF7SelectListener(this);

        BasedataEdit subBusinessField = (BasedataEdit) this.getControl("subbusfield");
        subBusinessField.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The show parameter's pk id decides the branch: empty means a new record, anything else
        // an existing one.
        BaseShowParameter formShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        if (HRObjectUtils.isEmpty(formShowParameter.getPkId())) {
            // 新增页面 显示保存和保存并发布
            this.getView().setVisible(Boolean.TRUE, BAR_SAVE);
            this.getView().setVisible(Boolean.TRUE, SAVE_AND_PUB);
            // 发布消息
            this.getView().setVisible(Boolean.FALSE, PUB_MSG);
            // 修改消息配置
            this.getView().setVisible(Boolean.FALSE, BAR_MODIFY);
        } else {
            // Reads the stored publisher by pk so the publish button follows the persisted
            // pubstatus; only "N" shows it.
            HRBaseServiceHelper pubHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
            DynamicObject pubDy = pubHelper.queryOne(formShowParameter.getPkId());
            String pubStatus = pubDy.getString("pubstatus");
            if (HRStringUtils.equals("N", pubStatus)) {
                this.getView().setVisible(Boolean.TRUE, PUB_MSG);
            } else {
                this.getView().setVisible(Boolean.FALSE, PUB_MSG);
            }
            // 修改页面 显示修改消息配置，隐藏保存和保存并发布
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE);
            // On an existing record, save and save-and-publish stay hidden until modify brings
            // save back. The entry buttons stay hidden too.
            this.getView().setVisible(Boolean.FALSE, SAVE_AND_PUB);
            this.getView().setVisible(Boolean.TRUE, BAR_MODIFY);
            this.getView().setVisible(Boolean.FALSE, BAR_NEW_ENTRY);
            this.getView().setVisible(Boolean.FALSE, BAR_DELETE_ENTRY);
            this.getView().setVisible(Boolean.FALSE, BAR_STOP_ENTRY);
            this.getView().setVisible(Boolean.FALSE, BAR_API_PUB);
            // 加载页面时设置为查看状态
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * After binding, the changed flag is cleared so values written while loading, such as
     * msgpubno, do not count as user edits; then the bill status is aligned with the show
     * parameter.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 将数据是否更改的标记恢复为false
        this.getModel().setDataChanged(false);
        // 设置单据状态
        setViewStatus();
    }

    /**
     * 设置单据状态
     */
    private void setViewStatus() {
        // Only VIEW and EDIT are mapped onto the bill status; any other status, such as a new
        // record's, leaves the bill status as it is.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            BillView view = (BillView) this.getView();
            view.setBillStatus(BillOperationStatus.VIEW);
        } else if (OperationStatus.EDIT.equals(status)) {
            BillView view = (BillView) this.getView();
            view.setBillStatus(BillOperationStatus.EDIT);
        }
    }

    /**
     * A new record starts with msgpubno equal to number; propertyChanged keeps the two equal
     * afterwards.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        IDataModel model = this.getModel();
        model.setValue("msgpubno", model.getValue(NUMBER));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The switch below runs when the operation result is null or successful, and only failures
        // return early.
        super.afterDoOperation(args);
        // 操作失败时不处理
        if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            return;
        }
        String key = args.getOperateKey();
        switch (key) {
            case "save":
                this.afterSave();
                break;
            case SAVE_AND_PUB:
                this.afterSaveAndPub();
                break;
            case "modify":
                this.afterModify();
                break;
            case "newentry":
                this.getView().setStatus(OperationStatus.EDIT);
                // The new row is the last one, so its index is size - 1; with three rows it is
                // index 2. This setValue fires propertyChanged for apitype, which runs
                // cleanEntityData on that fresh, still empty row.
                DynamicObjectCollection apientryentity = this.getModel().getEntryEntity(API_ENTRY_ENTITY);
                //默认设置普通类型的API
                this.getModel().setValue(API_TYPE, TYPE_COMMON, apientryentity.size() - 1);
                break;
            // Publishing succeeded, so the publish button is hidden and the form reloads to show
            // the new status.
            case PUB_MSG:
                this.getView().setVisible(Boolean.FALSE, PUB_MSG);
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 保存之后需要做的操作
     */
    @ExcludeFromJacocoGeneratedReport
    private void afterSave() {
        // 将保存按钮和保存并发布按钮隐藏
        this.getView().setVisible(Boolean.FALSE, BAR_NEW_ENTRY);
        this.getView().setVisible(Boolean.FALSE, BAR_DELETE_ENTRY);
        this.getView().setVisible(Boolean.FALSE, BAR_STOP_ENTRY);
        this.getView().setVisible(Boolean.FALSE, BAR_API_PUB);
        this.getView().setVisible(Boolean.FALSE, BAR_SAVE);
        this.getView().setVisible(Boolean.FALSE, SAVE_AND_PUB);
        //将发布消息按钮显示
        String pubStatus = (String) this.getModel().getValue(PUB_STATUS);
        // After save, the publish button depends on the model's pubstatus: shown for "N", hidden
        // otherwise.
        if (HRStringUtils.equals("N", pubStatus)) {
            this.getView().setVisible(Boolean.TRUE, PUB_MSG);
        } else {
            this.getView().setVisible(Boolean.FALSE, PUB_MSG);
        }
        //将修改消息配置按钮显示
        this.getView().setVisible(Boolean.TRUE, BAR_MODIFY);
        //设置页面为为查看态
        this.getView().setStatus(OperationStatus.VIEW);
        // Reloads the saved record so the view matches what was persisted.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 保存并发布后需要做的操作
     */
    @ExcludeFromJacocoGeneratedReport
    private void afterSaveAndPub() {
        // 将保存按钮和保存并发布按钮隐藏
        this.getView().setVisible(Boolean.FALSE, BAR_NEW_ENTRY);
        // Save-and-publish leaves the form like a plain save, except the publish button is always
        // hidden because the record was just published.
        this.getView().setVisible(Boolean.FALSE, BAR_DELETE_ENTRY);
        this.getView().setVisible(Boolean.FALSE, BAR_STOP_ENTRY);
        this.getView().setVisible(Boolean.FALSE, BAR_API_PUB);
        this.getView().setVisible(Boolean.FALSE, BAR_SAVE);
        this.getView().setVisible(Boolean.FALSE, SAVE_AND_PUB);
        //将发布消息按钮隐藏
        this.getView().setVisible(Boolean.FALSE, PUB_MSG);
        //将修改消息配置按钮显示
        this.getView().setVisible(Boolean.TRUE, BAR_MODIFY);
        //设置页面为为查看态
        this.getView().setStatus(OperationStatus.VIEW);
        // 为了刷新发布人字段
        this.getModel().setValue(PUB_ER, this.getModel().getValue(PUB_ER));
    }

    /**
     * 修改消息配置后切换为编辑态并调整按钮
     */
    private void afterModify() {
        // Modify switches the bill to edit status and swaps modify for save, new entry and API
        // publish.
        BillView view = (BillView) this.getView();
        view.setBillStatus(BillOperationStatus.EDIT);
        this.getView().setVisible(Boolean.FALSE, PUB_MSG);
        this.getView().setVisible(Boolean.FALSE, SAVE_AND_PUB);
        //修改消息配置按钮隐藏
        this.getView().setVisible(Boolean.FALSE, BAR_MODIFY);
        //保存按钮显示出来
        this.getView().setVisible(Boolean.TRUE, BAR_SAVE);
        this.getView().setVisible(Boolean.TRUE, BAR_NEW_ENTRY);
        this.getView().setVisible(Boolean.TRUE, BAR_API_PUB);
        // For a preset record the header fields are disabled and the delete and stop entry buttons
        // stay hidden. Other records get both buttons, so their rows can be deleted and stopped.
        if (this.getModel().getValue("issyspreset").equals(true)) {
            this.getView().setEnable(Boolean.FALSE, "name", "actionapp", "action", "msgtag", "puber", "issubscribe", "description", "modifier", "pubstatus");
        } else {
            this.getView().setVisible(Boolean.TRUE, BAR_DELETE_ENTRY);
            this.getView().setVisible(Boolean.TRUE, BAR_STOP_ENTRY);
        }
    }

    /**
     * Routes the entry operations and save to checks that run before the operation. Those checks
     * can cancel it through args or narrow the grid selection it acts on.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fop = (FormOperate) args.getSource();
        String operateKey = fop.getOperateKey();
        switch (operateKey) {
            case "entrystatus":
                this.stopEntryApi(args);
                break;
            case "apipub":
                this.pubEntryApi(args);
                break;
            case "deleteentry":
                this.delEntryApi(args);
                break;
            case "save":
                this.save(args);
                break;
            case PUB_MSG:
                // Passes isEdit as the string "true" in the pubmsg operation's option variables.
                fop.getOption().setVariableValue("isEdit", "true");
                break;
            default:
                break;
        }
    }


    /**
     * 保存前处理
     */
    private void save(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // An id of 0 means the record has not been persisted yet, so the first save takes the
        // new-record path.
        if (this.getModel().getDataEntity().getLong("id") == 0L) {
            //新增保存
            this.newSave(args, operate);
        } else {
            //编辑保存
            this.editSave(args, operate);
        }
    }

    /**
     * 新增保存的发布状态设置未发布
     */
    private void newSave(BeforeDoOperationEventArgs args, FormOperate operate) {
        DynamicObjectCollection apiEntryEntity = this.getModel().getEntryEntity(API_ENTRY_ENTITY);
        // Every row is forced to "N" on first save. For example, a row marked "P" by apipub before
        // the record was ever saved is stored as unpublished.
        for (DynamicObject dynamicObject : apiEntryEntity) {
            if (!StringUtils.equals(dynamicObject.getString(API_PUB_STATUS), "N")) {
                // 发布状态处理为未发布
                dynamicObject.set(API_PUB_STATUS, "N");
            }
        }
    }

    /**
     * 编辑保存的单据的状态判断
     */
    private void editSave(BeforeDoOperationEventArgs args, FormOperate operate) {
        //获取发布状态
        String pubStatus = (String) this.getModel().getValue(PUB_STATUS);
        //只有未发布状态的单据保存会重置单据行状态
        if (!StringUtils.equals(pubStatus, "N")) {
            return;
        }
        // Reached only while the header is unpublished; once it is published or stopped, saving
        // keeps each row's publish status.
        DynamicObjectCollection apiEntryEntity = this.getModel().getEntryEntity(API_ENTRY_ENTITY);
        for (DynamicObject dynamicObject : apiEntryEntity) {
            if (!StringUtils.equals(dynamicObject.getString(API_PUB_STATUS), "N")) {
                // 发布状态处理为未发布
                dynamicObject.set(API_PUB_STATUS, "N");
            }
        }
    }

    /**
     * 删除API模板
     */
    private void delEntryApi(BeforeDoOperationEventArgs eventArgs) {
        // Checks the selected rows before delete, using grid row indexes into the entry
        // collection. Rejected rows are collected in cancelRows with one message line each, and
        // the rest are passed to the subscription check.
        EntryGrid control = (EntryGrid) this.getControl(API_ENTRY_ENTITY);
        DynamicObjectCollection entry = this.getModel().getEntryEntity(API_ENTRY_ENTITY);
        int[] controlSelectRows = control.getSelectRows();
        List<Long> apiIds = Lists.newArrayListWithExpectedSize(controlSelectRows.length);
        Set<Integer> cancelRows = Sets.newHashSetWithExpectedSize(controlSelectRows.length);
        Map<String, Integer> apiNumberToIndex = Maps.newHashMapWithExpectedSize(controlSelectRows.length);
        StringBuilder errorMsg = new StringBuilder();
        for (int index : controlSelectRows) {
            DynamicObject selDy = entry.get(index);
            // Published rows cannot be deleted, compared case-insensitively; unpublished and
            // stopped rows go on to the subscription check.
            if (StringUtils.equalsIgnoreCase(selDy.getString(API_PUB_STATUS), "P")) {
                errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("%1$s:只能删除未发布的数据", "MsgPublishEdit_3",
                        "hrmp-hrcs-formplugin", new Object[0]), selDy.getString(API_NUMBER)));
                errorMsg.append('\n');
                cancelRows.add(index);
            } else {
                // Keeps the template id for the service call and maps the API number back to its
                // grid index. If two rows share a number, the later index wins.
                apiIds.add(selDy.getLong("apisource.id"));
                apiNumberToIndex.put(selDy.getString(API_NUMBER), index);
            }
        }
        // 根据订阅关系校验删除的API模板
        List<String> subApiNumbers = MsgCenterServiceHelper.checkApiIsSub(
                this.getModel().getDataEntity().getLong("id"), apiIds);
        if (!subApiNumbers.isEmpty()) {
            // Each API number the service reports as subscribed is mapped back to its row through
            // apiNumberToIndex and rejected with its own message line.
            for (String number : subApiNumbers) {
                cancelRows.add(apiNumberToIndex.get(number));
                errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("%1$s:已经被订阅方订阅，不能删除",
                        "MsgPublishEdit_4", "hrmp-hrcs-formplugin", new Object[0]), number));
                errorMsg.append('\n');
            }
        }
        if (!cancelRows.isEmpty()) {
            // Every rejection appended a trailing newline, so dropping the last character removes
            // only the final separator.
            errorMsg.deleteCharAt(errorMsg.length()-1);
            int[] newSelectRows;
            // With one selected row the error shows as a notification and no row is left. With
            // several, the failures are summarised in a confirm box.
            if (controlSelectRows.length == 1) {
                this.getView().showErrorNotification(errorMsg.toString());
                newSelectRows = new int[0];
            } else {
                // Keeps the selected indexes not rejected, in their original order. For example,
                // selecting 4 rows with 1 published and 1 subscribed leaves 2, and the summary
                // reads total 4, succeeded 2, failed 2.
                newSelectRows = Arrays.stream(controlSelectRows).boxed().filter(selectedIndex -> !cancelRows.contains(selectedIndex)).mapToInt(Integer::valueOf).toArray();
                String msg = MessageFormat.format(ResManager.loadKDString("共{0}条API，删除成功{1}条，失败{2}条",
                        "MsgPublishEdit_11", "hrmp-hrcs-formplugin", new Object[0]), controlSelectRows.length, newSelectRows.length, cancelRows.size());
                this.getView().showConfirm(msg, errorMsg.toString(), MessageBoxOptions.None, ConfirmTypes.Default, null);
            }
            // Narrows the grid selection to the rows that passed; the delete is cancelled only
            // when none remain.
            control.selectRows(newSelectRows, 0);
            if (newSelectRows.length == 0) {
                eventArgs.setCancel(true);
            }
        }
    }

    /**
     * 发布API模板
     */
    private void pubEntryApi(BeforeDoOperationEventArgs args) {
        //获取发布状态
        String pubStatus = (String) this.getModel().getValue(PUB_STATUS);
        // A stopped header blocks API publishing altogether, before any row is checked.
        if (HRStringUtils.equals("S", pubStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该消息发布状态为已停用，不能发布API", "MsgPublishEdit_15",
                    "hrmp-hrcs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        //单据行选中
        EntryGrid control = (EntryGrid) this.getControl(API_ENTRY_ENTITY);
        int[] selectRows = control.getSelectRows();
        // Without a selected row there is nothing to publish, so a tip is shown and the operation
        // is cancelled.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(this.getChooseOneMsg());
            args.setCancel(true);
            return;
        }
        Set<Integer> cancelRows = Sets.newHashSetWithExpectedSize(selectRows.length);
        StringBuilder errorMsg = new StringBuilder();
        for (int index : selectRows) {
            //分录行数据获取
            String apiIsPub = (String) this.getModel().getValue(API_PUB_STATUS, index);
            DynamicObject apiSource = (DynamicObject) this.getModel().getValue(API_SOURCE, index);
            // A row with no API template is rejected with its 1-based row number, since it has no
            // API number to show yet.
            if (Objects.isNull(apiSource)) {
                errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("第%1$s行:请先选择API模板",
                        "MsgPublishEdit_13", "hrmp-hrcs-formplugin", new Object[0]), index+1));
                errorMsg.append('\n');
                cancelRows.add(index);
            } else if (StringUtils.equals("P", apiIsPub)) {
                errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("%1$s:数据已为发布状态",
                        "MsgPublishEdit_5", "hrmp-hrcs-formplugin", new Object[0]), this.getModel().getValue(API_NUMBER, index)));
                errorMsg.append('\n');
                cancelRows.add(index);
            } else {
                // Rows that pass are set to "P" in the model right away, before the operation
                // itself runs.
                this.getModel().setValue(API_PUB_STATUS, "P", index);
            }
        }
        // Rejected rows only narrow the selection here; unlike delete, this check never cancels
        // the operation once at least one row was selected.
        if (!cancelRows.isEmpty()) {
            errorMsg.deleteCharAt(errorMsg.length()-1);
            int[] newSelectRows;
            if (selectRows.length == 1) {
                this.getView().showErrorNotification(errorMsg.toString());
                newSelectRows = new int[0];
            } else {
                newSelectRows = Arrays.stream(selectRows).boxed().filter(selectedIndex -> !cancelRows.contains(selectedIndex)).mapToInt(Integer::valueOf).toArray();
                String msg = MessageFormat.format(ResManager.loadKDString("共{0}条API，发布成功{1}条，失败{2}条",
                        "MsgPublishEdit_14", "hrmp-hrcs-formplugin", new Object[0]), selectRows.length, newSelectRows.length, cancelRows.size());
                this.getView().showConfirm(msg, errorMsg.toString(), MessageBoxOptions.None, ConfirmTypes.Default, null);
            }
            control.selectRows(newSelectRows, 0);
        } else {
            // The success notice appears only when every selected row passed.
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功", "MsgPublishEdit_17",
                    "hrmp-hrcs-formplugin", new Object[0]));
        }
    }

    /**
     * 停用API模板
     */
    private void stopEntryApi(BeforeDoOperationEventArgs args) {
        // Checks and stops the selected rows in the same way as publishing, but with no check on
        // the header status.
        EntryGrid entryGrid = (EntryGrid) this.getControl(API_ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(this.getChooseOneMsg());
            args.setCancel(true);
            return;
        }
        Set<Integer> cancelRows = Sets.newHashSetWithExpectedSize(selectRows.length);
        StringBuilder errorMsg = new StringBuilder();
        for (int index : selectRows) {
            //获取发布状态
            String apiIsPub = (String) this.getModel().getValue(API_PUB_STATUS, index);
            DynamicObject apiSource = (DynamicObject) this.getModel().getValue(API_SOURCE, index);
            // A row without a template is rejected and skipped, because it has no API number to
            // put in the later messages.
            if (Objects.isNull(apiSource)) {
                errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("第%1$s行:请先选择API模板",
                        "MsgPublishEdit_13", "hrmp-hrcs-formplugin", new Object[0]), index+1));
                errorMsg.append('\n');
                cancelRows.add(index);
                continue;
            }
            String apiNumber = (String) this.getModel().getValue(API_NUMBER, index);
            // Only published rows can be stopped: "S" rows are already stopped and "N" rows were
            // never published, so both are rejected.
            if (StringUtils.equals("S", apiIsPub)) {
                errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("%1$s:数据已为停用状态",
                        "MsgPublishEdit_6", "hrmp-hrcs-formplugin", new Object[0]), apiNumber));
                errorMsg.append('\n');
                cancelRows.add(index);
            } else if (StringUtils.equals("N", apiIsPub)) {
                errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("%1$s:只有已发布数据才可以停用",
                        "MsgPublishEdit_7", "hrmp-hrcs-formplugin", new Object[0]), apiNumber));
                errorMsg.append('\n');
                cancelRows.add(index);
            } else {
                // Rows that pass move to "S" in the model before the operation runs.
                this.getModel().setValue(API_PUB_STATUS, "S", index);
            }
        }
        if (!cancelRows.isEmpty()) {
            errorMsg.deleteCharAt(errorMsg.length()-1);
            int[] newSelectRows;
            if (selectRows.length == 1) {
                this.getView().showErrorNotification(errorMsg.toString());
                newSelectRows = new int[0];
            } else {
                newSelectRows = Arrays.stream(selectRows).boxed().filter(selectedIndex -> !cancelRows.contains(selectedIndex)).mapToInt(Integer::valueOf).toArray();
                String msg = MessageFormat.format(ResManager.loadKDString("共{0}条API，停用成功{1}条，失败{2}条",
                        "MsgPublishEdit_12", "hrmp-hrcs-formplugin", new Object[0]), selectRows.length, newSelectRows.length, cancelRows.size());
                this.getView().showConfirm(msg, errorMsg.toString(), MessageBoxOptions.None, ConfirmTypes.Default, null);
            }
            // Leaves only the rows that were stopped selected; with a single rejected row nothing
            // stays selected.
            entryGrid.selectRows(newSelectRows, 0);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("停用成功", "MsgPublishEdit_16",
                    "hrmp-hrcs-formplugin", new Object[0]));
        }
    }





    /**
     * Fills fields that depend on the changed one. Values set here outside beginInit fire this
     * method again for those fields, such as action, which then clears actiontype.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeDataArr = args.getChangeSet();
        switch (fieldKey) {
            case ACTION_APP:
                DynamicObject appDynamicObject = (DynamicObject) model.getValue(ACTION_APP);
                if (appDynamicObject != null) {
                    // The application's business cloud is looked up by the app id as a string, and
                    // its id fills actioncloud.
                    DynamicObject cloudDynamicObject = BizCloudServiceHelp.getBizCloudByAppID(String.valueOf(appDynamicObject.get("id")));
                    model.setValue(ACTION_CLOUD, cloudDynamicObject.get("id"));
                    // Both the app id and, when present, its masterid are searched, so a business
                    // type linked to either one is found.
                    Set<String> appIds = Sets.newHashSetWithExpectedSize(16);
                    appIds.add(appDynamicObject.getString("id"));
                    if(appDynamicObject.get("masterid") != null) {
                        appIds.add(appDynamicObject.getString("masterid"));
                    }
                    HRBaseServiceHelper appBuTypeHelper = new HRBaseServiceHelper(HBSS_APPBUSINESSTYPE);
                    // Takes one matching business type id for publishbd, or clears publishbd when
                    // the app has none.
                    DynamicObject businessTypeDy = appBuTypeHelper.queryOriginalOne("businesstype.id",
                            new QFilter("app", "in", appIds));
                    if (Objects.nonNull(businessTypeDy)) {
                        model.setValue(PUBLISH_BD, businessTypeDy.get("businesstype.id"));
                    } else {
                        model.setValue(PUBLISH_BD, null);
                    }
                } else {
                    model.setValue(ACTION_CLOUD, null);
                    model.setValue(PUBLISH_BD, null);
                }
                // Action type and action are cleared on every app change, because the action
                // picker is filtered by publishbd and the old action may no longer fit.
                model.setValue(ACTION_TYPE, null);
                model.setValue(ACTION, null);
                break;
            // Keeps msgpubno equal to number, as afterCreateNewData did for the initial value.
            case NUMBER:
                model.setValue("msgpubno", model.getValue(NUMBER));
                break;
            case ACTION:
                DynamicObject actionDy = (DynamicObject) model.getValue(ACTION);
                if (actionDy != null) {
                    // Action type is derived from the chosen action through the service; clearing
                    // the action clears it too.
                    DynamicObject action = MsgCenterServiceHelper.getActionTypeByActionId(actionDy.getLong("id"));
                    model.setValue(ACTION_TYPE, action.getLong("actiontype.id"));
                } else {
                    model.setValue(ACTION_TYPE, null);
                }
                break;
            // A type change clears the changed row's API fields, so a template of the old type is
            // not kept. Only the first entry of the change set is used.
            case API_TYPE:
                // 类型更改，清除无用字段
                this.cleanEntityData(changeDataArr[0].getRowIndex());
                break;
            case API_SOURCE:
                DynamicObject newDy = (DynamicObject) changeDataArr[0].getNewValue();
                // A cleared template does nothing here. The fields below are filled between
                // beginInit and endInit so they fire no change events. Without it, setting apitype
                // would run cleanEntityData and erase the template just chosen.
                if (newDy != null) {
                    // 带出API模板信息
                    this.getModel().beginInit();
                    String type = newDy.getString("type");
                    this.getModel().setValue(API_TYPE, type, changeDataArr[0].getRowIndex());
                    this.getModel().setValue(API_SOURCE, newDy.getPkValue(), changeDataArr[0].getRowIndex());
                    this.getModel().setValue(API_NUMBER, newDy.getString(NUMBER), changeDataArr[0].getRowIndex());
                    this.getModel().setValue(API_NAME, newDy.getString("name"), changeDataArr[0].getRowIndex());
                    this.getModel().setValue(API_SERVICE, newDy.getString("service"), changeDataArr[0].getRowIndex());
                    this.getModel().setValue(API_METHOD, newDy.getString("method"), changeDataArr[0].getRowIndex());
                    this.getModel().setValue(API_DESCRIPTION, newDy.getString("description"), changeDataArr[0].getRowIndex());
                    // Type "2" templates carry input parameter, output type and output parameter.
                    // Every other type carries a single param value, so only one group is filled.
                    if ("2".equals(type)) {
                        this.getModel().setValue(INPUT_PARAM, newDy.getString("inputparam"), changeDataArr[0].getRowIndex());
                        this.getModel().setValue(OUT_PUT_TYPE, newDy.getString("outputtype"), changeDataArr[0].getRowIndex());
                        this.getModel().setValue(OUT_PUT_PARAM, newDy.getString("outputparam"), changeDataArr[0].getRowIndex());
                    } else {
                        this.getModel().setValue(PARAMS, newDy.getString("param"), changeDataArr[0].getRowIndex());
                    }
                    this.getModel().setValue("apipubcloud", newDy.getString("bizcloud.id"), changeDataArr[0].getRowIndex());
                    this.getModel().setValue(API_PUB_APP, newDy.getString("bizapp.id"), changeDataArr[0].getRowIndex());
                    this.getModel().endInit();
                    // Values set in init mode are not pushed to the client, so the grid is
                    // refreshed explicitly.
                    this.getView().updateView("apientryentity");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 清除单据体行数据
     */
    private void cleanEntityData(int rowIndex) {
        // Clearing apisource fires propertyChanged with a null new value, which the apisource case
        // ignores. So this clearing does not loop back into itself.
        this.getModel().setValue(API_SOURCE, null, rowIndex);
        this.getModel().setValue(API_NUMBER, "", rowIndex);
        this.getModel().setValue(API_NAME, "", rowIndex);
        this.getModel().setValue(API_SERVICE, "", rowIndex);
        this.getModel().setValue(API_METHOD, "", rowIndex);
        this.getModel().setValue(API_DESCRIPTION, "", rowIndex);
        // Both parameter groups are cleared, because the new type may use either one.
        this.getModel().setValue(PARAMS, "", rowIndex);
        this.getModel().setValue(INPUT_PARAM, "", rowIndex);
        this.getModel().setValue(OUT_PUT_TYPE, "", rowIndex);
        this.getModel().setValue(OUT_PUT_PARAM, "", rowIndex);
        this.getModel().setValue("apipubcloud", null, rowIndex);
        this.getModel().setValue(API_PUB_APP, null, rowIndex);
    }

    /**
     * Filters the pickers for apisource and action and delegates the app picker's filter to the
     * service. For subbusfield it only registers a close callback.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        List<QFilter> filters = Lists.newArrayList();
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (HRStringUtils.equals(fieldKey, API_SOURCE)) {
            // Collects the template ids already used in any row, including the current row, so the
            // same template cannot be picked twice. For example, rows holding ids 10 and 20
            // exclude both from the list.
            DynamicObjectCollection apis = this.getModel().getEntryEntity(API_ENTRY_ENTITY);
            List<Long> apiSourceIds = Lists.newArrayListWithExpectedSize(apis.size());
            for (DynamicObject api : apis) {
                long apiSourceId = api.getLong("apisource.id");
                if (0L != apiSourceId) {
                    apiSourceIds.add(apiSourceId);
                }
            }
            if(!apiSourceIds.isEmpty()) {
                // The not-in filter is added only when some row has a template, so an empty id
                // list is never passed to it.
                filters.add(new QFilter("id", "not in", apiSourceIds));
            }
            // Only templates whose type matches the row's apitype are offered, using the row index
            // from the event.
            filters.add(new QFilter("type", "=", apis.get(beforeF7SelectEvent.getRow()).getString("apitype")));
        } else if (HRStringUtils.equals(fieldKey, ACTION_APP)) {
            MsgCenterServiceHelper.setAppFilter(showParameter);
        } else if (HRStringUtils.equals(fieldKey, ACTION)) {
            // The action picker needs publishbd; the list is limited to actions whose action type
            // belongs to that business type.
            DynamicObject businessTypeObj = (DynamicObject) this.getModel().getValue(PUBLISH_BD);
            if (Objects.nonNull(businessTypeObj)) {
                List<Long> actionTypeIds = MsgCenterServiceHelper.getActionTypeIdsByBd(businessTypeObj);
                filters.add(new QFilter("actiontype", "in", actionTypeIds));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择所属应用", "MsgPublishEdit_10",
                        "hrmp-hrcs-formplugin", new Object[0]));
                // Without a business type there is nothing to filter by, so the picker is
                // cancelled with a prompt to choose the application first.
                beforeF7SelectEvent.setCancel(true);
            }
        } else if (HRStringUtils.equals(fieldKey, SUB_BUSINESS_FIELD)) {
            // The subbusfield picker returns to closedCallBack under this action id, which writes
            // the selection itself after checking it.
            showParameter.setCloseCallBack(new CloseCallBack(this, SUB_BUSINESS_FIELD));
        }
        // The list filters are replaced only when at least one filter was built.
        if (!filters.isEmpty()) {
            showParameter.getListFilterParameter().setQFilters(filters);
        }
    }

    /**
     * Handles the subbusfield picker result when rows are non-null and either has rows or is a
     * clear request; other callbacks are left to the superclass.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (HRStringUtils.equals(actionId, SUB_BUSINESS_FIELD)
                && Objects.nonNull(rows) && (!rows.isEmpty() || rows.isClearFlag())) {
            Long mainId = (Long) this.getModel().getDataEntity().getPkValue();
            String pubStatus = this.getModel().getDataEntity().getString(PUB_STATUS);
            // selectIds is mutable on purpose: checkBusinessCanRemove appends protected ids to it,
            // so they are written back with the selection.
            List<Object> selectIds = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // The removal check runs only for a saved record, with a nonzero id, whose status is
            // not "N".
            if (!HRStringUtils.equals("N", pubStatus) && !Objects.isNull(mainId) && mainId != 0) {
                this.checkBusinessCanRemove(selectIds, rows);
            }
            // Protected ids appended by the check make selectIds non-empty even after a clear. For
            // example, clearing everything while two old ids are subscribed writes those two back
            // instead of null.
            if (!rows.isEmpty() || !selectIds.isEmpty()) {
                this.getModel().setValue(SUB_BUSINESS_FIELD, selectIds.toArray());
            } else if (rows.isClearFlag()) {
                this.getModel().setValue(SUB_BUSINESS_FIELD, null);
            }
        }
    }

    /**
     * 校验业务类型是否被订阅，不能移除
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkBusinessCanRemove(List<Object> selectIds, ListSelectedRowCollection rows) {
        // Old ids come from the current multi-basedata value, skipping entries whose fbasedataid
        // is null.
        DynamicObjectCollection oldValue = (DynamicObjectCollection) this.getModel().getValue(SUB_BUSINESS_FIELD);
        List<Object> oldIds = oldValue.stream().filter(dy -> Objects.nonNull(dy.getDynamicObject("fbasedataid")))
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Copies the old ids before removeAll changes the list; the copy seeds the preset baseline
        // below.
        List<Object> tmpOldIds = Lists.newArrayList(oldIds);
        Object mainId = this.getModel().getDataEntity().getPkValue();
        // The ids left after removing the selection are the ones being dropped. For example, old
        // [1, 2, 3] with selection [1] leaves [2, 3].
        oldIds.removeAll(selectIds);
        // 业务被订阅，不能移除
        if (!oldIds.isEmpty()) {
            QFilter pubIdFilter = new QFilter("msgpublisher", "=", mainId);
            // Matches subscriptions to this publisher with substatus "1" whose subscribed business
            // type is among the dropped ids.
            QFilter subStatusFilter = new QFilter("substatus", "=", "1");
            QFilter businessFieldFilter = new QFilter("subscribebd", "in", oldIds);
            DynamicObject[] subDys = MsgCenterServiceHelper.getSubDysByFilters("id,subscribebd.id,subscribebd.name",
                    new QFilter[]{pubIdFilter, subStatusFilter, businessFieldFilter});
            Set<String> subBusinessFields = Sets.newHashSetWithExpectedSize(subDys.length);
            Set<Object> canNotRemoveIds = Sets.newHashSetWithExpectedSize(subDys.length);
            for(DynamicObject subDy : subDys) {
                // Each matching business type id is restored to the selection, and its name is
                // collected for one combined tip.
                canNotRemoveIds.add(subDy.get("subscribebd.id"));
                subBusinessFields.add(subDy.getString("subscribebd.name"));
            }
            if(!subBusinessFields.isEmpty()) {
                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("业务类型[{0}]已订阅当前消息无法移除，请联系其取消订阅后再进行移除；",
                        "MsgPublishEdit_8", "hrmp-hrcs-formplugin", new Object[0]), StringUtils.join(subBusinessFields, ",")));
            }
            if (!canNotRemoveIds.isEmpty()) {
                selectIds.addAll(canNotRemoveIds);
            }
        }
        // The preset rule below depends on the current developer id: it is enforced for preset
        // records under any id other than the fixed literal, and only that literal's branch writes
        // the baseline.
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        // 非标品开发商下，预置数据已有的业务类型不能移除
        if (this.getModel().getValue("issyspreset").equals(true) && !"kingdee".equalsIgnoreCase(isvInfo.getId())) {
            // subbusfields holds the recorded baseline as JSON.
            Object subBusFieldObj = this.getModel().getValue(SUB_BUSINESS_FIELDS);
            // With no baseline yet, the current old ids become the baseline and the method returns
            // without restoring anything this time.
            if (Objects.isNull(subBusFieldObj) || StringUtils.isEmpty(subBusFieldObj.toString().trim())) {
                this.getModel().setValue(SUB_BUSINESS_FIELDS, SerializationUtils.toJsonString(tmpOldIds));
                return;
            }
            List<Object> subBusFieldListTmp = (List<Object>)SerializationUtils.fromJsonString(subBusFieldObj.toString(), List.class);
            List<Long> subBusFieldList = Lists.newArrayListWithCapacity(10);
            Stream<Object> stream = subBusFieldListTmp.stream();
            Iterator<Object> iterator = stream.iterator();
            while (iterator.hasNext()) {
                // Each JSON element is turned into a long through its string form, whatever type
                // the parser produced.
                subBusFieldList.add(Long.parseLong(iterator.next().toString()));
            }
            // 将已记录的预置业务类型与新选择的业务类型对比，找出被移除的
            subBusFieldList.removeAll(selectIds);
            // Baseline ids missing from the selection are put back, and their names, taken from
            // the old value, are shown in a tip.
            if (!subBusFieldList.isEmpty()) {
                selectIds.addAll(subBusFieldList);
                List<String> baseDataNames = oldValue.stream().filter(dy -> Objects.nonNull(dy.getDynamicObject("fbasedataid"))
                        && subBusFieldList.contains(dy.getDynamicObject("fbasedataid").getPkValue()))
                        .map(dy -> dy.getDynamicObject("fbasedataid").getString("name"))
                        .collect(Collectors.toList());
                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("标品预置业务类型[{0}]，不能移除。",
                        "MsgPublishEdit_9", "hrmp-hrcs-formplugin", new Object[0]), StringUtils.join(baseDataNames, ",")));
            }
        } else if ("kingdee".equalsIgnoreCase(isvInfo.getId())) {
            // Under the fixed developer id the selection itself is recorded as the baseline; a
            // clear request erases it.
            if (!rows.isEmpty()) {
                this.getModel().setValue(SUB_BUSINESS_FIELDS, SerializationUtils.toJsonString(selectIds));
            } else if (rows.isClearFlag()) {
                this.getModel().setValue(SUB_BUSINESS_FIELDS, null);
            }
        }
    }

    /**
     * Localized tip shared by API publishing and API stopping when no row is selected.
     */
    private String getChooseOneMsg() {
        return ResManager.loadKDString("请选中一行再进行操作。", "MsgPublishEdit_1",
                "hrmp-hrcs-formplugin", new Object[0]);
    }
}
