/*
 * Runs the dialog that copies the roles held by one permission file's user to other chosen users.
 * Before binding, it reads the user-role relations of the file passed in the "permfileId" custom
 * parameter, keeps only roles the current user may view, and fills the role list entry. When
 * permission validity time is on, it also sets a default 36-month validity range. After binding,
 * every row is selected. The multi-select target user field is filtered in F7 selection, searched
 * by org when typed, and shown as name(org). On OK, a permission check and checkParam run first.
 * Then a realtime scheduled job is built from the selected rows and target users, a modal progress
 * form is opened, and an operation log is written. When that progress form closes, closedCallBack
 * hands the task result to taskCallBack, which shows the outcome.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.util.ObjectUtils;

/***
 * 用户复制权限插件
 */

@ExcludeFromJacocoGeneratedReport
public class HRCopyPermPlugin extends HRDynamicFormBasePlugin implements BasedataEditListener, IDataModelChangeListener, BeforeF7SelectListener {

    /**
     * Logger used by click and copyPermOnProgress to record copy failures and the job id.
     */
    private static final Log LOGGER = LogFactory.getLog(HRCopyPermPlugin.class);

    /**
     * Keys of the role list entry and its columns; fillRoleList writes these columns per row and
     * getSourceUserRoleIdSet reads them back by selected row index.
     */
    private static final String ROLE_LIST_ENTRY = "rolelist";
    private static final String FIELD_ORIGINUSER = "originuser";
    private static final String FIELD_TARGETUSER = "targetuser";
    private static final String FIELD_VALIDPERIOD = "validperiod";
    private static final String FIELD_USERROLERELAT = "userrolerelat";
    private static final String FIELD_ROLE = "role";
    private static final String FIELD_CUSTOMENABLE = "customenable";
    private static final String FIELD_ROLEVALIDPERIOD = "rolevalidperiod";
    private static final String FIELD_CREATOR = "creator";
    private static final String FIELD_PERMROLE = "permrole";

    public static final String KEY_BTN_OK = "btnok";
    public static final String KEY_BTN_CANCEL = "btncancel";

    /**
     * Same key as FIELD_TARGETUSER; the edit listeners compare against this constant to act only
     * on the target user field.
     */
    private static final String MUL_BASEDATA_FIELD = "targetuser";

    /**
     * Used both as the search key for typed target user input and as the property whose name is
     * appended in brackets to the display text.
     */
    private static final String ORG = "org";
    /**
     * Token in the edit search property template that afterBindingData replaces with the display
     * text.
     */
    private static final String NAME = "name";

    /**
     * 绑定数据前，填充原用户、默认有效期和角色列表
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // getPermFileId casts the custom parameter to Long, so the opener must pass the id as a
        // Long.
        Long permFileId = getPermFileId();

        // 设置原用户
        DynamicObject permFile = RoleMemberAssignServiceHelper.getPermFileById(permFileId);
        // Shown as "user name(org name)", for example a user "Admin" in org "Head Office" becomes
        // "Admin(Head Office)".
        String orgUser = permFile.getString("user.name") + "(" + permFile.getString("org.name") + ")";
        this.getModel().setValue(FIELD_ORIGINUSER, orgUser);

        // 设置有效期默认值
        DateRangeEdit headFieldEdit = getView().getControl(FIELD_VALIDPERIOD);
        // When validity time is off, the range stays empty and copyPermOnProgress later sends null
        // start and end dates.
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        if (enableTime) {
            Date date = new Date();
            Date startDate = PermRoleUtil.formatStartDate(date);
            // The start is today normalised by formatStartDate; the end is the date 36 months
            // later, normalised the same way.
            Date endDate = PermRoleUtil.formatStartDate(PermRoleUtil.dateIncreaseByMonth(date, 36));
            getModel().setValue(headFieldEdit.getStartDateFieldKey(), startDate);
            getModel().setValue(headFieldEdit.getEndDateFieldKey(), endDate);
        }
        // 查询并填充角色信息
        fillRoleList();
    }

    /**
     * Runs after beforeBindData has filled the entry, so the row count here is the number of
     * viewable roles.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 勾选全部角色
        EntryGrid entryGrid = this.getControl(ROLE_LIST_ENTRY);
        // For 3 rows this builds {0, 1, 2}; an empty entry gives an empty array, nothing is
        // selected, and checkParam later stops the copy.
        int size = this.getModel().getEntryEntity(ROLE_LIST_ENTRY).size();
        int[] selectRows = new int[size];
        for (int i = 0; i < size; i ++) {
            selectRows[i] = i;
        }

        // Selecting every row makes all listed roles part of the copy unless the user deselects
        // some.
        entryGrid.selectRows(selectRows, 0);

        // The same switch used in beforeBindData decides whether the validity range is mandatory
        // and whether both period fields are visible.
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        ((DateRangeEdit)getControl(FIELD_VALIDPERIOD)).setMustInput(enableTime);
        getView().setVisible(enableTime, FIELD_VALIDPERIOD);
        getView().setVisible(enableTime, FIELD_ROLEVALIDPERIOD);

    }


    /**
     * 初始化事件
     */
    @Override
    public void initialize() {
        // Registers the listeners the rest of the plugin depends on.
        super.initialize();
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL);
        // Needed so beforeSetItemValue is called when a value is typed into the target user field.
        this.getModel().addDataModelChangeListener(this);
        // The target user edit gets both listeners, which is what makes afterBindingData and
        // beforeF7Select run for it.
        BasedataEdit mulEdit = this.getControl(MUL_BASEDATA_FIELD);
        mulEdit.addBasedataEditListener(this);
        mulEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 设置显示值，目标用户显示为：名称(组织)
     */
    public void afterBindingData(AfterBindingDataEvent evt) {
        // Builds the display text and edit search text for a bound basedata value.
        BasedataEdit edit = (BasedataEdit) evt.getSource();
        Object dataEntity = evt.getDataEntity();
        Object editSearchProp = "";
        Object displayProp = "";
        // With no bound entity it returns without setting anything, so the control keeps its
        // default text.
        if (dataEntity == null) {
            return;
        }
        // The type comes from the bound object when it is basedata; otherwise it falls back to the
        // complex type of the edit's BasedataProp.
        BasedataEntityType dt = null;
        if (((DynamicObject) dataEntity).getDataEntityType() instanceof BasedataEntityType) {
            dt = (BasedataEntityType) ((DynamicObject) dataEntity).getDataEntityType();
        } else {
            dt = (BasedataEntityType) ((BasedataProp) edit.getProperty()).getComplexType();
        }
        // The display text starts as the name property's value; a localised name is turned into
        // its string for the current locale.
        String nameKey = dt.getNameProperty();
        IDataEntityProperty nameProp = dt.findProperty(nameKey);
        if (nameProp != null) {
            displayProp = nameProp.getValueFast((DynamicObject) dataEntity);
            if (displayProp instanceof ILocaleString) {
                displayProp = displayProp.toString();
            }
        }
        // For the target user field the second lookup uses the org property. For other fields it
        // repeats the name property, whose value is not a DynamicObject, so no suffix is added.
        if (MUL_BASEDATA_FIELD.equals(edit.getKey())) {
            nameKey = ORG;
        }
        IDataEntityProperty orgProp = dt.findProperty(nameKey);
        if (orgProp != null) {
            Object valueFast = orgProp.getValueFast((DynamicObject) dataEntity);
            if (valueFast instanceof DynamicObject) {
                // With display text "Admin" and an org whose name is "Head Office", the text
                // becomes "Admin(Head Office)".
                displayProp = String.format("%s(%s)", displayProp.toString(),
                        ((DynamicObject) orgProp.getValueFast((DynamicObject) dataEntity)).getString("name"));
            }
        }
        // Every occurrence of the "name" token in the search template is replaced with the display
        // text, or with "" when there is none.
        editSearchProp = this.getEditSearchProp(edit.getProperty());
        if (editSearchProp != null) {
            editSearchProp = editSearchProp.toString()
                    .replace(NAME, ObjectUtils.isEmpty(displayProp) ? "" : displayProp.toString());
        }
        // Both values are set to "" rather than null when nothing was found.
        evt.setDisplayProp(ObjectUtils.isEmpty(displayProp) ? "" : displayProp.toString());
        evt.setEditSearchProp(editSearchProp == null ? "" : editSearchProp.toString());
    }

    /**
     * 目标用户输入值时按组织检索
     */
    public void beforeSetItemValue(BeforeSetItemValueEventArgs e) {
        // A null value leaves the event untouched.
        Object value = e.getValue();
        if (value == null) {
            return;
        }
        String searchKey = null;
        IDataEntityProperty property = e.getProperty();
        // Only the target user field gets a search key; for any other field the method returns
        // without changes.
        if (MUL_BASEDATA_FIELD.equals(property.getName())) {
            searchKey = ORG;
        }
        if (StringUtils.isEmpty(searchKey)) {
            return;
        }
        // Typed input is split on commas and semicolons, so "A,B;C" becomes three search arguments
        // matched against org.
        String[] split = value.toString().split(",|;");
        String[] qfliterArr = new String[split.length];
        for (int i = 0; i < split.length; i++) {
            qfliterArr[i] = split[i];
        }

        e.setSearchKey(searchKey);
        e.setSearchArgs(qfliterArr);
    }

    /**
     * Returns the edit search property of a single basedata prop, or of the prop a multi basedata
     * prop refers to; for other property types it returns null.
     */
    private String getEditSearchProp(IDataEntityProperty property) {
        BasedataProp basedataProp = null;
        if (property instanceof BasedataProp) {
            basedataProp = (BasedataProp) property;
        } else if (property instanceof MulBasedataProp) {
            basedataProp = ((MulBasedataProp) property).getRefBaseProp();
        }
        return basedataProp != null ? basedataProp.getEditSearchProp() : null;
    }


    /**
     * 点击事件监听
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // OK runs the permission check, validation and job dispatch in that order; Cancel only
        // closes the dialog.
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (KEY_BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
            // 判断是否有权限
            if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "15NPDX/GJFOO", "hrcs_permfilequery", "3O+YUNND//S3")) {
                getView().showErrorNotification(ResManager.loadKDString("无“用户授权”的“复制权限”权限，请联系管理员。", "HRCopyPermPlugin_10", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            // checkParam returns true when input is invalid and has already shown its own tip.
            if (checkParam()) {
                return;
            }
            // Any failure, including the KDBizException thrown by copyPermOnProgress, is reported
            // on the parent view. The parent is then refreshed and this dialog closed.
            try {
                copyPermOnProgress();
            } catch (Exception ex) {
                LOGGER.error("HRCopyPermPlugin.copyPerm error", ex);
                getView().getParentView().showErrorNotification(ResManager.loadKDString("用户权限复制失败。", "HRCopyPermPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
                getView().sendFormAction(getView().getParentView());
                getView().close();
            }

        } else if (KEY_BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey())) {
            // 取消并关闭弹窗。
            getView().close();
        }
    }

    /**
     * Returns true to stop the copy. The checks run in order: target users, then the validity
     * range when enabled, then the selected rows. The first failing check shows its tip.
     */
    private boolean checkParam() {
        IDataModel model = this.getModel();
        Object targetUserObjs = model.getValue(FIELD_TARGETUSER);
        // A null value or an empty collection both count as no target user.
        if (targetUserObjs == null || targetUserObjs instanceof DynamicObjectCollection && ((DynamicObjectCollection) targetUserObjs).size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择“目标用户”。", "HRCopyPermPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
            return true;
        }

        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        if (enableTime) {
            DateRangeEdit headFieldEdit = (DateRangeEdit) getView().getControl(FIELD_VALIDPERIOD);
            Date validStart = (Date) getModel().getValue(headFieldEdit.getStartDateFieldKey());
            Date validEnd = (Date) getModel().getValue(headFieldEdit.getEndDateFieldKey());

            // Messages are appended so a missing start and a missing end are reported together in
            // one tip.
            StringBuilder message = new StringBuilder();
            boolean startNotNull = null != validStart;
            boolean endNotNull = null != validEnd;
            if (!startNotNull) {
                message.append(ResManager.loadKDString("有效开始日期不能为空；", "HRCopyPermPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
            }
            if (!endNotNull) {
                message.append(ResManager.loadKDString("有效截止日期不能为空；", "HRCopyPermPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
            }
            if (startNotNull && endNotNull) {
                // Only an end date falling on a day before the start date is rejected here.
                if (HRDateTimeUtils.dayBefore(validEnd, validStart)) {
                    message.append(ResManager.loadKDString("有效结束日期不能早于有效开始日期；", "HRCopyPermPlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
                }
            }
            if (!StringUtils.isEmpty(message.toString())) {
                getView().showTipNotification(message.toString());
                return true;
            }
        }

        // Selection is read from the grid control, not the model, so rows the user deselected are
        // ignored.
        EntryGrid eg = this.getControl(ROLE_LIST_ENTRY);
        int[] selectRows = eg.getSelectRows();
        if (ArrayUtils.isEmpty(selectRows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择需复制的角色。", "HRCopyPermPlugin_8", "hrmp-hrcs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 复制权限
     */
    private void copyPermOnProgress() {
        // Builds a realtime job for the UserCopyPermTask class, opens a progress form for it and
        // logs the operation. Any exception is rethrown as KDBizException for click to handle.
        try {
            // 构建作业实例
            JobInfo jobInfo = new JobInfo();
            // 作业属性设置
            jobInfo.setRunByLang(RequestContext.get().getLang());
            jobInfo.setAppId("hrcs");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("hrcs-usercopypermtask job");
            // A random job id, logged so the job can be traced in server logs.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            LOGGER.info("HRCopyPermPlugin.copyPerm JobId:{}", jobId);
            //作业执行的任务类名称
            jobInfo.setTaskClassname("kd.hr.hrcs.bussiness.task.UserCopyPermTask");

            // Target user ids are collected in the order the users appear in the field.
            IDataModel dataModel = this.getModel();
            //选择的目标用户
            DynamicObjectCollection targetUserCollection = (DynamicObjectCollection) dataModel.getValue(HRCopyPermPlugin.FIELD_TARGETUSER);
            List<Long> targetUserIdSet = new ArrayList<>(16);
            for (DynamicObject targetUser : targetUserCollection) {
                // Each row of a multi basedata collection holds the referenced user under
                // "fbasedataid".
                DynamicObject user = targetUser.getDynamicObject("fbasedataid");
                Long userId = user.getLong("id");
                targetUserIdSet.add(userId);
            }
            // 原用户角色：(普通角色id列表，(自定义角色id, 用户角色关系id)列表)
            Pair<List<String>, List<Pair<String, Long>>> pairUserRoleIdSet = getSourceUserRoleIdSet(this.getModel());

            // With validity time off these are null, and the params below carry null.
            DateRangeEdit headFieldEdit = (DateRangeEdit)getView().getControl(FIELD_VALIDPERIOD);
            Date startDate = (Date)getModel().getValue(headFieldEdit.getStartDateFieldKey());
            Date endDate = (Date)getModel().getValue(headFieldEdit.getEndDateFieldKey());

            // Job params: a list of plain role ids, a JSON string of (role id, relation id) pairs
            // for custom roles, target user ids, and start and end dates as epoch milliseconds.
            Map<String, Object> params = new HashMap<>(16);
            params.put("sourceUserRoleId", pairUserRoleIdSet.getLeft());
            // The custom list is serialised with fastjson, so the task must parse it from JSON,
            // unlike the plain role list.
            params.put("customSourceUserRoleId", JSON.toJSONString(pairUserRoleIdSet.getRight()));
            params.put("targetUserId", targetUserIdSet);


            // Dates are sent as millisecond timestamps, or null when not set.
            params.put("startDate", Objects.nonNull(startDate) ? startDate.getTime() : null);
            params.put("endDate", Objects.nonNull(endDate) ? endDate.getTime() : null);

            jobInfo.setParams(params);
            // 获取任务进度条传参,以键值对的形式设置自定义参数
            this.getView().getFormShowParameter().getCustomParams().putAll(params);

            //打开局部进度条,并关闭时能调用页面回调方法
            CloseCallBack closeCallBack = new CloseCallBack(HRCopyPermPlugin.this, "taskcloseback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("复制权限异步任务的执行", "HRCopyPermPlugin_9", "hrmp-hrcs-formplugin", new Object[0]));
            //指定回调方法
            jobFormInfo.setCloseCallBack(closeCallBack);
            //任务是否可以中断
            jobFormInfo.setCanStop(false);
            //进度条点击执行的类名称
            jobFormInfo.setClickClassName("kd.hr.hrcs.bussiness.task.PermTaskClick");
            // The log is written right after the progress form opens, so it records the dispatch,
            // not the task's outcome.
            dispatch(jobFormInfo, getView());
            writeOperateLog(targetUserIdSet);
        }catch(Exception ex) {
            LOGGER.error("UserCopyPermPlugin.copyPerm error", ex);
            // The original exception message is kept in the error code so click's handler sees why
            // the dispatch failed.
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }


    /**
     * 执行进度条打开
     *
     * @param jobFormInfo
     * @param view
     */
    private static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        //设置所属窗口父子关系
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        // Root and parent page ids tie the progress form to this dialog's page tree.
        jobFormInfo.setParentPageId(view.getPageId());
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the platform task progress form as a 450px by 240px modal.
        showParameter.setFormId("sch_taskprogress");
        OpenStyle openStyle = showParameter.getOpenStyle();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("450px");
        cssValue.setHeight("240px");
        openStyle.setInlineStyleCss(cssValue);
        // The caption set on jobFormInfo is used first, then the job name; with neither, the form
        // keeps its own caption.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(jobFormInfo.getCaption())) {
            showParameter.setCaption(jobFormInfo.getCaption());
        } else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(jobFormInfo.getJobInfo().getName())) {
            showParameter.setCaption(jobFormInfo.getJobInfo().getName());
        }
        showParameter.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        // The whole job form info, including the job params, is passed to the progress form as
        // JSON in the "sch_clientjobinfo" parameter.
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        // Passing the close callback makes closing the progress form call this plugin's
        // closedCallBack.
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(showParameter);
    }

    /**
     * 记录操作到操作日志
     *
     * @param targetUserIdSet
     */
    private void writeOperateLog(List<Long> targetUserIdSet) {
        // Writes one operation log entry per dispatched copy job.
        ILogService service = ServiceFactory.getService(ILogService.class);
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setOpName(ResManager.loadKDString("复制权限", "PermfilesListPlugin_43", "hrmp-hrcs-formplugin", new Object[0]));
        // The description carries the permission file id as the source and the target id list, for
        // example 100 and [200, 201].
        String opDesc = String.format(ResManager.loadKDString("用户复制权限异步任务已执行，原用户：%1$s，目标用户：%2$s", "HRCopyPermPlugin_7", "hrmp-hrcs-formplugin", new Object[0]), this.getPermFileId(), targetUserIdSet);
        appLogInfo.setOpDescription(opDesc);
        // Uses the same business object and app id as the permission check in click.
        appLogInfo.setBizObjID("hrcs_permfilequery");
        appLogInfo.setBizAppID("15NPDX/GJFOO");
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        service.addLog(appLogInfo);
    }

    /**
     * 获取原权限用户拥有的角色集合
     *
     * @param model
     * @return
     */
    private Pair<List<String>, List<Pair<String, Long>>> getSourceUserRoleIdSet(IDataModel model) {
        // Splits the selected, viewable roles into plain role ids and (role id, relation id) pairs
        // for custom roles.
        List<String> sourceUserRoleIdSet = Lists.newArrayListWithExpectedSize(16);
        List<Pair<String, Long>> customSourceUserRoleIdSet = Lists.newArrayListWithExpectedSize(16);
        // Viewable roles are queried again here, so only roles the current user can still view are
        // copied.
        Set<String> roleIds = HRRolePermHelper.queryViewableRoles(RequestContext.get().getCurrUserId());

        String id = null;
        DynamicObjectCollection entryEntity = model.getEntryEntity(ROLE_LIST_ENTRY);
        //根据行号查询角色记录
        EntryGrid eg = this.getControl(ROLE_LIST_ENTRY);
        int[] selectRows = eg.getSelectRows();
        // Row indexes from the grid index into the entry collection, which relies on both having
        // the same row order.
        for (int index : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(index);
            Object value = dynamicObject.get(FIELD_PERMROLE);

            // 判断是否选中的为系统方案、自选权限，分别存放
            String customenable = dynamicObject.getString(FIELD_CUSTOMENABLE);
            // The relation id is the primary key of the user-role relation stored in the row by
            // fillRoleList.
            Long relationId = (Long) dynamicObject.getDynamicObject(FIELD_USERROLERELAT).getPkValue();//选择的用户角色id

            // The role column may hold a String, a DynamicObject or a Long, and each is turned
            // into the same string id.
            if (value instanceof String) {
                id = (String) value;
            } else if (value instanceof DynamicObject) {
                id = ((DynamicObject) value).getPkValue().toString();
            } else if (value instanceof Long) {
                id = value.toString();
            }
            // 有资源权限的角色
            if (!StringUtils.isEmpty(id)
                    && !CollectionUtils.isEmpty(roleIds)
                    && roleIds.contains(id)) {
                // Example: a row with role "R1" and customenable "0", and a row with role "R2",
                // customenable "1" and relation 55, give (["R1"], [("R2", 55)]).
                if("1".equals(customenable)){
                    customSourceUserRoleIdSet.add(Pair.of(id, relationId));
                } else {
                    sourceUserRoleIdSet.add(id);
                }
            }
        }
        return Pair.of(sourceUserRoleIdSet, customSourceUserRoleIdSet);
    }

    /**
     * 填充权限角色列表
     */
    private void fillRoleList() {
        // Relations are loaded only for the current permission file.
        DynamicObject[] relations = getUserRelatesByPermFields(new Object[]{getPermFileId()});
        // With no relations, the entry is left as it was.
        if (ArrayUtils.isEmpty(relations)) {
            return;
        }
        Set<String> roleIds = HRRolePermHelper.queryViewableRoles(RequestContext.get().getCurrUserId());
        List<DynamicObject> viewRelations = Lists.newArrayListWithCapacity(relations.length);

        for (DynamicObject relation : relations) {
            String roleId = relation.getString("role.id");
            // A relation is kept only if its role id is among the roles the current user can view.
            if (roleIds.contains(roleId)) {
                viewRelations.add(relation);
            }
        }
        // With no viewable roles, the entry is left as it was.
        if (CollectionUtils.isEmpty(viewRelations)) {
            // 无有资源权限的角色
            return;
        }
        // The entry is cleared and then recreated with one row per viewable relation, so row index
        // equals list index below.
        getModel().deleteEntryData(ROLE_LIST_ENTRY);
        getModel().batchCreateNewEntryRow(ROLE_LIST_ENTRY, viewRelations.size());
        for (int index = 0; index < viewRelations.size(); index++) {
            DynamicObject userRole = viewRelations.get(index);
            String roleId = userRole.getString("role.id");
            // The role column shows "number name", for example "R001 Manager".
            String roleName = userRole.getString("role.number") + " " + userRole.getString("role.name");
            getModel().setValue(FIELD_ROLE, roleName, index);
            getModel().setValue(FIELD_PERMROLE, userRole.getString("role.id"), index);

            // 用户角色关系记录id
            getModel().setValue(FIELD_USERROLERELAT, userRole.getLong("id"), index);
            // 是否自定义角色
            getModel().setValue(FIELD_CUSTOMENABLE, userRole.get("customenable"), index);
            // 自定义权限方案
            getModel().setValue("scheme", userRole.get("scheme"), index);

            Date validStart = userRole.getDate("validstart");
            Date validEnd = userRole.getDate("validend");
            // The period text is written only when both dates exist, as "start~end" formatted by
            // DateUtils.getDate.
            if(!ObjectUtils.isEmpty(validStart) && !ObjectUtils.isEmpty(validEnd)){
                getModel().setValue(FIELD_ROLEVALIDPERIOD, DateUtils.getDate(validStart) + "~" + DateUtils.getDate(validEnd), index);
            }
            getModel().setValue(FIELD_CREATOR, userRole.get("creator") , index);
        }
    }

    /**
     * 查询当前授权档案id
     *
     * @return
     */
    private Long getPermFileId() {
        // Returns null when the opener did not pass "permfileId".
        return (Long) (getView().getFormShowParameter().getCustomParams().get("permfileId"));
    }

    /**
     * 查询同一权限档案下用户与角色的关系
     *
     * @param permFileIds
     * @return
     */
    private DynamicObject[] getUserRelatesByPermFields(Object[] permFileIds) {
        // Reads user-role relations of the given files, restricted to enabled roles and ordered by
        // role number and then user name. The selected fields cover those fillRoleList reads.
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        return permFileHelper.query(
                "id,user.id,user.name,user.number,permfile.org.id," +
                        "permfile.org.name,permfile.org.number," +
                        "role.id,role.number,role.name,role.enable,customenable,validstart,validend,creator,scheme",
                new QFilter[]{new QFilter("permfile.id", "in", permFileIds)
                        , new QFilter("role.enable", "=", "1")},
                "role.number,user.name");
    }


    /**
     * F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the target user field's F7 list is filtered.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, MUL_BASEDATA_FIELD)) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            long currUserId = RequestContext.get().getCurrUserId();
            // 基础数据字段，不能选中的用户为当前用户。以及当前授权档案
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("user.id", "not in" , currUserId));
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", getPermFileId()));
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("user.isforbidden","=","0"));
            // 设置权限范围: 用户组最小层级为-1或大于2时按可管理组织过滤
            long level = HRPermServiceHelper.getUserGroupMinLevel();
            if( -1 == level || level > 2){
                List<Long> userOrg = HRPermServiceHelper.getUserPermFile();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("org.id","in", userOrg));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only closes with action id "taskcloseback" are handled here.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (kd.bos.dataentity.utils.StringUtils.equals(actionId, "taskcloseback")) {
            this.taskCallBack(e.getReturnData());
        }
    }

    /**
     * 异步任务结束后提示结果
     *
     * @param returnData
     */
    private void taskCallBack(Object returnData) {
        // Expects a map whose "taskinfo" entry is a TaskInfo JSON string; results are shown only
        // once the task has ended.
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            Object taskInfoObj = result.get("taskinfo");
            if (null == taskInfoObj) {
                return;
            }
            String taskInfoStr = (String) taskInfoObj;
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    // The task data is parsed as a map with "msg", "msgType" and, on success,
                    // "showTime".
                    Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                    IFormView view = this.getView();
                    String msg = String.valueOf(dataMap.get("msg"));
                    // On "errorNotice" the error is shown and the dialog stays open. On
                    // "successNotice" the dirty flags are cleared, the parent shows the message
                    // and is refreshed, and the dialog closes. Any other type is ignored.
                    switch (String.valueOf(dataMap.get("msgType"))) {
                        case "errorNotice":
                            view.showErrorNotification(msg);
                            break;
                        case "successNotice":
                            // Clearing the changed flag and its page cache key lets the dialog
                            // close without a prompt about unsaved data.
                            getModel().setDataChanged(false);
                            getPageCache().remove("pgCache_custom_dataChanged");
                            // showTime is cast straight to Integer, so the task must store it as
                            // an integer.
                            Integer showTime = (Integer) dataMap.get("showTime");
                            view.getParentView().showSuccessNotification(msg, showTime);
                            view.sendFormAction(getView().getParentView());
                            view.close();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
