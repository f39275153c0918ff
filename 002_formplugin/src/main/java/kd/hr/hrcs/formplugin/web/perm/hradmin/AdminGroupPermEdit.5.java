package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

/***
 * Description: 管理组权限设置 webform处理类
 */
public class AdminGroupPermEdit extends HRDataBaseEdit implements TreeNodeQueryListener, TreeNodeClickListener,
		TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin {

	private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);

	private Map<String, String> sysNodeNameMap;

	private Map<String, String> appCloudInfoMap;

	private static final Log LOGGER = LogFactory.getLog(AdminGroupPermEdit.class);

	private Set<String> allEntityFuncPerms = Sets.newHashSetWithExpectedSize(16);

	private Set<String> cloudSet = Sets.newHashSetWithExpectedSize(16);

	private void initSysLeftTreeSuper(TreeView tv, long adminScheme, long adminType, String langStr) {
		String selectEntryIdSql = " SELECT fentryid From t_perm_adminschemeentry where fid = ? AND fadmintype = ? ";
		// Takes the entry id from the first matching row. If no row matches, it stays null and is
		// bound as the parameter of the detail query.
		Long entryId = (Long) DB.query(DBRoute.permission, selectEntryIdSql, new Object[]{adminScheme, adminType},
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
		TreeNode rootNode = new TreeNode("", "-1", getSysRootNodeText(), true);
		rootNode.setIsOpened(true);
		tv.addNode(rootNode);
		// This node parents the app nodes until a row's app has cloud info in appCloudInfoMap. It
		// is not added under the root here.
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
			hasPermEntityDS = DB.queryDataSet("hasPermEntityDS", DBRoute.permission, selectHasPermEntitySql,
					new Object[]{entryId});

			// 应用查询
			String selectAppSql = " SELECT app.fid app_id, app.fnumber app_num, l.fname app_name, al.fname app_runtimename FROM t_meta_bizapp app " +
					" LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = ?) " +
					" LEFT JOIN t_meta_appruntime_l al ON (app.fnumber = al.fappid and al.flocaleid = ?) " +
					" WHERE app.fdeploystatus = '2' ";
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

			String selectFuncPermSql = "SELECT DISTINCT funcperm.fdentitytypeid funcperm_entid, " +
					" funcperm.fid funcperm_id, " +
					" permiteml.fid permiteml_id, " +
					" permiteml.fname permiteml_name, " +
					" permitem.fnumber permitem_num " +
					" FROM t_perm_functionperm funcperm " +
					" INNER JOIN t_perm_permitem permitem ON permitem.fid = funcperm.fpermitemid " +
					" INNER JOIN t_perm_permitem_l permiteml ON (permiteml.fid = permitem.fid AND permiteml.flocaleid = ?) ";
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
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				// app标识和名称
				String appId = row.getString("app_id");
				row.getString("app_num");
				// 运行态名称优先
				String appName = row.getString("app_runtimename");
				appName = StringUtils.isEmpty(appName) ? row.getString("app_name") : appName;
				// 实体
				String entityId = row.getString("entity_id");
				String entityNum = row.getString("entity_num");
				entityName = StringUtils.isEmpty(row.getString("entity_name")) ? entityNum : row.getString("entity_name");
				// 权限点
				String permitemId = row.getString("permiteml_id");
				String permitemName = row.getString("permiteml_name");

				// Rows whose cloud, as returned by getCloudId, is not in cloudSet are skipped
				// before any name or node is recorded.
				if (!cloudSet.contains(getCloudId(appId))) {
					continue;
				}
				if (HRStringUtils.isEmpty(appName) || HRStringUtils.isEmpty(entityNum) || HRStringUtils.isEmpty(entityName)) {
					continue;
				}
				if (HRStringUtils.isNotEmpty(appId)) {
					// First name wins. initHRCloud writes into the same map, so names from this
					// tree take precedence for shared keys.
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
				if (HRStringUtils.isNotEmpty(cloudInfoStr)) {
					// The cloud info must have at least three pipe-separated parts, read as id,
					// number and name, or the index access throws.
					String[] cloudInfo = cloudInfoStr.split("\\|");
					cloudId = cloudInfo[0];
					if (cloudIds.contains(cloudId)) {
						// A cloud already seen is looked up by its id, searching up to 100 levels
						// deep. Apps of that cloud then attach to it.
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
					// The parent id is always this fixed cloud id, even when the node is added
					// under another cloud node.
					appNode = new TreeNode("cloud#83bfebc800000bac", "app#" + appId,
							appName, true);
					cloudNode.addChild(appNode);
				}
				// 实体
				TreeNode entityNode;
				// Deduplication uses entityId@appId, but the node id uses entityNum@appId. Lookups
				// must use the node id form.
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
			// Flushes the last group, which the key-change check above never reaches.
			if (!CollectionUtils.isEmpty(entityPermItems)) {
				AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, entityName, entityPermItems);
				dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
			}
			logger.info("sysNodeNameMap:{}", sysNodeNameMap.toString());
			// These cache entries are written again by initHRCloud under the same keys, after the
			// HR cloud nodes are added to rootNode and dataSource.
			getPageCache().put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
			getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
			getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
		} finally {
			PermCommonUtil.closeDataSet(new DataSet[]{hasPermEntityDS, appDS, hasPermEntityAppDS, entityDS,
					hasPermEntityEntityDS, funcPermDS, finalDS});
		}
		// Runs after the finally block, so all DataSets are closed before the HR cloud queries.
		initHRCloud(rootNode, dataSource);
	}

	/***
	 * 构建人力云节点树，排除受控的应用、实体和权限项，只展示有功能权限的权限点
	 */
	private void initHRCloud(TreeNode rootNode, Map<String, String> dataSource) {
		// The HR cloud node is always added under the root, even when no item passes the filters.
		TreeNode cloudNode = new TreeNode("-1", "cloud#0PEIU203SX4Y", getHRCloudText(), true);
		cloudNode.setIsOpened(true);
		rootNode.addChild(cloudNode);
		// 查询需排除的应用、实体和权限项
		List<String> entityNums = Lists.newArrayListWithExpectedSize(10);
		List<String> apps = Lists.newArrayListWithExpectedSize(10);
		Map<String, List<String>> appEntity = Maps.newHashMapWithExpectedSize(16);
		Map<String, List<String>> entityPerm = Maps.newHashMapWithExpectedSize(16);
		Map<String, Map<String, List<String>>> appEntityPerm = Maps.newHashMapWithExpectedSize(16);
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
		// Controlled apps and entities are excluded in the query. Controlled app/entity and
		// entity/permission pairs are filtered per row below.
		QFilter forbidFilter = new QFilter("entryentity.app", "not in", apps).and("entryentity.entity", "not in", entityNums);
		// 人力云领域下的授权数据
		DynamicObject[] data = helper.queryOriginalArray("entryentity.app,entryentity.app.name"
						+ ",entryentity.entity,entryentity.entity.name,entryentity.entity.number"
						+ ",entryentity.permitem,entryentity.permitem.number, entryentity.permitem.name",
				new QFilter[]{new QFilter("number", "=", "hr"), forbidFilter},
				"entryentity.app asc,entryentity.entity.number asc");

		// Built once per plugin instance and reused while non-empty. Keys are
		// "<entitytype.id>_<permitem.id>", limited to apps found in the domain data.
		if (CollectionUtils.isEmpty(allEntityFuncPerms)) {
			Set<String> domainFuncPermAppIds = Arrays.stream(data).map(dyna -> dyna.getString("entryentity.app")).collect(Collectors.toSet());
			HRBaseServiceHelper functionPermHelper = new HRBaseServiceHelper("perm_functionperm");
			DynamicObjectCollection funcPermDynaColl = functionPermHelper.queryOriginalCollection(
					"entitytype.id,permitem.id", new QFilter[]{new QFilter("entitytype.bizappid.id", "in", domainFuncPermAppIds)});
			allEntityFuncPerms = funcPermDynaColl.stream().map(dyna -> dyna.getString("entitytype.id") + "_"
					+ dyna.getString("permitem.id")).collect(Collectors.toSet());
		}

		for (DynamicObject obj : data) {
			String appId = obj.getString("entryentity.app");
			String appName = obj.getString("entryentity.app.name");
			String entityId = obj.getString("entryentity.entity");
			String entityNum = obj.getString("entryentity.entity.number");
			entityName = obj.getString("entryentity.entity.name");
			String permitemId = obj.getString("entryentity.permitem");
			String permitemName = obj.getString("entryentity.permitem.name");
			if (HRStringUtils.isEmpty(entityNum) || HRStringUtils.isEmpty(entityName)) {
				continue;
			}
			// 同一应用、实体、权限项只处理一次
			String key = appId + "|" + entityId + "|" + permitemId;
			// The same app, entity and permission item can appear more than once. Only the first
			// occurrence is used.
			if (!hrEntityPermSet.add(key)) {
				LOGGER.info("initHRCloud the same permitem {}. ", key);
				continue;
			}
			// 排除受控的应用实体
			if (appEntity.containsKey(appId) && appEntity.get(appId).contains(entityNum)) {
				continue;
			}
			// 排除受控的实体权限项
			if (entityPerm.containsKey(entityNum) && entityPerm.get(entityNum).contains(permitemId)) {
				continue;
			}
			// 排除受控的应用实体权限项
			if (appEntityPerm.containsKey(appId)) {
				Map<String, List<String>> items = appEntityPerm.get(appId);
				if (items.containsKey(entityNum) && items.get(entityNum).contains(permitemId)) {
					continue;
				}
			}

			// Names are recorded before the function permission check, so permission items that
			// are not shown still get a name entry.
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
			if (!funcPerm) {
				continue;
			}

			// Same grouping as the system cloud: the previous app/entity group is flushed when
			// "appId|entityNum" changes.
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
			if (appIds.contains(appId)) {
				appNode = cloudNode.getTreeNode("app#" + appId, 100);
			} else {
				appIds.add(appId);
				// Parent id is always the fixed HR cloud node id.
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
		// Flushes the final app/entity group.
		if (!CollectionUtils.isEmpty(entityPermItems)) {
			AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, entityName,
					entityPermItems);
			dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
		}

		// Overwrites the entries written for the system cloud with the combined data from both
		// clouds.
		getPageCache().put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
		getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
		getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));

	}

	private String getSysCloudName() {
		DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "name", new QFilter[]{new QFilter("number", "=", "SYS")});
		// Throws if no cloud with number SYS exists.
		return load[0].getString("name");
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// When the caller marks the form for a special user, all opening checks are skipped.
		String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
		if ("true".equals(showFormSpecial)) {
			return;
		}

		// A non-empty message from the caller cancels opening and is shown to the user. Otherwise
		// the admin check decides.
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
		map.put("columnResizeMode", "preset");
		getView().updateControlMetadata("orgentry", map);
		// With a single organization, the business unit tab is hidden.
		if (PermFormCommonUtil.isSingleOrg()) {
			IFormView view = this.getView();
			view.setVisible(Boolean.FALSE, "tabpage_bizunit");
		}

		loadLockCache();
	}

	@Override
	public void click(EventObject evt) {
		// These values are read on every click, including keys that do not use them.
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
			case "btn_addapp":
				addApp();
				// The data authorization range is rebuilt after the app list changes.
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
			case "orgname":
				showOrgF7();
				break;
			default:
				break;
		}
	}

}
