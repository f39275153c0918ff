/*
 * Edit form for one message-center record whose entryentity rows hold the delivery result for each
 * subscriber. Before binding, it copies the publisher's actioncloud and actionapp into the header
 * and locks the feedback cells on rows that take no feedback. After binding, it renumbers the rows
 * and sets "B" in the operation cells of rows whose recstatus is "B". Clicks on a row's operation,
 * log and recmsgoperation cells, respectively, retry delivery to that row's subscriber, open its
 * exception logs, or show its receive message. Both bind hooks clear the data-changed flag so
 * these programmatic edits do not count as user changes.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.MsgWarningServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class MsgCenterEdit  extends HRDataBaseEdit implements CellClickListener {
    /**
     * Entries written by this class appear under MsgWarningServiceHelper's logger name.
     */
    private static final Log logger = LogFactory.getLog(MsgWarningServiceHelper.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        EntryGrid structColumn = this.getControl("entryentity");
        // Registering this plugin as the grid's cell-click listener is what routes clicks to
        // cellClick.
        structColumn.addCellClickListener(this);

    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Row numbers restart at 1, in display order, every time data is bound.
        int index=1;
        for(DynamicObject obj:entryEntity){
            obj.set("seq",index);
            // Rows with recstatus "B" get "B" in both operation cells. Retry ignores rows whose
            // recstatus is empty or "A", so clicks only act on rows with other statuses.
            if(ObjectUtils.isNotEmpty(obj.get("recstatus")) && "B".equalsIgnoreCase(obj.get("recstatus").toString())){
                obj.set("operation","B");
                obj.set("recmsgoperation","B");
            }
            index++;
        }
        this.getView().updateView("entryentity");
        // Clears the changed flag after the seq and operation edits, so closing the form does not
        // treat them as unsaved changes.
        this.getModel().setDataChanged(false);
    }
    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
            // Only an existing record has a pkId; a new form skips the publisher lookup.
            if(baseShowParameter.getPkId()!=null){
                HRBaseServiceHelper msghelper = new HRBaseServiceHelper("hrcs_msgcenter");
                // Loads only this message's publisher reference, then loads the publisher itself
                // to read the two header fields.
                DynamicObject msgdy =  msghelper.queryOne("msgpublisher.id", baseShowParameter.getPkId());
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
                DynamicObject dy = helper.queryOne(msgdy.getLong("msgpublisher.id"));
                model.setValue("actioncloud",dy.get("actioncloud"));
                model.setValue("actionapp",dy.get("actionapp"));
            }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        this.setEnableWithExceptionFeedback(entryEntity);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Dispatches on the clicked column's key; clicks on any other column are ignored.
        if ((HRStringUtils.equals("operation", cellClickEvent.getFieldKey()))) {
            this.retry(cellClickEvent);
        }else if (HRStringUtils.equals("log", cellClickEvent.getFieldKey())) {
            this.log(cellClickEvent);
        }else if(HRStringUtils.equals("recmsgoperation", cellClickEvent.getFieldKey())){
            this.showErrorMessage(cellClickEvent);
        }
    }
    private void showErrorMessage(CellClickEvent cellClickEvent){
        int index = cellClickEvent.getRow();
        DynamicObject obj = this.getModel().getEntryRowEntity("entryentity", index);
        this.getView().showMessage(obj.getString("recmessage"));
    }
    private void retry(CellClickEvent cellClickEvent){
        int index = cellClickEvent.getRow();
        DynamicObject obj = this.getModel().getEntryRowEntity("entryentity", index);
        // Rows whose recstatus is empty or "A" are skipped, so retry runs only for other statuses
        // such as "B".
        if(ObjectUtils.isEmpty(obj.get("recstatus")) || "A".equalsIgnoreCase(obj.get("recstatus").toString()))
            return;
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // An unsaved record has no pkId, so there is no stored message to retry.
        if (null == baseShowParameter.getPkId()) {
            return;
        }
        HRBaseServiceHelper msghelper = new HRBaseServiceHelper("hrcs_msgcenter");
        DynamicObject msgdy = msghelper.queryOne(baseShowParameter.getPkId());
        try {
            HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
            HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
            long subscribeId = obj.getLong("subscribe.id");
            // For a grouped message, checkGroupStrategy returning true blocks sending and shows an
            // error. The finally block still counts that attempt, and the refresh below is
            // skipped.
            if (StringUtils.isNotEmpty(msgdy.getString("groupnum"))) {
                if (MsgCenterServiceHelper.checkGroupStrategy(msgdy.getString("groupnum"), msgdy.getDate("createtime"), msghelper, subscribeId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("分组内前置消息未发送成功，该条消息不可发送，请检查", "MsgCenterEdit_1",
                            "hrmp-hrcs-formplugin", new Object[]{}));
                    return;
                }
            }
            Map<Long, Boolean> subInvokeResult = new HashMap<>(16);
            // The map passed to retryMsgToBu holds only this row's subscriber id, mapped to false.
            subInvokeResult.put(subscribeId, false);
            MsgCenterServiceHelper.retryMsgToBu(msgdy, msghelper, pubServiceHelper, subServiceHelper, subInvokeResult);
        } catch (Exception ex) {
            logger.error("重试失败,请检查订阅方是否异常！msgID;{}", baseShowParameter.getPkId(), ex);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("重试失败,请检查订阅方是否异常,原因：%s", "MsgCenterEdit_0",
                    "hrmp-hrcs-formplugin", new Object[]{}), ex.getMessage()));
            // After any failure, the message id is logged, the reason is shown to the user and a
            // warning tagged "rec" is sent with the row's msgsubno.
            MsgWarningServiceHelper.sendMsgWarning(msgdy, "rec", obj.getString("msgsubno"));
        } finally {
            msgdy.set("modifytime", new Date());
            // This runs on success, on failure and on a group block alike, so each click on an
            // eligible row adds one attempt; for example, retrytimes 2 becomes 3.
            msgdy.set("retrytimes", msgdy.getInt("retrytimes") + 1);
            msghelper.saveOne(msgdy);
        }
        // Reached only when the try block finishes or its exception is caught; the group-block
        // return skips the refresh.
        this.getView().invokeOperation("refresh");
    }
    private void log(CellClickEvent cellClickEvent){
        int index = cellClickEvent.getRow();
        DynamicObject obj = this.getModel().getEntryRowEntity("entryentity", index);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hrcs_msgexceptionlog");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        // Opens the hrcs_msgexceptionlog list in a new main tab, filtered to logs whose
        // msgcenterentry equals this row's id.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("msgcenterentry", "=", obj.getLong("id")));
        this.getView().showForm(showParameter);
    }
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
    private void setEnableWithExceptionFeedback(DynamicObjectCollection entryEntity) {
        // Starts at the row count and drops by one for each locked row; zero means no row can take
        // feedback.
        int successCount = entryEntity.size();
        int seq = 0;
        for (DynamicObject obj : entryEntity) {
            String handleStatus = obj.getString("handlestatus");
            String exceptionFeedback = obj.getString("exceptionfeedback");
            // A row is locked when handlestatus is "1" or empty, or when feedback is already
            // filled. Example: rows with handlestatus "1" and "2" and no feedback lock only the
            // first, leaving successCount at 1 and the form editable.
            if (HRStringUtils.equals("1", handleStatus) || HRStringUtils.isEmpty(handleStatus) || !HRStringUtils.isEmpty(exceptionFeedback)) {
                // seq is the zero-based row index that setEnable needs.
                this.getView().setEnable(Boolean.FALSE, seq, new String[]{"exceptionfeedback", "exceptionfeedbackdesc"});
                successCount--;
            }
            seq++;
        }
        // Hides save and switches to view mode when no row can take feedback; an empty grid also
        // starts at 0 and ends up here.
        if (0 == successCount) {
            this.getView().setVisible(false, new String[]{"bar_save"});
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }
}
