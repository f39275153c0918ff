package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;

public class AdminGroupPermEdit extends HRDataBaseEdit
		implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener,
		TabSelectListener, IAdminGroupPermSubPlugin {

	private Map<String, String> appNodeNameMap;
	// 权限应用树的 appId => 应用名称
	private Map<String, String> appIdNameMap;
	private static HRAdminGroupPermHelper hrAdminGroupPermHelper;
	private static final Log LOGGER = LogFactory.getLog(AdminGroupPermEdit.class);

	/**
	 * Each orgData entry is "id_split_name_split_longNumber", with a fourth "true"/"false" segment
	 * read only when isBizTree; that segment marks the node with the legal-entity icon. The built
	 * tree is also cached as JSON under rootCache.
	 */
	private TreeNode buildOrgTreeForSearch(String rootCache, TreeView tv, String rootNodeName, List<String> orgData,
			boolean isBizTree) {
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
				String parentLongNumber = infos[2];
				TreeNode node = new TreeNode("-1", id, orgName);
				node.setIsOpened(true);
				if (isBizTree && Boolean.parseBoolean(infos[3])) {
					node.setIcon("kdfont kdfont-faren");
				}
				// A long number with no space is top level. Otherwise the parent is found by
				// trimming the last space-separated segment until a node already seen matches. For
				// example, "01 02 03" tries "01 02" and then "01". Parents must come before their
				// children in orgData, or the child falls back under the root.
				if (!longNumber.contains(" ")) {
					root.addChild(node);
				} else {
					TreeNode parentNode;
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
				// Nodes are keyed by their full long number so that later entries can find them as
				// a parent.
				nodeMap.put(longNumber, node);
			}
		}
		getPageCache().put(rootCache, SerializationUtils.toJsonString(root));
		return root;
	}

	/**
	 * 根据所选数据构造云和应用的树
	 */
	private TreeNode getAppTreeRootNodeForSearch(TreeView tv, Set<String> selectData, String rootNodeText) {
		TreeNode rootNode = new TreeNode("", "-1", rootNodeText, true);
		rootNode.setIsOpened(true);
		Map<String, TreeNode> cloudNodes = new HashMap<>(16);
		if (!CollectionUtils.isEmpty(selectData)) {
			// Entries are "cloudId|appId". Names come from appNodeNameMap, which initAppTree
			// fills, so that must run first.
			for (String data : selectData) {
				String[] dataInfo = data.split("\\|");
				String cloudId = dataInfo[0];
				String appId = dataInfo[1];
				TreeNode treeNode = cloudNodes.get(cloudId);
				if (treeNode == null) {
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
		getLock();
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String adminGroupStr = (String) customParams.get("adminGroupId");
		String adminGroupParentIdStr = (String) customParams.get("adminGroupParentId");
		String levelStr = (String) customParams.get("level");
		// adminGroupId and level must be present and numeric, or parsing throws.
		long adminGroupId = Long.parseLong(adminGroupStr);
		Long level = Long.parseLong(levelStr);
		// Values set between beginInit and endInit raise no change events, and
		// setDataChanged(false) keeps the form from counting them as user edits.
		getModel().beginInit();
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
			String number = CodeRuleServiceHelper.readNumber("perm_admingroup",
					getModel().getDataEntity().getDynamicObject("parentgroupid"), null);
			// When the code rule yields a number, the field is locked so the rule-generated number
			// is kept.
			if (HRStringUtils.isNotEmpty(number)) {
				getView().setEnable(Boolean.FALSE, "number");
				getModel().setValue("number", number);
			}
		}
		getModel().setValue("usergroup", adminGroupId);
		getModel().setValue("level", level);
		getModel().endInit();
		getModel().setDataChanged(false);
		// A level-1 group is treated as having parent 0, whatever parentgroupid was passed. The
		// cache value is "id_parent_level", e.g. "100_0_1".
		if (level == 1L) {
			adminGroupParentIdStr = "0";
		}
		getPageCache().put("current_group_info", adminGroupStr + '_' + adminGroupParentIdStr + '_' + level);
		long adminGroupParentId = Long.parseLong(adminGroupParentIdStr);
		initSysLeftTree(adminGroupParentId, level);
		initSysRightTree(adminGroupId, level);
		loadAppTab(adminGroupParentId, adminGroupId, level);
		// initDataAuthRange reads the "allAssignedHRBuCa" page cache entry, so it is called after
		// the trees and the app tab are loaded.
		initDataAuthRange(adminGroupParentId, adminGroupId, level);
		getPageCache().put("tabOrgLoaded", "true");
	}

	private void setBaseInfo(long adminGroupId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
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
		TreeView tv = getControl("selectedapptree");
		tv.deleteAllNodes();
		TreeNode rootNode = new TreeNode();
		rootNode.setId("-1");
		rootNode.setParentid("");
		rootNode.setText(getSelectAppRootNodeText());
		rootNode.setIsOpened(true);
		Map<String, String> dataSource = new HashMap<>(16);
		// Only level 2 and deeper have an assigned app tree; below that the root gets the virtual
		// text and dataSource stays empty.
		if (level >= 2) {
			Set<String> appRanges;
			String appRangeStr = getPageCache().get("Current_AppData");
			// The first load stores the queried range twice. "Current_AppData" tracks edits, while
			// "Origin_AppData" keeps the starting set for comparison. Entries are "cloudId|appId".
			if (StringUtils.isNotEmpty(appRangeStr)) {
				appRanges = SerializationUtils.fromJsonString(appRangeStr, Set.class);
			} else {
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
				EntityCtrlServiceHelper.queryEntityForBidInfo(null, forBidApps, null);
				for (String appRange : appRanges) {
					String[] appInfo = appRange.split("\\|");
					String cloudId = appInfo[0];
					String cloudName = appNodeNameMap.get(cloudId);
					String appId = appInfo[1];
					String appName = appNodeNameMap.get(appId);
					TreeNode treeNode = cloudNodes.get(cloudId);
					// Disabled apps are skipped before a cloud node is created, so a cloud whose
					// apps are all disabled gets no node.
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
					// The key is "cloudId|appId"; buildAssignedHRBUCa splits it in that order.
					dataSource.put(cloudId + '|' + appId, appName);
				}
				// Clouds are reordered by the ascending HR permission cloud list; a cloud absent
				// from that list is dropped. The id "cloud#123" is compared as "123".
				List<String> cloudIds = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
				List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(clouds.size());
				cloudIds.forEach(id -> clouds.stream()
						.filter(node -> HRStringUtils.equals(id, node.getId().substring(node.getId().indexOf('#')+1)))
						.findFirst().ifPresent(nodes::add));
				rootNode.addChildren(nodes);
			}
		} else {
			rootNode.setText(getVirtualRightRootText());
		}
		tv.addNode(rootNode);
		getPageCache().put("appRightSource", SerializationUtils.toJsonString(dataSource));
		Map<String, Set<String>> assignedCloudBuCaFunc = new HashMap<>(16);
		Set<String> allAssignedHRBuCa = new HashSet<>(16);

		buildAssignedHRBUCa(dataSource, assignedCloudBuCaFunc, allAssignedHRBuCa);
		getPageCache().put("allAssignedHRBuCa", SerializationUtils.toJsonString(allAssignedHRBuCa));

		// 树加载完，填充云分录卡片内容
		hrAdminGroupPermHelper.fillCloudEntryCard(getView(), assignedCloudBuCaFunc);
	}

	/**
	 * 移除不在已分配范围的业务单元和子集的分录行，并补偿新的业务单元分录
	 */
	private void reloadBuEntry(Set<String> allAssignedHRBuCa) {
		DynamicObjectCollection buColl = getModel().getEntryEntity("buentry");
		// Existing ids are taken before the removal. After the removeAll, the argument holds only
		// the ids that still need a new row. The caller's set is changed in place.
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
		for (Map.Entry<String, String> entry : dataSource.entrySet()) {
			String[] split = entry.getKey().split("\\|");
			// Functions are merged per cloud across all of its apps. A cloud is added to the map
			// only when it has at least one business unit function.
			Set<String> cloudBuCa = assignedCloudBuCaFunc.get(split[0]);
			if (null == cloudBuCa) {
				cloudBuCa = new HashSet<>(16);
			}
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
		tv.deleteAllNodes();
		TreeNode rootNode = new TreeNode("", "-1", getAppRootNodeText(), true);
		rootNode.setIsOpened(true);
		Set<String> appRanges = new HashSet<>(16);
		Long currentGroupId = adminGroupId;
		// Levels above 2 get the range assignable from the group's own scope. Level 3 falls back
		// to the top-level scope when that range is empty, and levels 1–2 always use the top-level
		// scope.
		if (level > 2) {
			appRanges = queryAssignableAppRange("apptree", currentGroupId, false);
			if (level == 3 && CollectionUtils.isEmpty(appRanges)) {
				// 未查到可分配应用时按顶层范围查询
				appRanges = queryAssignableAppRange("apptree", currentGroupId, true);
			}
		} else {
			appRanges = queryAssignableAppRange("apptree", currentGroupId, true);
		}
		// 构造树的时候去掉已停用的应用
		Set<String> forBidApps = new HashSet<>(16);
		EntityCtrlServiceHelper.queryEntityForBidInfo(null, forBidApps, null);
		// 直接获取此组的所有应用的功能
		Set<String> appIds =
			Sets.newHashSetWithExpectedSize(0);
		if (appRanges != null) {
			// Range entries are "cloudId|cloudName|appId|appName"; segment 2 is the app id.
			appIds = appRanges.stream().map(it -> it.split("\\|")[2]).filter(it -> !forBidApps.contains(it))
				.collect(Collectors.toSet());
		}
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
			// appIdNameMap takes precedence; the name in the range entry is used next, then the id
			// itself.
			String appName = appIdNameMap.get(appId);
			// 构造树的时候去掉已停用的应用
			if (forBidApps.contains(appId)) {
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
				// appNodeNameMap holds cloud and app names in one map keyed by id. It is cached
				// for the search trees.
				appNodeNameMap.put(cloudId, cloudName);
				clouds.add(treeNode);
			}
			TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + "|" + cloudId, appName,
					false);
			treeNode.addChild(children);
			appNodeNameMap.put(appId, appName);
			dataSource.put(cloudId + '|' + appId, appName);
		}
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
		String defaultDataRange = getPageCache().get("defaultDataRange");
		// At levels 1–2 the tip form replaces the range panel only on the first call. The
		// "defaultDataRange" flag lets later calls carry on to the range setup.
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
		setOrgRange(adminGroupParentId, adminGroupId, level);
		String buRedrawn = getPageCache().get("bu_redrawn");
		// Rows are drawn when the flag is absent or "true". It is set to "false" below, so repeat
		// calls skip redrawing until it is set back to "true".
		if (buRedrawn != null && !HRStringUtils.equals("true", buRedrawn)) {
			return;
		}
		Map<String, List<Object>> buRangeMap = queryBuRange(adminGroupId);

		Map<String, Map<String, Object>> allHrBuCaMap = hrAdminGroupPermHelper.getAllHrBuCaMap();

		List<String> toDrawHRBuCa;
		// Up to level 3 every HR business unit is listed; deeper groups see only their parent's
		// business unit range.
		if (level <= 3) {
			toDrawHRBuCa = Lists.newArrayList(allHrBuCaMap.keySet());
		} else {
			Map<String, List<Object>> parentBuRangeMap = queryBuRange(adminGroupParentId);
			toDrawHRBuCa = Lists.newArrayList(parentBuRangeMap.keySet());
		}

		// Unknown ids are dropped, and sorting keeps row order stable between loads.
		toDrawHRBuCa =
			toDrawHRBuCa.stream().filter(it -> allHrBuCaMap.get(it) != null).sorted().collect(Collectors.toList());

		List<String> allAssignedHRBuCa = SerializationUtils
				.fromJsonString(getPageCache().get("allAssignedHRBuCa"), List.class);
		getModel().beginInit();
		getModel().deleteEntryData("buentry");
		// Rows are recreated after deleteEntryData, so the row index equals the list index.
		for (int index = 0; index < toDrawHRBuCa.size(); index++) {
			String buId = toDrawHRBuCa.get(index);
			getModel().createNewEntryRow("buentry");
			getModel().setValue("butype", buId, index);
			// The saved range is filled in only from level 3 on, with null values removed.
			if (level >= 3 && buRangeMap.get(buId) != null) {
				Object[] objects = buRangeMap.get(buId).stream().filter(Objects::nonNull).toArray();
				getModel().setValue("bucarange", objects, index);
			}
			// "1" marks a business unit covered by the assigned apps, "0" one that is not.
			getModel().setValue("buclass", allAssignedHRBuCa.contains(buId) ? "1" : "0", index);
		}
		getPageCache().put("bu_redrawn","false");
		getModel().endInit();
		getModel().setDataChanged(false);
		getView().updateView("buentry");
	}

}
