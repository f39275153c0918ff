/*
 * Static helpers for the dynamic authorization scheme forms: opening related forms, finding the
 * schemes the current user may see, intersecting rule parameters across selected scenes, and
 * copying confirmed rule settings into search fields. Visibility starts from the user's admin
 * groups (id to long number). queryOperationalSchemes picks schemes by group or by group subtree,
 * then queryAssignSchemes adds to that same set the schemes whose assigned range covers one of the
 * user's groups. The parameter intersection runs computeSceneIntersection, then both
 * queryDyanRuleParams overloads. The class also implements the custom filter extension point with
 * null-returning methods, serving as the default instance for HRPluginProxy.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.common.model.perm.EnumInfo;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;

/**
 * 动态授权方案 servicehelper
 *
 */
public class DynaAuthSchemeServiceHelper implements ISchemeParamRuleCustomFilterPlugin {

	/**
	 * 分配方案作用范围（单据）
	 * 
	 * @param schemeId
	 *            选中方案id
	 */
	public static void showAdminRangeDetail(Object schemeId, IFormView formView) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("hrcs_dynashemeassign");
		// 传参时传递方案的boid
		long schemeBoid = querySchemeBoid(schemeId);
		// The assign form receives the scheme boid rather than the id passed in, so it works on
		// the boid.
		showParameter.setCustomParam("authSchemeId", schemeBoid);
		formView.showForm(showParameter);
	}

	public static long querySchemeBoid(Object schemeId) {
		HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
		DynamicObject schemeBoid = schemeHelper.queryOne("boid", schemeId);
		return schemeBoid.getLong("boid");
	}
	
	/**
	 * 查询当前人可以查看到的授权方案，算法：userAdminGroupInfos中的管理范围下 UNION 分配管理范围下的方案集合
	 */
	public static Set<Long> queryViewableSchemes() {
		// 1.查询用户管理范围下的授权方案
		Map<Long, String> userAdminGroupInfos = HRRolePermHelper.queryUserAdminGroupInfos(RequestContext.get().getCurrUserId());
		// The returned boid set is extended in place by the next call, which skips ids already in
		// it.
		Set<Long> affSchemeIds = queryOperationalSchemes(userAdminGroupInfos);
		// 2.查询分配管理范围下的授权方案
		queryAssignSchemes(affSchemeIds, Sets.newHashSet(userAdminGroupInfos.values()));
		return affSchemeIds;
	}

	/**
	 * 查询当前人可以查看到的授权方案，算法：userAdminGroupInfos中的管理范围下
	 */
	public static Set<Long> queryOperationalSchemes() {
		// 查询用户管理范围下的授权方案
		Map<Long, String> userAdminGroupInfos = HRRolePermHelper.queryUserAdminGroupInfos(RequestContext.get().getCurrUserId());
		return queryOperationalSchemes(userAdminGroupInfos);
	}

	/**
	 * 查询当前人可以查看到的授权方案
	 */
	public static Set<Long> queryOperationalSchemes(Map<Long, String> userAdminGroupInfos) {
		HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");

		QFilter affiliationFilter = new QFilter("admingroup", "in", userAdminGroupInfos.keySet());
		// 对于授权范围可以一直查询到当前管理范围下的拥有根管理范围的整棵树下
		List<String> topAdminGroups = userAdminGroupInfos.values().stream().filter(it -> it.split("\\.").length <= 2).collect(Collectors.toList());
		QFilter topAdminGrpFilter = null;
		for (String topAdminGroup : topAdminGroups) {
			if (null == topAdminGrpFilter) {
				// Matches the group itself or any descendant by long number prefix, e.g. "01.02"
				// and "01.02.07".
				topAdminGrpFilter = new QFilter("admingroup.longnumber", "=", topAdminGroup).or("admingroup.longnumber", "like", topAdminGroup + ".%");
			} else {
				topAdminGrpFilter = topAdminGrpFilter.or(new QFilter("admingroup.longnumber", "=", topAdminGroup).or("admingroup.longnumber", "like", topAdminGroup + ".%"));
			}
		}

		// Without top-level groups only direct membership in one of the user's groups applies.
		QFilter filter = null == topAdminGrpFilter ? affiliationFilter : affiliationFilter.or(topAdminGrpFilter);
		DynamicObjectCollection collection = schemeHelper.queryOriginalCollection("boid", new QFilter[] { filter });

		// Boids are returned, not row ids, and duplicates collapse into the set.
		return collection.stream().map(it -> (Long) it.getLong("boid")).collect(Collectors.toSet());
	}

	/**
	 * 查询方案分配范围中当前人拥有的方案，并填充affSchemeIds
	 */
	public static void queryAssignSchemes(Set<Long> affSchemeIds, Set<String> groupNums) {
		HRBaseServiceHelper schemeRangeHelper = new HRBaseServiceHelper("hrcs_dynaschemerange");
		// Ranges of schemes already visible are not loaded again.
		QFilter affSchemeFilter = new QFilter("scheme", "not in", affSchemeIds);
		// 其他授权方案的职责范围
		DynamicObject[] schemeRangeArr = schemeRangeHelper.queryOriginalArray("scheme,admingroup.longnumber,includesub", new QFilter[] { affSchemeFilter });
		for (DynamicObject schemeRange : schemeRangeArr) {
			long schemeId = schemeRange.getLong("scheme");
			// Skips further ranges of a scheme already added earlier in this loop, so a scheme
			// with several ranges is checked until one matches.
			if (affSchemeIds.contains(schemeId))
				continue;
			boolean includeSub = schemeRange.getBoolean("includesub");
			String adminGroupLongNum = schemeRange.getString("admingroup.longnumber");
			boolean hasRight = false;
			if (includeSub) {
				// The user's group must equal the range group or lie below it; appending "." means
				// range "01.02" matches "01.02.05" but not "01.020".
				hasRight = groupNums.stream().anyMatch(it -> it.equals(adminGroupLongNum) || it.startsWith(adminGroupLongNum + "."));
			} else {
				// Without includesub only an exact long number match grants the scheme.
				hasRight = groupNums.stream().anyMatch(it -> it.equals(adminGroupLongNum));
			}
			if (hasRight) {
				affSchemeIds.add(schemeId);
			}
		}
	}

	/**
	 * 计算选中授权场景的规则参数交集
	 */
	public static List<PermConditionInfo> computeSceneIntersection(IFormView formView) {
		DynamicObject dataEntity = formView.getModel().getDataEntity(Boolean.TRUE);
		// 根据分配规则和授权场景，初始化规则“与”的维度的交集
		String authAction = dataEntity.getString("authaction");
		Set<Long> assignSceneIds = dataEntity.getDynamicObjectCollection("assignsceneentry").stream().map(it -> it.getLong("assignscene.id"))
				.collect(Collectors.toSet());
		// Stays empty when authaction is "2", so only the fixed init entity type is used.
		Set<Long> allSceneIds = Sets.newHashSetWithExpectedSize(16);

		boolean initSourceIntersection;
		// Action "1" uses only the assigned scenes, action "2" only the fixed init source, and any
		// other value uses both.
		if (HRStringUtils.equals("1", authAction)) {
			// 分配后
			allSceneIds = assignSceneIds;
			initSourceIntersection = Boolean.FALSE;
		} else if (HRStringUtils.equals("2", authAction)) {
			// 入转调离变动，使用系统固定的场景
			initSourceIntersection = Boolean.TRUE;
		} else {
			// 分配后 并且 入转调离变动
			allSceneIds = assignSceneIds;
			initSourceIntersection = Boolean.TRUE;
		}

		return queryDyanRuleParams(allSceneIds, initSourceIntersection);
	}

	/**
	 * 从选中的分配场景组中，根据交集算法获取交集规则参数返回规则参数列表
	 */
	private static List<PermConditionInfo> queryDyanRuleParams(Set<Long> sceneIds, boolean initSourceIntersection) {
		HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynascene");
		// Turns the chosen scene ids into their entity type ids, one per scene row.
		List<String> entityLists = sceneHelper.queryOriginalCollection("entitytype.id", new QFilter[] { new QFilter("id", "in", sceneIds) }).stream()
				.map(it -> it.getString("entitytype.id")).collect(Collectors.toList());
		if (initSourceIntersection) {
			// Adds the fixed init tag entity type, so its data source's parameters also take part
			// in the intersection.
			entityLists.add("hrcs_dynadsinittag");
		}
		return queryDyanRuleParams(entityLists);
	}

	/**
	 * 从多个数据源分录标识中，获取交集规则参数，返回规则参数
	 */
	private static List<PermConditionInfo> queryDyanRuleParams(List<String> entityLists) {
		HRBaseServiceHelper dsHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
		// Only enabled data sources whose entity type is in the list take part.
		QFilter dsFilter = new QFilter("entitytype", "in", entityLists);
		dsFilter.and("enable", "=", "1");
		// 所有数据源共同拥有的规则参数id
		List<Long> commonRuleParamList = null;
		DynamicObject[] personParamArr = dsHelper.query("paramentry.ruleparam", new QFilter[] { dsFilter });
		// No matching data source gives an empty result.
		if (personParamArr.length <= 0) {
			return Lists.newArrayListWithExpectedSize(0);
		} else {
			// Starts from the first source's parameter ids and keeps only ids present in each
			// later source, e.g. [1,2,3], then [2,3,4], then [3,5] leaves [3].
			commonRuleParamList = personParamArr[0].getDynamicObjectCollection("paramentry").stream().map(it -> it.getLong("ruleparam.id"))
					.collect(Collectors.toList());
			for (int index = 1; index < personParamArr.length; index++) {
				// Lambdas need an effectively final reference, so the current list is copied to a
				// local before filtering.
				List<Long> finalCommonRuleParamList = commonRuleParamList;
				List<Long> containsSceneList = personParamArr[index].getDynamicObjectCollection("paramentry").stream().map(it -> it.getLong("ruleparam.id")).filter(finalCommonRuleParamList::contains)
						.collect(Collectors.toList());

				commonRuleParamList = containsSceneList;
			}

		}

		// 查询公共规则参数详细信息，并构造PermConditionInfo规则参数信息
		HRBaseServiceHelper paramHelper = new HRBaseServiceHelper("hrcs_dynaruleparam");
		// Loads details only for the parameters shared by every selected data source.
		DynamicObject[] ruleParams = paramHelper.query("id,number,name,datatype,entitytype.id,entryentity.value,entryentity.displayvalue", new QFilter[] { new QFilter("id", "in", commonRuleParamList) });
		List<PermConditionInfo> permConditionInfoList = Lists.newArrayListWithExpectedSize(ruleParams.length);
		for (DynamicObject ruleParam : ruleParams) {
			String datatype = ruleParam.getString("datatype");
			String number = ruleParam.getString("number");
			PermConditionInfo permConditionInfo = new PermConditionInfo(ruleParam.getLong("id"), ruleParam.getString("name"), ruleParam.getString("number"), datatype);

			// Base data and org parameters record their base data entity, then gather
			// per-parameter F7 filters from extension plugins, keyed by parameter number.
			if (HRStringUtils.equals("bd", datatype) || HRStringUtils.equals("org", datatype)) {
				permConditionInfo.setBaseDataNumber(ruleParam.getString("entitytype.id"));
				// This class's own instance is the default implementation, and its methods return
				// null.
				HRPluginProxy<ISchemeParamRuleCustomFilterPlugin> proxy = new HRPluginProxy<>(new DynaAuthSchemeServiceHelper(), ISchemeParamRuleCustomFilterPlugin.class,
						"kd.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterPlugin", null);
				List<Map<String, QFilter>> list = proxy.callAfter(plugin -> plugin.addParamRuleF7ValueCustomFilters());
				List<QFilter> qFilterList = new ArrayList<>();
				if (!CollectionUtils.isEmpty(list)) {
					for (Map<String, QFilter> stringQFilterMap : list) {
						// Null maps and null filter values are skipped; with no filters an empty
						// list is serialized.
						if (stringQFilterMap != null && stringQFilterMap.containsKey(number)) {
							if (stringQFilterMap.get(number) != null) {
								qFilterList.add(stringQFilterMap.get(number));
							}
						}
					}
				}
				permConditionInfo.setFilters(SerializationUtils.toJsonString(qFilterList));

			} else if (HRStringUtils.equals("enum", datatype)) {
				// 转换枚举类型
				List<EnumInfo> enumList = Lists.newArrayListWithCapacity(10);
				for (DynamicObject dy : ruleParam.getDynamicObjectCollection("entryentity")) {
					String comboTitle = dy.getString("displayvalue");
					String comboValue = dy.getString("value");
					EnumInfo info = new EnumInfo(comboTitle, comboValue);
					enumList.add(info);
				}
				HRPluginProxy<ISchemeParamRuleCustomFilterPlugin> proxy = new HRPluginProxy<>(new DynaAuthSchemeServiceHelper(), ISchemeParamRuleCustomFilterPlugin.class,
						"kd.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterPlugin", null);
				// Plugins may return allowed enum values per parameter number; each matching list
				// narrows the set, e.g. values {A,B,C} with plugin lists [A,B] and [B,C] leave
				// {B}.
				List<Map<String, List<String>>> mulEnumMap = proxy.callAfter(plugin -> plugin.addParamRuleEnumValueCustomFilters());
				Set<String> set = enumList.stream().map(item -> item.getValue()).collect(Collectors.toSet());
				if (!CollectionUtils.isEmpty(mulEnumMap)) {
					for (Map<String, List<String>> stringListMap : mulEnumMap) {
						if (stringListMap != null && stringListMap.containsKey(number)) {
							List<String> list = stringListMap.get(number);
							set.retainAll(list);
						}
					}
				}
				List<EnumInfo> faEnumList = Lists.newArrayListWithCapacity(set.size());
				// Rebuilds the list in the entry order, keeping only the values still allowed.
				for (EnumInfo enumInfo : enumList) {
					if (set.contains(enumInfo.getValue())) {
						faEnumList.add(enumInfo);
					}
				}
				permConditionInfo.setEnumInfos(faEnumList);
			}
			// Other data types are added with only id, name, number and data type.
			permConditionInfoList.add(permConditionInfo);
		}

		return permConditionInfoList;
	}

	/**
	 * 当规则信息确认的时候，将规则信息更新到搜索区
	 */
	public static void resolveRuleConfigToSearch(IFormView formView) {
		// The page cache must already hold the confirmed rule configuration as JSON under
		// "allruleconfig".
		String allRuleConfigStr = formView.getPageCache().get("allruleconfig");
		PermRuleConditionInfo permRuleConditionInfo = JSONArray.parseObject(allRuleConfigStr, PermRuleConditionInfo.class);
		List<PermConditionInfo> allRuleConfig = permRuleConditionInfo.getConditionList();
		Set<Long> paramIds = Sets.newHashSetWithExpectedSize(allRuleConfig.size());
		Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> positionIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> labTypeIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> stdPosIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> jobIds = Sets.newHashSetWithExpectedSize(16);

		for (PermConditionInfo permConditionInfo : allRuleConfig) {

			// Each condition's param must be a numeric id string; the id is recorded even when the
			// condition has no value.
			paramIds.add(Long.parseLong(permConditionInfo.getParam()));
			String paramType = getParamType(permConditionInfo);

			String valueStr = permConditionInfo.getValue();
			if (HRStringUtils.isEmpty(valueStr))
				continue;
			// Values are comma-separated ids, and each must parse as a long.
			String[] values = valueStr.split(",");
			if (HRStringUtils.equals("org", paramType)) {
				List<Long> ids = Arrays.stream(values).map(Long::parseLong).collect(Collectors.toList());
				adminOrgIds.addAll(ids);
			} else if (HRStringUtils.equals("bd", paramType)) {
				List<Long> ids = Arrays.stream(values).map(Long::parseLong).collect(Collectors.toList());
				String baseDataNumber = permConditionInfo.getBaseDataNumber();
				// Only these four base data entities feed search fields; other base data values
				// are ignored.
				if (HRStringUtils.equals("hbpm_positionhr", baseDataNumber)) {
					positionIds.addAll(ids);
				} else if (HRStringUtils.equals("hbss_laborreltype", baseDataNumber)) {
					labTypeIds.addAll(ids);
				} else if (HRStringUtils.equals("hbpm_stposition", baseDataNumber)) {
					stdPosIds.addAll(ids);
				} else if (HRStringUtils.equals("hbjm_jobhr", baseDataNumber)) {
					jobIds.addAll(ids);
				}
			}

		} // end for

		IDataModel model = formView.getModel();
		// All six search fields are overwritten, so types with no values are cleared.
		model.setValue("search_param", paramIds.toArray(new Object[] {}));
		model.setValue("search_adminorg", adminOrgIds.toArray(new Object[] {}));
		model.setValue("search_pos", positionIds.toArray(new Object[] {}));
		model.setValue("search_labtype", labTypeIds.toArray(new Object[] {}));
		model.setValue("search_stdpos", stdPosIds.toArray(new Object[] {}));
		model.setValue("search_job", jobIds.toArray(new Object[] {}));

	}

	/**
	 * Null means no extra filters; the loops in queryDyanRuleParams skip null maps.
	 */
	@Override
	public Map<String, QFilter> addParamRuleF7ValueCustomFilters() {
		return null;
	}

	@Override
	public Map<String, List<String>> addParamRuleEnumValueCustomFilters() {
		return null;
	}

	private static String getParamType(PermConditionInfo permConditionInfo) {
		// Maps a condition to the tags used by resolveRuleConfigToSearch: string with mul_enum
		// becomes enum, dynamicObject becomes org for the admin org entity and bd otherwise, and
		// other types pass through unchanged.
		if ("string".equals(permConditionInfo.getParamType()) && "mul_enum".equals(permConditionInfo.getValueDataType())) {
			return "enum";
		}

		if ("boolean".equals(permConditionInfo.getParamType())) {
			return "boolean";
		}

		if ("dynamicObject".equals(permConditionInfo.getParamType())) {
			// 行政组织基础资料视为组织类型，其余为普通基础资料
			if ("haos_adminorghr".equals(permConditionInfo.getBaseDataNumber())) {
				return "org";
			}
			return "bd";
		}

		return permConditionInfo.getParamType();

	}

	public static void showRoleDetails(String roleId, String roleName, IFormView formView, Boolean isView) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("hrcs_modifyrole");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// 按角色id指定固定的页面ID
		parameter.setPageId("role-hypelink-" + roleId);
		parameter.setCustomParam("roleId", roleId);
		parameter.setCaption(roleName);
		if (isView) {
			// In view mode the role form is told to hide its modify button.
			parameter.setCustomParam("notShowModifyButton", "1");
		}
		formView.showForm(parameter);
	}

	/**
	 * 修改提醒
	 */
	public static void showChangeTips(IFormView formView, long boid) {
		HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
		// Looks for user-role relations with assigntype "2" tied to any scheme sharing this boid;
		// only then is the toast shown.
		boolean exists = userRoleRelateHelper
				.isExists(new QFilter[] { new QFilter("assigntype", "=", "2"), new QFilter("scheme.boid", "=", boid) });
		if (exists) {
			formView.showConfirm(ResManager.loadKDString("本次修改不影响已分配的记录，如需更改用户权限，可点击查看分配记录进行取消", "DynaAuthSchemeServiceHelper_1", "hrmp-hrcs-business", new Object[0]),
					MessageBoxOptions.Toast);
		}
	}
}
