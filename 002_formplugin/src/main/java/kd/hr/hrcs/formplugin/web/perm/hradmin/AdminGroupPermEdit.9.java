package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FieldTip;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.PermNotifyService;

/**
 * 管理员组权限配置编辑
 */
public class AdminGroupPermEdit extends HRDataBaseEdit implements TreeNodeQueryListener, TreeNodeClickListener,
    TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin {
    private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);
    private Map<String, String> allOrgNameMap;
    private Map<String, String> orgPatternTypeMap;
    private static final Log LOGGER = LogFactory.getLog(AdminGroupPermEdit.class);

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        long level = (Long) this.getModel().getValue("level");
        if (HRStringUtils.equals(name,"bucarange")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            int row = beforeF7SelectEvent.getRow();
            String buType = dataEntity.getDynamicObjectCollection("buentry").
                get(row).getString("butype.id");
            // Above level 3, the F7 list is limited to the ranges the parent group holds for this
            // row's function type. If the parent has no range for that type, no id filter is
            // applied.
            if(level>3){
                long adminGroupParentId = dataEntity.getLong("parentgroupid.id");
                Map<String, List<Object>> parentBuData = queryBuRange(adminGroupParentId);
                List<Object> buRange = parentBuData.get(buType);
                if(buRange != null){
                    QFilter idFilter = new QFilter("id", "in", buRange);
                    listShowParameter.getListFilterParameter().setFilter(idFilter);
                }
            }
            // The function type is passed to the list page on every bucarange selection, whatever
            // the level.
            listShowParameter.setCustomParam("orgFuncId", buType);
        }
        LOGGER.info("AdminGroupPermEdit orgrange beforeF7Select formShowParameter customParam:{}",
            listShowParameter.getCustomParams());
    }

    private List<Long> queryDataRange(HRBaseServiceHelper serviceHelper, long adminGroupId) {
        QFilter filter = new QFilter("admingroup.id","=", adminGroupId);
        DynamicObject[] adminOrgs = serviceHelper.query("adminorg", new QFilter[]{filter});
        // Returns one adminorg id per matching row. Duplicates are kept and the order is the
        // query's order.
        return Arrays.stream(adminOrgs).map(it->{return it.getLong("adminorg.id");})
            .collect(Collectors.toList());
    }

    private void initBizUnitMap() {
        // Both org maps are stored as JSON in the page cache. Later requests on this page
        // deserialize them instead of calling OrgHelper again. Once deserialized, the values are
        // whatever JSON parsing produced for Map.class.
        String allOrgNameMapStr = getPageCache().getBigObject("allOrgNameMap");
        if(StringUtils.isNotEmpty(allOrgNameMapStr)){
            allOrgNameMap = (Map<String, String>) SerializationUtils.fromJsonString(allOrgNameMapStr,
                Map.class);
        }else{
            allOrgNameMap = OrgHelper.getAllOrgNameMap();
            getPageCache().putBigObject("allOrgNameMap",
                SerializationUtils.toJsonString(allOrgNameMap));
        }
        String orgPatternTypeMapStr = getPageCache().getBigObject("orgPatternTypeMap");
        if(StringUtils.isNotEmpty(orgPatternTypeMapStr)){
            orgPatternTypeMap = (Map<String, String>) SerializationUtils.fromJsonString(orgPatternTypeMapStr,
                Map.class);
        }else{
            orgPatternTypeMap = OrgHelper.getOrgPatternTypeMap();
            getPageCache().putBigObject("orgPatternTypeMap",
                SerializationUtils.toJsonString(orgPatternTypeMap));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent){
        String tabKey = tabSelectEvent.getTabKey();
        if ("tabpage_sys".equals(tabKey)) {
            return;
        }
        // 当前管理员组信息
        String currentGroupInfo = getPageCache().get("current_group_info");
        // The cached value has the form "groupId_parentId_level", e.g. "1001_1000_3". It must be
        // in the page cache before any tab other than tabpage_sys is selected.
        String[] info = currentGroupInfo.split("_");
        Long adminGroupId = Long.parseLong(info[0]);
        Long adminGroupParentId = Long.parseLong(info[1]);
        Long level = Long.parseLong(info[2]);
        // 业务单元
        if ("tabpage_bizunit".equals(tabKey)) {
            // Each tab's tree is built once per page. The loaded flag stops later tab switches
            // from rebuilding it and discarding unsaved checks.
            String treeLoaded = getPageCache().get("tree_bizunit_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            initBizUnitMap();
            // 业务单元配置
            initUnitTree("11", adminGroupParentId, level);
            buildSelectedOrgTree(adminGroupId, "11", level);
            getPageCache().put("tree_bizunit_loaded", "true");
        } else if ("tabpage_app".equals(tabKey)) {
            loadAppTab(adminGroupParentId, adminGroupId, level);
        } else if("tabpage_adminorg".equals(tabKey)) {
            String tabOrgLoaded = getPageCache().get("tabOrgLoaded");
            if(StringUtils.isNotEmpty(tabOrgLoaded)){
                return;
            }
            initDataAuthRange(adminGroupParentId,adminGroupId,level);
            getPageCache().put("tabOrgLoaded", "true");
        }
    }

    private void loadAppTab(Long adminGroupParentId, Long adminGroupId, Long level) {
        String treeLoaded = getPageCache().get("tree_app_loaded");
        if(StringUtils.isNotEmpty(treeLoaded)){
            return;
        }
        // 应用授权配置
        initAppTree(adminGroupParentId, level);
        buildSelectedAppTree(adminGroupId, level);
        getPageCache().put("tree_app_loaded", "true");
    }

    /**
     * 属性值改变
     * @param evt 事件传参
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt){
        super.propertyChanged(evt);
        String name = evt.getProperty().getName();
        if(HRStringUtils.equals(name,"orgrange")){
            // 数据授权范围改变
            getPageCache().put("org_change", "true");
            getPageCache().put("dataChanged", "true");
        }else if(HRStringUtils.equals(name,"bucarange")){
            // 职能类型授权范围改变
            getPageCache().put("bu_change", "true");
            getPageCache().put("dataChanged", "true");
        }else if (HRStringUtils.equals(name,"name")
            || HRStringUtils.equals(name,"description")){
            // Name and description edits only mark the form dirty. They set no range-change flag,
            // so save writes no range for them.
            getPageCache().put("dataChanged", "true");
        }else if(HRStringUtils.equals("orgname",name)){
            // 数据授权范围
            String newValue = (String)evt.getChangeSet()[0].getNewValue();
            // Clearing the org name also clears the org range in the current orgentry row, so a
            // range is never left without its org.
            if(HRStringUtils.isEmpty(newValue)){
                int index = getModel().getEntryCurrentRowIndex("orgentry");
                this.getModel().setValue("orgrange","",index);
            }
        }
    }

    /**
     * 保存
     * @return 是否保存成功
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean save() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long adminGroupId =  dataEntity.getLong("usergroup");
        long level =  dataEntity.getLong("level");
        String number = dataEntity.getString("number");
        DynamicObject parentGroup = dataEntity.getDynamicObject("parentgroupid");
        // The group's long number is its parent's long number plus its own number. For example,
        // parent "01.02" and number "05" give "01.02.05". The like filter below then loads this
        // group and every group whose long number starts with it.
        String longNumber =  parentGroup.getString("longnumber") + "." + number;
        DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id",
            new QFilter[]{new QFilter("longnumber", "like", longNumber + "%")});
        // Holds this group and its descendant groups. Each save* call below receives this list
        // along with the group id.
        List<Long> adminGroupIds = new ArrayList<>(10);
        for(DynamicObject adminGroup : adminGroups){
            adminGroupIds.add(adminGroup.getLong("id"));
        }
        IPageCache pageCache = this.getPageCache();
        // 基本信息配置
        try(TXHandle txHandle =  TX.requiresNew()){
            try {
                // 保存基础信息
                if (!saveBaseInfo(adminGroupId, number, level, longNumber)) {
                    return false;
                }
                // 系统服务管辖范围
                String sys_change = pageCache.get("sys_change");
                if (StringUtils.isNotEmpty(sys_change)) {
                    saveSysPerm(adminGroupId, adminGroupIds);
                    // The cached right-hand system tree is dropped and rebuilt so it shows the
                    // saved state. Users in the group are then notified of the change.
                    pageCache.remove("sysTreeRightRoot");
                    initSysRightTree(adminGroupId, level);
                    notifyAdmin(adminGroupId);
                }
                // 应用授权
                String app_change = pageCache.get("app_change");
                if(StringUtils.isNotEmpty(app_change)){
                    saveApp(adminGroupId, adminGroupIds);
                    pageCache.remove("Current_AppData");
                    buildSelectedAppTree(adminGroupId, level);
                }
            }catch (Exception e){
                writeOpLog(false);
                logger.error("管理员权限配置保存失败"+","+e.getMessage(),e);
                txHandle.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。",
                    "AdminGroupPermEdit_28", "hrmp-hrcs-formplugin", new Object[0]));
                return false;
            }
        }
        try(TXHandle txHandle2 =  TX.requiresNew()){
            try {
                // 数据授权范围
                String orgChange = pageCache.get("org_change");
                if(StringUtils.isNotEmpty(orgChange) && orgChange.equals("true")){
                    // Org range is written only for levels above 2. At level 2 or below the
                    // org_change flag is left in the cache.
                    if (level > 2) {
                        saveOrg(adminGroupId, adminGroupIds);
                        pageCache.remove("org_change");
                    }
                }
                // 业务单元树
                String biz_change = pageCache.get("biz_change");
                if(StringUtils.isNotEmpty(biz_change)){
                    saveUnit("11", adminGroupId, adminGroupIds);
                    // The cached tree root and this group's cached business data are removed
                    // before rebuilding, so the rebuilt tree reads the saved records.
                    pageCache.remove("orgTreeRightRoot");
                    pageCache.remove(adminGroupId + "_current_BizDatas");
                    buildSelectedOrgTree(adminGroupId, "11", level);
                }
                // 职能类型授权范围
                String buRangeChange = pageCache.get("bu_change");
                if(StringUtils.isNotEmpty(buRangeChange) && buRangeChange.equals("true")){
                    saveBuRange(adminGroupId, adminGroupIds);
                    pageCache.remove("bu_change");
                }
                writeOpLog(true);
                removeCache();
                IPageCache cache = this.getView().getPageCache();
                // After a successful save the page counts as EDIT. Later validation then uses the
                // change-driven edit checks instead of the new-record checks.
                cache.put("PAGE_STATUS", "EDIT");
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "AdminGroupPermEdit_29", "hrmp-hrcs-formplugin", new Object[0]), 2000);
            }catch (Exception e){
                writeOpLog(false);
                logger.error("管理员权限配置保存失败"+","+e.getMessage(),e);
                txHandle2.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。",
                    "AdminGroupPermEdit_28", "hrmp-hrcs-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private void notifyAdmin(long adminGroupId) {
        // Collects every user assigned to this admin group, in any order, for the
        // permission-change notification.
        List<Long> userIdList =  DB.query(DBRoute.base, "SELECT FUSERID FROM T_PERM_USERADMINGROUP WHERE FADMINGROUPID =" + adminGroupId, rs->{
            List<Long> userIds = Lists.newArrayListWithExpectedSize(16);
            while (rs.next()){
                Long userId = rs.getLong("FUSERID");
                userIds.add(userId);
            }
            return userIds;
        });
        PermNotifyService.notifyUsers(userIdList);
    }

    /**
     * 基础信息校验
     *
     * @return 基础信息是否校验通过
     */
    private boolean dataRequiredVerify(DynamicObject dataEntity) {
        IPageCache pageCache = getPageCache();
        // 校验名称
        String name = dataEntity.getString("name");
        // An empty name stops validation at once, so no other tips are shown until a name is
        // entered.
        if (name == null || name.isEmpty()) {
            String tip = ResManager.loadKDString("名称不能为空",
                "AdminGroupPermEdit_30", "hrmp-hrcs-formplugin", new Object[0]);
            FieldTip fieldTip = new FieldTip();
            fieldTip.setSuccess(false);
            fieldTip.setFieldKey("name");
            fieldTip.setTip(tip);
            this.getView().showTipNotification(tip);
            this.getView().showFieldTip(fieldTip);
            return false;
        }
        // 校验基础信息
        OperationStatus status = getPageStatus();
        // A new record must pass every check, and the org entry is always checked. When editing,
        // the org entry is checked strictly only after its tab has been opened.
        if(status.equals(OperationStatus.ADDNEW)){
            return checkNull(dataEntity,pageCache) && checkOrgEntry(true);
        }else{
            String tabOrgLoaded = pageCache.get("tabOrgLoaded");
            return checkNullForEdit(dataEntity,pageCache) && checkOrgEntry(!HRStringUtils.isEmpty(tabOrgLoaded));
        }
    }

    private boolean checkNull(DynamicObject dataEntity,IPageCache pageCache) {
        List<String> tipList = Lists.newArrayListWithExpectedSize(16);
        String adminGroupPermStr = pageCache.get("Current_SysData");
        // 系统服务管辖范围判空
        if(StringUtils.isEmpty(adminGroupPermStr) ||
            CollectionUtils.isEmpty((Set<String>)SerializationUtils.fromJsonString(adminGroupPermStr,Set.class))){
            // Each section tip ends with a comma, so joining the tips with an empty separator
            // forms one sentence followed by the closing message.
            tipList.add(ResManager.loadKDString("【系统服务管辖范围】，", "AdminGroupPermEdit_7", "hrmp-hrcs-formplugin", new Object[0]));
        }
        String appDataStr = pageCache.get("Current_AppData");
        if(StringUtils.isEmpty(appDataStr) || CollectionUtils.isEmpty((Set<String>)SerializationUtils.fromJsonString(appDataStr,Set.class))){
            tipList.add(ResManager.loadKDString("【应用授权范围】，", "AdminGroupPermEdit_8", "hrmp-hrcs-formplugin", new Object[0]));
        }
        // A cached tree root with no children counts as empty, just like a missing root.
        String permRootNodeStr = pageCache.get("orgTreeRightRoot");
        if (StringUtils.isNotEmpty(permRootNodeStr)) {
            TreeNode rootNode = (TreeNode)SerializationUtils.fromJsonString(permRootNodeStr, TreeNode.class);
            List<TreeNode> children = rootNode.getChildren();
            if (children == null || children.size() <= 0) {
                tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
            }
        } else {
            tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
        }
        // The "unassigned data" sentence is appended only after any section tips and before the
        // default-category message. The default-category message can therefore appear on its own.
        if (tipList.size() > 0) {
            tipList.add(ResManager.loadKDString("存在未分配数据，请完善。", "AdminGroupPermEdit_12",
                    "hrmp-hrcs-formplugin", new Object[0]));
        }
        // 校验数据授权范围主分类为必录
        boolean masterEmpty = checkBuEntryEmpty(dataEntity);
        if(masterEmpty){
            tipList.add(ResManager.loadKDString("【数据授权范围】中默认分类的职能类型组织必须设置范围",
                "AdminGroupPermEdit_40", "hrmp-hrcs-formplugin", new Object[0]));
        }
        if (tipList.size() > 0) {
            this.getView().showTipNotification(String.join("", tipList));
            return false;
        }
        return true;
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean checkNullForEdit(DynamicObject dataEntity, IPageCache pageCache) {
        List<String> tipList = Lists.newArrayListWithExpectedSize(16);
        // 系统服务管辖范围
        String sys_change = pageCache.get("sys_change");
        boolean sysChanged = StringUtils.isNotEmpty(sys_change);
        // System scope is checked only when it was changed. Unchanged scope has already been saved
        // and is not re-validated.
        if(sysChanged){
            // 数据改动
            String adminGroupPermStr = pageCache.get("Current_SysData");
            if (StringUtils.isEmpty(adminGroupPermStr) ||
                CollectionUtils.isEmpty((Set<String>) SerializationUtils.fromJsonString(adminGroupPermStr, Set.class))) {
                tipList.add(ResManager.loadKDString("【系统服务管辖范围】，", "AdminGroupPermEdit_7", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }
        // 应用授权范围
        long adminGroupId = dataEntity.getLong("usergroup");
        String appLoaded = pageCache.get("tree_app_loaded");
        // If the app tree was never opened, the cache holds no selection, so the stored app
        // permissions decide instead.
        if(HRStringUtils.isEmpty(appLoaded)){
            // 应用树未加载时查库判断
            if(!hasAppPerm(adminGroupId)){
                tipList.add(ResManager.loadKDString("【应用授权范围】，", "AdminGroupPermEdit_8", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }else{
            // 应用树已加载时按缓存判断
            String appDataStr = pageCache.get("Current_AppData");
            if(StringUtils.isEmpty(appDataStr) ||
                CollectionUtils.isEmpty((Set<String>)SerializationUtils.fromJsonString(appDataStr,Set.class))){
                tipList.add(ResManager.loadKDString("【应用授权范围】，", "AdminGroupPermEdit_8", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }
        // 管理员权限档案
        String treeLoaded = this.getPageCache().get("tree_bizunit_loaded");
        // Likewise, with the business-unit tree unopened, any saved admin-group file row is enough
        // to pass.
        if (HRStringUtils.isEmpty(treeLoaded)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfile");
            DynamicObject[] ids = serviceHelper.query("id", new QFilter[]{new QFilter("admingroup.id", "=", adminGroupId)});
            if (ids.length <= 0) {
                tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
            }
        } else {
            String permRootNodeStr = pageCache.get("orgTreeRightRoot");
            if (StringUtils.isNotEmpty(permRootNodeStr)) {
                TreeNode rootNode = (TreeNode)SerializationUtils.fromJsonString(permRootNodeStr, TreeNode.class);
                List<TreeNode> children = rootNode.getChildren();
                if (children == null || children.size() <= 0) {
                    tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
                }
            } else {
                tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }
        if (tipList.size() > 0) {
            tipList.add(ResManager.loadKDString("存在未分配数据，请完善。", "AdminGroupPermEdit_12",
                    "hrmp-hrcs-formplugin", new Object[0]));
        }
        // 校验数据授权范围主分类为必录
        boolean masterEmpty = checkBuEntryEmpty(dataEntity);
        if(masterEmpty){
            tipList.add(ResManager.loadKDString("默认分类的职能类型组织必须设置范围",
                "AdminGroupPermEdit_41", "hrmp-hrcs-formplugin", new Object[0]));
        }
        if (tipList.size() > 0) {
            this.getView().showTipNotification(String.join("", tipList));
            return false;
        }
        return true;
    }

}
