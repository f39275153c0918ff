package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.hradmin.HRAdminGroupService;

/**
 * Edit form for an admin group's permissions. It tracks, in a shared app cache, which group
 * editors are open, so a descendant cannot save after an ancestor's save.
 */
public class AdminGroupPermEdit extends HRDataBaseEdit implements TreeNodeQueryListener, TreeNodeClickListener,
    TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin{

    private static final Log LOGGER = LogFactory.getLog(AdminGroupPermEdit.class);


    /**
     * Covers struct projects whether enabled ("1") or not ("0"). Each project's team type is
     * looked up so HRAdminGroupService can order them by the type's issyspreset flag.
     */
    private List<DynamicObject> getOrgStructList() {
        // 获取所有组织架构关系（启用与未启用）
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject[] structProjects = serviceHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("enable", "in", new String[]{"1","0"})}
        );

        List<Long> classifyIdList = Lists.newArrayListWithExpectedSize(structProjects.length);
        List<DynamicObject> projects = Lists.newArrayListWithExpectedSize(structProjects.length);

        for (DynamicObject structProject : structProjects) {
            classifyIdList.add(structProject.getLong("otclassify.teamtype.id"));
            projects.add(structProject);
        }

        HRBaseServiceHelper teamTypeHelper = new HRBaseServiceHelper("hbss_teamtype");
        DynamicObject[] teamTypes = teamTypeHelper.loadDynamicObjectArray(classifyIdList.toArray());
        Map<Long, Boolean> typePreset = Arrays.stream(teamTypes).collect(
                Collectors.toMap(o -> o.getLong("id"), o -> o.getBoolean("issyspreset"))
        );

        this.sorted(projects, typePreset);

        return projects;
    }
    private void sorted(List<DynamicObject> project, Map<Long, Boolean> typePreset) {
        HRAdminGroupService.sorted(project, typePreset);
    }
    /**
     * Registers this editor as open. Every descendant group gets this group added to its
     * openParent list, and this group's entry gets sonOpen.
     */
    private void loadLockCache() {
        DynamicObject model = this.getModel().getDataEntity(true);
        String number = model.getString("number");
        // parentgroupid must be set, since its longnumber is read without a check.
        DynamicObject parentGroup = model.getDynamicObject("parentgroupid");
        // The pattern matches this group and everything under it. For example, parent "A.B" and
        // number "C" give "A.B.C%", so only the current group's id is removed below.
        String longnumber = parentGroup.getString("longnumber") + "." + number;
        DynamicObject[] openParents = BusinessDataServiceHelper.load("perm_admingroup",
                "id", new QFilter[]{new QFilter("longnumber", "like", longnumber + "%")});

        List<Long> groupIdList = new ArrayList<>(10);
        for (DynamicObject openParent : openParents) {
            groupIdList.add(openParent.getLong("id"));
        }

        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupDetail = (String) appCache.get("hrcs_admingroupdetail", String.class);
        Map<String, Map<String, Object>> groupMap;
        if (HRStringUtils.isEmpty(groupDetail)) {
            // An empty cache starts a new map. Otherwise the whole map is read, changed and
            // written back in one put.
            groupMap = Maps.newHashMapWithExpectedSize(openParents.length);
        } else {
            groupMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupDetail, Map.class);
        }

        long id = model.getLong("usergroup");
        groupIdList.removeIf(g -> g.equals(id));
        for (Long s : groupIdList) {
            // 在下级管理员组的缓存中记录当前打开的上级管理员组
            Map<String, Object> groupDetaiMap = groupMap.getOrDefault(s + "", Maps.newHashMapWithExpectedSize(3));
            List<Long> value = (List<Long>) groupDetaiMap.getOrDefault("openParent",
                    Lists.newArrayListWithExpectedSize(10));
            value.add(model.getLong("usergroup"));
            groupDetaiMap.put("openParent", value);
            groupMap.put(s + "", groupDetaiMap);
        }
        Map<String, Object> dataMap = groupMap.get(id + "");
        if (dataMap != null) {
            dataMap.put("sonOpen", Boolean.TRUE);
        } else {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
            map.put("sonOpen", Boolean.TRUE);
            groupMap.put(id + "", map);
        }
        appCache.put("hrcs_admingroupdetail", SerializationUtils.toJsonString(groupMap));
    }

    /**
     * Run on save to lock the open editors of descendant groups, whose loaded permissions may now
     * be stale.
     */
    private void lockSonSave() {
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupDetail = (String) appCache.get("hrcs_admingroupdetail", String.class);
        if (!HRStringUtils.isEmpty(groupDetail)) {
            Map<String, Map<String, Object>> groupMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupDetail, Map.class);
            DynamicObject model = this.getModel().getDataEntity(true);
            long id = model.getLong("usergroup");
            // A descendant is locked only if its own editor is open and it lists this group as an
            // open parent. isLock on that descendant then refuses its save.
            groupMap.forEach((key, value) -> {
                List<Long> openParent = (List<Long>) value.get("openParent");
                if (!CollectionUtils.isEmpty(openParent)) {
                    Boolean sonOpen = (Boolean) value.get("sonOpen");
                    if (openParent.contains(id) && Boolean.TRUE.equals(sonOpen)) {
                        value.put("lock", Boolean.TRUE);
                    }
                }
            });
            appCache.put("hrcs_admingroupdetail", SerializationUtils.toJsonString(groupMap));
        }
    }

    /**
     * Run on close to undo loadLockCache for this group.
     */
    @ExcludeFromJacocoGeneratedReport
    private void removeAppCache() {
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupDetail = (String) appCache.get("hrcs_admingroupdetail", String.class);
        if (!HRStringUtils.isEmpty(groupDetail)) {
            DynamicObject model = this.getModel().getDataEntity(true);
            Map<String, Map<String, Object>> groupMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupDetail, Map.class);
            Iterator<Map.Entry<String, Map<String, Object>>> iterator = groupMap.entrySet().iterator();
            long id = model.getLong("usergroup");
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, Object>> next = iterator.next();
                String key = next.getKey();
                // This group's own entry is kept, so its openParent list survives the close.
                if (HRStringUtils.equals(key, id + "")) { // 去掉锁定，打开子级锁定的关闭
                    next.getValue().put("lock", Boolean.FALSE);
                    next.getValue().put("sonOpen", Boolean.FALSE);
                } else { // 去掉关联的数据
                    List<Long> groups = (List<Long>) next.getValue().get("openParent");
                    if (groups != null) {
                        groups.removeIf(g -> id == g);
                    }
                    if (CollectionUtils.isEmpty(groups)) {
                        iterator.remove();
                    }
                }
            }
            appCache.put("hrcs_admingroupdetail", SerializationUtils.toJsonString(groupMap));
        }

    }
    /**
     * Returns true, after showing the tip, when an ancestor has saved since this editor opened.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean isLock() {
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupDetail = (String) appCache.get("hrcs_admingroupdetail", String.class);
        if (!HRStringUtils.isEmpty(groupDetail)) {
            Map<String, Map<String, Object>> groupMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupDetail, Map.class);
            DynamicObject model = this.getModel().getDataEntity(true);
            long id = model.getLong("usergroup");
            Map<String, Object> dataMap = groupMap.get(id + "");
            if (dataMap != null) {
                Boolean lock = (Boolean) dataMap.get("lock");
                if (Boolean.TRUE.equals(lock)) {
                    this.getView().showTipNotification(ResManager.loadKDString("保存失败，上级管理员权限变动，请退出后重新打开",
                            "AdminGroupPermEdit_38", "hrmp-hrcs-formplugin"));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears both this group's origin data cache and its share of the app cache.
     */
    private void removeCacheByClose() {
        DynamicObject model = this.getModel().getDataEntity();
        long id = model.getLong("usergroup");
        this.removeOriginDataCache(id);
        this.removeAppCache();
    }

    /**
     * Opens a multi-select org picker for the current orgentry row, with the row's already
     * assigned orgs preselected.
     */
    private void showOrgF7() {
        int row = getModel().getEntryCurrentRowIndex("orgentry");

        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject struct = (DynamicObject) getModel().getValue("struct", row);

        int level = dataEntity.getInt("level");

        long structid = struct.getLong("id");
        long relyOnStructId = struct.getLong("relyonstructproject.id");
        long otclassifyid = struct.getLong("otclassify.id");

        List<Long> customOtClazzList = HRAdminGroupService.queryCustomTeamTypes();

        DynamicObjectCollection orgentry = dataEntity.getDynamicObjectCollection("orgentry");
        // orgrange holds ";"-separated org ids. Each piece must parse as a long, or Long.parseLong
        // throws.
        String orgIds = orgentry.get(row).getString("orgrange");
        List<Long> setedOrgs = Lists.newArrayListWithExpectedSize(10);
        if (HRStringUtils.isNotEmpty(orgIds)) {
            String[] orgs = orgIds.split(";");
            for (String org : orgs) {
                setedOrgs.add(Long.parseLong(org));
            }
        }
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("620px");
        inlineStyleCss.setWidth("960px");

        // Custom team types open the custom org tree limited to the row's own struct project.
        // Other types open the admin org tree for the project it relies on.
        if (customOtClazzList.contains(otclassifyid)) {
            // 如果是自定义的组织类型
            ListShowParameter listShowParameter = new ListShowParameter();
            OpenStyle openStyle = listShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            openStyle.setInlineStyleCss(inlineStyleCss);

            listShowParameter.setBillFormId("haos_cusadminorgteam");
            listShowParameter.setFormId("haos_customottreelistf7");
            listShowParameter.setMultiSelect(true);
            listShowParameter.setLookUp(true);
            listShowParameter.setShowTitle(false);
            listShowParameter.setHasRight(true);
            listShowParameter.setShowUsed(true);
            // 已分配的组织
            listShowParameter.setSelectedRows(setedOrgs.toArray());

            listShowParameter.setCustomParam("struct_project_ids", SerializationUtils.toJsonString(Collections.singletonList(structid)));

            // Above level 3, the pickable orgs are narrowed to those under the parent group's
            // orgs.
            if (level > 3) {
                this.orgContainSub(listShowParameter, "haos_customotstruct",  structid, relyOnStructId);
            }

            listShowParameter.setCustomParam("struct_project_classify_id", otclassifyid);
            // All branches use the same action id, which closedCallBack handles for both pickers.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "haos_customortreelistf7"));
            this.getView().showForm(listShowParameter);

        }else{
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("haos_adminorghr");
            listShowParameter.setMultiSelect(true);
            listShowParameter.setLookUp(true);
            listShowParameter.setShowTitle(false);
            listShowParameter.setF7ClickByFilter(true);
            listShowParameter.setShowUsed(true);

            // 已分配的组织
            listShowParameter.setSelectedRows(setedOrgs.toArray());
            listShowParameter.setFormId("haos_orgtreelistf7");
            listShowParameter.setCustomParam("customHREntityNumber", "hrcs_admingroupdetail");
            listShowParameter.setCustomParam("custom_parent_f7_prop", "orgname");

            getView().cacheFormShowParameter();
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "haos_customortreelistf7"));

            OpenStyle openStyle = listShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            openStyle.setInlineStyleCss(inlineStyleCss);

            DynamicObjectCollection datas = this.getModel().getDataEntity(true).getDynamicObjectCollection("orgentry");
            DynamicObject data = datas.get(row);
            // A row whose struct relies on no other project uses its own struct id.
            relyOnStructId = (relyOnStructId == 0) ? data.getLong("struct.id") : relyOnStructId;
            // 有哪些组织可以分配管理组
            listShowParameter.setCustomParam("struct_project_ids", SerializationUtils.toJsonString(Collections.singletonList(relyOnStructId)));
            listShowParameter.setCustomParam("isvirtualorg", "1"); // 管理员分配虚拟组织数据

            // 用户组用户权限所有组织
            listShowParameter.setCustomParam("struct_project_is_to_all_areas", "true");
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "haos_customortreelistf7"));

            if (level > 3) {
                this.orgContainSub(listShowParameter, "haos_adminorgstructure",  structid, relyOnStructId);
            }
            this.getView().showForm(listShowParameter);
        }
    }
    private void orgContainSub(ListShowParameter listShowParameter, String from,  long structid, long relyOnStructId) {
        // 0 means no relied-on project, so the struct itself is queried.
        relyOnStructId = (relyOnStructId == 0) ? structid : relyOnStructId;
        // Reads the parent groups' org ids per struct project from the page cache entry
        // "parentOrgIds". A struct with no entry yields an empty id list.
        Map<Object, List<Object>> originCache = (Map<Object, List<Object>>) SerializationUtils.fromJsonString(getPageCache().get("parentOrgIds"),Map.class);
        Map<Long, List<Long>> parentOrgs = this.transToLongMap(originCache);
        List<Long> orgIds = parentOrgs.getOrDefault(structid, Lists.newArrayListWithExpectedSize(10));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(from);

        // 查询上级组织当前版本在该架构下的长编码，按长编码前缀取其下级组织
        QFilter qFilter = new QFilter("orgteam.id", "in", orgIds);
        DynamicObject[] curParentLongNumberDy = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{qFilter,
                new QFilter("iscurrentversion", "=", "1"),
                new QFilter("structproject", "=", relyOnStructId)});

        QFilter orgExtracted = null;
        // Each parent org's long number becomes a prefix match, and the matches are ORed. This
        // keeps the pickable orgs to those parents and their descendants.
        for (DynamicObject dy : curParentLongNumberDy) {
            String longNumber = dy.getString("structlongnumber");
            QFilter filter = new QFilter("structlongnumber", "like", longNumber + "%");
            if (orgExtracted == null) {
                orgExtracted = filter;
            } else {
                orgExtracted.or(filter);
            }
        }
        // orgExtracted stays null when the cached parent orgs have no current-version long number
        // under this struct project.
        LOGGER.info("from parent longNumberQfilterStr:{}", orgExtracted);

        // For struct project 1010 the long-number filter is used directly, for both the custom
        // parameter and the list. Any other project is first resolved to org ids, filtered as
        // adminorg.id for the custom parameter and as id for the list.
        if (relyOnStructId == 1010L) {
            if (orgExtracted != null) {
                listShowParameter.setCustomParam("bizQFilterKey", orgExtracted.toSerializedString());
                listShowParameter.getListFilterParameter().getQFilters().add(orgExtracted);
            }
        } else {
            DynamicObject[] curParentOrgIdsDy = serviceHelper.queryOriginalArray("orgteam.id", new QFilter[]{new QFilter("iscurrentversion", "=", "1"),
                    orgExtracted, new QFilter("structproject", "=", relyOnStructId)});
            Set<Long> curParentOrgIds = Arrays.stream(curParentOrgIdsDy).map(d -> d.getLong("orgteam.id"))
                    .collect(Collectors.toSet());

            QFilter idFileter = new QFilter("adminorg.id", "in", curParentOrgIds);
            listShowParameter.setCustomParam("bizQFilterKey", idFileter.toSerializedString());
            QFilter idListFilter = new QFilter("id", "in", curParentOrgIds);
            listShowParameter.getListFilterParameter().getQFilters().add(idListFilter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        // A null return means the picker was closed without a selection, and the row is left
        // unchanged.
        if (null == returnData) {
            return;
        }

        // The picker's result goes to whichever orgentry row is current when it closes.
        int index = this.getModel().getEntryCurrentRowIndex("orgentry");

        if (HRStringUtils.equals("haos_customortreelistf7", actionId)) {
            ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) returnData;
            Object[] pks = rowCollection.getPrimaryKeyValues();

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamquery");
            DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("name", new QFilter[]{new QFilter("id", "in", pks)});

            // Names come back in query order, which need not match the order of the primary keys
            // written to orgrange.
            String m = collection.stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));
            this.getModel().setValue("orgname", m, index);

            // Every id is followed by ";", so pks 101 and 102 give "101;102;". showOrgF7 splits
            // this back into ids, and the trailing empty piece is dropped by split.
            StringBuilder st = new StringBuilder();
            for (Object pk : pks) {
                st.append(pk).append(";");
            }
            this.getModel().setValue("orgrange", st.toString(), index);
        }
    }
}
