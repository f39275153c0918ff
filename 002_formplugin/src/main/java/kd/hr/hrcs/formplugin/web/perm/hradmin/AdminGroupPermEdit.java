/*
 * Edits one admin group's scope: system function permissions kept as "appId|entityNum|permitemId"
 * keys, business apps kept as "cloudId|appId", business units of org view "11", and data ranges
 * per org structure and per function type. afterCreateNewData takes an edit mutex and builds left
 * trees of what may be assigned and right trees of what the group holds; the business-unit tab is
 * built on first selection. Buttons move checked nodes between trees and record pending work in
 * page-cache add/delete sets, change flags and Current_/Origin_ snapshots. Saving runs the
 * IAdminGroupPermSubPlugin hooks, whose doSave calls save() to write those sets in two
 * transactions and prune descendant groups. A shared app cache locks open descendants after an
 * ancestor saves.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.extpoint.permission.hradmi.AdminGroupPermSubBO;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.PermNotifyService;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRAdminOrgServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.hradmin.HRAdminGroupService;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import org.apache.commons.collections.ListUtils;

/**
 * Description: 管理组权限设置 webform处理类
 * 管理员组权限配置编辑
 *
 * Form plugin for editing an admin group's permissions. Apps, business units and permission items
 * move between a candidate tree and a selected tree. Pending changes are kept in the page cache as
 * JSON sets of ids.
 *
 * Builds the admin group's function-permission trees: a right tree of the group's own permissions
 * and a left tree of what can be assigned. Both are cached in the page cache, so a rebuild happens
 * only when the cached root is absent.
 *
 * Edit-form plugin for admin-group permissions. It also implements IAdminGroupPermSubPlugin, so
 * beforeSave and doSave report their outcome through the page-cache key saveValidateFlag.
 *
 * Edit form for an admin group's permissions. Page-cache add/delete sets are written to the
 * function-permission, business-unit and admin-org tables, and sibling admin groups are kept from
 * holding entries the edited group lacks.
 *
 * Edit form for an admin group's permissions. It tracks, in a shared app cache, which group
 * editors are open, so a descendant cannot save after an ancestor's save.
 */
public class AdminGroupPermEdit extends HRDataBaseEdit implements TreeNodeQueryListener, TreeNodeClickListener,
		TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin {

	/**
	 * Logs under the AdminGroupPermPlugin category, so messages from this logger show that class's
	 * name; LOGGER further down logs under this class.
	 */
	private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);
	// name缓存
	private Map<String, String> sysNodeNameMap;
	/**
	 * Cloud ids and app ids mapped to display names. initAppTree fills it and stores it under
	 * "appNodeNameMap"; buildSelectedAppTree and getAppTreeRootNodeForSearch read names from it,
	 * which is why loadAppTab builds the left app tree before the right one.
	 */
	private Map<String, String> appNodeNameMap;
	/**
	 * Maps a business-unit node id to its org record: fields joined by "_split_", with the org id
	 * first and the long number third.
	 * Index 2 of each "_split_" value is read as the org's long number.
	 */
	private Map<String, String> bizUnitNodeMap; // 内存级 id-long缓存，业务树
	/**
	 * Org id to org name, loaded by initBizUnitMap; queryOrgLongNumberByAdminGroupId uses it to
	 * build the "(number) name" label of each org node.
	 */
	private Map<String, String> allOrgNameMap;
	/**
	 * Org pattern id to pattern type; a type of "1" or "2" marks an org as corporate, which gives
	 * its tree node the kdfont-faren icon.
	 */
	private Map<String, String> orgPatternTypeMap;
	// 权限应用树的 appId => 应用名称
	private Map<String, String> appIdNameMap;
	/**
	 * 实体对应的名称
	 */
	private Map<String, String> entityNumNameMap;
	/**
	 * App ids listed in the entry of the admin domain numbered "hr". getSelectPermRootNode files
	 * these apps under the HR cloud node instead of their own cloud node. initialize recomputes it
	 * whenever it is empty.
	 */
	private Set<String> HRapp;
	/**
	 * App id to a "cloudId|cloudNumber|cloudName" string; getCloudId takes part 0, and the tree
	 * builders take part 2 as the cloud node's text.
	 */
	private Map<String, String> appCloudInfoMap;
	// 页签树类型定义
	private static final int SYS = 1;// 选择系统页签节点
	/**
	 * Type codes that select the table and columns getExcessData queries: saveSysPerm passes SYS,
	 * saveUnit passes BIZ or ADMIN, saveApp passes APP.
	 */
	private static final int BIZ = 2;// 选择业务单元页签节点
	private static final int ADMIN = 3;// 选择系统管理页签节点
	private static final int APP = 4;// 选择业务应用页签节点
	/**
	 * Keys of the map getExcessData returns: the group ids holding surplus rows, and the org, app,
	 * entity and permission-item values of those rows.
	 */
	private static final String KEY_GROUP = "key_group";
	private static final String KEY_ORG = "key_org";
	private static final String KEY_BIZAPP = "key_bizapp";
	private static final String KEY_ENTITY = "key_entity";
	private static final String KEY_PERMITEM= "key_permitem";
	/**
	 * Page-cache flag: the value "true" means setOrgRange has filled the org entry from the
	 * database; saveOrg writes nothing unless this flag is set.
	 */
	private static final String PAGECACHE_ORIGIN_ORGDATA = "orignAdminOrgIds";
	/**
	 * Prefix of the page-cache key that queryBuRange appends a group id to; the entry holds that
	 * group's saved function-type ranges and is the baseline saveBuRange compares against.
	 */
	private static final String PAGECACHE_ORIGIN_BUDADATA = "orignBuData";
	/**
	 * Page-cache key of the permission snapshot taken before a save, read again by the "save"
	 * confirm callback so the after-save log can be compared with it.
	 */
	private static final String PAGE_CACHE_PERM_PRE_DATA = "preData";
	private static final String FIELD_PARENT_GROUP_ID = "parentgroupid";
	private static final String FIELD_ORG_RANGE = "orgrange";
	private static final String FIELD_ORG_NAME = "orgname";

	private static final String FIELD_BUCA_RANGE = "bucarange";
	private static final String FIELD_BU_TYPE = "butype";
	private static final String FIELD_BU_CLASS = "buclass";
	private static final String FIELD_ADMIN_GROUP = "admingroup";
	private static final String ALL_ASSIGNED_HR_BUCA = "allAssignedHRBuCa";
	/**
	 * Flags: bu_change marks edited function-type ranges for save; bu_redrawn "true" asks
	 * initDataAuthRange to rebuild the bu entry; org_change marks edited org ranges and stops
	 * setOrgRange from reloading rows.
	 */
	private static final String BU_CHANGE = "bu_change";
	private static final String BU_REDRAWN = "bu_redrawn";
	private static final String ORG_CHANGE = "org_change";
	private static final String KEY_BU_ENTRY = "buentry";
	private static final String KEY_ORG_ENTRY = "orgentry";

	/**
	 * After a successful save this key holds "EDIT", so getPageStatus treats a just-created group
	 * as existing for later saves and checks.
	 */
	private static final String CACHE_KEY_PAGE_STATUS = "PAGE_STATUS";
	private static final String PAGE_STATUS_EDIT = "EDIT";

	// 标记组织Tab是否加载过
	private static final String TAB_ORG_LOADED ="tabOrgLoaded";
	/**
	 * Helper bound to this form's page cache; it supplies the function-type maps and the cloud
	 * entry card used when the app trees and the bu entry are drawn.
	 */
	private HRAdminGroupPermHelper hrAdminGroupPermHelper;
	/**
	 * Logs under this class, unlike logger above.
	 */
	private static final Log LOGGER = LogFactory.getLog(AdminGroupPermEdit.class);
	private static final String KEY_STRUCT = "struct";
	private static final String KEY_STRUCT_ID = "struct.id";
	private static final String KEY_ADMINORG_ID = "adminorg.id";
	private static final String KEY_ADMINORG = "adminorg";
	private static final String KEY_USERGROUP = "usergroup";

	// 全量的所有实体类型权限项点
	private Set<String> allEntityFuncPerms = Sets.newHashSetWithExpectedSize(16);

	// 具有云标记的实体
	private Set<String> cloudSet = Sets.newHashSetWithExpectedSize(16);

	/**
	 * Runs when the plugin is set up for a request. Name maps already in the page cache are read
	 * back; the large app, entity and cloud-info maps are loaded from metadata only when missing
	 * and stored as big objects. addListener runs last because it also assigns an admin group id
	 * when the form was opened without one.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// The helper is given this page cache, so what it stores there is visible to this plugin's
		// other methods.
		hrAdminGroupPermHelper = new HRAdminGroupPermHelper(getPageCache());

		// The sys, app and business-unit maps start empty when nothing is cached; the tree
		// builders fill them and write them back under the same keys.
		String sysNodeNameMapStr = this.getPageCache().get("sysNodeNameMap");
		if (StringUtils.isNotEmpty(sysNodeNameMapStr)) {
			sysNodeNameMap = SerializationUtils.fromJsonString(sysNodeNameMapStr, Map.class);
		} else {
			sysNodeNameMap = new HashMap<>(16);
		}

		String appNodeNameMapStr = this.getPageCache().get("appNodeNameMap");
		if (StringUtils.isNotEmpty(appNodeNameMapStr)) {
			appNodeNameMap = SerializationUtils.fromJsonString(appNodeNameMapStr, Map.class);
		} else {
			appNodeNameMap = new HashMap<>(16);
		}

		String bizUnitNodeMapStr = this.getPageCache().get("bizUnitNodeMap");
		if (StringUtils.isNotEmpty(bizUnitNodeMapStr)) {
			bizUnitNodeMap = SerializationUtils.fromJsonString(bizUnitNodeMapStr, Map.class);
		} else {
			bizUnitNodeMap = new HashMap<>(16);
		}

		// Big objects are used for the maps that cover every app and entity, which can be large.
		String appIdNameMapStr = this.getPageCache().getBigObject("appIdNameMap");
		if (StringUtils.isNotEmpty(appIdNameMapStr)) {
			appIdNameMap = SerializationUtils.fromJsonString(appIdNameMapStr, Map.class);
		} else {
			appIdNameMap = AppHelper.getAllAppIdNameMap();
			this.getPageCache().putBigObject("appIdNameMap", SerializationUtils.toJsonString(appIdNameMap));
		}

		final String entityNumNameMapStr = this.getPageCache().getBigObject("entityNumNameMap");
		if (StringUtils.isNotEmpty(entityNumNameMapStr)) {
			entityNumNameMap = SerializationUtils.fromJsonString(entityNumNameMapStr, Map.class);
		} else {
			entityNumNameMap = PermCommonUtil.getAllEntNumAndNameMap();
			this.getPageCache().putBigObject("entityNumNameMap", SerializationUtils.toJsonString(entityNumNameMap));
		}

		// Recomputed from the "hr" admin domain whenever the set is empty.
		if (CollectionUtils.isEmpty(HRapp)) {
			HRapp = getHRApp();
		}

		// 把具有云权限的实体标记出来
		if (CollectionUtils.isEmpty(cloudSet)) {
			// Only apps whose cloud id, as read by getCloudId, is in this set are shown in the
			// system-permission trees.
			cloudSet.add("0QLCSO6KKZC9");
			cloudSet.add("0PEIU203SX4Y");
			cloudSet.add("83bfebc800000bac");
		}

		// 获取平台appid云标记
		String appCloudInfoMapStr = this.getPageCache().getBigObject("appCloudInfoMap");
		// Read back from the page cache when present, so the lookup with a null argument runs once
		// per page.
		if (StringUtils.isNotEmpty(appCloudInfoMapStr)) {
			appCloudInfoMap = SerializationUtils.fromJsonString(appCloudInfoMapStr, Map.class);
		} else {
			appCloudInfoMap = AppHelper.getAppCloudInfo(null);
			this.getPageCache().putBigObject("appCloudInfoMap", SerializationUtils.toJsonString(appCloudInfoMap));
		}

		// Must come after the maps are ready, since the search handlers it registers read them.
		addListener();
	}

	/**
	 * 非查看状态下锁定当前分组，锁定失败时以查看方式打开<br/>
	 *
	 */
	private void getLock(){
		// Called first in afterCreateNewData so the status it may set decides which branch that
		// method takes. A form opened for viewing only shows a tip; otherwise the code tries to
		// take the group's edit mutex.
		OperationStatus status = getView().getFormShowParameter().getStatus();
		if(Objects.nonNull(status)&&OperationStatus.VIEW.equals(status)){
			getView().showTipNotification(ResManager.loadKDString("当前分组不在您的管控范围内，以查看方式打开",
					"AdminGroupPermEdit_13", "hrmp-hrcs-formplugin", new Object[0]));
			return;
		}else{
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			String adminGroupId = (String)customParams.get("adminGroupId");
            // Records holding the mutex; the first holder's user name goes into the message shown
            // if the lock cannot be taken, and the name is empty when there is no holder.
            DynamicObject[] dynamicObjects = RoleMemberAssignServiceHelper.mutexDataLockUser(adminGroupId,
                    "hrcs_admingroupdetail", "groupassignperm");
            String name ="";
            if(dynamicObjects !=null && dynamicObjects.length >0){
                name = dynamicObjects[0].getString("user.name");
            }
			// handleLock reports whether the lock was obtained, showing the message when it was
			// not.
			boolean require = RoleServiceHelper.handleLock(adminGroupId, "hrcs_admingroupdetail", getView(),
							"groupassignperm", ResManager.loadKDString("%s正在编辑该记录，以查看方式打开。",
							"AdminGroupPermEdit_6", "hrmp-hrcs-formplugin", new Object[] { name}));
			// Without the lock the form falls back to view status, so afterCreateNewData takes its
			// view branch and beforeClosed skips releasing a mutex it never held.
			if(!require){
				getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
			}
		}
	}

	/**
	 * Returns the app ids of the admin domain numbered "hr"; repeated apps across entry rows
	 * collapse into one element of the set.
	 */
	private Set<String> getHRApp() {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_admindomain");
		DynamicObject[] data = helper.queryOriginalArray("entryentity.app", new QFilter[]{new QFilter("number", "=", "hr")});
		return Arrays.stream(data).map(el -> el.getString("entryentity.app")).collect(Collectors.toSet());
	}


	/**
	 * Registers the search, tree, tab, F7, button and toolbar handlers. It first makes sure the
	 * custom params hold an admin group id, then parses the level and, except at level 1, the
	 * parent id that the handlers capture.
	 */
	@ExcludeFromJacocoGeneratedReport
	private void addListener() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String adminGroupStr = (String) customParams.get("adminGroupId");
		if(HRStringUtils.isEmpty(adminGroupStr)){
			// No id was passed, so a new id is generated and written back into the custom params
			// that afterCreateNewData and the tree handlers read; isAddNew "1" makes writeOpLog
			// name the operation as a create.
			long userGroupId = ORM.create().genLongId("perm_admingroup");
			adminGroupStr = Long.toString(userGroupId);
			customParams.put("adminGroupId", adminGroupStr);
			customParams.put("isAddNew","1");
		}

		String adminGroupParentStr = (String) customParams.get("adminGroupParentId");
		String levelStr = (String) customParams.get("level");

		long adminGroupId = Long.parseLong(adminGroupStr);
		long level = Long.parseLong(levelStr);
		long adminGroupParentId = 0L;
		// A level-1 group has no parent, so its parent id string is not parsed and stays 0.
		if (level != 1) {
		  adminGroupParentId = Long.parseLong(adminGroupParentStr);
		}

		// 系统页签左侧操作区搜索框监听
		Search sysLeftSearch = this.getControl("sysleftsearch");
		// Searches the assignable system tree. sysLeftSource maps "appId|entityNum" to a bean
		// holding the entity name and its item ids; each entity whose name contains the text adds
		// its "appId|entityNum|permitemId" keys, and the tree is redrawn from those keys in search
		// mode.
		sysLeftSearch.addEnterListener(see -> {
			IPageCache pageCache = this.getView().getPageCache();
			TreeView tv = this.getControl("systree");
			// 查询前删除所有节点
			tv.deleteAllNodes();

			String searchText = see.getText();
			if (StringUtils.isNotEmpty(searchText)) {
				Set<String> selectData = new HashSet<>(16);
                Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("sysLeftSource"),
                		Map.class);
				for (Map.Entry<String, String> entry : dataSource.entrySet()) {
                AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(entry.getValue(),
                		AdminGroupSysSearchBean.class);
                String entityName = bean.getEntityName();
                if (HRStringUtils.isNotEmpty(entityName) && entityName.contains(searchText)) {
                	// Example: key "A1|E1" with items [P1, P2] adds "A1|E1|P1" and "A1|E1|P2".
                	for (String permItem : bean.getPermItems()) {
                		selectData.add(entry.getKey() + '|' + permItem);
                	}
                }
	        }

				TreeNode rootNode = this.getSelectPermRootNode(tv, selectData, this.getSysRootNodeText(),true);
				// The filtered tree is cached as the left root, so a later initSysLeftTree reuses
				// it until the search text is cleared.
				this.getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
			} else {
				// Removing the cached root makes initSysLeftTree rebuild the full tree instead of
				// reusing the filtered one.
				this.getPageCache().remove("sysTreeLeftRoot");
				this.initSysLeftTree(adminGroupId, level);
			}
		});

		// 系统页签右侧操作区搜索框监听
		Search sysRightSearch = this.getControl("sysrightsearch");
		// Searches the assigned system tree the same way but against sysRightSource; with no
		// source data it returns before the tree is touched.
		sysRightSearch.addEnterListener(see -> {
			IPageCache pageCache = this.getView().getPageCache();
			TreeView tv = this.getControl("selectedsystree");

			String searchText = see.getText();
			if (StringUtils.isNotEmpty(searchText)) {
				Set<String> selectData = new HashSet<>(16);
				Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("sysRightSource"),
						Map.class);
				if (CollectionUtils.isEmpty(dataSource)) {
					return;
				}
				for (Map.Entry<String, String> entry : dataSource.entrySet()) {
					AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(entry.getValue(),
	                		AdminGroupSysSearchBean.class);
	                String entityName = bean.getEntityName();
	                if (HRStringUtils.isNotEmpty(entityName) && entityName.contains(searchText)) {
	                	for (String permItem : bean.getPermItems()) {
	                		selectData.add(entry.getKey() + '|' + permItem);
	                	}
	                }
				}
				tv.deleteAllNodes();
				this.getSelectPermRootNode(tv, selectData, this.getSelectSysRootNodeText(),true);
			} else {
				// Adding an empty set leaves Current_SysData as it is and only redraws the full
				// assigned tree.
				this.rebuildSysRightTree(true, new HashSet<>(16));
			}
		});

		// 业务单元页签左侧操作区搜索框监听
		Search bizLeftSearch = this.getControl("bizleftsearch");
		long finalAdminGroupParentId = adminGroupParentId;
		// Searches the candidate business-unit list bizLeftSource by name or number. More than
		// 1000 matches shows a tip and leaves the tree unchanged; otherwise the matches are drawn
		// fully expanded and kept as bizLeftSource_search, which checkAtRoot then uses as the
		// select-all source.
		bizLeftSearch.addEnterListener(see -> {
			IPageCache pageCache = this.getView().getPageCache();
			String searchText = see.getText();
			if (StringUtils.isNotEmpty(searchText)) {
				TreeView tv = this.getControl("orgtree");
				int i = 0;
				Set<String> selectData = new HashSet<>(1000);
				List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
				List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get("bizLeftSource"),
				    AdminGroupOrgSearchBean.class);
				for (AdminGroupOrgSearchBean bean : dataSource) {
					if (bean.getOrgName().contains(searchText) || bean.getNumber().contains(searchText)) {
						i++;
						// The limit is checked while matching, so the tip appears on the 1001st
						// match before any tree work is done.
						if (i > 1000) {
							this.getView().showTipNotification(this.getSearchTips());
							return;
						}
						selectData.add(bean.getDetail());
						selectSource.add(bean);
					}
				}
				// The set drops repeated detail strings; sorting by long number puts each parent
				// before its children, which buildOrgTreeForSearch needs to nest them.
				List<String> dataList = new ArrayList<>(selectData);
				this.orgDataSort(dataList);
				// This flag makes checkTreeNode walk the cached tree for sub-units instead of
				// prefix-matching the full source.
				pageCache.put("orgtree_search", "true");
				tv.deleteAllNodes();
				this.buildOrgTreeForSearch("orgTreeLeftRoot", tv, this.getBizUnitRootNodeText(), dataList, true);
				pageCache.put("bizLeftSource_search", SerializationUtils.toJsonString(selectSource));
			} else {
				pageCache.remove("orgtree_search");
				pageCache.remove("bizLeftSource_search");
				// With the "11_super" flag the left tree came from the whole business view, so it
				// is rebuilt the same way; otherwise it is rebuilt from the parent group's units.
				if (StringUtils.isNotEmpty(pageCache.get("11_super"))) {
					this.initUnitTreeSuper("11");
				} else {
					this.initUnitTreeNormal("11", finalAdminGroupParentId, level);
				}
			}
		});

		// 业务单元页签右侧操作区搜索框监听
		Search bizRightSearch = this.getControl("bizrightsearch");
		// Same search on the assigned business-unit list bizRightSource; clearing the text removes
		// the search flags and rebuilds the assigned tree from the cached current data.
		bizRightSearch.addEnterListener(see -> {
			IPageCache pageCache = this.getView().getPageCache();
			String searchText = see.getText();
			if (StringUtils.isNotEmpty(searchText)) {
				TreeView tv = this.getControl("selectedorgtree");
				int i = 0;
				Set<String> selectData = new HashSet<>(1000);
				List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
				List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get("bizRightSource"),
				    AdminGroupOrgSearchBean.class);
				for (AdminGroupOrgSearchBean bean : dataSource) {
					if (bean.getOrgName().contains(searchText) || bean.getNumber().contains(searchText)) {
						i++;
						if (i > 1000) {
							this.getView().showTipNotification(this.getSearchTips());
							return;
						}
						selectData.add(bean.getDetail());
						selectSource.add(bean);
					}
				}
				List<String> dataList = new ArrayList<>(selectData);
				this.orgDataSort(dataList);
				pageCache.put("selectedorgtree_search", "true");
				tv.deleteAllNodes();
				this.buildOrgTreeForSearch("orgTreeRightRoot", tv, this.getSelBizUnitRootText(), dataList, true);
				pageCache.put("bizRightSource_search", SerializationUtils.toJsonString(selectSource));
			} else {
				pageCache.remove("selectedorgtree_search");
				pageCache.remove("bizRightSource_search");

				// 重建右边树
				this.buildSelectedOrgTree(adminGroupId, "11", level);
			}
		});

		// 业务应用页签左侧操作区搜索框监听
		Search appLeftSearch = this.getControl("appleftsearch");
		// Searches the candidate app list appLeftSource, which maps "cloudId|appId" to an app
		// name; matching is by name substring and an empty source changes nothing.
		appLeftSearch.addEnterListener(see -> {
			IPageCache pageCache = this.getView().getPageCache();
			TreeView tv = this.getControl("apptree");
			String searchText = see.getText();
			if (StringUtils.isNotEmpty(searchText)) {
				Set<String> selectData = new HashSet<>(16);
				Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("appLeftSource"),
						Map.class);
				if (CollectionUtils.isEmpty(dataSource)) {
					return;
				}
				for (Map.Entry<String, String> entry : dataSource.entrySet()) {
					if (entry.getValue().contains(searchText)) {
						selectData.add(entry.getKey());
					}
				}
				tv.deleteAllNodes();
				this.getAppTreeRootNodeForSearch(tv, selectData, this.getAppRootNodeText());
			} else {
				// Clearing the text rebuilds the candidate app tree from the parent group's range.
				this.initAppTree(finalAdminGroupParentId, level);
			}
		});

		// 业务应用页签右侧操作区搜索框监听
		Search appRightSearch = this.getControl("apprightsearch");
		// Searches the assigned app list appRightSource; the root text shows "assigned" only above
		// level 2.
		appRightSearch.addEnterListener(see -> {
			IPageCache pageCache = this.getView().getPageCache();
			TreeView tv = this.getControl("selectedapptree");
			String searchText = see.getText();
			if (StringUtils.isNotEmpty(searchText)) {
				Set<String> selectData = new HashSet<>(16);
				Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("appRightSource"),
						Map.class);
				if (CollectionUtils.isEmpty(dataSource)) {
					return;
				}
				for (Map.Entry<String, String> entry : dataSource.entrySet()) {
				  if (entry.getValue().contains(searchText)) {
				    selectData.add(entry.getKey());
				  }
				}
				tv.deleteAllNodes();
				String rootNode = this.getCommonRootText();
				if(level > 2){
					rootNode = this.getSelectAppRootNodeText();
				}
				this.getAppTreeRootNodeForSearch(tv, selectData, rootNode);
			} else {
				// Adding an empty set leaves Current_AppData as it is and just redraws the
				// assigned app tree.
				this.rebuildAppRightTree(true, new HashSet<>(16));
			}
		});

		// Only the two business-unit trees get lazy child loading and check events; the system and
		// app trees are read through getTreeState when a button is pressed.
		TreeView bizUnitTree = this.getControl("orgtree");
		bizUnitTree.addTreeNodeQueryListener(this);
		bizUnitTree.addTreeNodeCheckListener(this);

		TreeView selBizUnitTree = this.getControl("selectedorgtree");
		selBizUnitTree.addTreeNodeQueryListener(this);
		selBizUnitTree.addTreeNodeCheckListener(this);

		Tab mainTab = this.getControl("tabap");
		mainTab.addTabSelectListener(this);

		// Lets beforeF7Select narrow the org list offered for a row's function-type range.
		BasedataEdit buCaRange = getView().getControl(FIELD_BUCA_RANGE);
		buCaRange.addBeforeF7SelectListener(this);
		
		// The field key orgname is listed with the buttons so that click() can open the org picker
		// for the current org-entry row.
		addClickListeners(new String[] { "btn_addorg", "btn_deleteorg", "btn_addadminorg", "btn_deleteadminorg",
				"btn_addapp", "btn_delapp", "btn_addsys", "btn_delsys", FIELD_ORG_NAME });
		addItemClickListeners(new String[] { "tbmain", "toolbarap" });
	}


	/**
	 * Draws a fully expanded tree from detail strings sorted by long number and caches its root
	 * under rootCache. Each entry hangs under the nearest ancestor already drawn, found by cutting
	 * the last space-separated segment off its long number until a match or a single segment
	 * remains; with no match it goes under the root.
	 */
	private TreeNode buildOrgTreeForSearch(String rootCache, TreeView tv, String rootNodeName, List<String> orgData,
			boolean isBizTree) {
		// Root id "-1" is the id treeNodeCheck treats as check-all or uncheck-all.
		TreeNode root = new TreeNode("", "-1", rootNodeName, false);
		root.setIsOpened(true);
		tv.addNode(root);
		if (!CollectionUtils.isEmpty(orgData)) {
			root.setChildren(new ArrayList<>(10));
			Map<String, TreeNode> nodeMap = new HashMap<>(orgData.size());
			for (String data : orgData) {
				String[] infos = data.split("_split_");
				String id = infos[0];
				String orgName = infos[1];
				String longNumber = infos[2];
				// The walk starts from the org's own long number; the loop below shortens it
				// before each lookup.
				String parentLongNumber = infos[2];
				TreeNode node = new TreeNode("-1", id, orgName);
				node.setIsOpened(true);
				// Part 3 of the detail string is the corporate flag written by
				// queryOrgLongNumberByAdminGroupId.
				if (isBizTree && Boolean.parseBoolean(infos[3])) {
					node.setIcon("kdfont kdfont-faren");
				}
				// A long number with no space has a single segment, so the org is top level.
				if (!longNumber.contains(" ")) {
					root.addChild(node);
				} else {
					TreeNode parentNode;
					// Example: "01 02 05" looks up "01 02" and then "01"; if neither was drawn,
					// the node goes under the root.
					do {
						parentLongNumber = parentLongNumber.substring(0, parentLongNumber.lastIndexOf(' '));
						parentNode = nodeMap.get(parentLongNumber);
					} while (parentNode == null && parentLongNumber.contains(" "));
					if (parentNode != null) {
						node.setParentid(parentNode.getId());
						parentNode.addChild(node);
					} else {
						root.addChild(node);
					}
				}
				// Keyed by long number so that later entries can find this node as their parent.
				nodeMap.put(longNumber, node);
			}
		}
		// Cached so that checkTreeNode and checkAtRoot work on the filtered tree the user sees.
		getPageCache().put(rootCache, SerializationUtils.toJsonString(root));
		return root;
	}

	/**
	 * 根据所选数据构造云和应用的树
	 */
	private TreeNode getAppTreeRootNodeForSearch(TreeView tv, Set<String> selectData, String rootNodeText) {
		// Draws a cloud/app tree from "cloudId|appId" keys with node ids "cloud#cloudId" and
		// "app#appId|cloudId", the form addApp and removeSelApp parse. Clouds appear in set
		// iteration order rather than the ordered cloud list the full builders use, and the result
		// is not cached.
		TreeNode rootNode = new TreeNode("", "-1", rootNodeText, true);
		rootNode.setIsOpened(true);
		Map<String, TreeNode> cloudNodes = new HashMap<>(16);
		if (!CollectionUtils.isEmpty(selectData)) {
			for (String data : selectData) {
				String[] dataInfo = data.split("\\|");
				String cloudId = dataInfo[0];
				String appId = dataInfo[1];
				TreeNode treeNode = cloudNodes.get(cloudId);
				if (treeNode == null) {
					// One node per cloud, created on its first app; names come from
					// appNodeNameMap.
					treeNode = new TreeNode("-1", "cloud#" + cloudId, appNodeNameMap.get(cloudId), true);
					treeNode.setIsOpened(true);
					cloudNodes.put(cloudId, treeNode);
					rootNode.addChild(treeNode);
				}
				TreeNode children = new TreeNode(treeNode.getId(),
						"app#" + appId + "|" + cloudId, appNodeNameMap.get(appId), false);
				treeNode.addChild(children);
			}
		}
		tv.addNode(rootNode);
		return rootNode;
	}

	/**
	 * 初始化页面数据
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Load order matters: getLock may switch the status, base data are filled, then left trees
		// (from the parent or the scheme) are built before the right trees, since the right
		// builders read names the left builders store.
		getLock();
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String adminGroupStr = (String) customParams.get("adminGroupId");
		String adminGroupParentIdStr = (String) customParams.get("adminGroupParentId");
		String levelStr = (String) customParams.get("level");
		long adminGroupId = Long.parseLong(adminGroupStr);
		Long level = Long.parseLong(levelStr);
		// Values set between beginInit and endInit, followed by setDataChanged(false), do not
		// count as user edits.
		getModel().beginInit();
		// A parent id of "0" means the group has no parent and parentgroupid stays empty.
		if (!adminGroupParentIdStr.equals("0")) {
			getModel().setValue("parentgroupid", Long.valueOf(adminGroupParentIdStr));
		}
		if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
			setBaseInfo(adminGroupId);
			getView().setStatus(OperationStatus.EDIT);
		} else if (getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
			setBaseInfo(adminGroupId);
			getView().setStatus(OperationStatus.VIEW);
		} else if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
			// For a new group the number comes from the code rule based on the parent group; when
			// one is produced the field is locked.
			String number = CodeRuleServiceHelper.readNumber("perm_admingroup",
					getModel().getDataEntity().getDynamicObject("parentgroupid"), null);
			if (HRStringUtils.isNotEmpty(number)) {
				getView().setEnable(Boolean.FALSE, "number");
				getModel().setValue("number", number);
			}
		}
		// The group id and level are kept on the model, where click(), save() and the checks read
		// them.
		getModel().setValue("usergroup", adminGroupId);
		getModel().setValue("level", level);
		getModel().endInit();
		getModel().setDataChanged(false);
		// Level 1 is treated as parentless whatever parent id was passed.
		if (level == 1L) {
			adminGroupParentIdStr = "0";
		}
		// Stored as "id_parentId_level", for example "123_45_3", and split on "_" by tabSelected.
		getPageCache().put("current_group_info", adminGroupStr + '_' + adminGroupParentIdStr + '_' + level);
		long adminGroupParentId = Long.parseLong(adminGroupParentIdStr);
		// The left system tree is built from the parent's id while the right tree uses the group's
		// own id.
		initSysLeftTree(adminGroupParentId, level);
		initSysRightTree(adminGroupId, level);
		loadAppTab(adminGroupParentId, adminGroupId, level);
		initDataAuthRange(adminGroupParentId, adminGroupId, level);
		// Marks the data-range tab as loaded, so tabSelected does not redraw it and
		// dataRequiredVerify checks its org entry strictly.
		getPageCache().put("tabOrgLoaded", "true");
	}

	private void setBaseInfo(long adminGroupId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
		// Loads the stored number, name and description of an existing group into the model.
		DynamicObject adminGroup = serviceHelper.queryOne("number,name,description",
				new QFilter("id", "=", adminGroupId));
		getModel().setValue("number", adminGroup.getString("number"));
		getModel().setValue("name", adminGroup.getString("name"));
		getModel().setValue("description", adminGroup.getString("description"));
	}

	/**
	 * 构造本身的权限分配树
	 */
	private void buildSelectedAppTree(Long adminGroupId, Long level) {
		// Draws the assigned app tree. Above level 1 the range comes from Current_AppData, or on
		// first use from the group's stored apps, which also seeds Origin_AppData for saveApp to
		// compare against. Afterward it recomputes which function types the assigned apps cover
		// and refills the cloud entry card.
		TreeView tv = getControl("selectedapptree");
		tv.deleteAllNodes();
		TreeNode rootNode = new TreeNode();
		rootNode.setId("-1");
		rootNode.setParentid("");
		rootNode.setText(getSelectAppRootNodeText());
		rootNode.setIsOpened(true);
		Map<String, String> dataSource = new HashMap<>(16);
		// At level 1 no apps are listed and the root shows the virtual "same as left" text.
		if (level >= 2) {
			Set<String> appRanges;
			String appRangeStr = getPageCache().get("Current_AppData");
			if (StringUtils.isNotEmpty(appRangeStr)) {
				appRanges = SerializationUtils.fromJsonString(appRangeStr, Set.class);
			} else {
				// The "selectedapptree" branch of queryAssignableAppRange returns "cloudId|appId"
				// keys, the same format Current_AppData holds.
				appRanges = queryAssignableAppRange("selectedapptree", adminGroupId, false);
				getPageCache().put("Current_AppData", SerializationUtils.toJsonString(appRanges));
				// 原始的应用数据
				getPageCache().put("Origin_AppData", SerializationUtils.toJsonString(appRanges));
			}
			if (!CollectionUtils.isEmpty(appRanges)) {
				Map<String, TreeNode> cloudNodes = new HashMap<>(16);
				List<TreeNode> clouds = new ArrayList<>(16);
				// 构造树的时候去掉已停用的应用
				Set<String> forBidApps = new HashSet<>(16);
				// Collects the ids of stopped apps; they are hidden from the tree but stay in
				// Current_AppData.
				EntityCtrlServiceHelper.queryEntityForBidInfo(null, forBidApps, null);
				for (String appRange : appRanges) {
					String[] appInfo = appRange.split("\\|");
					String cloudId = appInfo[0];
					String cloudName = appNodeNameMap.get(cloudId);
					String appId = appInfo[1];
					String appName = appNodeNameMap.get(appId);
					TreeNode treeNode = cloudNodes.get(cloudId);
					// The skip comes before the cloud node is made, so a cloud whose apps are all
					// stopped gets no node.
					if (forBidApps.contains(appId)) {
						continue;
					}
					if (treeNode == null) {
						treeNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
						cloudNodes.put(cloudId, treeNode);
						clouds.add(treeNode);
					}
					TreeNode children = new TreeNode(treeNode.getId(),
							"app#" + appId + "|" + cloudId, appName, false);
					treeNode.addChild(children);
					dataSource.put(cloudId + '|' + appId, appName);
				}
				// Cloud nodes are added in the ascending order this list gives; a cloud whose id
				// is not in the list is left out of the tree.
				List<String> cloudIds = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
				List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(clouds.size());
				// The cloud id is the part of the node id after '#', so "cloud#C1" matches list
				// entry "C1".
				cloudIds.forEach(id -> clouds.stream()
						.filter(node -> HRStringUtils.equals(id, node.getId().substring(node.getId().indexOf('#')+1)))
						.findFirst().ifPresent(nodes::add));
				rootNode.addChildren(nodes);
			}
		} else {
			rootNode.setText(getVirtualRightRootText());
		}
		tv.addNode(rootNode);
		// Source for the assigned-app search; it only holds apps that were drawn.
		getPageCache().put("appRightSource", SerializationUtils.toJsonString(dataSource));
		Map<String, Set<String>> assignedCloudBuCaFunc = new HashMap<>(16);
		Set<String> allAssignedHRBuCa = new HashSet<>(16);

		// allAssignedHRBuCa is what initDataAuthRange uses to mark rows and what checkBuEntryEmpty
		// uses to require ranges.
		buildAssignedHRBUCa(dataSource, assignedCloudBuCaFunc, allAssignedHRBuCa);
		getPageCache().put("allAssignedHRBuCa", SerializationUtils.toJsonString(allAssignedHRBuCa));

		// 树加载完，填充云分录卡片内容
		hrAdminGroupPermHelper.fillCloudEntryCard(getView(), assignedCloudBuCaFunc);
	}

	/**
	 * 移除不在已分配范围的业务单元和子集的分录行，并补偿新的业务单元分录
	 */
	private void reloadBuEntry(Set<String> allAssignedHRBuCa) {
		// Makes the bu entry match the assigned function types: rows of types no longer assigned
		// are removed, then a row is added for each assigned type that had none. Example: rows {A,
		// B} and assigned {B, C} leave B and add C. The passed set is emptied of the existing
		// types as a side effect.
		DynamicObjectCollection buColl = getModel().getEntryEntity("buentry");
		Set<String> existBuIds = buColl.stream().map(it -> it.getString("butype.id")).collect(Collectors.toSet());
		buColl.removeIf(it -> !allAssignedHRBuCa.contains(it.getString("butype.id")));
		allAssignedHRBuCa.removeAll(existBuIds);
		if (allAssignedHRBuCa.size() <= 0) {
			return;
		}
		for (String buId : allAssignedHRBuCa) {
			DynamicObject dynamicObject = buColl.addNew();
			dynamicObject.set("butype", buId);
		}
	}

	/**
	 * 按云收集已分配应用下的业务单元功能范围
	 */
	private void buildAssignedHRBUCa(Map<String, String> dataSource, Map<String, Set<String>> assignedCloudBuCaFunc,
			Set<String> allAssignedHRBuCa) {
		// Groups, per cloud, the function-type ids of the apps in dataSource and adds them all to
		// allAssignedHRBuCa. A cloud whose apps yield no function types is not put into the
		// per-cloud map.
		for (Map.Entry<String, String> entry : dataSource.entrySet()) {
			String[] split = entry.getKey().split("\\|");
			Set<String> cloudBuCa = assignedCloudBuCaFunc.get(split[0]);
			if (null == cloudBuCa) {
				cloudBuCa = new HashSet<>(16);
			}
			// Part 0 of the "cloudId|appId" key is the cloud and part 1 the app.
			Set<String> res = hrAdminGroupPermHelper.getBuCaFunctionsInApp(split[0], split[1]);
			cloudBuCa.addAll(res);
			if (cloudBuCa.size() > 0) {
				allAssignedHRBuCa.addAll(cloudBuCa);
				assignedCloudBuCaFunc.put(split[0], cloudBuCa);
				LOGGER.info("assignedCloudBuCaFunc = {}, allAssignedHRBuCa = {}", assignedCloudBuCaFunc,
						allAssignedHRBuCa);
			}
		}
	}

	/**
	 * 构造权限应用树
	 */
	private void initAppTree(Long adminGroupId, Long level) {
		// 构造权限应用树
		TreeView tv = getControl("apptree");
		// Draws the candidate app tree. The id passed is the parent group's: above level 2 only
		// the parent's apps are offered, falling back to every assignable app at level 3 when the
		// parent has none; levels 1 and 2 get every assignable app.
		tv.deleteAllNodes();
		TreeNode rootNode = new TreeNode("", "-1", getAppRootNodeText(), true);
		rootNode.setIsOpened(true);
		Set<String> appRanges = new HashSet<>(16);
		if (level > 2) {
			appRanges = queryAssignableAppRange("apptree", adminGroupId, false);
			// The fallback covers level 3 only; deeper groups with an app-less parent get an empty
			// tree.
			if (level == 3 && CollectionUtils.isEmpty(appRanges)) {
				// 未查到可分配应用时按顶层范围查询
				appRanges = queryAssignableAppRange("apptree", adminGroupId, true);
			}
		} else {
			appRanges = queryAssignableAppRange("apptree", adminGroupId, true);
		}
		// 构造树的时候去掉已停用的应用
		Set<String> forBidApps = new HashSet<>(16);
		// Stopped apps are dropped both from the function list given to the helper and from the
		// tree.
		EntityCtrlServiceHelper.queryEntityForBidInfo(null, forBidApps, null);
		// 直接获取此组的所有应用的功能
		Set<String> appIds =
			Sets.newHashSetWithExpectedSize(0);
		if (appRanges != null) {
			// The "apptree" branch returns "cloudId|cloudName|appId|appName", so part 2 is the app
			// id.
			appIds = appRanges.stream().map(it -> it.split("\\|")[2]).filter(it -> !forBidApps.contains(it))
				.collect(Collectors.toSet());
		}
		// The helper is given every non-stopped candidate app, so its function-type lookups cover
		// them.
		hrAdminGroupPermHelper.setAllAppFunc(appIds);
		Map<String, String> dataSource = new HashMap<>(16);
		Map<String, TreeNode> cloudNodes = new HashMap<>(16);
		List<TreeNode> clouds = new ArrayList<>(16);
		for (String appRange : appRanges) {
			String[] appInfo = appRange.split("\\|");
			String cloudId = appInfo[0];
			// 使用云ID作为备用的云名称
			String cloudName = StringUtils.isEmpty(appInfo[1]) ? cloudId : appInfo[1];
			String appId = appInfo[2];
			String appName = appIdNameMap.get(appId);
			// 构造树的时候去掉已停用的应用
			if (forBidApps.contains(appId)) {
				// Skips before any node is made, so stopped apps never reach appNodeNameMap or
				// appLeftSource.
				continue;
			}
			if (StringUtils.isEmpty(appName)) {
				// 未查到应用名称时，使用范围数据中的名称，再没有则使用应用ID
				appName = StringUtils.isEmpty(appInfo[3]) ? appId : appInfo[3];
			}

			TreeNode treeNode = cloudNodes.get(cloudId);
			if (treeNode == null) {
				treeNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
				cloudNodes.put(cloudId, treeNode);
				// Cloud and app names are recorded here for buildSelectedAppTree and the search
				// tree, which have no name data of their own.
				appNodeNameMap.put(cloudId, cloudName);
				clouds.add(treeNode);
			}
			TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + "|" + cloudId, appName,
					false);
			treeNode.addChild(children);
			appNodeNameMap.put(appId, appName);
			dataSource.put(cloudId + '|' + appId, appName);
		}
		// Same cloud ordering as the assigned tree, so both trees list clouds alike.
		List<String> cloudIds = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
		List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(clouds.size());
		cloudIds.forEach(id -> clouds.stream()
				.filter(node -> HRStringUtils.equals(id, node.getId().substring(node.getId().indexOf('#') + 1)))
				.findFirst().ifPresent(nodes::add));
		rootNode.addChildren(nodes);
		tv.addNode(rootNode);
		getPageCache().put("appLeftSource", SerializationUtils.toJsonString(dataSource));
		getPageCache().put("appNodeNameMap", SerializationUtils.toJsonString(appNodeNameMap));
	}

	/**
	 * 初始化业务单元Tab页，设置数据范围，分配范围控制
	 */
	private void initDataAuthRange(final long adminGroupParentId, final long adminGroupId, final long level) {
		// Fills the data-range tab. On the first call for levels 1 and 2 it only hides the panel,
		// shows a tip form in its place and sets defaultDataRange; later calls for those levels go
		// on to draw the bu entry. The org entry is filled by setOrgRange, then the bu entry is
		// redrawn when allowed.
		String defaultDataRange = getPageCache().get("defaultDataRange");
		if (level < 3 && StringUtils.isEmpty(defaultDataRange)) {
			getView().setVisible(Boolean.FALSE, "flexpanelap3");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey("flexpanelap4");
			showParameter.setFormId("hrcs_admingrouptip");
			getView().showForm(showParameter);
			getPageCache().put("defaultDataRange", "true");
			return;
		}
		// setOrgRange itself does nothing below level 3.
		setOrgRange(adminGroupParentId, adminGroupId, level);
		String buRedrawn = getPageCache().get("bu_redrawn");
		// bu_redrawn is null on the first load and "true" after an app change, both of which
		// redraw; "false", written after each draw, skips.
		if (buRedrawn != null && !HRStringUtils.equals("true", buRedrawn)) {
			return;
		}
		// The group's saved ranges, keyed by function-type id, prefill the rows.
		Map<String, List<Object>> buRangeMap = queryBuRange(adminGroupId);

		Map<String, Map<String, Object>> allHrBuCaMap = hrAdminGroupPermHelper.getAllHrBuCaMap();

		List<String> toDrawHRBuCa;
		// Up to level 3 every known HR function type gets a row; deeper groups only get the types
		// their parent has ranges for.
		if (level <= 3) {
			toDrawHRBuCa = Lists.newArrayList(allHrBuCaMap.keySet());
		} else {
			Map<String, List<Object>> parentBuRangeMap = queryBuRange(adminGroupParentId);
			toDrawHRBuCa = Lists.newArrayList(parentBuRangeMap.keySet());
		}

		// Types unknown to the helper are dropped and the rest sorted, so row order is stable
		// between redraws.
		toDrawHRBuCa =
			toDrawHRBuCa.stream().filter(it -> allHrBuCaMap.get(it) != null).sorted().collect(Collectors.toList());

		// Written by buildSelectedAppTree, which loadAppTab runs before this method in
		// afterCreateNewData.
		List<String> allAssignedHRBuCa = SerializationUtils
				.fromJsonString(getPageCache().get("allAssignedHRBuCa"), List.class);
		getModel().beginInit();
		// Deleting and rebuilding inside beginInit discards range edits not yet saved; bu_change
		// stays set when that happens.
		getModel().deleteEntryData("buentry");
		for (int index = 0; index < toDrawHRBuCa.size(); index++) {
			String buId = toDrawHRBuCa.get(index);
			getModel().createNewEntryRow("buentry");
			getModel().setValue("butype", buId, index);
			// Saved ranges are copied only from level 3 down, without null ids.
			if (level >= 3 && buRangeMap.get(buId) != null) {
				Object[] objects = buRangeMap.get(buId).stream().filter(Objects::nonNull).toArray();
				getModel().setValue("bucarange", objects, index);
			}
			// "1" marks types covered by the group's assigned apps, the rows checkBuEntryEmpty
			// requires to have a range.
			getModel().setValue("buclass", allAssignedHRBuCa.contains(buId) ? "1" : "0", index);
		}
		getPageCache().put("bu_redrawn","false");
		getModel().endInit();
		getModel().setDataChanged(false);
		getView().updateView("buentry");
	}

    /**
     * Fills the org entry with one row per org structure for groups at level 3 or deeper. It
     * caches the parent group's org ids per structure, then, unless the rows were already built,
     * loads the group's own ranges and writes each row's ids and names joined by ";".
     */
    private void setOrgRange(long adminGroupParentId, long adminGroupId, long level) {
        if (level < 3) {
            return;
        }
        // Once the user has edited org ranges the rows are left alone, so their edits survive.
        String orgChange = getPageCache().get("org_change");
        if (orgChange != null && HRStringUtils.equals("true", orgChange)) {
            return;
        }

        // "parentOrgIds" maps structure id to the parent group's org ids; orgContainSub reads it
        // to limit the picker, and it is queried only once per page.
        String parentOrgIdsStr = getPageCache().get("parentOrgIds");
        Map<Long, List<Long>> parentOrgMap = Maps.newHashMapWithExpectedSize(16);
        if (null == parentOrgIdsStr) {
            DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupParentId);
            for(DynamicObject dynamicObject : dynamicObjects) {
                long structId = dynamicObject.getLong("struct.id");
                long adminOrgId = dynamicObject.getLong("adminorg.id");
                // Each structure gets its own list, which is put back after the add.
                List<Long> orgIdList = parentOrgMap.getOrDefault(structId, Lists.newArrayListWithExpectedSize(dynamicObjects.length));
                orgIdList.add(adminOrgId);
                parentOrgMap.put(structId, orgIdList);
            }
            getPageCache().put("parentOrgIds", SerializationUtils.toJsonString(parentOrgMap));
        }
        String adminOrgIdsStr = getPageCache().get("orignAdminOrgIds");
        // The "true" flag means rows were already built; saveOrg also relies on it.
        if (!Boolean.TRUE.toString().equals(adminOrgIdsStr)) {

            List<DynamicObject> orgStructList = getOrgStructList();
            DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupId);
            // The group's saved ranges grouped by structure id.
            Map<Long, List<DynamicObject>> orgGroup = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dyn -> dyn.getLong("struct.id")));
            DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("orgentry");
            getModel().beginInit();
            for (DynamicObject dynamicObject : orgStructList) {
                long structId = dynamicObject.getLong("id");
                List<DynamicObject> orgList = orgGroup.get(structId);
                List<Long> parOrgIdList = parentOrgMap.get(structId);
                // At level 3 every structure gets a row even when empty; deeper, a structure is
                // kept only when the group or its parent has orgs in it.
                if (CollectionUtils.isEmpty(orgList) && level > 3 && CollectionUtils.isEmpty(parOrgIdList)) {
                    continue;
                }
                DynamicObject row = dynamicObjectCollection.addNew();
                if (!CollectionUtils.isEmpty(orgList)) {
                    String orgIds = orgList.stream().filter(it -> null != it.get("adminorg")).map(it -> {
                        return it.getString("adminorg.id");
                    })
                            .collect(Collectors.joining(";"));
                    row.set("orgrange", orgIds);
                }
                // The row's structure is set whether or not it has orgs.
                row.set("struct", dynamicObject);

                // 获取组织名称
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamquery");
                // A structure without saved orgs keeps an empty row.
                if (org.apache.commons.collections.CollectionUtils.isEmpty(orgList)) {
                    continue;
                }
                List<Long> orgIds = orgList.stream().map(it -> it.getLong("adminorg.id")).collect(Collectors.toList());
                DynamicObjectCollection orgTeams = serviceHelper.queryOriginalCollection("name",
                        new QFilter[]{new QFilter("id", "in", orgIds)});
                String orgTeamNames = orgTeams.stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));
                row.set("orgname", orgTeamNames);

                // 组织范围
                String orgIdStr = orgIds.stream().map(it -> String.valueOf(it)).collect(Collectors.joining(";"));
                row.set("orgrange", orgIdStr);
            }
            getModel().endInit();
            getPageCache().put("orignAdminOrgIds", Boolean.TRUE.toString());
            getView().updateView("orgentry");
        }
        // Cleared even when the rows were kept, so opening the tab does not count as an edit.
        getModel().setDataChanged(false);
    }

    /**
     * Maps "cloudId|appId" to app name for the apps stored for one group, reading the app's cloud
     * from the app record.
     */
    private Map<String, String> queryAppDataSource(long adminGroupId) {
        Map<String, String> dataSource = new HashMap<>(16);
        HRBaseServiceHelper appRangeHelper = new HRBaseServiceHelper("perm_admingroupapp");
        DynamicObject[] objects = appRangeHelper.query("id,app", new QFilter[]{new QFilter("usergroup", "=", adminGroupId)});
        Set<String> appIds = Arrays.stream(objects).map(it -> it.getString("app")).collect(Collectors.toSet());
        HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        DynamicObject[] appInfos = appHelper.query("id,name,bizcloud", new QFilter[]{new QFilter("id", "in", appIds)});
        for (DynamicObject app : appInfos) {
            dataSource.put(app.getString("bizcloud.id") + "|" + app.getString("id"), app.getString("name"));
        }
        return dataSource;
    }

    private Map<String, List<Object>> queryBuRange(long adminGroupId) {
        // Returns the group's function-type ranges as function-type id to org ids, caching them
        // per group id. Types with no org rows are omitted. After a round trip through JSON the
        // ids may come back as a different type, which is why callers convert through
        // String.valueOf.
        String buRangeStr = getPageCache().get("orignBuData" + adminGroupId);
        if (buRangeStr != null) {
            return SerializationUtils.fromJsonString(buRangeStr, Map.class);
        }
        HRBaseServiceHelper funcHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        QFilter filter = new QFilter("admingroup.id", "=", adminGroupId);
        DynamicObject[] dys = funcHelper.query("bucafunc.id,entryentity.org", new QFilter[]{filter});
        Map<String, List<Object>> ret = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            String buCaId = dy.getString("bucafunc.id");
            // Records without a function type are skipped.
            if (buCaId != null) {
                DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
                List<Object> objects = entry.stream().filter(it -> it.get("org.id") != null)
                    .map(it -> it.get("org.id")).collect(Collectors.toList());
                if (objects.size() > 0) {
                    ret.put(buCaId, objects);
                }
            }
        }
        // Cached under the group-specific key so parent and child ranges do not overwrite each
        // other.
        getPageCache().put("orignBuData" + adminGroupId, SerializationUtils.toJsonString(ret));
        return ret;
    }

    /**
     * Draws the top level of the assigned business-unit tree. Sorted detail strings come from the
     * current-data cache or, on first use, from the group's stored units, which also seeds the
     * origin list saveUnit compares against. Only entries not under the previously drawn one
     * become nodes; deeper levels load on expand.
     */
    private void buildSelectedOrgTree(Long adminGroupId, String orgViewType, long level) {
        final String selTreeKey;
        final String rootNodeText;
        final String currentOrgDataCacheKey;
        final String originOrgDataCacheKey;
        final String treeNodeRootCache;
        boolean isBizTree = false;
        selTreeKey = "selectedorgtree";
        rootNodeText = getSelBizUnitRootText();
        currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
        originOrgDataCacheKey = adminGroupId + "_BizDatas";
        treeNodeRootCache = "orgTreeRightRoot";
        isBizTree = true;

        TreeView tree = this.getControl(selTreeKey);
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);
        // A level-1 group shows the virtual root only and its units are not loaded.
        if (level == 1) {
            root.setText(getVirtualRightRootText());
            tree.addNode(root);
            this.getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
            return;
        }
        root.setText(rootNodeText);
        List<String> orgData;
        String orgDataStr = this.getPageCache().get(currentOrgDataCacheKey);
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            // The right-tree query keeps disabled and frozen units, so nothing already stored
            // disappears from view.
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, false);
            this.getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
            this.getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        }
        int size = orgData.size();
        int i = 0;
        String orgId, orgName, orgLongNumber;
        // Starts as "_" so the first entry is never taken for a descendant.
        String lastLongNumber = "_";
        String firstOrgNodeId = null;
        for (String data : orgData) {
            String[] orgDataArr = data.split("_split_");
            // Detail strings with fewer than five parts are skipped; i still advances so it keeps
            // pointing at the current list position for the look-ahead.
            if (orgDataArr.length < 5) {
                i++;
                continue;
            }

            orgId = orgDataArr[0];
            orgName = orgDataArr[1];
            orgLongNumber = orgDataArr[2];
            // Example: after "01" is drawn, "01 02" starts with "01 " and is skipped, while "03"
            // becomes the next node.
            if (null == orgId || orgLongNumber.startsWith(lastLongNumber + " ") || orgLongNumber.equals(lastLongNumber)) {
                i++;
                continue;
            }

            TreeNode newNode = new TreeNode();
            newNode.setParentid("-1");
            newNode.setId(orgId);
            // Part 3 is the corporate flag; corporate units get the kdfont-faren icon.
            if (isBizTree && Boolean.parseBoolean(orgDataArr[3])) {
                newNode.setIcon("kdfont kdfont-faren");
            }
            newNode.setText(orgName);

            if (firstOrgNodeId == null) {
                firstOrgNodeId = orgId;
            }

            // In sorted order a child follows its parent directly, so only the next entry is
            // checked; an empty child list gives the node an expand arrow.
            if (i + 1 < size) {
                String nextOrgData = orgData.get(i + 1);
                String[] orgDataArrNext = nextOrgData.split("_split_");
                if (orgDataArrNext.length < 5) {
                    continue;
                }

                String nextLongNumber = orgDataArrNext[2];
                if (nextLongNumber.startsWith(orgLongNumber + " ")) {
                    newNode.addChildren(new ArrayList<>(10));
                }
            }
            lastLongNumber = orgLongNumber;
            root.addChild(newNode);
            i++;
        }
        // With no units, the root text says the range matches the left side up to level 2, or
        // "assigned" deeper.
        if (size == 0) {
            root.setText(level <= 2 ? getCommonRootText() : getSelBizUnitRootText());
        }
        tree.addNode(root);
        this.getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
        if (StringUtils.isNotEmpty(firstOrgNodeId)) {
            // Loads and opens the first unit's children through the same handler that serves user
            // expands.
            tree.queryTreeNodeChildren("-1", firstOrgNodeId);
            tree.expand(firstOrgNodeId);
        }
    }

    /**
     * Root labels come from the resource bundle; every "assigned" getter uses one key and every
     * "to assign" getter another, so each group of getters always shows the same text.
     */
    private String getSelectCommonRootNodeText() {
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getSelectAppRootNodeText() {
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getAppRootNodeText() {
        return ResManager.loadKDString("待分配", "AdminGroupPermEdit_1", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getSelBizUnitRootText() {
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getCommonRootText() {
        return ResManager.loadKDString("管理员范围与左侧范围一致", "AdminGroupPermEdit_3", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getVirtualRightRootText() {
        return ResManager.loadKDString("顶级管理员范围与左侧一致", "AdminGroupPermEdit_4", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getSelectSysRootNodeText() {
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getSysRootNodeText() {
        return ResManager.loadKDString("待分配", "AdminGroupPermEdit_1", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getBizUnitRootNodeText() {
        return ResManager.loadKDString("待分配", "AdminGroupPermEdit_1", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getSearchTips() {
        return ResManager.loadKDString("查询数据大于1000条，请完善搜索关键字。", "AdminGroupPermEdit_5", "hrmp-hrcs-formplugin", new Object[0]);
    }

    /**
     * Looks up, on every call, the display name of the cloud with this hard-coded id; that name
     * labels the HR cloud node.
     */
    private String getHRCloudText() {
        return new HRBaseServiceHelper("bos_devportal_bizcloud").queryOriginalOne("name",
                new QFilter("id", "=", "0PEIU203SX4Y")).getString("name");
    }

    /**
     * Up to level 3 the candidate units are the whole business view; deeper they are the parent's
     * units, with the level lowered by one for the call.
     */
    private void initUnitTree(String viewType, Long adminGroupParentId, Long level) {
        if (level <= 3) {
            initUnitTreeSuper(viewType);
        } else {
            initUnitTreeNormal(viewType, adminGroupParentId, level - 1);
        }
    }

    private void initUnitTreeNormal(String viewType, Long adminGroupParentId, Long level) {
        String currentOrgDataCacheKey;
        if ("11".equals(viewType)) {
            currentOrgDataCacheKey = adminGroupParentId + "_current_BizDatas";
        } else {
            currentOrgDataCacheKey = adminGroupParentId + "_current_AdminOrgDatas";
        }
        // Left-tree query: only enabled, unfrozen units of the parent group.
        List<String> orgData = queryOrgLongNumberByAdminGroupId(adminGroupParentId, viewType, true);
        // An empty parent list falls back to the whole-view tree on both branches; only this
        // level-1 branch skips caching the empty list.
        if (level == 1 && CollectionUtils.isEmpty(orgData)) {
            initUnitTreeSuper(viewType);
        } else {
            this.getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
            if (CollectionUtils.isEmpty(orgData)) {
                initUnitTreeSuper(viewType);
            } else {
                loadUnitTree(viewType, orgData);
            }
        }
    }


    /**
     * Draws the top level of the candidate business-unit tree from sorted detail strings, like
     * buildSelectedOrgTree, and caches the root under "orgTreeLeftRoot" for check handling. If the
     * next entry after a node has no long number, a tip is shown and nothing is drawn, since the
     * tree was already cleared.
     */
    private void loadUnitTree(String viewType, List<String> orgData) {
        final String treeViewKey;
        final String rootNodeText;
        final String errorMsg;
        final String rootNodeCacheKey;
        treeViewKey = "orgtree";
        rootNodeText = getBizUnitRootNodeText();
        errorMsg = ResManager.loadKDString("部分业务单元不在视图中。", "AdminGroupPermEdit_14", "hrmp-hrcs-formplugin", new Object[0]);
        rootNodeCacheKey = "orgTreeLeftRoot";
        TreeView tv = this.getControl(treeViewKey);
        tv.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setText(rootNodeText);
        root.setIsOpened(true);
        int size = orgData.size();
        int i = 0;
        String[] orgDataArr;
        // Starting empty, the first non-empty long number can never match the "equal or under"
        // test.
        String lastLongNumber = "";
        String longNumber = "";
        for (String data : orgData) {
            orgDataArr = data.split("_split_");
            if (orgDataArr.length < 5) {
                i++;
                continue;
            }
            longNumber = orgDataArr[2];
            // Entries without a long number are not in the view and are skipped.
            if (StringUtils.isEmpty(longNumber)) {
                i++;
                continue;
            }
            if (longNumber.equals(lastLongNumber) || longNumber.startsWith(lastLongNumber + " ")) {
                i++;
                continue;
            }
            lastLongNumber = longNumber;
            TreeNode childNode = new TreeNode();
            childNode.setText(orgDataArr[1]);
            childNode.setParentid("-1");
            childNode.setId(orgDataArr[0]);
            if (Boolean.parseBoolean(orgDataArr[3])) {
                childNode.setIcon("kdfont kdfont-faren");
            }
            if (i + 1 < size) {
                String[] orgDataArrNext = orgData.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 5) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (StringUtils.isEmpty(nextLongNumber)) {
                    this.getView().showTipNotification(errorMsg, 2000);
                    return;
                }
                if (nextLongNumber.startsWith(longNumber + " ")) {
                    childNode.setChildren(new ArrayList<>(10));
                }
            }
            root.addChild(childNode);
            i++;
        }
        // Cached before display; checkTreeNode and the lazy loader find nodes in this cached copy.
        this.getPageCache().put(rootNodeCacheKey, SerializationUtils.toJsonString(root));
        tv.addNode(root);

        String firstNodeId = null;
        List<TreeNode> childNodes = root.getChildren();
        if (!CollectionUtils.isEmpty(childNodes)) {
            firstNodeId = childNodes.get(0).getId();
        }
        // Expanding the first unit loads its children through the same lazy-load path.
        if (StringUtils.isNotEmpty(firstNodeId)) {
            tv.queryTreeNodeChildren("-1", firstNodeId);
            tv.expand(firstNodeId);
        }
    }


    /**
     * Draws the candidate tree from every enabled, unfrozen unit of the view's default schema. It
     * first makes sure the view has a root org and shows an error otherwise. The "_super" flag
     * tells the lazy loader and the search reset to keep using the whole view.
     */
    private void initUnitTreeSuper(String viewType) {
        String currentOrgDataCacheKey;
        if ("11".equals(viewType)) {
            currentOrgDataCacheKey = "0_current_BizDatas";
        } else {
            currentOrgDataCacheKey = "0_current_AdminOrgDatas";
        }
        // Disabled and frozen orgs are left out of the root lookup.
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(Long.parseLong(viewType));
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);

        if (firstOrgNode == null) {
            if ("11".equals(viewType)) {
                getView().showErrorNotification(ResManager.loadKDString("获取业务单元根组织失败，请确认业务单元视图是否正确。",
                    "AdminGroupPermEdit_15", "hrmp-hrcs-formplugin", new Object[0]));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("获取行政组织根节点失败，请联系技术人员修复数据。",
                    "AdminGroupPermEdit_16", "hrmp-hrcs-formplugin", new Object[0]));
            }
            return;
        }
        // Id 0 makes the query return every org of the default view of this type.
        List<String> orgData = queryOrgLongNumberByAdminGroupId(0L, viewType, true);
        // The cache key starts with "0_", the key commonQueryTreeNodeChildren builds when
        // queryTreeNodeChildren passes group id 0.
        getPageCache().put(viewType + "_super", "true");
        getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        loadUnitTree(viewType, orgData);
    }

    private String getCloudId(String appId) {
        // An app without cloud info gives "", which is not in cloudSet, so the app is left out of
        // the system trees.
        String cloudInfoStr = this.appCloudInfoMap.get(appId);
        if (HRStringUtils.isNotEmpty(cloudInfoStr)) {
            String[] cloudInfo = cloudInfoStr.split("\\|");
            return cloudInfo[0];
        }
        return "";
    }

    /**
     * Draws the assigned system tree. A cached root is reused; level 1 gets the virtual root.
     * Otherwise the group's function-permission rows, sorted by app and entity, become
     * "appId|entityNum|permitemId" keys, and consecutive rows of one app and entity are folded
     * into one search bean. Both Current_SysData and Origin_SysData are seeded with the keys.
     */
    private void initSysRightTree(Long adminGroupId, Long level) {
        TreeView sysTvRight = this.getControl("selectedsystree");
        sysTvRight.deleteAllNodes();
        TreeNode rootNode;
        IPageCache pageCache = getPageCache();
        String rootNodeStr = pageCache.get("sysTreeRightRoot");
        if (StringUtils.isNotEmpty(rootNodeStr)) {
            rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            sysTvRight.addNode(rootNode);
            return;
        }
        if (level <= 1L) {
            rootNode = getVirtualRightRootNode();
        } else {

            Map<String, String> dataSource = new HashMap<>(100);
            String entityNum = "";
            String lastAppEnt = "";
            String lastEntityNum = "";
            List<String> entityPermItems = new ArrayList<>(10);
            Set<String> groupPerm = new HashSet<>(16);
            DynamicObject[] adminGroupPerm = null;
            // Sorting by app then entity keeps rows of one app and entity together, which the
            // folding below needs.
            adminGroupPerm = BusinessDataServiceHelper.load("perm_admingroupfunperm",
                    "app, entitynum, permitem", new QFilter[]{new QFilter("usergroup", "=", adminGroupId)}, "app, entitynum");
            if (adminGroupPerm.length > 0) {
                if (CollectionUtils.isEmpty(allEntityFuncPerms)) {
                    HRBaseServiceHelper functionPermHelper = new HRBaseServiceHelper("perm_functionperm");
                    DynamicObjectCollection funcPermDynaColl = functionPermHelper.queryOriginalCollection(
                            "entitytype.id,permitem.id", null);
                    allEntityFuncPerms = funcPermDynaColl.stream().map(dyna -> dyna.getString("entitytype.id") + "_" + dyna.getString("permitem.id")).collect(Collectors.toSet());
                }
                for (DynamicObject perm : adminGroupPerm) {
                    String appId = perm.getString("app.id");
                    entityNum = perm.getString("entitynum.number");
                    String permitemId = perm.getString("permitem.id");
                    // Rows of apps outside cloudSet are dropped from both the tree and the
                    // snapshots.
                    if (cloudSet.contains(getCloudId(appId))) {

                        // A new app and entity key closes the previous group. Example rows
                        // (A,E1,P1), (A,E1,P2), (A,E2,P3) give bean A|E1 [P1, P2], then A|E2 [P3]
                        // after the loop.
                        if (!lastAppEnt.equals(appId + "|" + entityNum)) {
                            if (!CollectionUtils.isEmpty(entityPermItems)) {
                                AdminGroupSysSearchBean bean =
                                        new AdminGroupSysSearchBean(lastAppEnt, this.sysNodeNameMap.get(lastEntityNum), entityPermItems);
                                dataSource.put(lastAppEnt, SerializationUtils.toJsonString(bean));
                                entityPermItems.clear();
                            }


                            lastAppEnt = appId + "|" + entityNum;
                            lastEntityNum = entityNum;
                        }


                        entityPermItems.add(permitemId);
                        String permKey = appId + "|" + entityNum + "|" + permitemId;
                        groupPerm.add(permKey);
                    }
                }
                // Writes the bean of the last group, which no later key change closes.
                if (!CollectionUtils.isEmpty(entityPermItems)) {
                    AdminGroupSysSearchBean bean =
                            new AdminGroupSysSearchBean(lastAppEnt, this.sysNodeNameMap.get(lastEntityNum), entityPermItems);
                    dataSource.put(lastAppEnt, SerializationUtils.toJsonString(bean));

                }
                // Keys whose app, entity or item name is unknown are left out of the drawn tree
                // but stay in the snapshots.
                rootNode = getSelectPermRootNode(sysTvRight, groupPerm, this.getSelectSysRootNodeText(), false);

            } else {
                // No stored rows: only a root with the "assigned" or "same as left" text is shown.
                rootNode = getCommonRightRootNode(level);
            }
            // Origin_SysData is the baseline saveSysPerm uses to skip items already stored.
            this.getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
            this.getPageCache().put("Current_SysData", SerializationUtils.toJsonString(groupPerm));
            this.getPageCache().put("Origin_SysData", SerializationUtils.toJsonString(groupPerm));
        }
        rootNode.setIsOpened(true);
        sysTvRight.addNode(rootNode);
        // Reused on later calls until save removes it, so the right tree then reflects the
        // database again.
        this.getView().getPageCache().put("sysTreeRightRoot", SerializationUtils.toJsonString(rootNode));
    }

    private TreeNode getCommonRightRootNode(long level) {


        return new TreeNode("", "-1", level > 2L ? this.getSelectCommonRootNodeText() : this.getCommonRootText(), false);
    }

    private TreeNode getVirtualRightRootNode() {


        return new TreeNode("", "-1", this.getVirtualRightRootText(), false);
    }

    private void initSysLeftTree(Long adminGroupId, Long level) {

        TreeView tv = this.getControl("systree");
        tv.deleteAllNodes();
        IPageCache pageCache = getPageCache();
        // A cached root, such as one left by a search, is shown instead of rebuilding.
        String rootNodeStr = pageCache.get("sysTreeLeftRoot");
        if (StringUtils.isNotEmpty(rootNodeStr)) {
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            tv.addNode(rootNode);
            return;
        }
        // The request language selects the localized names in the scheme queries.
        String langStr = RequestContext.get().getLang().name();

        // A group with a parent takes its scheme and type from the parent; a group without one
        // uses the first enabled scheme.
        DynamicObject adminGroup = (DynamicObject) this.getModel().getValue("parentgroupid");
        long adminScheme = 0L;
        long adminType = 0L;
        if (Objects.isNull(adminGroup)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_adminscheme");
            DynamicObject[] dys = helper.queryOriginalArray("entryentity.admintype, id", new QFilter[]{
                    new QFilter("enable", "=", "1")
            });
            // With no enabled scheme both ids stay 0, and the scheme-entry lookup finds no entry.
            DynamicObject dy = (dys != null && dys.length > 0) ? dys[0] : null;
            if (Objects.nonNull(dy)) {
                adminScheme = dy.getLong("id");
                adminType = dy.getLong("entryentity.admintype");
            }
        } else {

            adminScheme = adminGroup.getLong("adminscheme.id");
            adminType = adminGroup.getLong("admintype.id");
        }


        // Up to level 2 the candidates are everything the admin scheme allows; deeper they are the
        // parent group's own permissions.
        if (level <= 2L) {

            this.initSysLeftTreeSuper(tv, adminScheme, adminType, langStr);

        } else {
            this.initSysLeftTreeNormal(tv);
        }

    }

    /**
     * Builds the candidate system tree from the parent group's stored permissions. Names come from
     * the shared maps with fallbacks to the row's own names, and only items registered as function
     * permissions of their entity are kept. It stores the search source, the updated name map and
     * the root.
     */
    private void initSysLeftTreeNormal(TreeView tv) {

        long parent = -1L;
        DynamicObject[] adminGroupPerm = null;
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Only called above level 2, where the parent group is set.
        parent = dataEntity.getDynamicObject("parentgroupid").getLong("id");
        adminGroupPerm = BusinessDataServiceHelper.load("perm_admingroupfunperm", "app, entitynum, permitem", new QFilter[]{new QFilter("usergroup", "=", parent)}, "app, entitynum");
        Map<String, String> dataSource = new HashMap<>(adminGroupPerm.length);
        String entityName = "";
        String lastAppEnt = "";
        String lastEntityName = "";
        List<String> entityPermItems = new ArrayList<>(10);
        Set<String> groupPerm = new HashSet<>(16);
        // The full table of registered entity/item pairs is loaded once per plugin instance and
        // reused by the other builders.
        if (CollectionUtils.isEmpty(allEntityFuncPerms)) {
            HRBaseServiceHelper functionPermHelper = new HRBaseServiceHelper("perm_functionperm");
            DynamicObjectCollection funcPermDynaColl = functionPermHelper.queryOriginalCollection("entitytype.id,permitem.id", null);
            allEntityFuncPerms = funcPermDynaColl.stream().map(dyna -> dyna.getString("entitytype.id") + "_" + dyna.getString("permitem.id")).collect(Collectors.toSet());
        }
        for (DynamicObject perm : adminGroupPerm) {
            String appId = perm.getString("app.id");
            // Apps outside cloudSet are skipped before any name is recorded.
            if (!cloudSet.contains(getCloudId(appId))) {
                continue;
            }
            String appName = appIdNameMap.get(appId);
            if (StringUtils.isEmpty(appName)) {
                appName = perm.getString("app.name");
            }
            String entityNum = perm.getString("entitynum.number");
            // Entity names fall back from the cached map to the row's entity name and then to the
            // entity number.
            entityName = entityNumNameMap.get(entityNum);
            if (StringUtils.isEmpty(entityName)) {
                entityName = StringUtils.isEmpty(perm.getString("entitynum.name")) ? entityNum : perm.getString("entitynum.name");
            }
            String permitemId = perm.getString("permitem.id");
            String permitemName = perm.getString("permitem.name");
            // 提前缓存数据

            if (HRStringUtils.isNotEmpty(appId)) {
                // putIfAbsent keeps the first name recorded for an id, so names from other
                // builders are not overwritten.
                sysNodeNameMap.putIfAbsent(appId, appName);

            }
            if (HRStringUtils.isNotEmpty(entityNum)) {
                sysNodeNameMap.putIfAbsent(entityNum, entityName);
            }
            if (HRStringUtils.isNotEmpty(permitemId)) {
                sysNodeNameMap.putIfAbsent(permitemId, permitemName);
            }
            // only permission items registered as function permissions of the entity are kept
            if (allEntityFuncPerms.contains(entityNum + "_" + permitemId)) {
                if (!lastAppEnt.equals(appId + "|" + entityNum)) {
                    if (!CollectionUtils.isEmpty(entityPermItems)) {
                        AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
                        dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
                        entityPermItems.clear();
                    }
                    lastAppEnt = appId + "|" + entityNum;
                    lastEntityName = entityName;
                }
                entityPermItems.add(permitemId);
                String permKey = appId + "|" + entityNum + "|" + permitemId;
                groupPerm.add(permKey);
            }
        }
        // Writes the bean of the last app and entity group.
        if (!CollectionUtils.isEmpty(entityPermItems)) {
            AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
            dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
        }
        logger.info("AdminGroupPermEdit.initSysLeftTreeNormal sysLeftSource:{}", dataSource.toString());
        logger.info("AdminGroupPermEdit.initSysLeftTreeNormal sysNodeNameMap:{}", this.sysNodeNameMap.toString());
        // Stored for the left search handler, which reads beans by "appId|entityNum".
        this.getPageCache().put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
        this.getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(this.sysNodeNameMap));
        TreeNode rootNode = getSelectPermRootNode(tv, groupPerm, this.getSysRootNodeText(), false);
        this.getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));

    }
    /**
     * Draws a cloud/app/entity/item tree from "appId|entityNum|permitemId" keys. Keys are sorted
     * first so the order is stable. Node ids are "app#A", "entity#E@A" and "permitem#P@E|A", which
     * addSys and removeSys parse. Apps in HRapp go under an HR cloud node that is appended last,
     * and only when such an app appears.
     */
    private TreeNode getSelectPermRootNode(TreeView tv, Set<String> adminGroupPerm, String rootName, boolean searchMode) {

        // The root is handed to the view before its children are attached.
        TreeNode rootNode = new TreeNode("", "-1", rootName, true);
        rootNode.setIsOpened(true);
        tv.addNode(rootNode);
        boolean isAddHR = false;
        TreeNode cloudNode = new TreeNode("-1", "cloud#" + "83bfebc800000bac", this.getSysCloudName(), true);
        cloudNode.setIsOpened(true);
        TreeNode hrCloudNode = new TreeNode("-1", "cloud#" + "0PEIU203SX4Y", this.getHRCloudText(), true);
        hrCloudNode.setIsOpened(true);
        Set<Object> appIds = new HashSet<>(16);
        Set<Object> entityIds = new HashSet<>(16);
        Set<String> cloudIds = new HashSet<>(16);
        // Copied to a list so the set can be sorted by natural string order.
        List<String> adminGroupPermList = new ArrayList<>(adminGroupPerm);
        adminGroupPermList.sort(Comparator.naturalOrder());
        for (String perm : adminGroupPermList) {
            String[] ids = perm.split("\\|");
            String appId = ids[0];
            String appName = sysNodeNameMap.get(appId);
            String entityId = ids[1];
            String entityName = sysNodeNameMap.get(entityId);
            String permitemId = ids[2];
            String permitemName = sysNodeNameMap.get(permitemId);
            // Apps whose cloud is outside cloudSet are skipped.
            if (!cloudSet.contains(getCloudId(appId))) {
                continue;
            }
            
            // The entity name falls back to the full entity map when the shared map has none.
            if (HRStringUtils.isEmpty(entityName)) {
                entityName = entityNumNameMap.get(entityId);
            }
            // Keys with an unknown app, entity or item name are left out of the tree.
            if (HRStringUtils.isEmpty(appName) || HRStringUtils.isEmpty(permitemName) || HRStringUtils.isEmpty(entityName)){
                continue;
            }
            String cloudInfoStr = appCloudInfoMap.get(appId);
            if (HRStringUtils.isNotEmpty(cloudInfoStr)) {
                String[] cloudInfo = cloudInfoStr.split("\\|");
                String cloudId = cloudInfo[0];

                // A cloud seen before is looked up again (search depth 100). The HR cloud id never
                // gets its own generic node here.
                if (cloudIds.contains(cloudId) && !"0PEIU203SX4Y".equals(cloudId)) {
                    cloudNode = rootNode.getTreeNode("cloud#" + cloudId, 100);
                } else if (!"0PEIU203SX4Y".equals(cloudId)) {
                    cloudIds.add(cloudId);
                    String cloudName = cloudInfo[2];
                    cloudNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
                    cloudNode.setIsOpened(true);
                    rootNode.addChild(cloudNode);
                }
            }
            TreeNode appNode;
            // Both branches set isAddHR for HR apps, so the HR node is added whether the app was
            // new or seen before.
            if (appIds.contains(appId)) {
                if (HRapp.contains(appId)) {
                    isAddHR = true;
                }
                // An app seen before is found under the cloud node getCloudNode picks.
                appNode = getCloudNode(appId, cloudNode, hrCloudNode).getTreeNode("app#" + appId, 100);
            } else {
                if (HRapp.contains(appId)) {
                    isAddHR = true;
                }
                appIds.add(appId);
                appNode = new TreeNode("cloud#" + getCloudNodeId(appId), "app#" + appId, appName, true);
                if (searchMode) {
                    appNode.setIsOpened(true);
                }

                getCloudNode(appId, cloudNode, hrCloudNode).addChild(appNode);
            }
            TreeNode entityNode;
            // Entity nodes are keyed by entity and app, so one entity under two apps gets two
            // nodes.
            if (entityIds.contains(entityId + "@" + appId)) {
                entityNode = appNode.getTreeNode("entity#" + entityId + "@" + appId, 100);
            } else {
                entityIds.add(entityId + "@" + appId);
                entityNode = new TreeNode("app#" + appId, "entity#" + entityId + "@" + appId, entityName, true);
                appNode.addChild(entityNode);
            }
            // Example: item P1 of entity E1 in app A1 gets id "permitem#P1@E1|A1".
            TreeNode permItemNode =
                    new TreeNode("entity#" + entityId + "@" + appId, "permitem#" + permitemId + "@" + entityId + "|" + appId, permitemName);
            entityNode.addChild(permItemNode);
        }
        // Added last, so the HR cloud shows after the other clouds.
        if (isAddHR) {
            rootNode.addChild(hrCloudNode);
        }
        return rootNode;
    }

    /**
     * HR apps belong under the HR cloud node, all others under the cloud node passed in.
     */
    private TreeNode getCloudNode(String appId, TreeNode cloudNode, TreeNode hrCloudNode) {
        if (HRapp.contains(appId)) {
            return hrCloudNode;
        }
        return cloudNode;
    }

    /**
     * Gives the parent id string for an app node: the HR cloud id for apps in HRapp, otherwise the
     * fixed id used for the other cloud node.
     */
    private String getCloudNodeId(String appId) {
        if (HRapp.contains(appId)) {
            return "0PEIU203SX4Y";
        }
        return "83bfebc800000bac";
    }

	/**
	 * Builds the candidate system tree from an admin scheme. It finds the scheme entry for the
	 * type, takes the app and entity pairs that entry grants, joins app names (runtime names
	 * preferred) and entity names, keeps entities that have function permissions and adds their
	 * permission items, ordered by app and entity. The HR cloud branch is added afterward by
	 * initHRCloud.
	 */
	private void initSysLeftTreeSuper(TreeView tv, long adminScheme, long adminType, String langStr) {
		String selectEntryIdSql = " SELECT fentryid From t_perm_adminschemeentry where fid = ? AND fadmintype = ? ";
		// Takes the first row's entry id; with no row it stays null.
		Long entryId = DB.query(DBRoute.permission, selectEntryIdSql, new Object[]{adminScheme, adminType},
				rs -> {
					Long entryId1 = null;
					while (rs.next()) {
						entryId1 = rs.getLong("fentryid");
						if (entryId1 != null) {
							break;
						}
					}
					return entryId1;
				});
		// The root goes to the view first; clouds, apps, entities and items are attached to it
		// afterward.
		TreeNode rootNode = new TreeNode("", "-1", getSysRootNodeText(), true);
		rootNode.setIsOpened(true);
		tv.addNode(rootNode);
		TreeNode cloudNode = new TreeNode("-1", "cloud#83bfebc800000bac",
				getSysCloudName(), true);
		cloudNode.setIsOpened(true);
		Map<String, String> dataSource = new HashMap<>(16);
		DataSet hasPermEntityDS = null;
		DataSet appDS = null;
		DataSet hasPermEntityAppDS = null;
		DataSet entityDS = null;
		DataSet hasPermEntityEntityDS = null;
		DataSet funcPermDS = null;
		DataSet finalDS = null;
		try {
			// 有权限的实体查询
			String selectHasPermEntitySql = " SELECT distinct fbizappid app_id, fentitynum entity_num FROM t_perm_adminschemedetail WHERE fentryid = ? ";
			// Distinct app and entity pairs the scheme entry grants.
			hasPermEntityDS = DB.queryDataSet("hasPermEntityDS", DBRoute.permission, selectHasPermEntitySql,
					new Object[]{entryId});

			// 应用查询
			String selectAppSql = " SELECT app.fid app_id, app.fnumber app_num, l.fname app_name, al.fname app_runtimename FROM t_meta_bizapp app " +
					" LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = ?) " +
					" LEFT JOIN t_meta_appruntime_l al ON (app.fnumber = al.fappid and al.flocaleid = ?) " +
					" WHERE app.fdeploystatus = '2' ";
			// Only deployed apps; the runtime name is joined separately so it can take precedence.
			appDS = DB.queryDataSet("appDS", DBRoute.meta, selectAppSql, new Object[]{langStr, langStr});

			// 实体查询
			String selectEntitySql = " SELECT e.fid entity_id, e.fnumber entity_num, el.fname entity_name FROM t_meta_entitydesign e LEFT JOIN t_meta_entitydesign_l el ON (e.fid = el.fid and el.flocaleid = ?) ";
			entityDS = DB.queryDataSet("entityDS", DBRoute.meta, selectEntitySql, new Object[]{langStr});

			// 找app - 有权限的实体查询
			hasPermEntityAppDS = hasPermEntityDS.join(appDS).on("app_id", "app_id").select(
					new String[]{"app_id", "entity_num"}, new String[]{"app_num", "app_name", "app_runtimename"}).finish();
			// 找实体
			hasPermEntityEntityDS = hasPermEntityAppDS.join(entityDS).on("entity_num", "entity_num").select(
							new String[]{"app_id", "app_num", "app_name", "app_runtimename", "entity_num"}, new String[]{"entity_id", "entity_name"}).finish();

			// 有功能权限的实体
			funcPermDS = DB.queryDataSet("funcPermDS", DBRoute.permission,
					"select distinct funcperm.FDENTITYTYPEID funcperm_entid from t_perm_functionperm funcperm " +
							" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");
			// 找实体 - 找有功能权限的实体
			hasPermEntityEntityDS = hasPermEntityEntityDS.join(funcPermDS).on(
					"entity_id", "funcperm_entid").select(new String[]{"app_id", "app_num", "app_name", "app_runtimename",
							"entity_id", "entity_num", "entity_name"}).finish();

			// Every function permission with its item's id and localized name.
			String selectFuncPermSql = "SELECT DISTINCT funcperm.fdentitytypeid funcperm_entid, " +
					" funcperm.fid funcperm_id, " +
					" permiteml.fid permiteml_id, " +
					" permiteml.fname permiteml_name, " +
					" permitem.fnumber permitem_num " +
					" FROM t_perm_functionperm funcperm " +
					" INNER JOIN t_perm_permitem permitem ON permitem.fid = funcperm.fpermitemid " +
					" INNER JOIN t_perm_permitem_l permiteml ON (permiteml.fid = permitem.fid AND permiteml.flocaleid = ?) ";
			// The second query reuses the variable; its rows give each entity's permission items.
			funcPermDS = DB.queryDataSet("funcPermDS", DBRoute.permission, selectFuncPermSql, new Object[]{langStr});

			// 找权限点 - 所有实体权限点
			finalDS = hasPermEntityEntityDS.leftJoin(funcPermDS).on("entity_id", "funcperm_entid")
					.select(new String[]{"app_id", "app_num", "app_name", "app_runtimename",
									"entity_id", "entity_num", "entity_name"},
							new String[]{"permiteml_id", "permiteml_name"}).finish().orderBy(new String[]{"app_id", "entity_id"});

			//记录上次读取的app和entity
			String entityName = "";
			String lastAppEnt = "";
			String lastEntityName = "";
			List<String> entityPermItems = new ArrayList<>(10);
			Set<String> cloudIds = new HashSet<>(16);
			Set<Object> appIds = new HashSet<>(16);
			Set<Object> entityIds = new HashSet<>(16);
			String cloudId = null;
			// Rows arrive ordered by app and entity id, so each app's rows are contiguous.
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				// app标识和名称
				String appId = row.getString("app_id");
				row.getString("app_num");
				// 运行态名称优先
				String appName = row.getString("app_runtimename");
				// The runtime name takes precedence over the design name.
				appName = StringUtils.isEmpty(appName) ? row.getString("app_name") : appName;
				// 实体
				String entityId = row.getString("entity_id");
				String entityNum = row.getString("entity_num");
				// An entity without a name uses its number.
				entityName = StringUtils.isEmpty(row.getString("entity_name")) ? entityNum : row.getString("entity_name");
				// 权限点
				String permitemId = row.getString("permiteml_id");
				String permitemName = row.getString("permiteml_name");

				// Apps outside cloudSet are skipped.
				if (!cloudSet.contains(getCloudId(appId))) {
					continue;
				}
				// Rows without an app name, entity number or entity name are skipped.
				if (HRStringUtils.isEmpty(appName) || HRStringUtils.isEmpty(entityNum) || HRStringUtils.isEmpty(entityName)) {
					continue;
				}
				if (HRStringUtils.isNotEmpty(appId)) {
					sysNodeNameMap.putIfAbsent(appId, appName);
				}
				if (HRStringUtils.isNotEmpty(entityNum)) {
					sysNodeNameMap.putIfAbsent(entityNum, entityName);
				}
				if (HRStringUtils.isNotEmpty(permitemId)) {
					sysNodeNameMap.putIfAbsent(permitemId, permitemName);
				}
				//构建应用对应的云的树
				String cloudInfoStr = appCloudInfoMap.get(appId);
				// The cloud node for the app is found or created from the app's cloud info;
				// without cloud info the previous cloud node is reused.
				if (HRStringUtils.isNotEmpty(cloudInfoStr)) {
					String[] cloudInfo = cloudInfoStr.split("\\|");
					cloudId = cloudInfo[0];
					if (cloudIds.contains(cloudId)) {
						cloudNode = rootNode.getTreeNode("cloud#" + cloudId, 100);
					} else {
						cloudIds.add(cloudId);
						String cloudNumber = cloudInfo[1];
						String cloudName = cloudInfo[2];
						cloudNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
						cloudNode.setIsOpened(true);
						rootNode.addChild(cloudNode);
					}
				}
				// 实体权限搜索对应的权限项组装
				if (!lastAppEnt.equals(appId + "|" + entityNum)) {
					// A new app and entity pair closes the previous search bean, as in the other
					// builders.
					if (!CollectionUtils.isEmpty(entityPermItems)) {
						AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
						dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
						entityPermItems.clear();
					}
					lastAppEnt = appId + "|" + entityNum;
					lastEntityName = entityName;
				}
				entityPermItems.add(permitemId);
				// 应用树
				TreeNode appNode;
				if (appIds.contains(appId)) {
					appNode = cloudNode.getTreeNode("app#" + appId, 100);
				} else {
					appIds.add(appId);
					appNode = new TreeNode("cloud#83bfebc800000bac", "app#" + appId,
							appName, true);
					cloudNode.addChild(appNode);
				}
				// 实体
				TreeNode entityNode;
				// The lookup uses the entity number in the node id, while the seen-set is keyed by
				// entity id and app.
				if (entityIds.contains(entityId + "@" + appId)) {
					entityNode = appNode.getTreeNode("entity" + "#" + entityNum + "@" + appId, 100);
				} else {
					entityIds.add(entityId + "@" + appId);
					entityNode = new TreeNode("app" + "#" + appId,
							"entity" + "#" + entityNum + "@" + appId, entityName,
							true);
					appNode.addChild(entityNode);
				}
				// 权限点
				TreeNode permItemNode = new TreeNode("entity" + "#" + entityNum + "@" + appId, "permitem" + "#" + permitemId + "@" + entityNum + "|" + appId, permitemName);
				entityNode.addChild(permItemNode);
			}
			// Writes the last group's bean.
			if (!CollectionUtils.isEmpty(entityPermItems)) {
				AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
				dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
			}
			logger.info("sysNodeNameMap:{}", sysNodeNameMap.toString());
			// These writes are followed by initHRCloud, which writes the same three keys again
			// with the HR branch included.
			getPageCache().put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
			getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
			getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
		} finally {
			// Every DataSet variable is closed here, even when an exception left some of them
			// null.
			PermCommonUtil.closeDataSet(new DataSet[]{hasPermEntityDS, appDS, hasPermEntityAppDS, entityDS,
					hasPermEntityEntityDS, funcPermDS, finalDS});
		}
		// Runs after the DataSets are closed, adding the HR branch to the same root and search
		// source.
		initHRCloud(rootNode, dataSource);
	}

	/***
	 * 构建人力云节点树，排除受控的应用、实体和权限项，只展示有功能权限的权限点
	 */
	private void initHRCloud(TreeNode rootNode, Map<String, String> dataSource) {
		// Adds the HR cloud branch from the admin domain numbered "hr". Stopped apps and entities
		// are filtered in the query; controlled app/entity, entity/item and app/entity/item
		// combinations are skipped in the loop; only registered function permissions are drawn. It
		// then writes the combined search source, name map and root.
		TreeNode cloudNode = new TreeNode("-1", "cloud#0PEIU203SX4Y", getHRCloudText(), true);
		cloudNode.setIsOpened(true);
		rootNode.addChild(cloudNode);
		// 查询需排除的应用、实体和权限项
		List<String> entityNums = Lists.newArrayListWithExpectedSize(10);
		List<String> apps = Lists.newArrayListWithExpectedSize(10);
		Map<String, List<String>> appEntity = Maps.newHashMapWithExpectedSize(16);
		Map<String, List<String>> entityPerm = Maps.newHashMapWithExpectedSize(16);
		Map<String, Map<String, List<String>>> appEntityPerm = Maps.newHashMapWithExpectedSize(16);
		// Fills the lists and maps of stopped or controlled apps, entities and items used below.
		EntityCtrlServiceHelper.queryEntityForBidInfo(entityNums, apps,
				appEntity, entityPerm, appEntityPerm);

		//记录上次读取的app和entity
		String entityName = "";
		String lastAppEnt = "";
		String lastEntityName = "";
		List<String> entityPermItems = new ArrayList<>(10);
		Set<String> hrEntityPermSet = Sets.newHashSetWithExpectedSize(16);

		Set<Object> appIds = new HashSet<>(16);
		Set<Object> entityIds = new HashSet<>(16);

		HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_admindomain");
		// Stopped apps and entities are removed in the query itself.
		QFilter forbidFilter = new QFilter("entryentity.app", "not in", apps).and("entryentity.entity", "not in", entityNums);
		// 人力云领域下的授权数据
		DynamicObject[] data = helper.queryOriginalArray("entryentity.app,entryentity.app.name"
						+ ",entryentity.entity,entryentity.entity.name,entryentity.entity.number"
						+ ",entryentity.permitem,entryentity.permitem.number, entryentity.permitem.name",
				new QFilter[]{new QFilter("number", "=", "hr"), forbidFilter},
				"entryentity.app asc,entryentity.entity.number asc");

		// When the shared table is still empty it is loaded here, limited to the apps in this
		// domain's rows.
		if (CollectionUtils.isEmpty(allEntityFuncPerms)) {
			Set<String> domainFuncPermAppIds = Arrays.stream(data).map(dyna -> dyna.getString("entryentity.app")).collect(Collectors.toSet());
			HRBaseServiceHelper functionPermHelper = new HRBaseServiceHelper("perm_functionperm");
			DynamicObjectCollection funcPermDynaColl = functionPermHelper.queryOriginalCollection(
					"entitytype.id,permitem.id", new QFilter[]{new QFilter("entitytype.bizappid.id", "in", domainFuncPermAppIds)});
			allEntityFuncPerms = funcPermDynaColl.stream().map(dyna -> dyna.getString("entitytype.id") + "_"
					+ dyna.getString("permitem.id")).collect(Collectors.toSet());
		}

		// Rows come ordered by app and then entity number, keeping each app and entity together
		// for the beans.
		for (DynamicObject obj : data) {
			String appId = obj.getString("entryentity.app");
			String appName = obj.getString("entryentity.app.name");
			String entityId = obj.getString("entryentity.entity");
			String entityNum = obj.getString("entryentity.entity.number");
			entityName = obj.getString("entryentity.entity.name");
			String permitemId = obj.getString("entryentity.permitem");
			String permitemName = obj.getString("entryentity.permitem.name");
			// Rows without an entity number or name are skipped.
			if (HRStringUtils.isEmpty(entityNum) || HRStringUtils.isEmpty(entityName)) {
				continue;
			}
			// 同一应用、实体、权限项只处理一次
			String key = appId + "|" + entityId + "|" + permitemId;
			// Set.add returns false for a repeated app, entity and item key, so each is handled
			// once.
			if (!hrEntityPermSet.add(key)) {
				LOGGER.info("initHRCloud the same permitem {}. ", key);
				continue;
			}
			// 排除受控的应用实体
			if (appEntity.containsKey(appId) && appEntity.get(appId).contains(entityNum)) {
				// Entity controlled for this app.
				continue;
			}
			// 排除受控的实体权限项
			if (entityPerm.containsKey(entityNum) && entityPerm.get(entityNum).contains(permitemId)) {
				// Item controlled for this entity.
				continue;
			}
			// 排除受控的应用实体权限项
			if (appEntityPerm.containsKey(appId)) {
				// Item controlled for this app and entity together.
				Map<String, List<String>> items = appEntityPerm.get(appId);
				if (items.containsKey(entityNum) && items.get(entityNum).contains(permitemId)) {
					continue;
				}
			}

			// Names are recorded before the function-permission test, so even undrawn items have
			// names for other trees.
			if (HRStringUtils.isNotEmpty(appId)) {
				sysNodeNameMap.putIfAbsent(appId, appName);
			}
			if (HRStringUtils.isNotEmpty(entityNum)) {
				sysNodeNameMap.putIfAbsent(entityNum, entityName);
			}
			if (HRStringUtils.isNotEmpty(permitemId)) {
				sysNodeNameMap.putIfAbsent(permitemId, permitemName);
			}

			// 只展示有功能权限的权限点
			boolean funcPerm = allEntityFuncPerms.contains(entityNum + "_" + permitemId);
			// Items without a registered function permission are not drawn.
			if (!funcPerm) {
				continue;
			}

			// New app and entity pair: close the previous bean.
			if (!lastAppEnt.equals(appId + "|" + entityNum)) {
				if (!CollectionUtils.isEmpty(entityPermItems)) {
					AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt,
							lastEntityName, entityPermItems);
					dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
					entityPermItems.clear();
				}
				lastAppEnt = appId + "|" + entityNum;
				lastEntityName = entityName;
			}
			entityPermItems.add(permitemId);

			// 应用树
			TreeNode appNode;
			// Apps are looked up and attached under the HR cloud node only.
			if (appIds.contains(appId)) {
				appNode = cloudNode.getTreeNode("app#" + appId, 100);
			} else {
				appIds.add(appId);
				appNode = new TreeNode("cloud#0PEIU203SX4Y", "app#" + appId,
						appName, true);
				cloudNode.addChild(appNode);
			}
			// 实体
			TreeNode entityNode;
			if (entityIds.contains(entityId + "@" + appId)) {
				entityNode = appNode.getTreeNode("entity" + "#" + entityNum + "@" + appId, 100);
			} else {
				entityIds.add(entityId + "@" + appId);
				entityNode = new TreeNode("app" + "#" + appId,
						"entity" + "#" + entityNum + "@" + appId, entityName,
						true);
				appNode.addChild(entityNode);
			}
			// 权限点
			TreeNode permItemNode = new TreeNode("entity" + "#" + entityNum + "@" + appId,
					"permitem" + "#" + permitemId + "@" + entityNum + "|" + appId, permitemName);
			entityNode.addChild(permItemNode);

		}
		// Writes the last bean.
		if (!CollectionUtils.isEmpty(entityPermItems)) {
			AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, entityName,
					entityPermItems);
			dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
		}

		// Overwrites what initSysLeftTreeSuper stored, now including the HR branch.
		getPageCache().put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
		getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
		getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));

	}

	private String getSysCloudName() {
		// Loads the cloud numbered "SYS" on every call and returns its name.
		DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "name", new QFilter[]{new QFilter("number", "=", "SYS")});
		return load[0].getString("name");
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// A show parameter marked for a special user skips every check.
		String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
		if ("true".equals(showFormSpecial)) {
			return;
		}

		// A message passed in by the opener cancels opening and is shown to the user; otherwise
		// the platform decides whether a non-admin user may open the form.
		String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
		} else {
			PermCommonUtil.showMesIfUserIsNotAdmin(e);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		HashMap<String, Object> map = new HashMap<>();
		// Applies the "preset" column resize mode to the org entry grid.
		map.put("columnResizeMode", "preset");
		getView().updateControlMetadata("orgentry", map);
		// In single-org mode the business-unit tab is hidden.
		if (PermFormCommonUtil.isSingleOrg()) {
			IFormView view = this.getView();
			view.setVisible(Boolean.FALSE, "tabpage_bizunit");
		}

		// Registers this editor in the shared open-editor cache used for ancestor/descendant
		// locking.
		loadLockCache();
	}

	@Override
	public void click(EventObject evt) {
		// Ids are read from the model, where afterCreateNewData stored them.
		long adminGroupId = this.getModel().getDataEntity().getLong("usergroup");
		long adminGroupParentId = this.getModel().getDataEntity().getLong("parentgroupid.id");
		long level = this.getModel().getDataEntity().getLong("level");
		Control c = (Control) evt.getSource();
		String ctrlKey = c.getKey();
		switch (ctrlKey) {
			case "btn_addorg":
				addOrg(adminGroupId, level, "11");
				break;
			case "btn_deleteorg":
				removeSelOrg(adminGroupId, level, "11");
				break;
			// App changes alter which function types are assigned, so the data-range rows are
			// rebuilt right after.
			case "btn_addapp":
				addApp();
				initDataAuthRange(adminGroupParentId, adminGroupId, level);
				break;
			case "btn_delapp":
				removeSelApp();
				initDataAuthRange(adminGroupParentId, adminGroupId, level);
				break;
			case "btn_addsys":
				addSys();
				break;
			case "btn_delsys":
				removeSys();
				break;
			// Clicking the orgname field opens the org picker for the current row.
			case "orgname":
				showOrgF7();
				break;
			default:
				break;
		}
	}
  
  private void removeSelApp()
  {
    TreeView tv = (TreeView)getControl("selectedapptree");
    // Removes checked assigned apps. Checked app node ids are turned into "cloudId|appId" keys,
    // taken out of the pending-add set and put into the pending-delete set, and the assigned tree
    // is redrawn. Cloud nodes among the checked ids are ignored.
    List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
    if (CollectionUtils.isEmpty(checkedNodeIds)) {
      getView().showTipNotification(
        ResManager.loadKDString("请先选择“已选应用”节点。", "AdminGroupPermEdit_17", "hrmp-hrcs-formplugin", new Object[0]), Integer.valueOf(2000));
      return;
    }
    IPageCache pageCache = getPageCache();
    // Flags both the app change and a bu entry redraw, because removed apps can remove function
    // types.
    getPageCache().put("dataChanged", "true");
    pageCache.put("app_change", "true");
    pageCache.put("bu_change", "true");
    pageCache.put("bu_redrawn", "true");
    Set<String> removeIds = new HashSet(16);
    for (String nodeId : checkedNodeIds) {
      if (nodeId.startsWith("app#"))
      {
        // 35 is the code of '#'. Example: "app#A1|C1" gives app "A1" and cloud "C1", stored as
        // "C1|A1".
        int app = nodeId.lastIndexOf(35);
        int cloud = nodeId.lastIndexOf('|');
        String appSub = nodeId.substring(app + 1, cloud);
        String cloudSub = nodeId.substring(cloud + 1);
        removeIds.add(cloudSub + "|" + appSub);
      }
    }
    // An app added earlier in the session and removed now leaves the add set and enters the delete
    // set.
    updateAddCache(removeIds, false, "app_add_ids");
    updateDelCache(removeIds, true, "app_del_ids");
    rebuildAppRightTree(false, removeIds);
  }
  
  private void addApp()
  {
    TreeView tv = (TreeView)getControl("apptree");
    // Adds checked candidate apps: the mirror of removeSelApp, putting keys into the add set,
    // taking them out of the delete set, and unchecking the candidate tree afterward.
    List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
    if (CollectionUtils.isEmpty(checkedNodeIds)) {
      getView().showTipNotification(
        ResManager.loadKDString("请先选择“待选应用”节点。", "AdminGroupPermEdit_18", "hrmp-hrcs-formplugin", new Object[0]), Integer.valueOf(2000));
      return;
    }
    IPageCache pageCache = getPageCache();
    getPageCache().put("dataChanged", "true");
    pageCache.put("app_change", "true");
    pageCache.put("bu_change", "true");
    pageCache.put("bu_redrawn", "true");
    Set<String> addIds = new HashSet(16);
    for (String nodeId : checkedNodeIds) {
      if (nodeId.startsWith("app#"))
      {
        int app = nodeId.lastIndexOf(35);
        int cloud = nodeId.lastIndexOf('|');
        String appSub = nodeId.substring(app + 1, cloud);
        String cloudSub = nodeId.substring(cloud + 1);
        addIds.add(cloudSub + "|" + appSub);
      }
    }
    // The add set may hold apps already stored; saveApp subtracts Origin_AppData before inserting.
    updateAddCache(addIds, true, "app_add_ids");
    updateDelCache(addIds, false, "app_del_ids");
    rebuildAppRightTree(true, addIds);
    tv.uncheckNodes(checkedNodeIds);
  }
  
  private void rebuildAppRightTree(boolean isAdd, Set<String> apps)
  {
    IPageCache pageCache = getPageCache();
    // Applies the added or removed keys to Current_AppData and redraws through
    // buildSelectedAppTree, which also recomputes the assigned function types that
    // initDataAuthRange reads next.
    String appDataStr = pageCache.get("Current_AppData");
    Set<String> appData = new HashSet(16);
    if (StringUtils.isNotEmpty(appDataStr)) {
      appData = SerializationUtils.fromJsonString(appDataStr, Set.class);
    }
    if (isAdd) {
      appData.addAll(apps);
    } else {
      appData.removeAll(apps);
    }
    pageCache.put("Current_AppData", SerializationUtils.toJsonString(appData));
    TreeView tv = (TreeView)getControl("selectedapptree");
    long level = getModel().getDataEntity().getLong("level");
    tv.deleteAllNodes();
    if (appData.size() == 0)
    {
      TreeNode commonRightRootNode = getCommonRightRootNode(level);
      tv.addNode(commonRightRootNode);
    }
    long adminGroupId = getModel().getDataEntity().getLong("usergroup");
    // buildSelectedAppTree clears the tree again and redraws it from the updated Current_AppData.
    buildSelectedAppTree(Long.valueOf(adminGroupId), Long.valueOf(level));
  }
  
  private void removeSelOrg(Long adminGroupId, Long level, String viewType)
  {
    String noticeMsg = null;
    String rightNodeIdCacheKey = null;
    String toDelIdCacheKey = null;
    String toAddIdCacheKey = null;
    String modelChangeKey = null;
    // Only the business view "11" sets the keys; the checked ids come from "orgTreeRightNodeIds",
    // which checkTreeNode maintains.
    if (viewType.equals("11"))
    {
      noticeMsg = 
        ResManager.loadKDString("请先选择“已选业务单元”节点。", "AdminGroupPermEdit_19", "hrmp-hrcs-formplugin", new Object[0]);
      rightNodeIdCacheKey = "orgTreeRightNodeIds";
      toDelIdCacheKey = "biz_del_ids";
      toAddIdCacheKey = "biz_add_ids";
      modelChangeKey = "biz_change";
    }
    // Without checked ids a tip is shown and nothing changes.
    String rightNodeIds = getPageCache().get(rightNodeIdCacheKey);
    if (StringUtils.isEmpty(rightNodeIds))
    {
      getView().showTipNotification(noticeMsg);
      return;
    }
    Set<String> rightNodeIdSets = SerializationUtils.fromJsonString(rightNodeIds, Set.class);
    if (rightNodeIdSets.size() == 0)
    {
      getView().showTipNotification(noticeMsg);
      return;
    }
    getPageCache().put("dataChanged", "true");
    getPageCache().put(modelChangeKey, "true");
    
    // A unit added in this session and then removed leaves the add set and enters the delete set.
    updateAddCache(rightNodeIdSets, false, toAddIdCacheKey);
    updateDelCache(rightNodeIdSets, true, toDelIdCacheKey);
    
    // Removes the units from the cached current list and the right search source, so the redraw
    // below no longer shows them.
    deleteEntryByList(adminGroupId, rightNodeIdSets, viewType);
    
    buildSelectedOrgTree(adminGroupId, viewType, level.longValue());
    
    // The checked ids are cleared since those nodes no longer exist.
    getPageCache().remove(rightNodeIdCacheKey);
  }
  
  private void deleteEntryByList(Long adminGroupId, Set<String> toDeleteIds, String viewType)
  {
    IPageCache pageCache = getPageCache();
    String currentOrgDataCacheKey;
    String orgSourceKey;
    // Removes the given org ids from the group's current detail list and from the matching search
    // source, then stores both again. When nothing is cached the list is queried first.
    if ("11".equals(viewType)) {
      currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
      orgSourceKey = "bizRightSource";
    } else {
      currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
      orgSourceKey = "adminRightSource";
    }
    List<AdminGroupOrgSearchBean> dataSource = 
      SerializationUtils.fromJsonStringToList(pageCache.get(orgSourceKey), AdminGroupOrgSearchBean.class);
    String orgDataStr = getPageCache().get(currentOrgDataCacheKey);
    List<String> orgData;
    if (StringUtils.isNotEmpty(orgDataStr)) {
      orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
    } else {
      orgData = (List)queryOrgLongNumberByAdminGroupId(adminGroupId, viewType, false);
    }    Iterator<String> it = orgData.iterator();
    while (it.hasNext())
    {
      String data = it.next();
      String orgId = data.split("_split_")[0];
      // The org id is part 0 of each "_split_" detail string.
      if((StringUtils.isNotEmpty(orgId)) &&(toDeleteIds.contains(orgId))) {
          it.remove();
      }
    }
    dataSource.removeIf(bean -> toDeleteIds.contains(bean.getId()));
    
    pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
    pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
  }
  
  /**
   * Adds the checked candidate units to the group. Checked ids come from "orgTreeLeftNodeIds";
   * they enter the add set, leave the delete set, are merged into the current list, and the
   * assigned tree is redrawn. The candidate tree is then unchecked, both in the view and in its
   * cached copy.
   */
  private void addOrg(Long adminGroupId, Long level, String viewType)
  {
    String treeViewKey = null;
    String noticeMsg = null;
    String rootTreeNodeCacheKey = null;
    String leftNodeIdCacheKey = null;
    String rightNodeIdCacheKey = null;
    String toDelIdCacheKey = null;
    String toAddIdCacheKey = null;
    String modelChangeKey = null;
    if (viewType.equals("11"))
    {
      treeViewKey = "orgtree";
      noticeMsg = 
        ResManager.loadKDString("请先选择“待选业务单元”节点。", "AdminGroupPermEdit_20", "hrmp-hrcs-formplugin", new Object[0]);
      rootTreeNodeCacheKey = "orgTreeLeftRoot";
      leftNodeIdCacheKey = "orgTreeLeftNodeIds";
      rightNodeIdCacheKey = "orgTreeRightNodeIds";
      toDelIdCacheKey = "biz_del_ids";
      toAddIdCacheKey = "biz_add_ids";
      modelChangeKey = "biz_change";
    }
    // Without checked ids a tip is shown for two seconds and nothing changes.
    String leftNodeIdCacheJson = getPageCache().get(leftNodeIdCacheKey);
    if (StringUtils.isEmpty(leftNodeIdCacheJson))
    {
      getView().showTipNotification(noticeMsg, Integer.valueOf(2000));
      return;
    }
    Set<String> leftNodeIds = SerializationUtils.fromJsonString(leftNodeIdCacheJson, Set.class);
    if (leftNodeIds.size() == 0)
    {
      getView().showTipNotification(noticeMsg, Integer.valueOf(2000));
      return;
    }
    getPageCache().put("dataChanged", "true");
    getPageCache().put(modelChangeKey, "true");
    
    updateAddCache(leftNodeIds, true, toAddIdCacheKey);
    updateDelCache(leftNodeIds, false, toDelIdCacheKey);
    
    // Both checked-id caches are cleared, since the right tree is rebuilt and the left selection
    // is used up.
    getPageCache().remove(leftNodeIdCacheKey);
    getPageCache().remove(rightNodeIdCacheKey);
    
    adjustEntry(adminGroupId, leftNodeIds, true, viewType);
    
    buildSelectedOrgTree(adminGroupId, viewType, level.longValue());
    
    TreeView tree = (TreeView)getControl(treeViewKey);
    List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
    tree.uncheckNodes(checkedNodeIdList);
    
    // checkTreeNode stores checked state in the cached copy through setCheckable, so resetting it
    // here keeps a later check or lazy load from restoring old checks.
    TreeNode rootTreeNode = SerializationUtils.fromJsonString(
      getPageCache().get(rootTreeNodeCacheKey), TreeNode.class);
    rootTreeNode.setCheckable(false);
    List<TreeNode> children = rootTreeNode.getChildren();
    uncheckChildNodes(children);
    getPageCache().put(rootTreeNodeCacheKey, SerializationUtils.toJsonString(rootTreeNode));
  }
  
  private void adjustEntry(Long adminGroupId, Set<String> nodeIds, boolean isAdd, String viewType)
  {
    IPageCache pageCache = getPageCache();
    RequestContext.get().getLang().name();
    // Merges unit ids into the group's current detail list. Each id's detail string comes from
    // bizUnitNodeMap, which the last left-tree query filled; new details are also added to the
    // right search source, and the list is re-sorted by long number so the tree builders can nest
    // it. With isAdd false the lists are stored back unchanged.
    String currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
    Map<String, String> orgNodeMap = this.bizUnitNodeMap;
    String orgSourceKey = "bizRightSource";
    String orgDataStr = pageCache.get(currentOrgDataCacheKey);
    List<String> orgData;
    if (StringUtils.isNotEmpty(orgDataStr)) {
      orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
    } else {
      orgData = (List)queryOrgLongNumberByAdminGroupId(adminGroupId, viewType, false);
    }    List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(
      pageCache.get(orgSourceKey), AdminGroupOrgSearchBean.class);
    if (isAdd)
    {
      Set<String> orgDataSet = new HashSet(orgData);
      for (String nodeId : nodeIds)
      {
        String info = orgNodeMap.get(nodeId);
        // Set.add returns false for a unit already assigned, so it is neither added twice nor put
        // into the search source again.
        boolean success = orgDataSet.add(info);
        if (success)
        {
          String[] details = info.split("_split_");
          // A search bean is only made from a complete five-part detail.
          if (details.length == 5) {
            dataSource.add(
              new AdminGroupOrgSearchBean(details[0], details[1], details[2], Boolean.parseBoolean(details[3]), info, details[4]));
          }
        }
      }
      // Re-sorted by long number; entries with fewer than five parts compare as equal.
      orgData = new ArrayList(orgDataSet);
      orgData.sort((org1, org2) -> {
        String[] orgFromArr = org1.split("_split_");
        String[] orgToArr = org2.split("_split_");
        if ((orgFromArr.length >= 5) && (orgToArr.length >= 5))
        {
          String longNumber1 = orgFromArr[2];
          String longNumber2 = orgToArr[2];
          return longNumber1.compareTo(longNumber2);
        }
        return 0;
      });
    }
    pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
    pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
  }
  
  private void removeSys()
  {
    TreeView tv = (TreeView)getControl("selectedsystree");
    // Removes checked assigned permission items. Item node ids are parsed into
    // "appId|entityNum|permitemId" keys; the search beans in sysRightSource lose those items, the
    // keys move from the add set to the delete set, and the assigned tree is redrawn.
    List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
    if (CollectionUtils.isEmpty(checkedNodeIds))
    {
      getView().showTipNotification(
        ResManager.loadKDString("请先选择“已分配权限”节点。", "AdminGroupPermEdit_21", "hrmp-hrcs-formplugin", new Object[0]), Integer.valueOf(2000));
      return;
    }
    IPageCache pageCache = getPageCache();
    getPageCache().put("dataChanged", "true");
    pageCache.put("sys_change", "true");
    Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("sysRightSource"), Map.class);
    Map<String, List<String>> entityPermItems = new HashMap(16);
    Set<String> removeIds = new HashSet(16);
    for (String nodeId : checkedNodeIds) {
      if (nodeId.startsWith("permitem#"))
      {
        // 35 is '#'. Example: "permitem#P1@E1|A1" yields item P1, entity E1 and app A1.
        int permItem = nodeId.lastIndexOf(35);
        int entity = nodeId.lastIndexOf('@');
        int app = nodeId.lastIndexOf('|');
        String permItemSub = nodeId.substring(permItem + 1, entity);
        String entitySub = nodeId.substring(entity + 1, app);
        String appSub = nodeId.substring(app + 1);
        removeIds.add(appSub + "|" + entitySub + "|" + permItemSub);
        // Groups the removed items by "appId|entityNum" so each search bean is updated once.
        entityPermItems.computeIfAbsent(appSub + "|" + entitySub, k -> new ArrayList(10)).add(permItemSub);
      }
    }
    for (Map.Entry<String, List<String>> entry : entityPermItems.entrySet())
    {
      String appEntity = entry.getKey();
      List<String> permItems = (List)entry.getValue();
      String source = dataSource.get(appEntity);
      AdminGroupSysSearchBean bean = 
        SerializationUtils.fromJsonString(source, AdminGroupSysSearchBean.class);
      // When every item of an entity is removed the whole bean goes; otherwise only those items
      // are dropped.
      if (bean.getPermItems().size() == permItems.size())
      {
        dataSource.remove(appEntity);
      }
      else
      {
        bean.getPermItems().removeAll(permItems);
        dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
      }
    }
    getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
    
    updateAddCache(removeIds, false, "sys_add_ids");
    updateDelCache(removeIds, true, "sys_del_ids");
    
    rebuildSysRightTree(false, removeIds);
  }
  
  private void addSys()
  {
    // Adds checked candidate permission items: the mirror of removeSys, updating or creating
    // search beans and unchecking the candidate tree afterward.
    TreeView tv = (TreeView)getControl("systree");
    List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
    if (CollectionUtils.isEmpty(checkedNodeIds))
    {
      getView().showTipNotification(
        ResManager.loadKDString("请先选择“可分配权限”节点。", "AdminGroupPermEdit_22", "hrmp-hrcs-formplugin", new Object[0]), Integer.valueOf(2000));
      return;
    }
    IPageCache pageCache = getPageCache();
    getPageCache().put("dataChanged", "true");
    pageCache.put("sys_change", "true");
    Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("sysRightSource"), Map.class);
    Map<String, List<String>> entityPermItems = new HashMap(16);
    Set<String> addIds = new HashSet(16);
    for (String nodeId : checkedNodeIds) {
      if (nodeId.startsWith("permitem#"))
      {
        int permItem = nodeId.lastIndexOf(35);
        int entity = nodeId.lastIndexOf('@');
        int app = nodeId.lastIndexOf('|');
        String permItemSub = nodeId.substring(permItem + 1, entity);
        String entitySub = nodeId.substring(entity + 1, app);
        String appSub = nodeId.substring(app + 1);
        
        String mainId = appSub + "|" + entitySub + "|" + permItemSub;
        addIds.add(mainId);
        
        entityPermItems.computeIfAbsent(appSub + "|" + entitySub, k -> new ArrayList(10)).add(permItemSub);
      }
    }
    for (Map.Entry<String, List<String>> entry : entityPermItems.entrySet())
    {
      String appEntity = entry.getKey();
      // The entity number is the part after the last '|' of "appId|entityNum".
      String entityNum = appEntity.substring(appEntity.lastIndexOf('|') + 1);
      List<String> permItems = (List)entry.getValue();
      String source = dataSource.get(appEntity);
      // An entity with no bean yet gets a new one named from sysNodeNameMap.
      if (StringUtils.isEmpty(source))
      {
        AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(appEntity, this.sysNodeNameMap.get(entityNum), permItems);
        dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
      }
      else
      {
        AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(source, AdminGroupSysSearchBean.class);
        bean.getPermItems().addAll(permItems);
        dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
      }
    }
    getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
    
    updateAddCache(addIds, true, "sys_add_ids");
    updateDelCache(addIds, false, "sys_del_ids");
    
    rebuildSysRightTree(true, addIds);
    
    tv.uncheckNodes(checkedNodeIds);
  }
  
  private void rebuildSysRightTree(boolean isAdd, Set<String> perms)
  {
    IPageCache pageCache = getPageCache();
    // Applies the added or removed keys to Current_SysData and redraws the assigned tree. The
    // cached right root is not touched.
    String adminGroupPermStr = pageCache.get("Current_SysData");
    Set<String> adminGroupPerm = new HashSet(16);
    if (StringUtils.isNotEmpty(adminGroupPermStr)) {
      adminGroupPerm = SerializationUtils.fromJsonString(adminGroupPermStr, Set.class);
    }
    if (isAdd) {
      adminGroupPerm.addAll(perms);
    } else {
      adminGroupPerm.removeAll(perms);
    }
    pageCache.put("Current_SysData", SerializationUtils.toJsonString(adminGroupPerm));
    TreeView tv = (TreeView)getControl("selectedsystree");
    tv.deleteAllNodes();
    // With no keys left only a root with the level's text is shown.
    if (adminGroupPerm.size() == 0)
    {
      long level = getModel().getDataEntity().getLong("level");
      TreeNode commonRightRootNode = getCommonRightRootNode(level);
      tv.addNode(commonRightRootNode);
    }
    else
    {
      getSelectPermRootNode(tv, adminGroupPerm, getSelectSysRootNodeText(), false);
    }
  }
  
  private void updateAddCache(Set<String> ids, boolean isAdd, String cacheKey)
  {
    // Adds ids to, or removes them from, the JSON set stored under cacheKey, writing only when the
    // set changed. Example: stored {a} plus {a, b} becomes {a, b}. Each move calls this with one
    // flag and updateDelCache with the opposite one, so an id ends up in at most one of the two
    // sets.
    String toAddIdsJson = getPageCache().get(cacheKey);
    Set<String> toAddIdSet = new HashSet(16);
    if (StringUtils.isNotEmpty(toAddIdsJson)) {
      toAddIdSet = SerializationUtils.fromJsonString(toAddIdsJson, Set.class);
    }
    boolean idsChanged = false;
    if (isAdd) {
      idsChanged = toAddIdSet.addAll(ids);
    } else {
      idsChanged = toAddIdSet.removeAll(ids);
    }
    if (idsChanged) {
      getPageCache().put(cacheKey, SerializationUtils.toJsonString(toAddIdSet));
    }
  }
  
  private void updateDelCache(Set<String> ids, boolean isDelete, String cacheKey)
  {
    // Mirror of updateAddCache for the pending-delete set: isDelete adds the ids, otherwise they
    // are removed, and the set is written only when it changed.
    String toDeleteIdsJson = getPageCache().get(cacheKey);
    Set<String> toDeletegIdSet = new HashSet(16);
    if (StringUtils.isNotEmpty(toDeleteIdsJson)) {
      toDeletegIdSet = SerializationUtils.fromJsonString(toDeleteIdsJson, Set.class);
    }
    boolean idsChanged = false;
    if (isDelete) {
      idsChanged = toDeletegIdSet.addAll(ids);
    } else {
      idsChanged = toDeletegIdSet.removeAll(ids);
    }
    if (idsChanged) {
      getPageCache().put(cacheKey, SerializationUtils.toJsonString(toDeletegIdSet));
    }
  }
  
  /**
   * No work after save in this implementation; afterConfirm calls it once save hooks pass.
   */
  public void afterSave(AdminGroupPermSubBO bo) {}

  @Override
  public void itemClick(ItemClickEvent evt) {
    // Only the save button is handled: it snapshots permissions for the log, asks the extension
    // plugins, shows the empty-range confirm if needed, and otherwise saves at once.
    String itemKey = evt.getItemKey();
    if ("btn_save".equals(itemKey)) {
      // Clears the previous save result so a stale value is not read for this save.
      getView().getPageCache().put("saveValidateFlag", null);

      DynamicObject dataEntity = getModel().getDataEntity(true);
      long adminGroupId = dataEntity.getLong("usergroup");
      String langStr = RequestContext.get().getLang().name();
      String preData = "";
      // The snapshot is kept in the page cache because the confirm path saves from confirmCallBack
      // later.
      if (PermCommonUtil.isEnablePermLog()) {
        preData = PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, langStr, false, null);
        getPageCache().put("preData", preData);
      }

      // 提示弹窗前调用After
      HRPluginProxy<IAdminGroupPermSubPlugin> proxy = new HRPluginProxy<>(this,
          IAdminGroupPermSubPlugin.class,
          "kd.hr.hrcs.formplugin.web.perm.hradmin.AdminGroupPermEdit#itemClick", null);
      List<Boolean> results = proxy.callAfter(plugin -> plugin.afterItemClickBeforePopup(evt));
      // An empty result list, or any null or false result, stops the save.
      if (CollectionUtils.isEmpty(results) || results.stream()
          .anyMatch(rs -> rs == null || Boolean.FALSE.equals(rs))) {
        return;
      }

      // confirm returns true when it opened the dialog; the "save" branch of confirmCallBack then
      // continues on Yes.
      boolean confirm = confirm(dataEntity);
      if (!confirm) {
        afterConfirm(dataEntity, preData, itemKey);
      }
    }
  }

  @Override
  public boolean beforeSave(AdminGroupPermSubBO bo) {
    // The checks run in order and stop at the first failure, each showing its own tip.
    IDataModel model = bo.getModel();
    IFormView view = bo.getView();
    DynamicObject dataEntity = model.getDataEntity(true);
    // A failure writes a failed operation log and stores "false" as the save result.
    if (this.nameExisted() || !dataRequiredVerify(dataEntity) || isLock()) {
      this.writeOpLog(false);
      // 校验不通过存入pageCache缓存
      view.getPageCache().put("saveValidateFlag", Boolean.FALSE.toString());
      // Returning false makes afterConfirm skip doSave and afterSave for this plugin.
      return false;
    }
    return true;
  }

  @Override
  public void doSave(AdminGroupPermSubBO bo) {
    IFormView view = bo.getView();
    // The result of save() is stored as "true" or "false" under saveValidateFlag.
    boolean isSuccess = this.save();

    // 保存结果存入pageCache缓存
    String value = String.valueOf(isSuccess);
    view.getPageCache().put("saveValidateFlag", value);
  }

  /**
   * 名称不能为空且不能重复
   *
   * @return 名称为空或已存在时返回true
   */
  private boolean nameExisted() {
    // Returns true, after showing a tip, when the name is blank or another group already uses it;
    // the group's own record with the same name does not count.
    DynamicObject dataEntity = getModel().getDataEntity();
    long adminGroupId = dataEntity.getLong("usergroup");
    String name = dataEntity.getString("name");
    if (HRStringUtils.isBlank(name)) {
      getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "AdminGroupPermEdit_39",
          "hrmp-hrcs-formplugin", new Object[0]));
      return true;
    }
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
    DynamicObject temp = serviceHelper
        .queryOriginalOne("id,name", new QFilter("name", "=", name));
    // Only a group with a different id counts as a clash.
    if (null != temp && adminGroupId != temp.getLong("id")) {
      getView()
          .showTipNotification(
              ResManager.loadKDString("名称已存在。", "AdminGroupPermEdit_35", "hrmp-hrcs-formplugin",
                  new Object[0]));
      return true;
    }
    return false;
  }

  @ExcludeFromJacocoGeneratedReport
  private void adminGroupPermSave2PermLog(String op, String opbtn, String opItemId,
      String opItemNumber, String opItemName, String preData, String afterData) {
    try {
      // Builds one permission-log record with before and after images and adds it through the BD
      // log helper. Any exception is logged and swallowed, so a logging failure does not affect
      // the save.
      String appId = getView().getFormShowParameter().getAppId();
      String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
      String formNum = getModel().getDataEntityType().getName();
      Map<String, Object> map = new HashMap<>();
      map.put("number", PermLogUtil.getPermLogFnumber());
      map.put("busi_type", EnumPermBusiType.ADMINGROUPPERM_SAVE.getBusiType());
      map.put("cloud_id", cloudId);
      map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
      map.put("form_identity", formNum);
      map.put("op", op);
      map.put("opbtn", opbtn);
      map.put("interface_method",
          "kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin.adminGroupPermSave2PermLog");
      map.put("op_item_id", opItemId);
      map.put("op_item_number", opItemNumber);
      map.put("op_item_name", opItemName);
      map.put("pre_data", preData);
      map.put("after_data", afterData);
      List<Map<String, Object>> list = new ArrayList<>();
      list.add(map);
      BDLogInfo logInfo = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
      BDLogHelper.addBDLog(logInfo);
    } catch (Exception e) {
      logger.error(
          "AdminGroupPermPlugin.adminGroupPermSave2PermLog error, opItemNumber:{}", opItemNumber,
          e);
    }
  }

  /**
   * 按管理组查询组织，一次性查询出所有的组织，按组织长编码排序<br/>
   *
   * @param adminGroupId
   * @param orgViewType
   * @param isLeftTree 是否是左树
   * @return 组织数据
   */
  private List<String> queryOrgLongNumberByAdminGroupId(Long adminGroupId, String orgViewType,
      boolean isLeftTree) {
    // Returns detail strings "id_split_(number)
    // name_split_longNumber_split_isCorporate_split_number" sorted by long number. Id 0 lists
    // every enabled, unfrozen org of the view type's default schema; any other id lists the orgs
    // stored for that group. As side effects it fills bizUnitNodeMap and bizLeftSource for left
    // queries, bizRightSource for right ones, and stores the sorted list under the origin key.
    initBizUnitMap();
    // Only view "11" gets a key, "<groupId>_BizDatas", which saveUnit reads as the origin set.
    String originOrgDataCacheKey = "";
    // 01为行政视图, 11为业务视图, 业务视图构造缓存key
    if (!orgViewType.equals("01")) {
      if (orgViewType.equals("11")) {
        originOrgDataCacheKey = adminGroupId + "_BizDatas";
      }
    }
    StringBuilder sql = new StringBuilder();
    // 管理组id为0时查询全部组织
    if (adminGroupId.longValue() == 0) {
      sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid FROM t_org_org org ")
          .append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ")
          .append(" WHERE org.fenable = '1' AND os.fisfreeze = '0' ")
          .append(" AND EXISTS(SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid AND ov.FTREETYPE = '")
          .append(orgViewType).append("' AND ov.FISDEFAULT = '1') ");
    } else {
      Set<Long> orgIdSet = this.filterHROrgIds(adminGroupId);
      sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid ")
          .append(" FROM ").append("  t_org_org org ")
          .append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ");
      // No stored orgs: the filter on id 0 makes the query return no rows.
      if (CollectionUtils.isEmpty(orgIdSet)) {
        sql.append(" WHERE  org.fid = 0 ");
      } else {
        // splitId turns the ids into a literal list such as "(1,2,3)".
        sql.append("WHERE  org.fid in ").append(splitId(orgIdSet));
      }
      // 当前为左树查询
      if (isLeftTree) {
        // The left tree hides disabled and frozen orgs; the right tree keeps them so stored ones
        // still show.
        sql.append(" AND  org.fenable = '1' ").append(" AND os.fisfreeze = '0' ");
      }
      sql.append(" AND EXISTS (SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid AND ov.FTREETYPE = '")
          .append(orgViewType).append("' AND ov.FISDEFAULT = '1') ");
    }
    // 数据库查询结果
    List<String> orgData = DB.query(DBRoute.basedata, sql.toString(), new ResultSetHandler<List<String>>() {
      @Override
      public List<String> handle(ResultSet rs) throws SQLException {
        // 分别存放1.组织的id_name_longNumber；2.组织id和orgAndLongNumber的关系；3.搜索数据源
        List<String> result = new ArrayList<>(1000);
        Map<String, String> orgNodeMap = new HashMap<>(1000);
        List<AdminGroupOrgSearchBean> dataSource = new ArrayList<>(1000);
        while (rs.next()) {
          boolean isCorporateOrg = false;
          // Column 4 is the org pattern id, looked up in the pattern type map.
          String orgPatternId = rs.getString(4);
          String patternType = orgPatternTypeMap.get(orgPatternId);
          if ("1".equals(patternType) || "2".equals(patternType)) {
            isCorporateOrg = true;
          }

          String orgId = rs.getString(1);
          // '!' becomes ' ' so the tree code can nest by space-separated segments. Example:
          // "01!02!05" becomes "01 02 05".
          String longNumber = rs.getString(2).replace('!', ' ');
          String number = rs.getString(3);
          // The label is "(number) name"; initBizUnitMap at the top of this method makes sure the
          // name map is loaded.
          String orgName = '(' + number + ") " + allOrgNameMap.get(orgId);

          String orgAndLongNumber = orgId + "_split_" + orgName + "_split_" + longNumber + "_split_" +
              isCorporateOrg + "_split_" + number;

          result.add(orgAndLongNumber);
          orgNodeMap.put(orgId, orgAndLongNumber);
          dataSource.add(new AdminGroupOrgSearchBean(orgId, orgName, longNumber, isCorporateOrg,
                  orgAndLongNumber, number));
        }

        if (isLeftTree && orgViewType.equals("11")) {
          // 当前处于业务视图的左树查询
          bizUnitNodeMap = orgNodeMap;
          // bizUnitNodeMap is replaced, so adjustEntry and checkTreeNode only find orgs from the
          // latest left query.
          getPageCache().put("bizUnitNodeMap", SerializationUtils.toJsonString(bizUnitNodeMap));
          getPageCache().put("bizLeftSource", SerializationUtils.toJsonString(dataSource));
        } else if (!isLeftTree && orgViewType.equals("11")) {
          // 当前处于业务视图的右树查询
          getPageCache().put("bizRightSource", SerializationUtils.toJsonString(dataSource));
        } else {
          // 当前是行政树的查询
          getPageCache().put("adminRightSource", SerializationUtils.toJsonString(dataSource));
        }

        return result;
      }
    });

    // 根据组织的longNumber排序
    orgDataSort(orgData);
    // 原始组织数据存入缓存
    getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
    // The list was sorted by orgDataSort before being cached, so every caller gets parents before
    // children.
    return orgData;
  }

  private Set<Long> filterHROrgIds(Long adminGroupId) {
    // Org ids stored for the group; repeated ids collapse in the set.
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_admingroupfile");
    DynamicObject[] orgDyns = helper
        .queryOriginalArray("org", new QFilter[]{new QFilter("admingroup", "=", adminGroupId)});
    return Arrays.stream(orgDyns).map(el -> el.getLong("org")).collect(Collectors.toSet());
  }

  private String splitId(Set<Long> idSet) {
    // Example: {1, 2, 3} gives "(1,2,3)"; callers never pass an empty set.
    List arrayList = Lists.newArrayList(idSet);
    StringBuilder sql = new StringBuilder("(");
    int size = arrayList.size();
    for (int idx = 0; idx < size; ++idx) {
      sql.append(arrayList.get(idx));
      if (idx < size - 1) {
        sql.append(',');
      }
    }
    return sql + ")";
  }

  private void orgDataSort(List<String> orgData) {
    // Sorts detail strings by their long-number part as plain strings, so a prefix sorts before
    // anything that extends it: "01" < "01 02" < "01 03" < "02".
    orgData.sort(new Comparator<String>() {
      @Override
      public int compare(String org1, String org2) {
        String[] orgFromArr = org1.split("_split_");
        String[] orgToArr = org2.split("_split_");
        // Strings with fewer than five parts compare as equal to anything.
        if (orgFromArr.length < 5 || orgToArr.length < 5){
          return 0;
        }
        String longNumber1 = orgFromArr[2];
        String longNumber2 = orgToArr[2];
        return longNumber1.compareTo(longNumber2);
      }
    });
  }

  /**
   * 查询可分配的APP，按SEQ、父应用id排序<br/>
   *
   * @param treeView
   * @param adminGroupId
   * @param isTopTree
   * @return 可分配的应用范围
   */
  private Set<String> queryAssignableAppRange(String treeView, Long adminGroupId,
      boolean isTopTree) {
    // Returns the assignable HR apps as a set of keys. The SQL lists deployed, non-all-user leaf
    // apps outside the excluded cloud, reporting extension apps under their master app id, then
    // applies the cloud and app blacklists. Rows are kept only for HR clouds and, when not the top
    // tree, only for apps stored for the group. The key form depends on the tree: "apptree" gets
    // "cloudId|cloudName|appId|appName", others "cloudId|appId".
    String langName = RequestContext.get().getLang().name();
    String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
    DataSet cloudAppDS = null, adminAppDS = null, finalDS = null;
    try {
      StringBuilder sbCloudAppSql = new StringBuilder()
          .append(
              "SELECT t.cloudl_id, t.cloudl_name, t.cloud_seq, t.app_id, t.app_name, t.app_seq, t.temp_id, t.finheritpath FROM ")
          .append(
              "(SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, a.fmasterid app_id, b.fname app_name, a.fseq app_seq, a.fid temp_id, a.finheritpath ")
          .append("FROM t_meta_bizapp a JOIN t_meta_bizapp_l b ON (a.fid = b.fid and b.flocaleid = ?) ")
          .append(
              "JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid AND cloudl.flocaleid = ?) ")
          .append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
          .append(
              "WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime c WHERE (a.fid = c.fid OR a.fmasterid = c.fid) AND c.falluserapp = '1') ")
          .append("AND a.fdeploystatus = '2' ").append("AND a.falluserapp = '0' ")
          .append("AND a.fmasterid <> ' ' ")
          .append("AND a.fid NOT IN (SELECT a.fparentid FROM t_meta_bizapp a) ")
          .append("AND cloud.fid != '83bfebc800000bac' ").append("UNION ")
          .append(
              "SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, a.fid app_id, b.fname app_name, a.fseq app_seq, a.fmasterid temp_id, a.finheritpath ")
          .append("FROM t_meta_bizapp a JOIN t_meta_bizapp_l b ON (a.fid = b.fid AND b.flocaleid = ?) ")
          .append(
              "JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid AND cloudl.flocaleid = ?) ")
          .append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
          .append("WHERE a.fmasterid = ' ' ")
          .append("AND a.fid NOT IN (select a.fparentid from t_meta_bizapp a) ")
          .append("AND a.fdeploystatus = '2' ").append("AND a.falluserapp = '0' ")
          .append("AND cloud.fid != '83bfebc800000bac' ").append(") t ");

      // appendCloudFilter adds WHERE when a cloud blacklist exists, so appendAppFilter knows
      // whether to add AND or WHERE.
      boolean hasCloudFilter = appendCloudFilter(sbCloudAppSql);
      appendAppFilter(sbCloudAppSql, hasCloudFilter);
      // The result is a HashSet, so this ordering only decides which row is kept for an app that
      // appears more than once.
      sbCloudAppSql.append(" order by t.cloud_seq, t.app_seq, t.finheritpath desc ");
      cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(),
              new Object[]{langName, langName, langName, langName});

      // 只保留人力应用云
      Set<String> allHRCloudId = HRCloudServiceHelper.getAllHRCloudId();
      Map<String, Object> map = new HashMap<>(1);
      map.put("allHRCloudId", allHRCloudId);
      // Keeps rows whose cloud id is in the set passed as "allHRCloudId".
      cloudAppDS = cloudAppDS.filter("cloudl_id in allHRCloudId", map);
      finalDS = null;

      /* 非顶部树时按管理组的应用过滤 */
      if (!isTopTree) {
        // Apps stored for the given group; the join keeps only candidate apps that the group
        // holds.
        String adminAppEntrySql = "SELECT paae.fappid paae_appid FROM t_perm_admingroupapp paae where paae.fusergroupid = ? ";
        adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql,
                new Object[]{adminGroupId});
        finalDS = cloudAppDS.join(adminAppDS).on("app_id", "paae_appid")
                .select(new String[]{"cloudl_id", "cloudl_name", "cloud_seq", "app_id", "app_name", "app_seq"},
                new String[0])
                .finish().orderBy(new String[]{"cloud_seq", "app_seq"});
      } else {
        // The top tree takes every HR candidate app.
        finalDS = cloudAppDS;
      }

      Set<String> appRange = new HashSet<>(16);
      Set<String> appIds = new HashSet<>(100);

      /* 应用树装载云和应用的名称，否则只装载id，按应用去重 */
      if ("apptree".equals(treeView)) {
        while (finalDS.hasNext()) {
          Row row = finalDS.next();
          String appId = row.getString("app_id");
          // The first row seen for an app wins; later rows for the same app are skipped.
          if (appIds.contains(appId)) {
            continue;
          }
          // App names fall back to the app id.
          String info = row.getString("cloudl_id") + "|" + row.getString("cloudl_name") + "|" + appId
              + "|" + (StringUtils.isNotEmpty(row.getString("app_name")) ? row.getString("app_name")
              : row.getString("app_id"));
          appRange.add(info);
          appIds.add(appId);
        }
      } else {
        while (finalDS.hasNext()) {
          Row row = finalDS.next();
          String appId = row.getString("app_id");
          if (appIds.contains(appId)) {
            continue;
          }
          String info = row.getString("cloudl_id") + "|" + appId;
          appRange.add(info);
          appIds.add(appId);
        }
      }
      return appRange;
    } finally {
      // close resultset
      PermCommonUtil.closeDataSet(new DataSet[]{cloudAppDS, adminAppDS, finalDS});
    }
  }

  private void appendAppFilter(StringBuilder sb, boolean hasCloudFilter) {
    StringBuilder app = new StringBuilder();
    // Adds "t.app_id NOT IN (...)" for the run-mode blacklist string as returned and the standard
    // blacklist, whose ids are quoted and comma-joined. Example: standard ids [x, y] become
    // "'x','y'". Nothing is added when both are empty.
    String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
    if (StringUtils.isNotEmpty(appIdBlackList)) {
      app.append(appIdBlackList);
    }
    List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
    if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
      for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
        appIdsBlackListFromStd.set(i, "'" + appIdsBlackListFromStd.get(i) + "'");
      }
      String appIds = String.join(",", appIdsBlackListFromStd);
      if (StringUtils.isNotEmpty(appIds)) {
        if (StringUtils.isNotEmpty(app.toString())) {
          app.append(',').append(appIds);
        } else {
          app.append(appIds);
        }
      }
    }
    String appStr = app.toString();
    if (StringUtils.isNotEmpty(appStr)) {
      // AND when the cloud filter already opened the WHERE clause.
      if (hasCloudFilter) {
        sb.append(" AND");
      } else {
        sb.append(" WHERE");
      }
      sb.append(" t.app_id NOT IN (").append(appStr).append(')');
    }
  }

  private boolean appendCloudFilter(StringBuilder sb) {
    StringBuilder cloud = new StringBuilder();
    // Adds a WHERE clause that excludes blacklisted cloud ids, built the same way as the app
    // filter, and returns whether it added one.
    String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
    if (StringUtils.isNotEmpty(cloudIdBlackList)) {
      cloud.append(cloudIdBlackList);
    }
    List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
    if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
      for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
        cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
      }
      String cloudIds = String.join(",", cloudIdsBlackListFromStd);
      if (StringUtils.isNotEmpty(cloudIds)) {
        if (StringUtils.isNotEmpty(cloud.toString())) {
          cloud.append(',').append(cloudIds);
        } else {
          cloud.append(cloudIds);
        }
      }
    }
    String cloudStr = cloud.toString();
    if (StringUtils.isNotEmpty(cloudStr)) {
      sb.append(" WHERE t.cloudl_id NOT IN (").append(cloudStr).append(')');
      return true;
    }
    return false;
  } // 内存级 id-long缓存，业务树

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeClosed(BeforeClosedEvent e) {
        IDataModel model = this.getModel();
        // Any edit since load or the last save sets dataChanged; in that case closing is cancelled
        // and a confirm is shown.
        boolean ifChanged = StringUtils.isNotEmpty(this.getPageCache().get("dataChanged"));
        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("beforeCloseConfirm", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "AdminGroupPermEdit_23", "hrmp-hrcs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出", "AdminGroupPermEdit_24", "hrmp-hrcs-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString(
                "检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "AdminGroupPermEdit_25",
                "hrmp-hrcs-formplugin", new Object[0]);
            // The Yes answer is handled in confirmCallBack under "beforeCloseConfirm".
            this.getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks,
                btnNameMaps);
            e.setCancel(true);
        } else {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String adminGroupStr = (String)customParams.get("adminGroupId");
            // The mutex was only taken in edit status, so only then is it released.
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("hrcs_admingroupdetail", "groupassignperm", adminGroupStr);
            }
            // Clears this group's cached baselines and its entries in the shared open-editor
            // cache.
            removeCacheByClose();
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // "beforeCloseConfirm" Yes closes the client form and cleans up as a plain close does;
        // "save" Yes resumes the save with the snapshot cached in itemClick.
        String callBackId = event.getCallBackId();
        if ("beforeCloseConfirm".equals(callBackId)) {
            // 点击退出
            if (event.getResult() == MessageBoxResult.Yes) {
                PermFormCommonUtil.closeClientForm(this.getView());
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String adminGroupStr = (String)customParams.get("adminGroupId");
                if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                    MutexHelper.release("hrcs_admingroupdetail", "groupassignperm", adminGroupStr);
                }
                removeCacheByClose();
            }
        } else if ("save".equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                String preData = this.getPageCache().get("preData");
                this.afterConfirm(dataEntity, preData, "btn_save");
            }
        }

    }

    /********************组织树ajax加载逻辑*********************/
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // Node "-1" is the root: checking it checks every unit, unchecking it clears the checked
        // set; any other node is handled one at a time.
        TreeView tv = (TreeView)event.getSource();
        String nodeId = (String)event.getNodeId();
        Boolean checked = event.getChecked();
        String treeViewKey = tv.getKey();
        if ("-1".equals(nodeId)) {// 根节点
            if (checked) {// 全选
                checkAtRoot(tv, treeViewKey);
            } else {// 全不选
                tv.uncheckNodes(tv.getTreeState().getCheckedNodeIds());
                treeNodeUncheckAtRoot(treeViewKey);
            }
        } else {
            checkTreeNode(tv, treeViewKey, nodeId, checked);
        }

    }

    /**
     * 勾选树节点，更新相关缓存操作
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkTreeNode(TreeView tv, String treeViewKey, String nodeId, boolean checked) {
        // Tracks a business-unit check in the checked-id cache and the cached tree. With the
        // include-sub box on, sub-units change too: in search mode by walking the cached children,
        // otherwise by long-number prefix over the full source, which also reaches units whose
        // nodes are not loaded yet.
        IPageCache pageCache = this.getPageCache();
        String longNumber = "";
        String leftNodesCheckedCacheKey = null;
        String orgRootNodeCacheKey = null;
        boolean includeSub = false;
        boolean searchMode = false;// 检索模式
        String treeSource = "";// 当前树数据
        if ("orgtree".equals(treeViewKey)) {
            // Left-tree ids must be in bizUnitNodeMap; part 2 of the detail is the long number.
            longNumber = bizUnitNodeMap.get(nodeId).split("_split_")[2];
            leftNodesCheckedCacheKey = "orgTreeLeftNodeIds";
            orgRootNodeCacheKey = "orgTreeLeftRoot";
            includeSub = (boolean)this.getModel().getValue("bizleftincludesub");
            searchMode = !StringUtils.isEmpty((this.getPageCache().get("orgtree_search")));
            treeSource = "bizLeftSource";
        } else if ("selectedorgtree".equals(treeViewKey)) {
            String orgInfo = bizUnitNodeMap.get(nodeId);
            if (StringUtils.isEmpty(orgInfo)) { // 授权界面
                // A right-tree unit missing from the map gets its long number from the database
                // for view 15.
                longNumber = queryOrgLongNumber(Long.parseLong(nodeId), 15L);
            } else {
                longNumber = orgInfo.split("_split_")[2];
            }

            leftNodesCheckedCacheKey = "orgTreeRightNodeIds";
            orgRootNodeCacheKey = "orgTreeRightRoot";
            includeSub = (boolean)this.getModel().getValue("bizrightincludesub");
            searchMode = !StringUtils.isEmpty((this.getPageCache().get("selectedorgtree_search")));
            treeSource = "bizRightSource";
        }
        // 已勾选业务树
        String leftTreeNodeIdsJson = pageCache.get(leftNodesCheckedCacheKey);
        Set<String> ids = new HashSet<>(1000);
        if (StringUtils.isNotEmpty(leftTreeNodeIdsJson)) {
            ids = SerializationUtils.fromJsonString(leftTreeNodeIdsJson, Set.class);
        }
        if (checked) {
            ids.add(nodeId);
        } else {
            ids.remove(nodeId);
        }

        TreeNode treeRootFromCache = SerializationUtils.fromJsonString(pageCache.get(orgRootNodeCacheKey), TreeNode.class);
        TreeNode parentTreeNode = treeRootFromCache.getTreeNode(nodeId, 100);
        // setCheckable on the cached copy records the checked state that other handlers read back.
        parentTreeNode.setCheckable(checked);
        if (includeSub) {
            // 同步处理子节点的勾选状态
            List<TreeNode> childrenNodes2Handle = new ArrayList<>(10);
            List<String> childrenNodes2HandleId = new ArrayList<>(10);
            // Search mode only holds the filtered, fully expanded tree, so the sub-units are taken
            // from it.
            if (searchMode) {
                synchronizeSubOrg(parentTreeNode, ids, childrenNodes2Handle, childrenNodes2HandleId, checked);
            } else {
                List<AdminGroupOrgSearchBean> dataSource =
                    SerializationUtils.fromJsonStringToList(pageCache.get(treeSource), AdminGroupOrgSearchBean.class);
                // The trailing space keeps siblings with a longer number out. Example: "01 02 "
                // matches "01 02 05" but not "01 020".
                longNumber += ' ';
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    if (bean.getLongNumber().startsWith(longNumber)) {
                        String currentNodeId = bean.getId();
                        // Units not yet loaded have no cached node; only their ids are recorded,
                        // and the lazy loader checks them once they appear.
                        TreeNode treeNode = treeRootFromCache.getTreeNode(currentNodeId, 100);
                        if (treeNode != null) {
                            childrenNodes2Handle.add(treeNode);
                            childrenNodes2HandleId.add(currentNodeId);
                            treeNode.setCheckable(checked);
                        }
                        if (checked) {
                            ids.add(currentNodeId);
                        } else {
                            ids.remove(currentNodeId);
                        }
                    }
                }
            }
            // checkNodes takes nodes while uncheckNodes takes ids, hence the two lists.
            if (checked) {
                tv.checkNodes(childrenNodes2Handle);
            } else {
                tv.uncheckNodes(childrenNodes2HandleId);
            }
        }

        // 保存改变后的全量树到缓存
        pageCache.put(orgRootNodeCacheKey, SerializationUtils.toJsonString(treeRootFromCache));
        // 把树勾选结果的ID同步更新到各自的缓存中
        pageCache.put(leftNodesCheckedCacheKey, SerializationUtils.toJsonString(ids));
    }

    /**
     * 查询长编码
     *
     * @param orgId 组织ID
     * @param viewId 视图ID
     * @return String 长编码
     */
    private String queryOrgLongNumber(long orgId, long viewId) {
        // Returns the org's long number in the given view with '!' replaced by spaces, or "" when
        // there is no row; only the first row is read.
        String sql = "SELECT flongnumber FROM t_org_structure WHERE forgid = ? and fviewid = ? ";
        return DB.query(DBRoute.base, sql, new Object[] {orgId, viewId}, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                String longNumber = "";
                if (rs.next()) {
                    longNumber = rs.getString(1);
                }
                if (StringUtils.isNotEmpty(longNumber)) {
                    longNumber = longNumber.replace('!', ' ');
                }
                return longNumber;
            }
        });
    }

    /**
     * 递归同步子节点的勾选状态
     * 
     * @param treeNode 当前树节点
     * @param ids 已勾选的节点ID集合
     * @param childrenNodes2Handle 所有需要处理的子组织树节点
     * @param childrenNodes2HandleId 所有需要取消勾选的子组织ID
     * @param checked 是否勾选
     */
    private void synchronizeSubOrg(TreeNode treeNode, Set<String> ids, List<TreeNode> childrenNodes2Handle,
        List<String> childrenNodes2HandleId, boolean checked) {
        // Applies a check state to every descendant of treeNode in the cached tree, updating the
        // id set. Unchecked ids are collected on every level; for checking, each level's children
        // are added after their own descendants, so deeper nodes come first. The starting node
        // itself is not added.
        List<TreeNode> children = treeNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode child : children) {
                String id = child.getId();
                child.setCheckable(checked);
                if (checked) {
                    ids.add(id);
                } else {
                    ids.remove(id);
                    childrenNodes2HandleId.add(id);
                }
                synchronizeSubOrg(child, ids, childrenNodes2Handle, childrenNodes2HandleId, checked);
            }
            childrenNodes2Handle.addAll(children);
        }
    }

    /**
     * 不勾选根节点后，需要清空相应存储key对应的缓存(左侧或右侧)
     *
     * @param treeViewKey 树控件标识
     */
    private void treeNodeUncheckAtRoot(String treeViewKey) {
        // Clears the checked-id cache of the tree whose root was unchecked and resets the stored
        // check state of every node in its cached copy; the view's own nodes are unchecked by the
        // caller.
        String treeNodeRootCache = null;
        // 不勾选组织树上的业务树或者行政树的全部，则需要将所有的节点设置为不可勾选
        if ("selectedorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeRightRoot";
            getPageCache().remove("orgTreeRightNodeIds");
        } else if ("orgtree".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeLeftRoot";
            getPageCache().remove("orgTreeLeftNodeIds");
        } else if ("selectedadminorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "AdminOrgTreeRightRoot";
            getPageCache().remove("AdminOrgTreeRightNodeIds");
        } else if ("adminorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "AdminOrgTreeLeftRoot";
            getPageCache().remove("AdminOrgTreeLeftNodeIds");
        }
        TreeNode treeNodeRoot =
            SerializationUtils.fromJsonString(getPageCache().get(treeNodeRootCache), TreeNode.class);
        treeNodeRoot.setCheckable(false);
        List<TreeNode> children = treeNodeRoot.getChildren();
        // 递归设置节点为不可勾选，节点本身的勾选会由框架做处理
        uncheckChildNodes(children);
        getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));
    }

    /**
     * 递归取消勾选子节点的勾选
     *
     * @param nodes 待取消勾选的子节点列表
     */
    private void uncheckChildNodes(List<TreeNode> nodes) {
        // Recursively resets the stored check state of the given nodes and all their descendants.
        if (!CollectionUtils.isEmpty(nodes)) {
            nodes.forEach(x -> {
                x.setCheckable(false);
                List<TreeNode> children = x.getChildren();
                uncheckChildNodes(children);
            });
        }
    }

    /**
     * Checks every unit of a business-unit tree. All ids of the tree's source, or of the search
     * source in search mode, go into the checked set so units loaded later come up checked; the
     * loaded nodes of the cached tree are then checked in the view.
     */
    public void checkAtRoot(TreeView tv, String treeViewKey) {
        IPageCache pageCache = this.getPageCache();
        String treeNodeCacheKey = "";
        String treeNodesCheckedCacheKey = "";
        String treeSource = "";// 全量树数据的缓存key
        if ("orgtree".equals(treeViewKey)) {
            treeNodeCacheKey = "orgTreeLeftRoot";
            treeNodesCheckedCacheKey = "orgTreeLeftNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("orgtree_search"))
                ? "bizLeftSource" : "bizLeftSource_search";
        } else if ("selectedorgtree".equals(treeViewKey)) {
            treeNodeCacheKey = "orgTreeRightRoot";
            treeNodesCheckedCacheKey = "orgTreeRightNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("selectedorgtree_search"))
                ? "bizRightSource" : "bizRightSource_search";
        }
        // 载入前面勾选的business和管理组织ID
        String orgTreeLeftNodeIdsJson = pageCache.get(treeNodesCheckedCacheKey);
        // Ids checked before are kept and merged with the new ones.
        Set<String> orgTreeLeftNodeIds;

        if (orgTreeLeftNodeIdsJson != null) {
            orgTreeLeftNodeIds = SerializationUtils.fromJsonString(orgTreeLeftNodeIdsJson, Set.class);
        } else {
            orgTreeLeftNodeIds = new HashSet<>(16);
        }

        // 从全量的树上标记选中状态
        String treeSourceData = pageCache.get(treeSource);
        if (StringUtils.isNotEmpty(treeSourceData)) {
            List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(treeSourceData, AdminGroupOrgSearchBean.class);
            for (AdminGroupOrgSearchBean bean : dataSource) {
                orgTreeLeftNodeIds.add(bean.getId());
            }
        }
        // 从组织树缓存中取出根节点
        String orgTreeRootCache = pageCache.get(treeNodeCacheKey);
        if (StringUtils.isNotEmpty(orgTreeRootCache)) {
            TreeNode rootOrgNode = SerializationUtils.fromJsonString(orgTreeRootCache, TreeNode.class);
            if (rootOrgNode != null) {
                rootOrgNode.setCheckable(true);
                List<TreeNode> childNodeNeedChecked = new ArrayList<>(1000);
                List<String> childrenNodes2HandleId = new ArrayList<>(10);
                // 勾选根节点以及根节点下所有子节点，不重复勾选
                synchronizeSubOrg(rootOrgNode, orgTreeLeftNodeIds, childNodeNeedChecked, childrenNodes2HandleId, true);
                // Only nodes present in the cached tree are checked in the view; the rest wait for
                // the lazy loader.
                tv.checkNodes(childNodeNeedChecked);
                getPageCache().put(treeNodesCheckedCacheKey, SerializationUtils.toJsonString(orgTreeLeftNodeIds));
                getPageCache().put(treeNodeCacheKey, SerializationUtils.toJsonString(rootOrgNode));
            }
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        // Loads a unit's children when it is expanded. The left tree reads the parent group's
        // units, or the whole view when "11_super" is set; the right tree reads the group's own
        // units.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupIdStr = (String)customParams.get("adminGroupId");
        String adminGroupParentIdStr = (String)customParams.get("adminGroupParentId");
        // The parent id string compared here is handled as "0", the id that lists the whole view.
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupParentIdStr)) {// 预置超级行政组织ID
            adminGroupParentIdStr = "0";
        }
        Long adminGroupId = Long.parseLong(adminGroupIdStr);
        TreeView tv = (TreeView)e.getSource();
        String nodeId = (String)e.getNodeId();
        switch (tv.getKey()) {
            case "orgtree":// 左侧业务单元树
                // Candidate units come from the parent group, so the parent id replaces the group
                // id.
                adminGroupId = Long.parseLong(adminGroupParentIdStr);// 业务树只返回父节点的
                String topBizTree = getPageCache().get("11_super");
                if (StringUtils.isNotEmpty(topBizTree)) {
                    commonQueryTreeNodeChildren(tv, nodeId, "11", 0L,
                        "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
                } else {
                    commonQueryTreeNodeChildren(tv, nodeId, "11", adminGroupId,
                        "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
                }
                break;
            case "selectedorgtree":// 右侧业务单元树
                commonQueryTreeNodeChildren(tv, nodeId, "11", adminGroupId,
                    "orgTreeRightRoot", false, "orgTreeRightNodeIds");
                break;
            default:
                break;
        }
    }

    private void commonQueryTreeNodeChildren(TreeView tv, String nodeId, String orgViewType, Long adminGroupId,
        String treeRootCache, boolean isLeftTree, String treeNodeIdCheckedCache) {
        // Adds the direct children of the expanded unit to the tree and to the cached root,
        // checking those whose ids are in the checked set. Children are found by scanning the
        // sorted list for entries under the clicked unit's long number that are not under a child
        // already added.
        String orgDataCacheKey = null;
        String errorMsgNotInView = null;
        String errorMsgNotInView2 = null;
        boolean isBizTree = false;
        if (orgViewType.equals("11")) {
            orgDataCacheKey = adminGroupId + "_current_BizDatas";
            errorMsgNotInView = ResManager.loadKDString("该业务单元不在视图中。", "AdminGroupPermEdit_26", "hrmp-hrcs-formplugin", new Object[0]);
            errorMsgNotInView2 = ResManager.loadKDString("部分业务单元不在视图中。", "AdminGroupPermEdit_27", "hrmp-hrcs-formplugin", new Object[0]);
            isBizTree = true;
        }
        String orgDataStr = getPageCache().get(orgDataCacheKey);
        List<String> orgData;
        // 业务单元：0id_split_1name_split_2longNumber_split_3是否法人
        if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
            // An empty or "[]" cache triggers a fresh query for the group.
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            // 重新查询数据
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, isLeftTree);
        }
        // 获取被点击节点的数据
        Map<String, Object> checkedNodeLongInfo = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
        String checkedNodeLongNumber = (String)checkedNodeLongInfo.get("number");
        // A unit the view cannot resolve loads no children.
        if (checkedNodeLongNumber == null) {
            return;
        }
        // 长编码中的'!'替换为空格
        checkedNodeLongNumber = checkedNodeLongNumber.replace('!', ' ');

        TreeNode treeRootNodeCache =
            SerializationUtils.fromJsonString(getPageCache().get(treeRootCache), TreeNode.class);
        // The cached parent node receives the loaded children below, so later checks and
        // select-all can reach them.
        TreeNode parentTreeNode = treeRootNodeCache.getTreeNode(nodeId, 100);

        // 遍历
        int size = orgData.size();
        int i = 0;
        List<TreeNode> nodes = new ArrayList<>(10);
        // Starts as "_" so the first match is never taken for a grandchild.
        String lastLongNumber = "_";
        for (String data : orgData) {
            String[] orgDataArr = data.split("_split_");
            String orgName = orgDataArr[1];
            if (orgDataArr.length < 5) {
                i++;
                continue;
            }
            String orgLongNumber = orgDataArr[2];
            // A missing name or long number shows the not-in-view tip and the entry is skipped.
            if (null == orgLongNumber || orgName == null) {
                this.getView().showTipNotification(errorMsgNotInView2, 7000);
                i++;
                continue;
            }
            // Only entries strictly under the clicked unit pass. Example: clicked "01" with "01",
            // "01 02", "01 02 05", "01 03" adds "01 02" and "01 03", skipping "01 02 05" as a
            // grandchild.
            if (orgLongNumber.equals(checkedNodeLongNumber) || !orgLongNumber.startsWith(checkedNodeLongNumber + " ")) {
                i++;
                continue;
            }
            if (orgLongNumber.startsWith(lastLongNumber + " ") || orgLongNumber.equals(lastLongNumber)) {
                // 不是直接下级，忽略相应节点
                i++;
                continue;
            }
            // 拼树
            TreeNode node = new TreeNode();
            node.setParentid(nodeId);
            // 判断有无子节点，若一个节点没有子节点，则不需要添加children，则在页面上也不出现收缩的小符号，若有则添加
            if (i + 1 < size) {
                // The next sorted entry decides whether the new node gets an expand arrow.
                String nextOrg = orgData.get(i + 1);
                String[] orgDataArrNext = nextOrg.split("_split_");
                if (orgDataArrNext.length < 5) {// 忽略非法数据
                    i++;
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (nextLongNumber.startsWith(orgLongNumber + " ")) {// 判断下一个元素是不是它的直接下级
                    node.setChildren(new ArrayList<>());
                }
            }
            node.setId(orgDataArr[0]);
            node.setText(orgDataArr[1]);
            node.setLongNumber(orgDataArr[2]);
            if (isBizTree && Boolean.parseBoolean(orgDataArr[3])) {
                node.setIcon("kdfont kdfont-faren");
            }
            nodes.add(node);
            lastLongNumber = orgLongNumber;
            i++;
        }

        // 添加子节点到树
        tv.addNodes(nodes);
        String treeNodeIdCheckedJson = getPageCache().get(treeNodeIdCheckedCache);
        Set<String> ids = new HashSet<>(1000);
        if (StringUtils.isNotEmpty(treeNodeIdCheckedJson)) {
            ids = SerializationUtils.fromJsonString(treeNodeIdCheckedJson, Set.class);
        }
        // 批量获取需要勾选的节点
        List<TreeNode> needCheckChildren = new ArrayList<>(10);
        // Children whose ids were checked earlier, for example by select-all, come up checked.
        for (TreeNode node : nodes) {
            if (ids.contains(node.getId())) {
                node.setCheckable(true);
                needCheckChildren.add(node);
            }
        }
        tv.checkNodes(needCheckChildren);

        // The cache is only rewritten when something was loaded.
        if (!CollectionUtils.isEmpty(nodes)) {
            if (parentTreeNode.getChildren() == null) {
                parentTreeNode.setChildren(new ArrayList<>(10));
            }
            parentTreeNode.getChildren().addAll(nodes);
            getPageCache().put(treeRootCache, SerializationUtils.toJsonString(treeRootNodeCache));
        }

    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        // For the function-type range field the picker receives the row's function type, and below
        // level 3 nothing else changes.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        long level = (Long) this.getModel().getValue("level");
        if (HRStringUtils.equals(name,"bucarange")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            int row = beforeF7SelectEvent.getRow();
            String buType = dataEntity.getDynamicObjectCollection("buentry").
                get(row).getString("butype.id");
            // Deeper than level 3, the choice is limited to the parent group's range for the same
            // type when the parent has one.
            if(level>3){
                long adminGroupParentId = dataEntity.getLong("parentgroupid.id");
                Map<String, List<Object>> parentBuData = queryBuRange(adminGroupParentId);
                // Read through queryBuRange, which caches the parent's ranges under the parent's
                // own key.
                List<Object> buRange = parentBuData.get(buType);
                if(buRange != null){
                    QFilter idFilter = new QFilter("id", "in", buRange);
                    listShowParameter.getListFilterParameter().setFilter(idFilter);
                }
            }
            listShowParameter.setCustomParam("orgFuncId", buType);
        }
        LOGGER.info("AdminGroupPermEdit orgrange beforeF7Select formShowParameter customParam:{}",
            listShowParameter.getCustomParams());
    }

    private List<Long> queryDataRange(HRBaseServiceHelper serviceHelper, long adminGroupId) {
        // Returns the admin-org ids stored for one group through the given helper.
        QFilter filter = new QFilter("admingroup.id","=", adminGroupId);
        DynamicObject[] adminOrgs = serviceHelper.query("adminorg", new QFilter[]{filter});
        return Arrays.stream(adminOrgs).map(it->{return it.getLong("adminorg.id");})
            .collect(Collectors.toList());
    }

    private void initBizUnitMap() {
        // Loads the org name and pattern type maps once per page and keeps them as big objects;
        // queryOrgLongNumberByAdminGroupId needs both.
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
        // The system tab needs nothing here; afterCreateNewData built it.
        String tabKey = tabSelectEvent.getTabKey();
        if ("tabpage_sys".equals(tabKey)) {
            return;
        }
        // 当前管理员组信息
        String currentGroupInfo = getPageCache().get("current_group_info");
        // Reads the "id_parentId_level" string stored by afterCreateNewData.
        String[] info = currentGroupInfo.split("_");
        Long adminGroupId = Long.parseLong(info[0]);
        Long adminGroupParentId = Long.parseLong(info[1]);
        Long level = Long.parseLong(info[2]);
        // 业务单元
        if ("tabpage_bizunit".equals(tabKey)) {
            // The business-unit tab builds both trees on first selection only.
            String treeLoaded = getPageCache().get("tree_bizunit_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            // The name maps must be ready before the unit queries build labels.
            initBizUnitMap();
            // 业务单元配置
            initUnitTree("11", adminGroupParentId, level);
            buildSelectedOrgTree(adminGroupId, "11", level);
            getPageCache().put("tree_bizunit_loaded", "true");
        } else if ("tabpage_app".equals(tabKey)) {
            // loadAppTab carries its own loaded flag.
            loadAppTab(adminGroupParentId, adminGroupId, level);
        } else if("tabpage_adminorg".equals(tabKey)) {
            // The data-range tab is already drawn when afterCreateNewData ran, so this branch only
            // draws it if that flag is missing.
            String tabOrgLoaded = getPageCache().get("tabOrgLoaded");
            if(StringUtils.isNotEmpty(tabOrgLoaded)){
                return;
            }
            initDataAuthRange(adminGroupParentId,adminGroupId,level);
            getPageCache().put("tabOrgLoaded", "true");
        }
    }

    private void loadAppTab(Long adminGroupParentId, Long adminGroupId, Long level) {
        // Builds the candidate app tree before the assigned one, since the assigned tree takes its
        // names from the map the first one fills.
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
        // Each watched field sets dataChanged so closing asks for confirmation; range edits also
        // set the flags save() tests.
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
            getPageCache().put("dataChanged", "true");
        }else if(HRStringUtils.equals("orgname",name)){
            // 数据授权范围
            String newValue = (String)evt.getChangeSet()[0].getNewValue();
            // Clearing the org names clears the current row's id range too, so the two stay in
            // step.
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
        // Saves in two new transactions. The first writes base info, system permissions and apps;
        // the second writes org ranges, business units and function-type ranges, then logs
        // success, clears pending state and marks the page as editing. Each part rolls back only
        // itself on an exception, so a failure in the second leaves the first committed.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long adminGroupId =  dataEntity.getLong("usergroup");
        long level =  dataEntity.getLong("level");
        String number = dataEntity.getString("number");
        // The long number is the parent's plus "." plus this number, or the number alone without a
        // parent.
        DynamicObject parentGroup = dataEntity.getDynamicObject("parentgroupid");
        // The group's long number is its parent's long number plus its own number, or its own
        // number when it has no parent. For example,
        // parent "01.02" and number "05" give "01.02.05". The filter below then loads this
        // group and every group whose long number starts with it and a ".".
        String longNumber = parentGroup == null ? number : parentGroup.getString("longnumber") + "." + number;
        // The ids are loaded before saveBaseInfo runs; the list is passed to every saver as the
        // scope for deletes and pruning.
        DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id",
            new QFilter[]{new QFilter("longnumber", "=", longNumber).or("longnumber", "like", longNumber + ".%")});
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
                // Each area is written only when its change flag is set.
                if (StringUtils.isNotEmpty(sys_change)) {
                    saveSysPerm(adminGroupId, adminGroupIds);
                    // Removing the cached root makes initSysRightTree reload from the database,
                    // re-seeding Origin_SysData and Current_SysData.
                    pageCache.remove("sysTreeRightRoot");
                    initSysRightTree(adminGroupId, level);
                    // The group's users are notified after a change of system permissions.
                    notifyAdmin(adminGroupId);
                }
                // 应用授权
                String app_change = pageCache.get("app_change");
                if(StringUtils.isNotEmpty(app_change)){
                    saveApp(adminGroupId, adminGroupIds);
                    // Removing Current_AppData makes buildSelectedAppTree reload the stored apps
                    // and re-seed Origin_AppData.
                    pageCache.remove("Current_AppData");
                    buildSelectedAppTree(adminGroupId, level);
                }
            }catch (Exception e){
                writeOpLog(false);
                logger.error("管理员权限配置保存失败"+","+e.getMessage(),e);
                // Rolls back the first transaction only; a tip and a failed log are shown, and
                // false is returned.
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
                    // Org ranges are only written above level 2; org_change is cleared after
                    // writing.
                    if (level > 2) {
                        saveOrg(adminGroupId, adminGroupIds);
                        pageCache.remove("org_change");
                    }
                }
                // 业务单元树
                String biz_change = pageCache.get("biz_change");
                if(StringUtils.isNotEmpty(biz_change)){
                    saveUnit("11", adminGroupId, adminGroupIds);
                    // The cached root and current list are removed so the redraw queries again,
                    // which also rewrites the origin list saveUnit compares against.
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
                // Clears change flags, add/delete sets and the shared permission caches.
                removeCache();
                IPageCache cache = this.getView().getPageCache();
                // Later saves of a just-created group take the update path and the edit checks.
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
        // Collects the users assigned to the group and notifies them.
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
        // Checks the name, then the required scopes and the org entry; new groups get the strict
        // checks, existing ones the change-aware ones.
        IPageCache pageCache = getPageCache();
        // 校验名称
        String name = dataEntity.getString("name");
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
        // A new record must pass every check, and the org entry (level 3 and deeper) is always checked. When editing,
        // the org entry is checked strictly only after its tab has been opened.
        if(status.equals(OperationStatus.ADDNEW)){
            return checkNull(dataEntity,pageCache) && checkOrgEntry(true);
        }else{
            String tabOrgLoaded = pageCache.get("tabOrgLoaded");
            return checkNullForEdit(dataEntity,pageCache) && checkOrgEntry(!HRStringUtils.isEmpty(tabOrgLoaded));
        }
    }

    private boolean checkNull(DynamicObject dataEntity,IPageCache pageCache) {
        // Strict checks for a new group: system permissions, apps and the archive scope must be
        // non-empty, and every assigned function type needs a range. All failures are joined into
        // one tip.
        List<String> tipList = Lists.newArrayListWithExpectedSize(16);
        String adminGroupPermStr = pageCache.get("Current_SysData");
        // 系统服务管辖范围判空
        if(StringUtils.isEmpty(adminGroupPermStr) ||
            CollectionUtils.isEmpty((Set<String>)SerializationUtils.fromJsonString(adminGroupPermStr,Set.class))){
            tipList.add(ResManager.loadKDString("【系统服务管辖范围】，", "AdminGroupPermEdit_7", "hrmp-hrcs-formplugin", new Object[0]));
        }
        String appDataStr = pageCache.get("Current_AppData");
        if(StringUtils.isEmpty(appDataStr) || CollectionUtils.isEmpty((Set<String>)SerializationUtils.fromJsonString(appDataStr,Set.class))){
            tipList.add(ResManager.loadKDString("【应用授权范围】，", "AdminGroupPermEdit_8", "hrmp-hrcs-formplugin", new Object[0]));
        }
        // The archive scope counts as set when the cached assigned business-unit tree has at least
        // one top-level unit, so a new group must have its business-unit tab built.
        String permRootNodeStr = pageCache.get("orgTreeRightRoot");
        if (StringUtils.isNotEmpty(permRootNodeStr)) {
            TreeNode rootNode = SerializationUtils.fromJsonString(permRootNodeStr, TreeNode.class);
            List<TreeNode> children = rootNode.getChildren();
            if (children == null || children.size() <= 0) {
                tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
            }
        } else {
            tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
        }
        if (tipList.size() > 0) {
            tipList.add(ResManager.loadKDString("存在未分配数据，请完善。", "AdminGroupPermEdit_12",
                    "hrmp-hrcs-formplugin", new Object[0]));
        }
        // 校验数据授权范围主分类为必录
        boolean masterEmpty = checkBuEntryEmpty(dataEntity);
        // Added after the "unassigned" ending so this message follows it.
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
        // Change-aware checks for an existing group: system permissions are checked only if
        // edited; apps and the archive scope are read from the database when their tab was never
        // built and from the page cache otherwise.
        List<String> tipList = Lists.newArrayListWithExpectedSize(16);
        // 系统服务管辖范围
        String sys_change = pageCache.get("sys_change");
        boolean sysChanged = StringUtils.isNotEmpty(sys_change);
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
        // An unbuilt app tab leaves the stored apps untouched, so the database answers.
        String appLoaded = pageCache.get("tree_app_loaded");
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
        // An unbuilt business-unit tab means the stored archive rows decide.
        if (HRStringUtils.isEmpty(treeLoaded)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfile");
            DynamicObject[] ids = serviceHelper.query("id", new QFilter[]{new QFilter("admingroup.id", "=", adminGroupId)});
            if (ids.length <= 0) {
                tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
            }
        } else {
            String permRootNodeStr = pageCache.get("orgTreeRightRoot");
            if (StringUtils.isNotEmpty(permRootNodeStr)) {
                TreeNode rootNode = SerializationUtils.fromJsonString(permRootNodeStr, TreeNode.class);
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
    /**
     * 判断已分配的事务组中是否存在范围为空的行
     */
    private boolean checkBuEntryEmpty(DynamicObject dataEntity) {
        // True when a row whose function type is covered by the assigned apps has no range; other
        // rows may stay empty.
        String allAssignedHRBuCaStr = getPageCache().get("allAssignedHRBuCa");
        List<String> allAssignedHRBuCa = SerializationUtils.fromJsonString(allAssignedHRBuCaStr, List.class);
        DynamicObjectCollection buColl = dataEntity.getDynamicObjectCollection("buentry");
        return buColl.stream().filter(it -> allAssignedHRBuCa.contains(it.getString("butype.id")))
                .anyMatch(it -> org.apache.commons.collections.CollectionUtils.isEmpty(it.getDynamicObjectCollection("bucarange")));
    }

    /**
     * 判断是否配置了业务应用
     */
    private boolean hasAppPerm(long adminGroupId) {
        // True when the group has at least one stored app.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroupapp");
        QFilter filter = new QFilter("usergroup.id", "=", adminGroupId);
        return serviceHelper.query("id", new QFilter[]{filter}).length > 0;
    }

    /**
     * 获取表单状态
     */
    private OperationStatus getPageStatus() {
        // "EDIT" written after a successful save wins over the status the form was opened with.
        String pageStatus = getView().getPageCache().get("PAGE_STATUS");
        if (HRStringUtils.equals(pageStatus, "EDIT")) {
            return OperationStatus.EDIT;
        }
        return getView().getFormShowParameter().getStatus();
    }

    /**
     * 保存基础信息
     *
     * @param adminGroupId 当前管理员组ID
     * @param number       组编码
     * @param level        级别
     * @param longNumber   组长编码
     * @return 保存是否成功
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean saveBaseInfo(long adminGroupId, String number, long level, String longNumber) {
        // Creates the group record for a new group or updates name and description of an existing
        // one. A new record copies scheme and type from the parent group and sets fixed domain,
        // enable and status values through the "save" operation; an operation failure shows its
        // message and returns false.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
        DynamicObject dataEntity = getModel().getDataEntity();
        String name = dataEntity.getString("name");
        String description = dataEntity.getString("description");
        DynamicObject adminParentGroup = dataEntity.getDynamicObject("parentgroupid");

        OperationStatus status = getPageStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();// 保存人员管理范围基础信息

            // The new group's scheme and type come from its parent.
            long adminScheme = adminParentGroup.getLong("adminscheme.id");// 方案ID
            long adminType = adminParentGroup.getLong("admintype.id");// 类别ID

            dynamicObject.set("id", Long.valueOf(adminGroupId));// id
            dynamicObject.set("description", description);// 描述
            dynamicObject.set("number", number);// 人员管理组编码
            dynamicObject.set("longnumber", longNumber);// 人员管理组长编码
            dynamicObject.set("name", name);// 人员管理组名称
            dynamicObject.set("fullname", name);// 人员管理组长名称，为默认给出当前名称
            dynamicObject.set("level", Long.valueOf(level));// 级别
            dynamicObject.set("parent", adminParentGroup);// 父级人员管理组
            dynamicObject.set("adminscheme", Long.valueOf(adminScheme));// 人员管理方案
            dynamicObject.set("admintype", Long.valueOf(adminType));// 人员管理类型
            dynamicObject.set("isdomain", Integer.valueOf(1));// 是否为域人员管理范围
            dynamicObject.set("domain", Long.valueOf(1386267129346523136L));// 所属域
            dynamicObject.set("enable", "1");// 是否有效
            dynamicObject.set("status", "C");// 状态

            // 保存人员管理范围基础信息
            OperationResult opResult = OperationServiceHelper.executeOperate("save", "perm_admingroup", new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (!opResult.isSuccess()) {
                getView().showErrorNotification(opResult.getMessage());
                return false;
            }
        } else {
            // Only name and description change for an existing group.
            DynamicObject dynamicObject = serviceHelper.loadDynamicObject(new QFilter("id", "=", Long.valueOf(adminGroupId)));

            dynamicObject.set("name", name);
            dynamicObject.set("description", description);

            serviceHelper.updateOne(dynamicObject);// 保存人员管理范围基础信息
        }
        return true;
    }

    /**
     * 保存事务组
     *
     * @param adminGroupId  当前主体的管理员id
     * @param adminGroupIds 当前能够操作的管理员范围
     */
    @ExcludeFromJacocoGeneratedReport
    private void saveBuRange(long adminGroupId, List<Long> adminGroupIds) {
        // Writes the function-type ranges as a diff against the cached baseline. Types that lost
        // all orgs are deleted for the group and every group in the list; types whose org list
        // changed are rewritten for this group and their removed orgs recorded; new types are
        // inserted. Removed orgs are then stripped from the same types in every listed group.
        String buRangeStr = getPageCache().get("orignBuData" + adminGroupId);
        Map<String, List<Object>> originBuData;
        if (buRangeStr != null) {
            originBuData = SerializationUtils.fromJsonString(buRangeStr, Map.class);
        } else {
            originBuData = new HashMap<>(16);
        }

        // A copy, so removing new types from it leaves the baseline map intact.
        Set<String> originBuTypes = new HashSet<>(originBuData.keySet());// 型态深拷贝一份
        DynamicObjectCollection buEntry = getModel().getDataEntity(true).getDynamicObjectCollection("buentry");
        Map<String, List<Object>> newBuData = new HashMap<>(buEntry.size());

        // 转一下数据结构，key型态，value为选中的id
        for (DynamicObject row : buEntry) {
            String buType = row.getString("butype.id");
            if (buType == null) {
                continue;
            }
            // Each range row holds its org in fbasedataid; rows whose range is empty are skipped
            // and so count as removed.
            List<Object> buRange = row.getDynamicObjectCollection("bucarange").stream().map(it -> it.getDynamicObject("fbasedataid").get("id")).collect(Collectors.toList());
            if (org.apache.commons.collections.CollectionUtils.isEmpty(buRange)) {
                continue;
            }

            newBuData.put(buType, buRange);
        }

        // 求出删除的部分
        Set<String> newBuTypes = newBuData.keySet();
        // What remains are the types present in the baseline but not in the rows.
        originBuTypes.removeAll(newBuTypes);
        // 删除业务单元范围
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        // Deleted for the whole group list, so descendants lose those types too.
        if (originBuTypes.size() > 0) {
            Set<Long> ids = originBuTypes.stream().map(it -> Long.valueOf(it)).collect(Collectors.toSet());
            serviceHelper.deleteByFilter(new QFilter[]{
                    new QFilter("admingroup", "in", adminGroupIds)
                            .and("bucafunc.id", "in", ids)
            });
        }


        // 求出新增的部分
        Map<String, List<Long>> toBeDeletedBuRange = new HashMap<>(16);
        List<DynamicObject> updateList = new ArrayList<>(newBuData.size());
        List<DynamicObject> addList = new ArrayList<>(newBuData.size());
        // 直接更新行数据即可
        for (Map.Entry<String, List<Object>> entry : newBuData.entrySet()) {
            String buType = entry.getKey();
            List<Long> buRange = entry.getValue().stream().map(it -> Long.valueOf(String.valueOf(it))).collect(Collectors.toList());
            List<Object> originBu = originBuData.get(buType);
            // 已有的事务类型
            if (originBu != null) {
                // The list comparison is order-sensitive: the same orgs in a different order count
                // as a change and rewrite the record.
                List<Long> originBuRange = originBuData.get(buType).stream().map(it -> Long.valueOf(String.valueOf(it))).collect(Collectors.toList());
                // 更改了值的就需要更新
                if (!originBuRange.equals(buRange)) {

                    // 求出删除的部分
                    originBuRange.removeAll(buRange);
                    // Example: baseline [1, 2, 3] and new [1, 3] record org 2 for removal from the
                    // listed groups.
                    if (originBuRange.size() > 0) {
                        toBeDeletedBuRange.put(buType, originBuRange);
                    }

                    // 加入到待更新集合
                    DynamicObject dynamicObject = serviceHelper.queryOne("id,bucafunc,entryentity.org", new QFilter("admingroup", "=", Long.valueOf(adminGroupId)).and("bucafunc", "=", Long.valueOf(buType)));
                    DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
                    // The record's entry rows are replaced by the new range.
                    collection.clear();// 清理原数据
                    for (Object orgId : buRange) {
                        DynamicObject row = collection.addNew();
                        row.set("org", orgId);
                    }
                    dynamicObject.set("entryentity", (collection));
                    updateList.add(dynamicObject);

                }
            } else {
                // 添加到新增集合
                DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
                dynamicObject.set("admingroup", Long.valueOf(adminGroupId));// 管理员组
                dynamicObject.set("bucafunc", Long.valueOf(buType));// 事务组
                DynamicObjectCollection collection = serviceHelper.generateEmptyEntryCollection(dynamicObject, "entryentity");// 行集合
                for (Object orgId : buRange) {
                    DynamicObject row = collection.addNew();
                    row.set("org", orgId);// 行明细
                }
                dynamicObject.set("entryentity", (collection));
                addList.add(dynamicObject);
            }
        }

        serviceHelper.save(updateList.toArray(new DynamicObject[0]));
        serviceHelper.save((addList.toArray(new DynamicObject[0])));
        // The new rows become the baseline for the next save.
        getPageCache().put("orignBuData" + adminGroupId, SerializationUtils.toJsonString(newBuData));

        deleteBuExcessData(adminGroupIds, toBeDeletedBuRange, serviceHelper);
    }

    @ExcludeFromJacocoGeneratedReport
    private void deleteBuExcessData(List<Long> adminGroupIds, Map<String, List<Long>> toBeDeletedBuRange, HRBaseServiceHelper serviceHelper) {
        // For each listed group's record of a changed type, drops the entry rows whose org is in
        // that type's removed list, then saves every record fetched.
        Set<Long> buIds = toBeDeletedBuRange.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
        QFilter filter = new QFilter("admingroup.id", "in", adminGroupIds).and("bucafunc.id", "in", buIds);
        DynamicObject[] excessData = serviceHelper.query("id,bucafunc,entryentity.org", new QFilter[]{filter});
        for (DynamicObject excessDatum : excessData) {
            String buId = excessDatum.getString("bucafunc.id");
            List<Long> deleteRange = toBeDeletedBuRange.get(buId);
            DynamicObjectCollection collection = excessDatum.getDynamicObjectCollection("entryentity");
            List<DynamicObject> toDeleteRow = new ArrayList<>(16);
            for (DynamicObject dynamicObject : collection) {
                Object orgIdStr = dynamicObject.get("org.id");
                if (null == orgIdStr) {
                    continue;
                }
                long orgId = Long.parseLong(String.valueOf(orgIdStr));
                // Ids are compared as Long values after parsing, matching the Long list built by
                // saveBuRange.
                if (deleteRange.contains(orgId)) {
                    toDeleteRow.add(dynamicObject);
                }
            }
            collection.removeAll(toDeleteRow);
        }
        serviceHelper.save(excessData);
    }

    /**
     * 保存管控范围
     */
    @ExcludeFromJacocoGeneratedReport
    private void saveOrg(long adminGroupId, List<Long> adminGroupIds) {

        // Writes org ranges as a diff against the database, per structure: pairs new in the rows
        // are inserted, stored pairs no longer present are deleted. When anything was removed,
        // descendant groups lose every org that is not one of the kept orgs or under one of them
        // in the same structure.
        String originOrgRangeStr = getPageCache().get("orignAdminOrgIds");
        // 没有修改组织范围，则忽略
        if (!Boolean.TRUE.toString().equals(originOrgRangeStr)) {
            return;
        }

        // The stored ranges; structOrgToIdMap keeps each "structId#orgId" pair's record id for
        // deletion.
        DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupId);
        Map<Long, List<Long>> orgGroupInDb = Maps.newHashMapWithExpectedSize(16);
        Map<String, Long> structOrgToIdMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long structId = dynamicObject.getLong("struct.id");
            long adminOrgId = dynamicObject.getLong("adminorg.id");
            List<Long> orgIdList = orgGroupInDb.getOrDefault(structId, Lists.newArrayListWithExpectedSize(16));
            orgIdList.add(adminOrgId);
            orgGroupInDb.put(structId, orgIdList);
            structOrgToIdMap.put(structId + "#" + adminOrgId, dynamicObject.getLong("id"));
        }

        // 构建的行集合
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("orgentry");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingrouporg");
        DynamicObjectCollection addDynCol = new DynamicObjectCollection();
        Map<Long, List<Long>> targetOrgIdsGroup = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : collection) {
            String orgRangeStr = dynamicObject.getString("orgrange");
            // Rows without a range contribute nothing, so all their stored orgs count as removed.
            if (HRStringUtils.isBlank(orgRangeStr)) {
                continue;
            }
            // orgrange is ";"-separated; String.split drops the trailing empty part the picker
            // callback leaves.
            String[] orgRange = orgRangeStr.split(";");// 以分号分隔的组织id
            long structId = dynamicObject.getLong("struct.id");// 结构id

            List<Long> orgIdList = orgGroupInDb.get(structId);
            for (String object : orgRange) {
                long orgId = Long.parseLong(object);

                List<Long> targetOrgIds = targetOrgIdsGroup.getOrDefault(structId, Lists.newArrayListWithExpectedSize(16));
                targetOrgIds.add(orgId);
                targetOrgIdsGroup.put(structId, targetOrgIds);
                // Only pairs not already stored are inserted.
                if (orgIdList == null || !orgIdList.contains(orgId)) {
                    DynamicObject newOrg = serviceHelper.generateEmptyDynamicObject();
                    newOrg.set("admingroup", Long.valueOf(adminGroupId));
                    newOrg.set("struct", Long.valueOf(structId));// 结构
                    newOrg.set("adminorg", Long.valueOf(orgId));// 组织
                    addDynCol.add(newOrg);
                }
            }
        }
        serviceHelper.save(addDynCol);

        Set<Long> selfToDeleteIds = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<Long, List<Long>> entry : orgGroupInDb.entrySet()) {
            Long structId = entry.getKey();
            List<Long> originIdList = entry.getValue();
            if (originIdList == null) {
                originIdList = Lists.newArrayListWithExpectedSize(0);
            }
            List<Long> targetOrgIds = targetOrgIdsGroup.getOrDefault(structId, Lists.newArrayListWithExpectedSize(0));
            // Stored orgs missing from the new list, per structure.
            List<Long> toDeleteOrgIds = ListUtils.subtract(originIdList, targetOrgIds);
            for (Long toDeleteOrgId : toDeleteOrgIds) {
                selfToDeleteIds.add(structOrgToIdMap.get(structId + "#" + toDeleteOrgId));
            }
        }

        // Descendant pruning only runs when this group lost at least one org.
        if (selfToDeleteIds.size() > 0) {
            // Every listed group except this one.
            List<Long> subGroupIds = Lists.newArrayList(adminGroupIds);
            subGroupIds.remove(Long.valueOf(adminGroupId));
            DynamicObjectCollection subAdminGroupOrgDynaColl = serviceHelper.queryOriginalCollection("id,struct.id,adminorg.id", new QFilter[]{
                    new QFilter("admingroup", "in", subGroupIds)
            });
            Map<Long, List<Long>> toGetLongNumberStrut = Maps.newHashMapWithExpectedSize(16);
            // Long numbers are fetched for this group's stored orgs and the descendants' orgs
            // together.
            toGetLongNumberStrut.putAll(orgGroupInDb);
            for (DynamicObject dyna : subAdminGroupOrgDynaColl) {
                List<Long> orgIds = toGetLongNumberStrut.getOrDefault(dyna.getLong("struct.id"), Lists.newArrayListWithExpectedSize(dynamicObjects.length));
                orgIds.add(dyna.getLong("adminorg.id"));
                toGetLongNumberStrut.put(dyna.getLong("struct.id"), orgIds);
            }
            Map<String, String> longNumberMap = HRAdminOrgServiceHelper.queryCurStructLongNumberByStructAndOrgIds(toGetLongNumberStrut);
            List<Long> subToDeleteIds = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject dyna : subAdminGroupOrgDynaColl) {
                long structId = dyna.getLong("struct.id");
                long orgId = dyna.getLong("adminorg.id");
                String longNumber = longNumberMap.get(structId + "#" + orgId);

                List<Long> targetOrgIds = targetOrgIdsGroup.getOrDefault(structId, Lists.newArrayListWithExpectedSize(0));
                Set<String> longNumberSet = targetOrgIds.stream().map(targetOrgId -> longNumberMap.get(structId + "#" + targetOrgId)).collect(Collectors.toSet());
                // Example: with kept org "01!02", a descendant's "01!02!07" stays and "01!03" is
                // deleted.
                if (!isSubByLongNumber(longNumber, longNumberSet)) {
                    subToDeleteIds.add(dyna.getLong("id"));
                }
            }

            // Own removed rows and descendants' out-of-scope rows are deleted together.
            Set<Long> toDeleteIds = Sets.newHashSet(selfToDeleteIds);
            toDeleteIds.addAll(subToDeleteIds);
            QFilter toDeleteQfilter = new QFilter("id", "in", toDeleteIds);
            DeleteServiceHelper.delete("hrcs_admingrouporg", new QFilter[]{toDeleteQfilter});
        }
    }

    private boolean isSubByLongNumber(String longNumber, Set<String> targetLongNumberSet) {
        // True when longNumber equals a target or starts with a target followed by "!", using raw
        // '!' separators. An empty target set or empty number gives false.
        if (CollectionUtils.isEmpty(targetLongNumberSet) || HRStringUtils.isEmpty(longNumber)) {
            return false;
        }
        for (String targetLongNumber : targetLongNumberSet) {
            if (!HRStringUtils.equals(longNumber, targetLongNumber) && !longNumber.startsWith(targetLongNumber + "!")) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * 业务应用保存时要处理的事情：
     * 1.如果页面取消了某个应用，则数据库应移除该应用
     * 2.选中的应用，应判断之前是否赋有权限，若未赋予过权限，则新增
     *
     * @param adminGroupId  当前的操作组
     * @param adminGroupIds 当前能够操作的组
     */
    @ExcludeFromJacocoGeneratedReport
    private void saveApp(Long adminGroupId, List<Long> adminGroupIds) {
        // Deletes apply to every listed group, inserts only to this group and skip apps in
        // Origin_AppData. Descendant pruning runs only when something was in the add set and
        // descendants exist.
        IPageCache pageCache = getPageCache();
        String app_add_set = pageCache.get("app_add_ids");
        String app_del_set = pageCache.get("app_del_ids");
        String originAppDataStr = pageCache.get("Origin_AppData");
        Set<String> originApp;
        if (originAppDataStr != null) {
            originApp = SerializationUtils.fromJsonString(originAppDataStr, Set.class);
        } else {
            originApp = new HashSet<>(16);
        }


        if (StringUtils.isNotEmpty(app_del_set)) {
            Set<String> appFilter = new HashSet<>(16);
            Set<String> delApps = SerializationUtils.fromJsonString(app_del_set, Set.class);
            // Part 1 of each "cloudId|appId" key is the app id.
            for (String app : delApps) {
                String[] info = app.split("\\|");
                appFilter.add(info[1]);
            }
            if (appFilter.size() > 0) {
                // 删除应用
                DeleteServiceHelper.delete("perm_admingroupapp",
                        new QFilter[]{
                                new QFilter("usergroup", "in", adminGroupIds).and("app", "in", appFilter)
                        });// 不能超范围删除业务应用
            }
        }

        if (StringUtils.isNotEmpty(app_add_set)) {// 新增权限
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupapp");
            Set<String> addApps = SerializationUtils.fromJsonString(app_add_set, Set.class);
            // Apps already stored are not inserted again.
            addApps.removeAll(originApp);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String app : addApps) {
                String[] info = app.split("\\|");
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", adminGroupId);// 管理员组
                dynamicObject.set("app", info[1]);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
            // More than one id means the group has descendants.
            if (adminGroupIds.size() > 1) {
                // Rows of listed groups holding apps this group does not hold; those apps are
                // deleted for the listed groups.
                Map<String, Object> excessData = getExcessData(APP, adminGroupId, adminGroupIds);// 获取需要删除的业务应用+下级
                Set<Long> groupFilter = (Set<Long>) excessData.get("key_group");
                if (!CollectionUtils.isEmpty(groupFilter)) {
                    Set<Long> appFilter = (Set<Long>) excessData.get("key_bizapp");
                    DeleteServiceHelper.delete("perm_admingroupapp",
                            new QFilter[]{
                                    new QFilter("usergroup", "in", adminGroupIds).and("app", "in", appFilter)
                            });// 不能超范围删除业务应用
                }
            }
        }
    }

	@ExcludeFromJacocoGeneratedReport
	private void saveUnit(String viewType, Long adminGroupId, List<Long> subAdminGroups) {
		// Writes business-unit changes. Units in the delete set are removed from the group and its
		// descendants; units in the add set that were not in the origin list are inserted for this
		// group. When there are descendants, their units not held by this group are then deleted.
		int excessType = 0;
		String meta;
		String originDataKey;
		String addKey;
		String delKey;
		if ("11".equals(viewType)) {
			meta = "hrcs_admingroupfile";
			originDataKey = "_BizDatas";
			addKey = "biz_add_ids";
			delKey = "biz_del_ids";
			excessType = BIZ;
		} else {
			meta = "perm_admingrouporg";
			originDataKey = "_AdminOrgDatas";
			addKey = "admin_add_ids";
			delKey = "admin_del_ids";
			excessType = ADMIN;
		}

		IPageCache pageCache = this.getPageCache();
		String add_set = pageCache.get(addKey);
		String del_set = pageCache.get(delKey);
		// The origin list is the detail strings cached when the assigned tree was first built;
		// part 0 of each is the org id.
		Set<String> originData = SerializationUtils.fromJsonString(pageCache.get(adminGroupId + originDataKey), Set.class);
		Set<String> originOrg = originData.stream().map(x -> x.split("_split_")[0]).collect(Collectors.toSet());
		// 先处理删除
		Set<Long> orgFilter;
		if (StringUtils.isNotEmpty(del_set)) {
			orgFilter = new HashSet<>(16);
			Set<String> delOrgs = SerializationUtils.fromJsonString(del_set, Set.class);
			for (String orgId : delOrgs) {
				orgFilter.add(Long.parseLong(orgId));
			}
			if (orgFilter.size() > 0) {
				// Deleted for every group in the list.
				DeleteServiceHelper.delete(meta, new QFilter[]{new QFilter("admingroup", "in", subAdminGroups).and("org", "in", orgFilter)});
			}
		}

		// 处理新增
		if (StringUtils.isNotEmpty(add_set)) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(meta);
			Set<String> addOrgs = SerializationUtils.fromJsonString(add_set, Set.class);
			// Units already stored are not inserted again.
			addOrgs.removeAll(originOrg);
			List<DynamicObject> addList = new ArrayList<>(10);
			for (String orgId : addOrgs) {
				DynamicObject dynamicObject = new DynamicObject(dataEntityType);
				dynamicObject.set("admingroup", adminGroupId);
				dynamicObject.set("org", orgId);
				addList.add(dynamicObject);
			}

			if (addList.size() > 0) {
				SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
			}

			// 存在多个管理员组时，删除其他管理员组中多余的数据
			if (subAdminGroups.size() > 1) {
				// Finds descendant rows whose units this group does not hold.
				Map<String, Object> excessData = this.getExcessData(excessType, adminGroupId, subAdminGroups);
				Set<Long> groupFilter = (Set) excessData.get("key_group");
				if (!CollectionUtils.isEmpty(groupFilter)) {
					orgFilter = (Set) excessData.get("key_org");
					DeleteServiceHelper.delete(meta, new QFilter[]{new QFilter("admingroup", "in", groupFilter).and("org", "in", orgFilter)});
				}
			}
		}
	}

	// 查询多余数据
	private Map<String, Object> getExcessData(int dataType, Long adminGroupId, List<Long> subAdminGroups) {
		// Runs a query returning rows of the listed groups whose item (app, org or
		// app/entity/item) is not held by the edited group, and splits the columns into sets under
		// the KEY_ names. Example for apps: group G holds {a}, child C holds {a, b}; row (C, b)
		// yields key_group {C} and key_bizapp {b}. G's own rows always match themselves, so they
		// never appear.
		StringBuilder adminGroupIdsBf = new StringBuilder();
		for (Long subAdminGroup : subAdminGroups) {
			adminGroupIdsBf.append(subAdminGroup).append(',');
		}

		// Drops the trailing comma; callers only call with more than one id.
		adminGroupIdsBf.deleteCharAt(adminGroupIdsBf.length() - 1);
		String adminGroupIds = adminGroupIdsBf.toString();
		String table = "";
		String field1 = "";
		String field2 = "";
		switch (dataType) {
			case SYS:
				table = "t_perm_admingroupfunperm ";
				field1 = "t1.fusergroupid, t1.fappid, t1.fentitynum, t1.fpermitemid ";
				field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fentitynum = t1.fentitynum AND t2.fpermitemid = t1.fpermitemid AND t2.fusergroupid = ";
				break;
			case BIZ:
				table = "t_perm_admingroupbizunit ";
				field1 = "t1.fusergroupid, t1.forgid ";
				field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";
				break;
			case ADMIN:
				table = "t_perm_admingrouporg ";
				field1 = "t1.fusergroupid, t1.forgid ";
				field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";
				break;
			case APP:
				table = "t_perm_admingroupapp ";
				field1 = "t1.fusergroupid, t1.fappid ";
				field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fusergroupid =";
				break;
			default:
		}

		// The group ids and the edited id are numbers, concatenated into the statement.
		StringBuilder sql = (new StringBuilder()).append("SELECT ").append(field1).append("FROM ").append(table).append("t1 WHERE t1.fusergroupid IN (").append(adminGroupIds).append(") AND NOT EXISTS (SELECT 1 FROM ").append(table).append(field2).append(adminGroupId).append(")");
		Map<String, Object> result = (Map) DB.query(DBRoute.permission, sql.toString(), new ResultSetHandler<Map<String, Object>>() {
			public Map<String, Object> handle(ResultSet rs) throws Exception {
				Map<String, Object> result = new HashMap<>(16);
				Set sysAppFilter;
				switch (dataType) {
					case SYS:
						Set<Long> sysGroupFilter = new HashSet<>(16);
						result.put("key_group", sysGroupFilter);
						sysAppFilter = new HashSet<>(100);
						result.put("key_bizapp", sysAppFilter);
						Set<String> sysEntityFilter = new HashSet<>(100);
						result.put("key_entity", sysEntityFilter);
						Set<String> sysPermFilter = new HashSet<>(100);
						result.put("key_permitem", sysPermFilter);

						while (rs.next()) {
							sysGroupFilter.add(rs.getLong("fusergroupid"));
							sysAppFilter.add(rs.getString("fappid"));
							sysEntityFilter.add(rs.getString("fentitynum"));
							sysPermFilter.add(rs.getString("fpermitemid"));
						}
						break;
					case BIZ:
					case ADMIN:
						Set<Long> orgGroupFilter = new HashSet<>(16);
						result.put("key_group", orgGroupFilter);
						Set<Long> orgOrgFilter = new HashSet<>(100);
						result.put("key_org", orgOrgFilter);

						while (rs.next()) {
							orgGroupFilter.add(rs.getLong("fusergroupid"));
							orgOrgFilter.add(rs.getLong("forgid"));
						}
						break;
					case APP:
						Set<Long> appGroupFilter = new HashSet<>(16);
						result.put("key_group", appGroupFilter);
						sysAppFilter = new HashSet<>(100);
						result.put("key_bizapp", sysAppFilter);

						while (rs.next()) {
							appGroupFilter.add(rs.getLong("fusergroupid"));
							sysAppFilter.add(rs.getString("fappid"));
						}
						break;
					default:
						break;
				}

				return result;
			}
		});
		return result;
	}

	// 保存系统功能权限
	@ExcludeFromJacocoGeneratedReport
	private void saveSysPerm(Long adminGroupId, List<Long> adminGroupIds) {
		// Deletes queued items for this group and its descendants in batches; inserts added items
		// not in Origin_SysData for this group only. When there are descendants, their items this
		// group does not hold are then deleted.
		IPageCache pageCache = this.getPageCache();
		String sys_add_set = pageCache.get("sys_add_ids");
		String sys_del_set = pageCache.get("sys_del_ids");
		Set<String> originPerm = SerializationUtils.fromJsonString(pageCache.get("Origin_SysData"), Set.class);
		Set delPerms;
		QFilter adminGroupQfilter;
		QFilter multiPermItemQfilter;
		int count;
		int allCount;
		if (StringUtils.isNotEmpty(sys_del_set)) {
			delPerms = SerializationUtils.fromJsonString(sys_del_set, Set.class);
			adminGroupQfilter = new QFilter("usergroup", "in", adminGroupIds);
			multiPermItemQfilter = null;
			count = 0;
			allCount = 0;

			// Each key becomes an app, entity and item filter, ORed into the current batch.
			for (String delPerm : (Set<String>) delPerms) {
				String[] info = delPerm.split("\\|");
				QFilter permItemQfilter = new QFilter("app", "=", info[0]);
				permItemQfilter.and(new QFilter("entitynum", "=", info[1]));
				permItemQfilter.and(new QFilter("permitem", "=", info[2]));
				if (multiPermItemQfilter == null) {
					multiPermItemQfilter = permItemQfilter;
				} else {
					multiPermItemQfilter.or(permItemQfilter);
				}

				++count;
				++allCount;
				// A batch is sent at 500 items or at the last item. Example: 1200 items make three
				// deletes of 500, 500 and 200.
				if (count >= 500 || allCount == delPerms.size()) {
					DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{adminGroupQfilter, multiPermItemQfilter});
					multiPermItemQfilter = null;
					count = 0;
				}
			}
		}

		if (StringUtils.isNotEmpty(sys_add_set)) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupfunperm");
			delPerms = SerializationUtils.fromJsonString(sys_add_set, Set.class);
			// The variable is reused for the add set, minus items already stored.
			delPerms.removeAll(originPerm);
			List<DynamicObject> addList = new ArrayList<>(10);
			for (String delPerm : (Set<String>) delPerms) {
				String[] info = delPerm.split("\\|");
				DynamicObject dynamicObject = new DynamicObject(dataEntityType);
				dynamicObject.set("usergroup", adminGroupId);
				dynamicObject.set("app", info[0]);
				dynamicObject.set("entitynum", info[1]);
				dynamicObject.set("permitem", info[2]);
				addList.add(dynamicObject);
			}

			if (addList.size() > 0) {
				SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
			}

			if (adminGroupIds.size() > 1) {
				Map<String, Object> excessData = this.getExcessData(SYS, adminGroupId, adminGroupIds);
				Set<Long> groupFilter = (Set) excessData.get("key_group");
				if (!CollectionUtils.isEmpty(groupFilter)) {
					Set<String> appFilter = (Set) excessData.get("key_bizapp");
					Set<String> entityFilter = (Set) excessData.get("key_entity");
					Set<String> permItemFilter = (Set) excessData.get("key_permitem");
					// Every surplus group, app, entity and item set is applied together in one
					// delete.
					DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{(new QFilter("usergroup", "in", groupFilter)).and("app", "in", appFilter).and("entitynum", "in", entityFilter).and("permitem", "in", permItemFilter)});
				}
			}
		}

	}

	@ExcludeFromJacocoGeneratedReport
	private void removeCache() {
		// Clears the pending-change keys after a successful save and then the shared permission
		// caches.
		IPageCache pageCache = this.getView().getPageCache();
		List<String> keys = Arrays.asList("dataChanged",
				"sys_change",
				"sys_add_ids",
				"sys_del_ids",
				"biz_change",
				"biz_add_ids",
				"biz_del_ids",
				"admin_change",
				"admin_add_ids",
				"admin_del_ids",
				"app_change",
				"admin_add_ids",
				"app_del_ids",
				"bu_change",
				"org_change");
		pageCache.batchRemove(keys);
		HRPermCacheMgr.clearAllCache();
	}

	private void removeOriginDataCache(long adminGroupId) {
		// Cached baselines cleared on close: the parent org map, the org-entry flag and the
		// group's function-type baseline.
		IPageCache pageCache = this.getView().getPageCache();
		List<String> keys = Arrays.asList("parentOrgIds", "orignAdminOrgIds", "orignBuData" + adminGroupId);
		pageCache.batchRemove(keys);
	}

	private void writeOpLog(boolean isSuccess) {
		ILogService service = ServiceFactory.getService(ILogService.class);
		AppLogInfo appLogInfo = new AppLogInfo();
		// isAddNew picks "new" or "modify" as the operation name; afterConfirm removes it after
		// the first save attempt, so later saves log as "modify".
		String isAddNew = (String) this.getView().getFormShowParameter().getCustomParam("isAddNew");
		String opName;
		if (HRStringUtils.isEmpty(isAddNew)) {
			opName = ResManager.loadKDString("修改", "AdminGroupPermEdit_31", "hrmp-hrcs-formplugin", new Object[0]);
			appLogInfo.setOpName(opName);
		} else {
			opName = ResManager.loadKDString("新增", "AdminGroupPermEdit_32", "hrmp-hrcs-formplugin", new Object[0]);
			appLogInfo.setOpName(opName);
		}

		if (isSuccess) {
			appLogInfo.setOpDescription(String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "AdminGroupPermEdit_33", "hrmp-hrcs-formplugin", new Object[0]), this.getModel().getValue("number"), opName));
		} else {
			appLogInfo.setOpDescription(ResManager.loadKDString("%s操作执行失败", "AdminGroupPermEdit_34", "hrmp-hrcs-formplugin", new Object[]{opName}));
		}

		appLogInfo.setBizObjID("perm_admingroup");
		appLogInfo.setBizAppID(PermCommonUtil.getAppIdFromSuspectedAppNum(this.getView().getFormShowParameter().getAppId()));
		appLogInfo.setUserID(RequestContext.get().getCurrUserId());
		service.addLog(appLogInfo);
	}

	// 校验组织范围，确保任意一个组织架构设置了范围值
	private boolean checkOrgEntry(boolean tabOrgLoaded) {
		// Groups above level 3 skip this check. At least one structure with team type 1010 must
		// have a range: the entry rows are checked when the data-range tab was built, the stored
		// ranges otherwise. The tip gives the number of such structures.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		if (dataEntity.getLong("level") < 3) {
			return true;
		}
		int count = 0;
		if (tabOrgLoaded) {
			DynamicObjectCollection orgEntry = dataEntity.getDynamicObjectCollection("orgentry");
			// The classify of each row's structure gives the team type.
			List<Long> sortIdList = Lists.newArrayListWithExpectedSize(orgEntry.size());
			for (DynamicObject dynamicObject : orgEntry) {
				sortIdList.add(dynamicObject.getLong("struct.otclassify.id"));
			}

			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_otclassify");
			DynamicObject[] sortResults = serviceHelper.loadDynamicObjectArray(sortIdList.toArray());
			Map<Long, Long> typeIdMap = (Map) Arrays.stream(sortResults).collect(Collectors.toMap((re) -> re.getLong("id"), (re) -> re.getLong("teamtype.id")));
			boolean hasValue = false;
			for (DynamicObject dynamicObject : orgEntry) {
				Long teamTypeId = typeIdMap.get(dynamicObject.getLong("struct.otclassify.id"));
				// Only rows whose classify has team type 1010 count, both for having a range and
				// for the count shown.
				if (teamTypeId == 1010L) {
					String orgRangeStr = dynamicObject.getString("orgrange");
					if (HRStringUtils.isNotEmpty(orgRangeStr)) {
						hasValue = true;
					}

					++count;
				}
			}

			if (!hasValue) {
				this.getView().showTipNotification(ResManager.loadKDString("前%s个组织架构中必须设置任意一个组织架构范围值。", "AdminGroupPermEdit_36", "hrmp-hrcs-formplugin", new Object[]{count}));
				return false;
			}
		} else {
			long adminGroupId = dataEntity.getLong("usergroup");
			DynamicObject[] ranges = HRAdminGroupPermHelper.queryDataRange(adminGroupId);
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
			// Without the built tab, every structure with that team type is checked against the
			// stored ranges.
			DynamicObject[] structResults = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("otclassify.teamtype.id", "=", 1010L)});
			Map<Long, List<DynamicObject>> orgGroup = (Map) Arrays.stream(ranges).collect(Collectors.groupingBy((ra) -> ra.getLong("struct.id")));
			boolean hasValue = false;
			for (DynamicObject structResult : structResults) {
				List<DynamicObject> orgRange = (List) orgGroup.get(structResult.getLong("id"));
				if (!CollectionUtils.isEmpty(orgRange)) {
					hasValue = true;
				}

				++count;
			}

			if (!hasValue) {
				this.getView().showTipNotification(ResManager.loadKDString("前%s个组织架构中必须设置任意一个组织架构范围值。", "AdminGroupPermEdit_36", "hrmp-hrcs-formplugin", new Object[]{count}));
				return false;
			}
		}

		return true;
	}

	private Map<Long, List<Long>> transToLongMap(Map<Object, List<Object>> map) {
		// Turns a JSON-restored map into Long keys and values. Example: {"5": [7, 8]} becomes {5:
		// [7, 8]}.
		Map<Long, List<Long>> longMap = Maps.newHashMapWithExpectedSize(map.size());
		map.forEach((key, value) -> {
			List<Long> orgIdList = Lists.newArrayListWithExpectedSize(value.size());
			value.forEach((v) -> orgIdList.add(Long.parseLong(v.toString())));
			longMap.put(Long.parseLong(key.toString()), orgIdList);
		});
		return longMap;
	}

	private boolean confirm(DynamicObject dynamicObject) {
		// Shows the "save anyway?" confirm and returns true when any org-entry row or any bu-entry
		// row has no range; returns false otherwise.
		DynamicObjectCollection buColl = dynamicObject.getDynamicObjectCollection("buentry");
		DynamicObjectCollection orgColl = dynamicObject.getDynamicObjectCollection("orgentry");
		boolean orgEmpty = orgColl.stream().anyMatch((it) -> {
			return HRStringUtils.isEmpty(it.getString("orgrange"));
		});
		boolean buEmpty = buColl.stream().anyMatch((it) -> {
			return org.apache.commons.collections.CollectionUtils.isEmpty(it.getDynamicObjectCollection("bucarange"));
		});
		if (!orgEmpty && !buEmpty) {
			return false;
		} else {
			// The "save" callback id leads confirmCallBack back to afterConfirm on Yes.
			this.getView().showConfirm(ResManager.loadKDString("【数据授权范围】页签中，存在未设置范围的组织架构或职能类型组织，是否继续保存？", "AdminGroupPermEdit_37", "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save"));
			return true;
		}
	}

	// 保存后的操作方法
	@ExcludeFromJacocoGeneratedReport
	private void afterConfirm(DynamicObject dataEntity, String preData, String itemKey) {
		// Runs beforeSave, doSave and afterSave on each extension plugin, this class included,
		// then writes the permission log with before and after images and marks descendant editors
		// for locking. The locking step runs whatever the save outcome.
		long adminGroupId = dataEntity.getLong("usergroup");
		String langStr = RequestContext.get().getLang().name();
		HRPluginProxy<IAdminGroupPermSubPlugin> proxy = new HRPluginProxy(this, IAdminGroupPermSubPlugin.class,
																	   "kd.hr.hrcs.formplugin.web.perm.hradmin.AdminGroupPermEdit#itemClick", null);
		proxy.callAfter((plugin) -> {
			AdminGroupPermSubBO bo = new AdminGroupPermSubBO(this.getModel(), this.getView());
			if (plugin.beforeSave(bo)) {
				plugin.doSave(bo);
				plugin.afterSave(bo);
			}
			return null;
		});
		// Later saves log as modification.
		this.getView().getFormShowParameter().getCustomParams().remove("isAddNew");
		if (PermCommonUtil.isEnablePermLog()) {
			String afterData = PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, langStr, true, preData);
			String adminGroupName = dataEntity.getString("name");
			String adminGroupNunber = dataEntity.getString("number");
			String opbtn = ConstantsHelper.getSave();
			adminGroupPermSave2PermLog(itemKey, opbtn, String.valueOf(adminGroupId), adminGroupNunber, adminGroupName, preData, afterData);
		}

		// Descendant editors that are open get their lock flag set.
		this.lockSonSave();
	}


    private List<DynamicObject> getOrgStructList() {
        // 获取所有组织架构关系（启用与未启用）
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        // Every structure project, enabled or not.
        DynamicObject[] structProjects = serviceHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("enable", "in", new String[]{"1","0"})}
        );

        List<Long> classifyIdList = Lists.newArrayListWithExpectedSize(structProjects.length);
        List<DynamicObject> projects = Lists.newArrayListWithExpectedSize(structProjects.length);

        for (DynamicObject structProject : structProjects) {
            // Team type of each project's classify, used to look up whether the type is preset.
            classifyIdList.add(structProject.getLong("otclassify.teamtype.id"));
            projects.add(structProject);
        }

        HRBaseServiceHelper teamTypeHelper = new HRBaseServiceHelper("hbss_teamtype");
        DynamicObject[] teamTypes = teamTypeHelper.loadDynamicObjectArray(classifyIdList.toArray());
        Map<Long, Boolean> typePreset = Arrays.stream(teamTypes).collect(
                Collectors.toMap(o -> o.getLong("id"), o -> o.getBoolean("issyspreset"))
        );

        // HRAdminGroupService orders the projects using the preset flags.
        this.sorted(projects, typePreset);

        return projects;
    }
    private void sorted(List<DynamicObject> project, Map<Long, Boolean> typePreset) {
        // Delegates the ordering to the shared service.
        HRAdminGroupService.sorted(project, typePreset);
    }
    private void loadLockCache() {
        // Records in the shared cache which editors are open. The map under
        // "hrcs_admingroupdetail" holds, per group id, an "openParent" list, a "sonOpen" flag and
        // a "lock" flag. This editor adds its id to the openParent list of every descendant group
        // and sets sonOpen on its own entry.
        DynamicObject model = this.getModel().getDataEntity(true);
        String number = model.getString("number");
        // Without parentgroupid, the group's own number is used as the long number.
        DynamicObject parentGroup = model.getDynamicObject("parentgroupid");
        // The pattern matches this group and everything under it. For example, parent "A.B" and
        // number "C" give "A.B.C" and "A.B.C.%", so only the current group's id is removed below.
        String longnumber = parentGroup == null ? number : parentGroup.getString("longnumber") + "." + number;
        DynamicObject[] openParents = BusinessDataServiceHelper.load("perm_admingroup",
                "id", new QFilter[]{new QFilter("longnumber", "=", longnumber).or("longnumber", "like", longnumber + ".%")});

        List<Long> groupIdList = new ArrayList<>(10);
        for (DynamicObject openParent : openParents) {
            groupIdList.add(openParent.getLong("id"));
        }

        // An app-level cache, so the map is visible to editors opened by other users.
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupDetail = appCache.get("hrcs_admingroupdetail", String.class);
        Map<String, Map<String, Object>> groupMap;
        if (HRStringUtils.isEmpty(groupDetail)) {
            groupMap = Maps.newHashMapWithExpectedSize(openParents.length);
        } else {
            groupMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupDetail, Map.class);
        }

        // The group itself is removed; it is not its own descendant.
        long id = model.getLong("usergroup");
        groupIdList.removeIf(g -> g.equals(id));
        for (Long s : groupIdList) {
            // 在下级管理员组的缓存中记录当前打开的上级管理员组
            Map<String, Object> groupDetaiMap = groupMap.getOrDefault(s + "", Maps.newHashMapWithExpectedSize(3));
            // Each descendant's list gains this group's id.
            List<Long> value = (List<Long>) groupDetaiMap.getOrDefault("openParent",
                    Lists.newArrayListWithExpectedSize(10));
            value.add(model.getLong("usergroup"));
            groupDetaiMap.put("openParent", value);
            groupMap.put(s + "", groupDetaiMap);
        }
        // This group's entry gets sonOpen set, creating the entry when missing.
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

    private void lockSonSave() {
        // After a save, sets "lock" on every entry whose openParent holds this group and whose
        // sonOpen is true. Example: parent P saves while child C is open, with C's entry
        // openParent [P] and sonOpen true; C's entry gets lock, and C's beforeSave then fails in
        // isLock.
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupDetail = appCache.get("hrcs_admingroupdetail", String.class);
        if (!HRStringUtils.isEmpty(groupDetail)) {
            Map<String, Map<String, Object>> groupMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupDetail, Map.class);
            DynamicObject model = this.getModel().getDataEntity(true);
            long id = model.getLong("usergroup");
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

    @ExcludeFromJacocoGeneratedReport
    private void removeAppCache() {
        // Undoes this editor's marks on close: its own entry keeps lock and sonOpen as false, its
        // id leaves every other entry's openParent list, and entries left without an openParent
        // list are removed.
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupDetail = appCache.get("hrcs_admingroupdetail", String.class);
        if (!HRStringUtils.isEmpty(groupDetail)) {
            DynamicObject model = this.getModel().getDataEntity(true);
            Map<String, Map<String, Object>> groupMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupDetail, Map.class);
            Iterator<Map.Entry<String, Map<String, Object>>> iterator = groupMap.entrySet().iterator();
            long id = model.getLong("usergroup");
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, Object>> next = iterator.next();
                String key = next.getKey();
                if (HRStringUtils.equals(key, id + "")) { // 去掉锁定，打开子级锁定的关闭
                    next.getValue().put("lock", Boolean.FALSE);
                    next.getValue().put("sonOpen", Boolean.FALSE);
                } else { // 去掉关联的数据
                    List<Long> groups = (List<Long>) next.getValue().get("openParent");
                    if (groups != null) {
                        groups.removeIf(g -> id == g);
                    }
                    // An entry whose list is null also counts as empty and is removed.
                    if (CollectionUtils.isEmpty(groups)) {
                        iterator.remove();
                    }
                }
            }
            appCache.put("hrcs_admingroupdetail", SerializationUtils.toJsonString(groupMap));
        }

    }
    @ExcludeFromJacocoGeneratedReport
    private boolean isLock() {
        // True, with a tip, when this group's entry carries the lock flag set after an ancestor
        // saved.
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupDetail = appCache.get("hrcs_admingroupdetail", String.class);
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

    private void removeCacheByClose() {
        // Close cleanup: cached baselines and this editor's marks in the shared cache.
        DynamicObject model = this.getModel().getDataEntity();
        long id = model.getLong("usergroup");
        this.removeOriginDataCache(id);
        this.removeAppCache();
    }

    private void showOrgF7() {
        // Opens a multi-select org picker for the current org-entry row with its existing range
        // preselected. Custom team types use the custom team list and the row's structure; others
        // use the HR admin-org list on the structure the row relies on, or the row's own. Deeper
        // than level 3 the choice is limited to the parent group's orgs and their descendants.
        int row = getModel().getEntryCurrentRowIndex("orgentry");

        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject struct = (DynamicObject) getModel().getValue("struct", row);

        int level = dataEntity.getInt("level");

        long structid = struct.getLong("id");
        long relyOnStructId = struct.getLong("relyonstructproject.id");
        long otclassifyid = struct.getLong("otclassify.id");

        List<Long> customOtClazzList = HRAdminGroupService.queryCustomTeamTypes();

        DynamicObjectCollection orgentry = dataEntity.getDynamicObjectCollection("orgentry");
        // The row's range is ";"-separated ids, parsed into the preselection.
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

        // Rows whose classify is one of the custom team types take the custom-team branch.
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

            // Restricted to the parent group's orgs only below level 3.
            if (level > 3) {
                this.orgContainSub(listShowParameter, "haos_customotstruct",  structid, relyOnStructId);
            }

            listShowParameter.setCustomParam("struct_project_classify_id", otclassifyid);
            // Both branches close back under "haos_customortreelistf7", which closedCallBack
            // handles.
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
            // A row whose structure relies on none uses its own structure id.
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
        // Restricts the picker to the parent group's orgs in this structure and everything under
        // them. The parent org ids come from "parentOrgIds", which setOrgRange cached. Their
        // current long numbers in the relied-on structure become an ORed filter.
        relyOnStructId = (relyOnStructId == 0) ? structid : relyOnStructId;
        Map<Object, List<Object>> originCache = (Map<Object, List<Object>>) SerializationUtils.fromJsonString(getPageCache().get("parentOrgIds"),Map.class);
        // The map was restored from JSON, so keys and ids are converted to Long first.
        Map<Long, List<Long>> parentOrgs = this.transToLongMap(originCache);
        List<Long> orgIds = parentOrgs.getOrDefault(structid, Lists.newArrayListWithExpectedSize(10));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(from);

        // 查询上级组织当前版本在该架构下的长编码，按长编码前缀取其下级组织
        QFilter qFilter = new QFilter("orgteam.id", "in", orgIds);
        DynamicObject[] curParentLongNumberDy = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{qFilter,
                new QFilter("iscurrentversion", "=", "1"),
                new QFilter("structproject", "=", relyOnStructId)});

        QFilter orgExtracted = null;
        // Each parent org matches by its long number and its descendants by that number and the
        // "!" separator as a prefix; the matches are ORed. This keeps the pickable orgs to those
        // parents and their descendants.
        for (DynamicObject dy : curParentLongNumberDy) {
            String longNumber = dy.getString("structlongnumber");
            QFilter filter = new QFilter("structlongnumber", "=", longNumber)
                    .or(new QFilter("structlongnumber", "like", longNumber + "!%"));
            if (orgExtracted == null) {
                orgExtracted = filter;
            } else {
                orgExtracted.or(filter);
            }
        }
        LOGGER.info("from parent longNumberQfilterStr:{}", orgExtracted);

        // For relied-on structure 1010 the long-number filter goes to the list directly; any other
        // structure resolves the filter to org ids and filters the list by id.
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
        // Writes the picked orgs into the current org-entry row. A null return, as when the picker
        // is cancelled, changes nothing.
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        if (null == returnData) {
            return;
        }

        int index = this.getModel().getEntryCurrentRowIndex("orgentry");

        if (HRStringUtils.equals("haos_customortreelistf7", actionId)) {
            ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) returnData;
            Object[] pks = rowCollection.getPrimaryKeyValues();

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamquery");
            DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("name", new QFilter[]{new QFilter("id", "in", pks)});

            // Names are read with an "in" query and joined by ";" for display.
            String m = collection.stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));
            this.getModel().setValue("orgname", m, index);

            // Example: picked keys [11, 12] give "11;12;"; the trailing separator is dropped again
            // when the range is split.
            StringBuilder st = new StringBuilder();
            for (Object pk : pks) {
                st.append(pk).append(";");
            }
            this.getModel().setValue("orgrange", st.toString(), index);
        }
    }
}
