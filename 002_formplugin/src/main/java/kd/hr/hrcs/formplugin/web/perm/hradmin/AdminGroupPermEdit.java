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

public class AdminGroupPermEdit extends HRDataBaseEdit implements TreeNodeQueryListener, TreeNodeClickListener,
		TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin {

	private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);
	// name缓存
	private Map<String, String> sysNodeNameMap;
	private Map<String, String> appNodeNameMap;
	private Map<String, String> bizUnitNodeMap;
	private Map<String, String> allOrgNameMap;
	private Map<String, String> orgPatternTypeMap;
	private Map<String, String> appIdNameMap;
	private Map<String, String> entityNumNameMap;
	private Set<String> HRapp;
	private Map<String, String> appCloudInfoMap;
	// 页签树类型定义
	private static final int SYS = 1;// 选择系统页签节点
	private static final int BIZ = 2;// 选择业务单元页签节点
	private static final int ADMIN = 3;// 选择系统管理页签节点
	private static final int APP = 4;// 选择业务应用页签节点
	private static final String KEY_GROUP = "key_group";
	private static final String KEY_ORG = "key_org";
	private static final String KEY_BIZAPP = "key_bizapp";
	private static final String KEY_ENTITY = "key_entity";
	private static final String KEY_PERMITEM= "key_permitem";
	private static final String PAGECACHE_ORIGIN_ORGDATA = "orignAdminOrgIds";
	private static final String PAGECACHE_ORIGIN_BUDADATA = "orignBuData";
	private static final String PAGE_CACHE_PERM_PRE_DATA = "preData";
	private static final String FIELD_PARENT_GROUP_ID = "parentgroupid";
	private static final String FIELD_ORG_RANGE = "orgrange";
	private static final String FIELD_ORG_NAME = "orgname";

	private static final String FIELD_BUCA_RANGE = "bucarange";
	private static final String FIELD_BU_TYPE = "butype";
	private static final String FIELD_BU_CLASS = "buclass";
	private static final String FIELD_ADMIN_GROUP = "admingroup";
	private static final String ALL_ASSIGNED_HR_BUCA = "allAssignedHRBuCa";
	private static final String BU_CHANGE = "bu_change";
	private static final String BU_REDRAWN = "bu_redrawn";
	private static final String ORG_CHANGE = "org_change";
	private static final String KEY_BU_ENTRY = "buentry";
	private static final String KEY_ORG_ENTRY = "orgentry";

	private static final String CACHE_KEY_PAGE_STATUS = "PAGE_STATUS";
	private static final String PAGE_STATUS_EDIT = "EDIT";

	// 标记组织Tab是否加载过
	private static final String TAB_ORG_LOADED ="tabOrgLoaded";
	private static HRAdminGroupPermHelper hrAdminGroupPermHelper;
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

	@Override
	public void initialize() {
		super.initialize();
		hrAdminGroupPermHelper = new HRAdminGroupPermHelper(getPageCache());

		// Node-name maps come back from the page cache when present; otherwise they start empty
		// and are filled elsewhere.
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

		// App names, entity names and cloud info are loaded once per page and stored as big
		// objects, so later requests on the same page reuse them instead of querying again.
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

		// HR app ids are instance state, so they are queried only while the set is still empty.
		if (CollectionUtils.isEmpty(HRapp)) {
			HRapp = getHRApp();
		}

		// 把具有云权限的实体标记出来
		if (CollectionUtils.isEmpty(cloudSet)) {
			cloudSet.add("0QLCSO6KKZC9");
			cloudSet.add("0PEIU203SX4Y");
			cloudSet.add("83bfebc800000bac");
		}

		// 获取平台appid云标记
		String appCloudInfoMapStr = this.getPageCache().getBigObject("appCloudInfoMap");
		if (StringUtils.isNotEmpty(appCloudInfoMapStr)) {
			appCloudInfoMap = SerializationUtils.fromJsonString(appCloudInfoMapStr, Map.class);
		} else {
			appCloudInfoMap = AppHelper.getAppCloudInfo(null);
			this.getPageCache().putBigObject("appCloudInfoMap", SerializationUtils.toJsonString(appCloudInfoMap));
		}

		addListener();
	}

	/**
	 * 非查看状态下锁定当前分组，锁定失败时以查看方式打开<br/>
	 *
	 */
	private void getLock(){
		// In view status nothing is locked; the user is only told the group is opened read-only.
		OperationStatus status = getView().getFormShowParameter().getStatus();
		if(Objects.nonNull(status)&&OperationStatus.VIEW.equals(status)){
			getView().showTipNotification(ResManager.loadKDString("当前分组不在您的管控范围内，以查看方式打开",
					"AdminGroupPermEdit_13", "hrmp-hrcs-formplugin", new Object[0]));
			return;
		}else{
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			String adminGroupId = (String)customParams.get("adminGroupId");
            // The current lock holder is read first so the refusal message can name them; with no
            // holder the name stays empty.
            DynamicObject[] dynamicObjects = RoleMemberAssignServiceHelper.mutexDataLockUser(adminGroupId,
                    "hrcs_admingroupdetail", "groupassignperm");
            String name ="";
            if(dynamicObjects !=null && dynamicObjects.length >0){
                name = dynamicObjects[0].getString("user.name");
            }
			boolean require = RoleServiceHelper.handleLock(adminGroupId, "hrcs_admingroupdetail", getView(),
							"groupassignperm", ResManager.loadKDString("%s正在编辑该记录，以查看方式打开。",
							"AdminGroupPermEdit_6", "hrmp-hrcs-formplugin", new Object[] { name}));
			// If the lock is refused the form drops to view status, so no second user edits the
			// same group.
			if(!require){
				getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
			}
		}
	}

	private Set<String> getHRApp() {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_admindomain");
		// Reads the app entries of the admin domain whose number is "hr"; the result is a set, so
		// an app listed twice appears once.
		DynamicObject[] data = helper.queryOriginalArray("entryentity.app", new QFilter[]{new QFilter("number", "=", "hr")});
		return Arrays.stream(data).map(el -> el.getString("entryentity.app")).collect(Collectors.toSet());
	}


	@ExcludeFromJacocoGeneratedReport
	private void addListener() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String adminGroupStr = (String) customParams.get("adminGroupId");
		// A new group has no id yet, so one is generated and written back into the custom params
		// together with isAddNew "1", and later reads of adminGroupId see the same value.
		if(HRStringUtils.isEmpty(adminGroupStr)){
			long userGroupId = ORM.create().genLongId("perm_admingroup");
			adminGroupStr = Long.toString(userGroupId);
			customParams.put("adminGroupId", adminGroupStr);
			customParams.put("isAddNew","1");
		}

		String adminGroupParentStr = (String) customParams.get("adminGroupParentId");
		String levelStr = (String) customParams.get("level");

		long adminGroupId = Long.parseLong(adminGroupStr);
		// level must be present and numeric here, or parseLong throws before any listener is
		// added.
		long level = Long.parseLong(levelStr);
		long adminGroupParentId = 0L;
		// Only level 1 has no parent group and keeps parent id 0; at any other level a missing or
		// non-numeric parent id makes parseLong throw.
		if (level != 1) {
		  adminGroupParentId = Long.parseLong(adminGroupParentStr);
		}

		// 系统页签左侧操作区搜索框监听
		Search sysLeftSearch = this.getControl("sysleftsearch");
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
                	for (String permItem : bean.getPermItems()) {
                		// Each match adds one "key|permItem" entry per permission item; an entity
                		// without items adds nothing.
                		selectData.add(entry.getKey() + '|' + permItem);
                	}
                }
	        }

				TreeNode rootNode = this.getSelectPermRootNode(tv, selectData, this.getSysRootNodeText(),true);
				this.getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
			} else {
				// Clearing the search drops the cached filtered root, then the full left tree is
				// rebuilt from the group and level.
				this.getPageCache().remove("sysTreeLeftRoot");
				this.initSysLeftTree(adminGroupId, level);
			}
		});

		// 系统页签右侧操作区搜索框监听
		Search sysRightSearch = this.getControl("sysrightsearch");
		sysRightSearch.addEnterListener(see -> {
			IPageCache pageCache = this.getView().getPageCache();
			TreeView tv = this.getControl("selectedsystree");

			String searchText = see.getText();
			if (StringUtils.isNotEmpty(searchText)) {
				Set<String> selectData = new HashSet<>(16);
				Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("sysRightSource"),
						Map.class);
				// With no right-side source the handler returns before deleteAllNodes, so the tree
				// is left unchanged.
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
				this.rebuildSysRightTree(true, new HashSet<>(16));
			}
		});

		// 业务单元页签左侧操作区搜索框监听
		Search bizLeftSearch = this.getControl("bizleftsearch");
		// A copy held in an effectively final variable, because the lambdas below cannot capture
		// the reassigned adminGroupParentId.
		long finalAdminGroupParentId = adminGroupParentId;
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
					// Matching is a case-sensitive substring test on either the org name or the
					// number.
					if (bean.getOrgName().contains(searchText) || bean.getNumber().contains(searchText)) {
						i++;
						// The cap is 1000 matches: on the 1001st the tip is shown and the handler
						// returns before deleting nodes or writing the search cache, so the tree
						// keeps what it showed before.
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
				// This flag marks the left org tree as filtered; the empty-text branch removes it
				// together with the cached matches, so both must be set and cleared as a pair.
				pageCache.put("orgtree_search", "true");
				tv.deleteAllNodes();
				this.buildOrgTreeForSearch("orgTreeLeftRoot", tv, this.getBizUnitRootNodeText(), dataList, true);
				pageCache.put("bizLeftSource_search", SerializationUtils.toJsonString(selectSource));
			} else {
				pageCache.remove("orgtree_search");
				pageCache.remove("bizLeftSource_search");
				// A non-empty "15_super" cache entry selects the super-admin tree build; otherwise
				// the tree is limited by the parent group and level.
				if (StringUtils.isNotEmpty(pageCache.get("15_super"))) {
					this.initUnitTreeSuper("11");
				} else {
					this.initUnitTreeNormal("11", finalAdminGroupParentId, level);
				}
			}
		});

		// 业务单元页签右侧操作区搜索框监听
		Search bizRightSearch = this.getControl("bizrightsearch");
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
					// App search matches on the cached name value and keeps only the app key.
					if (entry.getValue().contains(searchText)) {
						selectData.add(entry.getKey());
					}
				}
				tv.deleteAllNodes();
				this.getAppTreeRootNodeForSearch(tv, selectData, this.getAppRootNodeText());
			} else {
				this.initAppTree(finalAdminGroupParentId, level);
			}
		});

		// 业务应用页签右侧操作区搜索框监听
		Search appRightSearch = this.getControl("apprightsearch");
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
				// Above level 2 the right app tree uses its own root text; levels 1 and 2 share
				// the common root.
				if(level > 2){
					rootNode = this.getSelectAppRootNodeText();
				}
				this.getAppTreeRootNodeForSearch(tv, selectData, rootNode);
			} else {
				this.rebuildAppRightTree(true, new HashSet<>(16));
			}
		});

		// Only the two org trees get query and check listeners, since their nodes are loaded and
		// checked on demand.
		TreeView bizUnitTree = this.getControl("orgtree");
		bizUnitTree.addTreeNodeQueryListener(this);
		bizUnitTree.addTreeNodeCheckListener(this);

		TreeView selBizUnitTree = this.getControl("selectedorgtree");
		selBizUnitTree.addTreeNodeQueryListener(this);
		selBizUnitTree.addTreeNodeCheckListener(this);

		Tab mainTab = this.getControl("tabap");
		mainTab.addTabSelectListener(this);

		BasedataEdit buCaRange = getView().getControl(FIELD_BUCA_RANGE);
		buCaRange.addBeforeF7SelectListener(this);
		
		// The org name field is registered with the buttons so clicking it goes through the same
		// click handling.
		addClickListeners(new String[] { "btn_addorg", "btn_deleteorg", "btn_addadminorg", "btn_deleteadminorg",
				"btn_addapp", "btn_delapp", "btn_addsys", "btn_delsys", FIELD_ORG_NAME });
		addItemClickListeners(new String[] { "tbmain", "toolbarap" });
	}
}
