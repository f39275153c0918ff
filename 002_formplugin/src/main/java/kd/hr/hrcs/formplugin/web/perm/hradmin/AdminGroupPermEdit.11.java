package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;

/**
 * Edit form for an admin group's permissions. Page-cache add/delete sets are written to the
 * function-permission, business-unit and admin-org tables, and sibling admin groups are kept from
 * holding entries the edited group lacks.
 */
public class AdminGroupPermEdit extends HRDataBaseEdit implements TreeNodeQueryListener, TreeNodeClickListener,
												  TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin {

	@ExcludeFromJacocoGeneratedReport
	private void saveUnit(String viewType, Long adminGroupId, List<Long> subAdminGroups) {
		int excessType = 0;
		String meta;
		String originDataKey;
		String addKey;
		String delKey;
		// View type "11" maps to the business-unit table and excess query 2. Every other value
		// maps to the admin-org table and query 3.
		if ("11".equals(viewType)) {
			meta = "hrcs_admingroupfile";
			originDataKey = "_BizDatas";
			addKey = "biz_add_ids";
			delKey = "biz_del_ids";
			excessType = 2;
		} else {
			meta = "perm_admingrouporg";
			originDataKey = "_AdminOrgDatas";
			addKey = "admin_add_ids";
			delKey = "admin_del_ids";
			excessType = 3;
		}

		IPageCache pageCache = this.getPageCache();
		String add_set = pageCache.get(addKey);
		String del_set = pageCache.get(delKey);
		Set<String> originData = SerializationUtils.fromJsonString(pageCache.get(adminGroupId + originDataKey), Set.class);
		// Cached origin entries look like "orgId_split_...". Only the org id before the separator
		// is compared with the added ids.
		Set<String> originOrg = originData.stream().map(x -> x.split("_split_")[0]).collect(Collectors.toSet());
		// 先处理删除
		Set<Long> orgFilter;
		// Deletes run before inserts and cover every group in subAdminGroups, so a removed org
		// leaves all of them, not just the edited group.
		if (StringUtils.isNotEmpty(del_set)) {
			orgFilter = new HashSet<>(16);
			Set<String> delOrgs = SerializationUtils.fromJsonString(del_set, Set.class);
			for (String orgId : delOrgs) {
				orgFilter.add(Long.parseLong(orgId));
			}
			if (orgFilter.size() > 0) {
				DeleteServiceHelper.delete(meta, new QFilter[]{new QFilter("admingroup", "in", subAdminGroups).and("org", "in", orgFilter)});
			}
		}

		// 处理新增
		if (StringUtils.isNotEmpty(add_set)) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(meta);
			Set<String> addOrgs = SerializationUtils.fromJsonString(add_set, Set.class);
			// Orgs already stored for this group are skipped, so saving twice does not insert
			// duplicate rows.
			addOrgs.removeAll(originOrg);
			List<DynamicObject> addList = new ArrayList<>(10);
			for (String orgId : addOrgs) {
				DynamicObject dynamicObject = new DynamicObject(dataEntityType);
				// New rows go to adminGroupId only. The other groups are then trimmed to match it
				// below, not extended.
				dynamicObject.set("admingroup", adminGroupId);
				dynamicObject.set("org", orgId);
				addList.add(dynamicObject);
			}

			if (addList.size() > 0) {
				SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
			}

			// 存在多个管理员组时，删除其他管理员组中多余的数据
			if (subAdminGroups.size() > 1) {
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
		StringBuilder adminGroupIdsBf = new StringBuilder();
		for (Long subAdminGroup : subAdminGroups) {
			adminGroupIdsBf.append(subAdminGroup).append(',');
		}

		// Drops the trailing comma. subAdminGroups must not be empty, or this call fails on an
		// empty builder.
		adminGroupIdsBf.deleteCharAt(adminGroupIdsBf.length() - 1);
		String adminGroupIds = adminGroupIdsBf.toString();
		String table = "";
		String field1 = "";
		String field2 = "";
		switch (dataType) {
			case 1:
				table = "t_perm_admingroupfunperm ";
				field1 = "t1.fusergroupid, t1.fappid, t1.fentitynum, t1.fpermitemid ";
				field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fentitynum = t1.fentitynum AND t2.fpermitemid = t1.fpermitemid AND t2.fusergroupid = ";
				break;
			case 2:
				table = "t_perm_admingroupbizunit ";
				field1 = "t1.fusergroupid, t1.forgid ";
				field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";
				break;
			case 3:
				table = "t_perm_admingrouporg ";
				field1 = "t1.fusergroupid, t1.forgid ";
				field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";
				break;
			case 4:
				table = "t_perm_admingroupapp ";
				field1 = "t1.fusergroupid, t1.fappid ";
				field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fusergroupid =";
				break;
			default:
		}

		// Selects rows of every listed group that have no row with the same key in adminGroupId.
		// Example: group 1 holds orgs {10}, group 2 holds {10, 20}; with adminGroupId 1 the result
		// is group 2 with org 20. adminGroupId's own rows always match themselves, so they never
		// come back.
		StringBuilder sql = (new StringBuilder()).append("SELECT ").append(field1).append("FROM ").append(table).append("t1 WHERE t1.fusergroupid IN (").append(adminGroupIds).append(") AND NOT EXISTS (SELECT 1 FROM ").append(table).append(field2).append(adminGroupId).append(")");
		Map<String, Object> result = (Map) DB.query(DBRoute.permission, sql.toString(), new ResultSetHandler<Map<String, Object>>() {
			public Map<String, Object> handle(ResultSet rs) throws Exception {
				Map<String, Object> result = new HashMap<>(16);
				Set sysAppFilter;
				switch (dataType) {
					case 1:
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
					case 2:
					case 3:
						Set<Long> orgGroupFilter = new HashSet<>(16);
						result.put("key_group", orgGroupFilter);
						Set<Long> orgOrgFilter = new HashSet<>(100);
						result.put("key_org", orgOrgFilter);

						while (rs.next()) {
							orgGroupFilter.add(rs.getLong("fusergroupid"));
							orgOrgFilter.add(rs.getLong("forgid"));
						}
						break;
					case 4:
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

			for (String delPerm : (Set<String>) delPerms) {
				// Each key has the form "app|entitynum|permitem", so all three parts must be
				// present.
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
				// Up to 500 permission items are ORed into one delete. The last partial batch is
				// flushed when allCount reaches the set size. Example: 1200 keys give deletes of
				// 500, 500 and 200.
				if (count >= 500 || allCount == delPerms.size()) {
					DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{adminGroupQfilter, multiPermItemQfilter});
					multiPermItemQfilter = null;
					count = 0;
				}
			}
		}

		if (StringUtils.isNotEmpty(sys_add_set)) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupfunperm");
			// The add set reuses this variable. Keys already in the origin snapshot are dropped
			// before the insert.
			delPerms = SerializationUtils.fromJsonString(sys_add_set, Set.class);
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

			// Other groups keep only function permissions the edited group also has.
			if (adminGroupIds.size() > 1) {
				Map<String, Object> excessData = this.getExcessData(1, adminGroupId, adminGroupIds);
				Set<Long> groupFilter = (Set) excessData.get("key_group");
				if (!CollectionUtils.isEmpty(groupFilter)) {
					Set<String> appFilter = (Set) excessData.get("key_bizapp");
					Set<String> entityFilter = (Set) excessData.get("key_entity");
					Set<String> permItemFilter = (Set) excessData.get("key_permitem");
					DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{(new QFilter("usergroup", "in", groupFilter)).and("app", "in", appFilter).and("entitynum", "in", entityFilter).and("permitem", "in", permItemFilter)});
				}
			}
		}

	}

	@ExcludeFromJacocoGeneratedReport
	private void removeCache() {
		IPageCache pageCache = this.getView().getPageCache();
		// These are the change markers and add/delete id sets the save steps read. The permission
		// cache manager is cleared as well.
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
		IPageCache pageCache = this.getView().getPageCache();
		// The origin BU data key carries the group id, so only this group's snapshot is removed.
		List<String> keys = Arrays.asList("parentOrgIds", "orignAdminOrgIds", "orignBuData" + adminGroupId);
		pageCache.batchRemove(keys);
	}

	private void writeOpLog(boolean isSuccess) {
		ILogService service = (ILogService) ServiceFactory.getService(ILogService.class);
		AppLogInfo appLogInfo = new AppLogInfo();
		// An empty isAddNew parameter logs the operation as a modification. Any value logs it as
		// an addition.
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
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		int count = 0;
		// Once the org tab is loaded, the unsaved entry rows are checked. Otherwise the stored
		// ranges of the group are used.
		if (tabOrgLoaded) {
			DynamicObjectCollection orgEntry = dataEntity.getDynamicObjectCollection("orgentry");
			List<Long> sortIdList = Lists.newArrayListWithExpectedSize(orgEntry.size());
			for (DynamicObject dynamicObject : orgEntry) {
				sortIdList.add(dynamicObject.getLong("struct.otclassify.id"));
			}

			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_otclassify");
			DynamicObject[] sortResults = serviceHelper.loadDynamicObjectArray(sortIdList.toArray());
			Map<Long, Long> typeIdMap = (Map) Arrays.stream(sortResults).collect(Collectors.toMap((re) -> re.getLong("id"), (re) -> re.getLong("teamtype.id")));
			boolean hasValue = false;
			for (DynamicObject dynamicObject : orgEntry) {
				Long teamTypeId = (Long) typeIdMap.get(dynamicObject.getLong("struct.otclassify.id"));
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

	/**
	 * Keys and values are parsed from their string form. A non-numeric entry throws
	 * NumberFormatException.
	 */
	private Map<Long, List<Long>> transToLongMap(Map<Object, List<Object>> map) {
		Map<Long, List<Long>> longMap = Maps.newHashMapWithExpectedSize(map.size());
		map.forEach((key, value) -> {
			List<Long> orgIdList = Lists.newArrayListWithExpectedSize(value.size());
			value.forEach((v) -> orgIdList.add(Long.parseLong(v.toString())));
			longMap.put(Long.parseLong(key.toString()), orgIdList);
		});
		return longMap;
	}

	/**
	 * Returns true when a confirm box was shown, and the save then continues in the "save"
	 * callback. Returns false when every org and BU row has a range, so the caller can save at
	 * once.
	 */
	private boolean confirm(DynamicObject dynamicObject) {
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
			this.getView().showConfirm(ResManager.loadKDString("【数据授权范围】页签中，存在未设置范围的组织架构或职能类型组织，是否继续保存？", "AdminGroupPermEdit_37", "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save"));
			return true;
		}
	}

	// 保存后的操作方法
	@ExcludeFromJacocoGeneratedReport
	private void afterConfirm(DynamicObject dataEntity, String preData, String itemKey) {
		long adminGroupId = dataEntity.getLong("usergroup");
		String langStr = RequestContext.get().getLang().name();
		HRPluginProxy<IAdminGroupPermSubPlugin> proxy = new HRPluginProxy(this, IAdminGroupPermSubPlugin.class,
																	   "kd.hr.hrcs.formplugin.web.perm.hradmin.AdminGroupPermEdit#itemClick", null);
		// Extension plugins registered for this point run before the rest of the post-save steps.
		proxy.callAfter((plugin) -> _lambda$afterConfirm$55((IAdminGroupPermSubPlugin) plugin));
		// Removing isAddNew makes later saves on this view log as modifications.
		this.getView().getFormShowParameter().getCustomParams().remove("isAddNew");
		if (PermCommonUtil.isEnablePermLog()) {
			String afterData = PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, langStr, true, preData);
			String adminGroupName = dataEntity.getString("name");
			String adminGroupNunber = dataEntity.getString("number");
			String opbtn = ConstantsHelper.getSave();
			adminGroupPermSave2PermLog(itemKey, opbtn, String.valueOf(adminGroupId), adminGroupNunber, adminGroupName, preData, afterData);
		}

		this.lockSonSave();
	}
}
