/*
 * Backs the role member page: it lists the permission files assigned to a role in the member entry
 * grid, lets users add members through a permission-file list lookup, delete selected rows, and
 * open a detail form for one assignment. Adding runs as a chain of events: beforeItemClick takes a
 * lock and checks role state and permission, itemClick opens the lookup, closedCallBack splits the
 * selection into new and already assigned files, and confirmCallBack acts on the reply to the
 * duplicate prompt using ids kept in the page cache. The roleProperty custom parameter and the
 * validity-time setting decide two things. They decide whether members are saved directly with a
 * default validity span or passed to a detail form. They also decide which columns showMember
 * shows.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.extpoint.permission.role.IRoleAssignMemCusPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.RoleService;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;

/**
 * Also serves as the host object for the IRoleAssignMemCusPlugin proxy built in openPermFileF7.
 */
public class RoleMemberAssignNewPlugin extends HRDynamicFormBasePlugin implements IRoleAssignMemCusPlugin {

    private static final String MEMBERENTRY = "memberentry";

    private static final String HRCS_FORMPLUGIN = "hrmp-hrcs-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The add and delete items of this toolbar reach beforeItemClick and itemClick only
        // because of this registration.
        super.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 是否展示生效失效时间 true-展示
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        // 是否启用 自定义权限算法，回传值 1-启用
        String customEnable = (String)getView().getFormShowParameter().getCustomParam("roleProperty");
        // 查看状态为1时展示工具栏
        String viewStatus = (String)getView().getFormShowParameter().getCustomParam("viewStatus");
        // The toolbar shows only when viewStatus is exactly "1"; a missing parameter hides it.
        Boolean viewEnable = HRStringUtils.equals("1", viewStatus);
        getView().setVisible(viewEnable, "advcontoolbarap");
        // Validity columns follow the global setting, while the dataproperty column shows only
        // when roleProperty is "1".
        showMember(enableTime, "1".equals(customEnable));
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        if ("deleteentry".equals(operateKey)) {
            DynamicObjectCollection coll = getModel().getEntryEntity(MEMBERENTRY);
            EntryGrid eg = (EntryGrid)this.getControl(MEMBERENTRY);
            int[] selectRows = eg.getSelectRows();
            // 分配记录id与查看属性的映射
            Map<Long, String> relationAndCustom = Maps.newHashMapWithExpectedSize(selectRows.length);
            Set<Long> permFileIds = Sets.newHashSetWithExpectedSize(selectRows.length);
            // Each selected row adds its permfile id and maps its relation id to its dataproperty
            // value; with no rows selected both collections stay empty and the service is still
            // called.
            for (int index : selectRows) {
                DynamicObject member = coll.get(index);
                permFileIds.add(member.getLong("permfileid"));
                relationAndCustom.put(member.getLong("userrolerelateid"), member.getString("dataproperty"));
            }
            boolean result =
                RoleMemberAssignSaveService.deleteRoleMember(getRoleId(), permFileIds, relationAndCustom);
            // Cancelling the operation keeps the rows in the grid when the service reports
            // failure, so the grid and stored data stay in step.
            if (!result) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("删除失败！", "RoleMemberAssignNewPlugin_0",
                    HRCS_FORMPLUGIN, new Object[0]));
            }
        } else if ("donothing_setup".equals(operateKey)) {
            int rowIndex = getModel().getEntryCurrentRowIndex(MEMBERENTRY);
            DynamicObject dy = getModel().getEntryRowEntity(MEMBERENTRY, rowIndex);
            FormShowParameter fsp = new FormShowParameter();
            // 已存在角色分配记录：更新权限算法数据属性
            Long userRoleRelateId = dy.getLong("userrolerelateid");
            HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            // The relation may have been removed since the grid was loaded; the message's
            // relatNoExistBackId callback makes confirmCallBack refresh the view instead of
            // opening a form for a missing record.
            if (!relateHelper.isExists(userRoleRelateId)) {
                this.getView()
                    .showMessage(
                        ResManager.loadKDString("当前分配记录已取消，将刷新当前页面", "RoleMemberAssignNewPlugin_7", HRCS_FORMPLUGIN,
                            new Object[0]),
                        MessageTypes.Default, new ConfirmCallBackListener("relatNoExistBackId", this));
                return;
            }
            Map<String, Object> params = new HashMap<>(16);
            params.put("roleId", getRoleId());
            params.put("roleProperty", getView().getFormShowParameter().getCustomParam("roleProperty"));
            // isUpdate is set to "1" only on this path; showMemDetail never sets it.
            params.put("isUpdate", "1");
            // 用户角色分配id
            params.put("relationId", userRoleRelateId);
            params.put("isforbidden", dy.get("isforbidden"));

            // 是否是用户自己
            Long userId = PermFilesServiceHelper.getUserIdByPermFile(dy.getLong("permfileid"));
            // setupMyself is added only when the permission file belongs to the current user.
            if (RequestContext.get().getCurrUserId() == userId) {
                params.put("setupMyself", "true");
            }
            Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
            // The page's own custom params are merged last, so on equal keys they override the
            // values put above.
            params.putAll(originalCustParams);
            fsp.setCustomParams(params);
            fsp.setFormId("hrcs_rolememassigndetail");
            // 角色id|分配记录id|分配记录创建时间|当前页面id
            String newPageId =
                getRoleId() + "|" + userRoleRelateId + "|" + dy.get("createtime") + "|" + getView().getPageId();
            fsp.setPageId(newPageId);
            // 新标签页展示
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 关闭后刷新数据
            fsp.setCloseCallBack(new CloseCallBack(this, "assigndetail"));
            this.getView().showForm(fsp);
        }
    }

    /**
     * 消息弹出框回调事件
     *
     * @param messageboxclosedevent:消息框触发事件
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        String callBackId = messageboxclosedevent.getCallBackId();

        // 关联分配被取消了：刷新页面数据
        if (StringUtils.equals("relatNoExistBackId", callBackId)) {
            getView().updateView();
            return;
        }
        if (StringUtils.equals("repeatAdd", callBackId)) {
            // Only Yes proceeds; on Cancel nothing is saved and the cached ids are left in place.
            if (messageboxclosedevent.getResult().equals(MessageBoxResult.Yes)) {
                // 是否启用 自定义权限算法，回传值 1-启用
                String customEnable = (String)getView().getFormShowParameter().getCustomParam("roleProperty");
                // 获取已分配过的重复人员
                String repeatPermFileIdStr = getPageCache().get("repeatPermFileIds");
                // Without cached ids there is nothing to assign.
                if (HRStringUtils.isEmpty(repeatPermFileIdStr)) {
                    return;
                }
                List<Long> repeatPermFileIds = SerializationUtils.fromJsonString(repeatPermFileIdStr, List.class);
                // 是否展示生效失效时间 true-展示
                boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
                // Same rule as in closedCallBack: save directly only when roleProperty is not "1"
                // and validity time is off; otherwise open a detail form.
                if (!"1".equals(customEnable) && !enableTime) {
                    saveRoleMem(repeatPermFileIds);
                } else {
                    showMemDetail(repeatPermFileIds, customEnable, enableTime);
                }
                // 打印日志
                RoleService.commonWriteLog4Success(ResManager.loadKDString("确定", "RoleMemberAssignNewPlugin_4",
                    HRCS_FORMPLUGIN, new Object[0]), "hrcs_userpermfile", "15NPDX/GJFOO");
            }
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // 添加前校验角色是否为禁用，禁用角色不可操作
        if (checkRoleForBidden()) {
            getView().showTipNotification(
                ResManager.loadKDString("该角色为禁用状态，不允许修改角色", "RoleMemberAssignNewPlugin_5", HRCS_FORMPLUGIN, new Object[0]));
            evt.setCancel(true);
            return;
        }
        if ("add".equals(itemKey)) {
            // 分配之前发送预获取锁消息，需要该角色获取到锁校验
            // 添加校验,看当前角色是否处于修改状态
            RoleMemberAssignServiceHelper.roleAssignMembHandleLock(this.getView());
            boolean roleModifyDataLock =
                RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(this.getView()), "perm_role",
                    "modify");
            // 点击添加如果当前角色在修改中则不允许分配成员，该校验放在此处，不影响后置的其他校验
            if (roleModifyDataLock) {
                getView().showTipNotification(
                    ResManager.loadKDString("当前角色在修改中，不允许分配成员", "RoleMemberAssignNewPlugin_1", HRCS_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
            }
            // 添加鉴权校验
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "hrcs",
                "hrcs_rolequery", "80513208000000ac");
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有角色管理“分配”操作的功能权限。",
                    "RoleMemberAssignNewPlugin_3", HRCS_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
            }
            // 校验未通过时释放分配前获取的锁
            if (evt.isCancel()) {
                RoleServiceHelper.releaseLock(this.getView());
            }
        } else if ("delete".equals(itemKey)) {
            // 删除鉴权校验
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "hrcs",
                "hrcs_rolequery", "80513208000000ac");
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有角色管理“分配”操作的功能权限。",
                    "RoleMemberAssignNewPlugin_3", HRCS_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("add".equals(itemKey)) {
            openPermFileF7();
        }
    }

    /**
     * 打开权限档案的F7列表界面
     *
     */
    private void openPermFileF7() {
        ListShowParameter listShowParameter = new ListShowParameter();
        String customEnable = (String)getView().getFormShowParameter().getCustomParam("roleProperty");
        // Multi-select is enabled only when roleProperty equals "0"; any other value, including a
        // missing one, gives single selection.
        listShowParameter.setMultiSelect("0".equals(customEnable));
        listShowParameter.setBillFormId("hrcs_userpermfile");
        listShowParameter.setFormId("bos_listf7");
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setCaption(ResManager.loadKDString("权限档案", "RoleMemberAssignNewPlugin_2", HRCS_FORMPLUGIN, new Object[0]));
        // 设置回调
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "permFileF7"));
        // 不存在当前人员
        listShowParameter.getListFilterParameter().getQFilters()
            .add(new QFilter("user", "!=", RequestContext.get().getCurrUserId()));
        // 禁用用户不可分配角色
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("user.isforbidden", "=", "0"));
        // 扩展插件自定义过滤
        HRPluginProxy<IRoleAssignMemCusPlugin> proxy = new HRPluginProxy<>(this, IRoleAssignMemCusPlugin.class,
            "kd.hr.hrcs.formplugin.web.perm.role.RoleMemberAssignNewPlugin#openPermFileF7", null);
        // Extension plugins registered for this point can change the list parameter after the
        // built-in filters and before the organization filter is added.
        proxy.callAfter(plugin -> {
            plugin.customPermFileF7(listShowParameter);
            return null;
        });
        // 用户组级别不满足时，按可见权限档案组织过滤
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // A minimum level of 1 or 2 opens the list without the organization filter; -1 or any
        // level above 2 adds it. For example, level 3 falls through to the filter on the ids from
        // getUserPermFile.
        if (-1 != level && level <= 2) {
            this.getView().showForm(listShowParameter);
            return;
        }
        List<Long> userOrg = HRPermServiceHelper.getUserPermFile();
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("org.id", "in", userOrg));
        this.getView().showForm(listShowParameter);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 是否展示生效失效时间 true-展示
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        // 是否启用 自定义权限算法，回传值 1-启用
        String customEnable = (String)getView().getFormShowParameter().getCustomParam("roleProperty");
        // The lock is released first, so it is freed even when the lookup returns nothing.
        if ("permFileF7".equals(actionId)) {
            // 释放分配前获取的锁
            RoleServiceHelper.releaseLock(this.getView());
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // Closing the lookup without a selection leaves nothing to process.
            if (null == returnData) {
                return;
            }
            List<Long> permFileIds =
                Arrays.stream(returnData.getPrimaryKeyValues()).map(it -> (Long)it).collect(Collectors.toList());

            // 查询已分配过当前角色的成员
            HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            // Finds which of the selected files already hold this role.
            QFilter relateFilter = new QFilter("role", "=", getRoleId()).and("permfile", "in",
                returnData.getPrimaryKeyValues());
            // 存在的权限档案
            DynamicObjectCollection permFileColl = relateHelper.queryOriginalCollection(
                "permfile.id,permfile.org.name,user.name", new QFilter[] {relateFilter});
            // Values read "user name(org name)" and are joined in the prompt. If a permfile id
            // appears twice, the merge function returns its first argument, so the first row's
            // text is kept.
            Map<Long, String> existPermFiles = permFileColl.stream()
                .collect(Collectors.toMap(it -> it.getLong("permfile.id"),
                    it -> it.getString("user.name") + "(" + it.getString("permfile.org.name") + ")", (newVal, oldVal) -> newVal));
            // Copy taken before removeIf, so it still holds the full selection. Trace: selected A,
            // B, C with A assigned gives existPermFiles {A}, permFileIds [B, C], toAddPermFileIds
            // [A, B, C].
            List<Long> toAddPermFileIds = Lists.newArrayList(permFileIds.iterator());
            permFileIds.removeIf(existPermFiles::containsKey);
            // 无重复成员时
            if (existPermFiles.size() <= 0) {
                if (!"1".equals(customEnable) && !enableTime) {
                    saveRoleMem(permFileIds);
                } else {
                    showMemDetail(permFileIds, customEnable, enableTime);
                }
                // 打印日志
                RoleService.commonWriteLog4Success(ResManager.loadKDString("确定", "RoleMemberAssignNewPlugin_4",
                    HRCS_FORMPLUGIN, new Object[0]), "hrcs_userpermfile", "15NPDX/GJFOO");
                return;
            }
            // 存在重复时先处理未重复的成员
            if (!ObjectUtils.isEmpty(permFileIds)) {
                if (!"1".equals(customEnable) && !enableTime) {
                    saveRoleMem(permFileIds);
                    // 未重复的成员已保存，待确认的只剩已存在的成员
                    toAddPermFileIds = Lists.newArrayList(existPermFiles.keySet().iterator());
                }
                // 打印日志--部分重复添加时放此处处理
                RoleService.commonWriteLog4Success(ResManager.loadKDString("确定", "RoleMemberAssignNewPlugin_4",
                    HRCS_FORMPLUGIN, new Object[0]), "hrcs_userpermfile", "15NPDX/GJFOO");
            }
            // 提示已存在的成员，确认后继续分配
            if (existPermFiles.size() > 0) {
                String userStr = existPermFiles.values().stream().collect(
                    Collectors.joining(ResManager.loadKDString("、", "RoleMemberAssignNewPlugin_8", HRCS_FORMPLUGIN, new Object[0])));
                this.getView()
                    .showConfirm(ResManager.loadKDString("%s已分配过当前角色，是否继续分配？", "RoleMemberAssignNewPlugin_9",
                        HRCS_FORMPLUGIN, new Object[] {userStr}),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("repeatAdd", this));
                // confirmCallBack reads this list under the key repeatAdd uses; in detail-form
                // mode it still holds every selected file, e.g. [A, B, C].
                getPageCache().put("repeatPermFileIds", SerializationUtils.toJsonString(toAddPermFileIds));
            }
        } else if ("assigndetail".equals(actionId)) {
            // 关闭时回调刷新页面: 数据的动态变化得到展示
            showMember(enableTime, "1".equals(customEnable));
        }
    }

    /**
     * 保存用户关联的角色信息（成员数据）
     * 
     * @param permFileIds:待添加的人员权限id
     */
    private void saveRoleMem(List<Long> permFileIds) {
        Date date = new Date();
        // Validity runs from now to 36 months later, e.g. a save today ends three years from
        // today.
        Date endDate = PermRoleUtil.dateIncreaseByMonth(date, 36);
        RoleMemberAssignSaveService.saveRoleMember(
            PermRoleUtil.convertArray(Long.class, permFileIds.toArray()), getRoleId(), date, endDate);
        // 刷新成员列表
        showMember(false, false);
    }

    /**
     * 以下两种情况：需弹出批量设置生效失效时间界面 1）强制启用生效失效时间 2）启用自定义权限算法
     *
     * @param permFileIds：可分配的权限文件id
     */
    @ExcludeFromJacocoGeneratedReport
    private void showMemDetail(List<Long> permFileIds, String customEnable, boolean enableTime) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("roleId", getRoleId());
        params.put("roleProperty", customEnable);
        params.put("permFileIds", permFileIds);
        FormShowParameter fsp = new FormShowParameter();
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        fsp.setCloseCallBack(new CloseCallBack(this, "assigndetail"));
        params.putAll(originalCustParams);
        fsp.setCustomParams(params);
        // The validity-only form is used when roleProperty is not "1" and validity time is on; the
        // member detail form is used whenever roleProperty is "1".
        if (!"1".equals(customEnable) && enableTime) {
            fsp.setFormId("hrcs_batchsetvalidity");
        } else {
            fsp.setFormId("hrcs_rolememassigndetail");
        }
        // 新标签页展示
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    /**
     * 默认展示当前角色分配的成员
     *
     */
    private void showMember(boolean enableTime, boolean custom) {
        String roleId = getRoleId();
        // 获取不到角色id,不处理
        if (HRStringUtils.isEmpty(roleId)) {
            return;
        }
        if (!enableTime) {
            getView().setVisible(Boolean.FALSE, "validstart", "validend");
        } else {
            getView().setVisible(Boolean.TRUE, "validstart", "validend");
        }
        if (!custom) {
            getView().setVisible(Boolean.FALSE, "dataproperty");
        } else {
            getView().setVisible(Boolean.TRUE, "dataproperty");
        }
        DynamicObject[] relations = RoleMemberAssignServiceHelper.getUserInfoByRole(roleId);
        HRBaseServiceHelper userServiceHelper = new HRBaseServiceHelper("bos_user");
        // The grid is deleted and rebuilt with one new row per relation; writes go between
        // beginInit and endInit, then the entry is refreshed once.
        if (!ObjectUtils.isEmpty(relations)) {
            EntryGrid eg = (EntryGrid)this.getControl(MEMBERENTRY);
            eg.selectRows(-1);
            this.getModel().beginInit();
            this.getModel().deleteEntryData(MEMBERENTRY);
            this.getModel().batchCreateNewEntryRow(MEMBERENTRY, relations.length);
            for (int index = 0; index < relations.length; index++) {
                DynamicObject relation = relations[index];
                // A relation without a user gets an empty bos_user object, so the user columns are
                // filled from it instead of failing on null.
                DynamicObject tempUserDynamicObject = Optional.ofNullable(relation.getDynamicObject("user"))
                    .orElseGet(userServiceHelper::generateEmptyDynamicObject);
                DynamicObject tempPermDynamicObject = relation.getDynamicObject("permfile");

                this.getModel().setValue("picturefield", tempUserDynamicObject.getString("picturefield"), index);
                this.getModel().setValue("membername", tempUserDynamicObject.getLocaleString("name"), index);
                this.getModel().setValue("membernumber", tempUserDynamicObject.getString("number"), index);
                this.getModel().setValue("isforbidden", tempUserDynamicObject.getString("isforbidden"), index);

                this.getModel().setValue("userrolerelateid", relation.getLong("id"), index);
                this.getModel().setValue("permfileid", tempPermDynamicObject.getLong("id"), index);
                this.getModel().setValue("hrbu", tempPermDynamicObject.getLocaleString("org.name"), index);
                // 自定义算法查看属性：String 展示
                this.getModel().setValue("dataproperty", relation.getString("customenable"), index);
                this.getModel().setValue("scheme", relation.get("scheme"), index);
                // 创建时间转换为本地时间
                this.getModel().setValue("createtime", PermRoleUtil.date2LocalTime(relation.getDate("createtime")),
                    index);
                this.getModel().setValue("creatorname", relation.getLocaleString("creator.name"), index);
                // Validity dates are written only when the columns are visible.
                if (enableTime) {
                    this.getModel().setValue("validstart", relation.getDate("validstart"), index);
                    this.getModel().setValue("validend", relation.getDate("validend"), index);
                }
            }
            this.getModel().endInit();
            this.getView().updateView(MEMBERENTRY);
        }
    }

    private String getRoleId() {
        String roleId = (String)getView().getFormShowParameter().getCustomParam("roleId");
        // An absent or empty roleId parameter is replaced by a fixed id string, so callers always
        // get a non-empty value.
        return HRStringUtils.isEmpty(roleId) ? "1=UYGP=CQ7+O" : roleId;
    }

    /**
     * 校验是否为禁用状态
     *
     * @return 角色是否禁用
     */
    private boolean checkRoleForBidden() {
        // Reads the raw parameter without the getRoleId fallback.
        String roleId = (String)getView().getFormShowParameter().getCustomParam("roleId");

        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        // True only when a perm_role row with this id exists with enable set to "0".
        return roleHelper.isExists(new QFilter("id", "=", roleId).and("enable", "=", "0"));
    }

}
