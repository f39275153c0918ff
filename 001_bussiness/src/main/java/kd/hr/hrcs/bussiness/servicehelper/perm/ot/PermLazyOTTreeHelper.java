/*
 * Builds one lazily loaded level of an org-team tree for the current user by reading the children
 * of a parent node from the structure tables and deciding which of them the user sees, with a leaf
 * flag and a permission flag on each. The public entry points first load the first-level children,
 * then collect either their own children by parent id or descendant long numbers by long-number
 * prefix, then ask getHasPermAdminOrgWithSub for the user's permitted orgs. If that result grants
 * all orgs, or a permitted org with sub-orgs covers the parent's long number, every child is kept.
 * Otherwise a child is kept only when its struct number lies on the path of some permitted org.
 * The filter methods set flags on the beans they receive in place.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * HR行政组织管理树形结构构建工具
 */
@ExcludeFromJacocoGeneratedReport
public class PermLazyOTTreeHelper {

	/**
	 * Shared logger: info traces of queried ids and company names, and an error for permitted orgs
	 * that carry no long struct number.
	 */
	private static final Log LOGGER = LogFactory.getLog(PermLazyOTTreeHelper.class);


	/**
	 * 根据当前node节点获取下一级节点信息(自闭) （默认加权限）
	 *
	 * @param parentId    parentId = 0 则表示查询根节点
	 * @param struct      结构维项目
	 * @param relyOnStruct 依赖组织项目
	 */
	public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long parentId, List<Long> struct,Long relyOnStruct, boolean isCustomProjectStruct, boolean showCompanyName) {
		// Delegates with an empty long-number set and no extra filter, so the first-level query is
		// narrowed only by parent and struct projects.
		return getHasAdminPermOrgList(parentId, struct, relyOnStruct, Collections.emptySet(), isCustomProjectStruct, null, showCompanyName);
	}

	/**
	 * 根据当前node节点获取下一级节点信息(自闭) 根据用户所拥有的权限过滤结果 （默认加权限）
	 *
	 * @param parentId    parentId = 0 则表示查询根节点
	 * @param struct          结构维项目
	 * @param relyOnStruct    依赖组织项目
	 */
	public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long parentId, List<Long> struct, Long relyOnStruct, Set<String> structLongNumbers, boolean isCustomProjectStruct, QFilter extentQFilter, boolean showCompanyName) {
		// 获取第一层数据
		List<OrgTeamTreeBean> firstLevelList = getFirstLevelData(parentId, struct, structLongNumbers, isCustomProjectStruct, extentQFilter, showCompanyName);
		// These ids feed the second-level query, whose parent ids later decide which first-level
		// nodes are leaves.
		List<Long> firstLevelIdList = firstLevelList.stream().map(OrgTeamTreeBean::getId).collect(Collectors.toList());
		// The permission lookup does not depend on parentId; the node-specific check happens in
		// hasAllCurrentNodePerm below.
		AuthorizedOrgResultWithSub permOrgResult = getHasPermAdminOrgWithSub(struct, relyOnStruct, isCustomProjectStruct);
		List<OrgSubInfo> orgsWithSub = permOrgResult.getHasPermOrgsWithSub();
		// 获取第二层数据
		List<OrgTeamTreeBean> secondLevelList = getSecondLevelData(firstLevelIdList, struct, isCustomProjectStruct, null);
		boolean hasAll;
		// Full access comes either from the user-group level or from a permitted org with sub-orgs
		// whose long number is a prefix of the parent's long number.
		if (permOrgResult.isHasAllOrgPerm()) {
			hasAll = true;
		} else {
			hasAll = hasAllCurrentNodePerm(isCustomProjectStruct, parentId, orgsWithSub, struct, relyOnStruct);
		}
		// With full access every child is kept; otherwise children off the permitted paths are
		// dropped.
		if (hasAll) {
			return getFirstLevelWithAllPerm(firstLevelList, secondLevelList);
		} else {
			return getFirstLevelWithoutAllPerm(firstLevelList, secondLevelList, orgsWithSub);
		}
	}

	/**
	 * 根据当前node节点获取下一级节点信息(自闭) 根据用户所拥有的权限过滤结果  （cascade 是否级联）
	 *
	 * @param parentId    parentId = 0 则表示查询根节点
	 * @param struct          结构维项目
	 * @param relyOnStruct    依赖组织项目
	 */
	public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long parentId, List<Long> struct, Long relyOnStruct, Set<String> structLongNumbers, boolean isCustomProjectStruct, boolean cascade,boolean showCompanyName) {
		// 获取第一层数据
		List<OrgTeamTreeBean> firstLevelList = getFirstLevelData(parentId, struct, structLongNumbers, isCustomProjectStruct, null, showCompanyName);
		// Merges the struct projects with relyOnStruct; a set drops the duplicate when
		// relyOnStruct is already in struct.
		Set<Long> structProjectIds = new HashSet<>(struct);
		structProjectIds.add(relyOnStruct);
		Set<String> structLongNumberSet = new HashSet<>();
		for (Long structProjectId : structProjectIds) {
			// Ids 0 and -1 are skipped here and in every other place this class builds project
			// lists.
			if(0L == structProjectId || HRCSBaseConstants.LONG_MINUS_ONE.equals(structProjectId)){
				continue;

			}
			// Cascade collects the long numbers of the parent and all its descendants in any of
			// the projects; non-cascade collects only the long numbers of the first-level nodes'
			// direct children.
			if (cascade) {
				//级联查询
				String structLongNumber = getStructLongNumber(isCustomProjectStruct,parentId,structProjectId);
				// No current-version structure row for the parent in this project means this
				// project adds nothing.
				if(HRStringUtils.isEmpty(structLongNumber)){
					continue;
				}
				List<OrgTeamTreeBean> children = getDataWithStructLongNumber(structLongNumber, structProjectIds, isCustomProjectStruct);
				structLongNumberSet.addAll(children.stream().map(OrgTeamTreeBean::getStructLongNumber).collect(Collectors.toSet()));

			} else {
				// 非级联查询
				List<Long> firstLevelIdList = firstLevelList.stream().map(OrgTeamTreeBean::getId).collect(Collectors.toList());
				Set<Long> tempStructProjectIds = new HashSet<>(struct);
				// relyOnStruct is removed from the copy, then 0 and -1 are filtered out before
				// querying.
				tempStructProjectIds.remove(relyOnStruct);//组织结构的话，需要过滤掉依赖项
				tempStructProjectIds = tempStructProjectIds.stream().filter(it->0!=it && !HRCSBaseConstants.LONG_MINUS_ONE.equals(it)).collect(Collectors.toSet());
				List<OrgTeamTreeBean> secondLevelList = getSecondLevelData(firstLevelIdList, new ArrayList<>(tempStructProjectIds), isCustomProjectStruct, null);
				structLongNumberSet.addAll(secondLevelList.stream().map(OrgTeamTreeBean::getStructLongNumber).collect(Collectors.toSet()));
			}
		}

		// 处理有权限的数据
		AuthorizedOrgResultWithSub permOrgResult = getHasPermAdminOrgWithSub(struct, relyOnStruct, isCustomProjectStruct);
		List<OrgSubInfo> orgsWithSub = permOrgResult.getHasPermOrgsWithSub();
		boolean hasAll;
		if (permOrgResult.isHasAllOrgPerm()) {
			hasAll = true;
		} else {
			hasAll = hasAllCurrentNodePerm(isCustomProjectStruct, parentId, orgsWithSub, struct, relyOnStruct);
		}
		if (hasAll) {
			// Visibility and leaf state here come from long-number prefixes in structLongNumberSet
			// rather than from parent ids.
			return getFirstLevelWithAllPermAndFilter(firstLevelList, structLongNumberSet, cascade);
		} else {
			return getFirstLevelWithoutAllPermAndFilter(firstLevelList, structLongNumberSet, orgsWithSub, cascade);
		}
	}

	/**
	 * Keeps a node only when its struct number is one segment of some permitted org's long number,
	 * which keeps that org and each node on its path from the root. Example: a permitted org
	 * "A!B!C" yields {A, B, C}; a child with struct number B is kept, and it is a leaf when no
	 * second-level row names it as parent.
	 */
	private static List<OrgTeamTreeBean> getFirstLevelWithoutAllPerm(List<OrgTeamTreeBean> firstLevelList,
																	 List<OrgTeamTreeBean> secondLevelList, List<OrgSubInfo> orgsWithSub) {
		Set<String> hasPermAllParentStructNumber = getAllParentStructNumber(orgsWithSub);
		Set<Long> parentIdSet = secondLevelList.stream().map(OrgTeamTreeBean::getParentId).collect(Collectors.toSet());
		Set<Long> hasPermOrgIds = orgsWithSub.stream().map(OrgSubInfo::getOrgId).collect(Collectors.toSet());

		List<OrgTeamTreeBean> result = Lists.newArrayListWithExpectedSize(16);
		for (OrgTeamTreeBean orgBean : firstLevelList) {
			if (!hasPermAllParentStructNumber.contains(orgBean.getStructNumber())) {
				continue;
			}
			result.add(orgBean);
			// Only directly permitted org ids get hasPerm; path nodes kept just for navigation get
			// false.
			orgBean.setHasPerm(hasPermOrgIds.contains(orgBean.getId()));
			orgBean.setLeaf(!parentIdSet.contains(orgBean.getId()));
		}
		return result;
	}

	/**
	 * Union of the path segments of all permitted orgs; an empty list gives an empty set, which
	 * drops every node in the callers.
	 */
	private static Set<String> getAllParentStructNumber(List<OrgSubInfo> orgsWithSub) {
		Set<String> result = Sets.newHashSetWithExpectedSize(16);
		for (OrgSubInfo orgSubInfo : orgsWithSub) {
			result.addAll(splitLongNumber(orgSubInfo.getLongStructNumber()));
		}
		return result;
	}


	/**
	 * Every node is kept with hasPerm true; the same list is returned after its beans are updated.
	 */
	private static List<OrgTeamTreeBean> getFirstLevelWithAllPerm(List<OrgTeamTreeBean> firstLevelList,
																  List<OrgTeamTreeBean> secondLevelList) {
		Set<Long> parentIdSet = secondLevelList.stream().map(OrgTeamTreeBean::getParentId).collect(Collectors.toSet());
		for (OrgTeamTreeBean orgBean : firstLevelList) {
			orgBean.setLeaf(!parentIdSet.contains(orgBean.getId()));
			orgBean.setHasPerm(true);
		}
		return firstLevelList;
	}


	/**
	 * Same path test as getFirstLevelWithoutAllPerm, then a long-number test decides visibility
	 * and leaf state.
	 */
	private static List<OrgTeamTreeBean> getFirstLevelWithoutAllPermAndFilter(List<OrgTeamTreeBean> firstLevelList,
																			  Set<String> structLongNumberSet, List<OrgSubInfo> orgsWithSub, boolean cascade) {
		Set<String> hasPermAllParentStructNumber = getAllParentStructNumber(orgsWithSub);
		Set<Long> hasPermOrgIds = orgsWithSub.stream().map(OrgSubInfo::getOrgId).collect(Collectors.toSet());
		List<OrgTeamTreeBean> result = Lists.newArrayListWithExpectedSize(16);
		for (OrgTeamTreeBean orgBean : firstLevelList) {
			if (!hasPermAllParentStructNumber.contains(orgBean.getStructNumber())) {
				continue;
			}
			if (cascade) {
				// In cascade mode a node shows if any collected long number starts with its own,
				// itself included; it has children only if a different one does. Example: node
				// "A!B" with set {"A!B", "A!B!C"} shows and is not a leaf; with set {"A!B"} it
				// shows as a leaf.
				boolean show = structLongNumberSet.stream().anyMatch(structLongNumber -> structLongNumber.startsWith(orgBean.getStructLongNumber()));
				boolean hasChildren = structLongNumberSet.stream().anyMatch(structLongNumber ->
						!HRStringUtils.equals(structLongNumber, orgBean.getStructLongNumber()) && structLongNumber.startsWith(orgBean.getStructLongNumber()));
				orgBean.setLeaf(!hasChildren);
				if (!show) {
					continue;
				}
			} else if (HRStringUtils.equals("1010", String.valueOf(orgBean.getCurrentClassify()))) {
				boolean show = structLongNumberSet.stream().anyMatch(structLongNumber -> structLongNumber.startsWith(orgBean.getStructLongNumber()));
				orgBean.setLeaf(!show);
				if (!show) {
					continue;
				}
			} else {
				orgBean.setLeaf(true);
			}
			// hasPerm is set only for nodes that pass both tests, and only when their id is itself
			// a permitted org.
			orgBean.setHasPerm(hasPermOrgIds.contains(orgBean.getId()));
			result.add(orgBean);
		}
		return result;

	}


	/**
	 * Same visibility rules as getFirstLevelWithoutAllPermAndFilter without the path test; the
	 * filter sets hasPerm and leaf on each bean as a side effect and collects the kept ones into a
	 * new list.
	 */
	private static List<OrgTeamTreeBean> getFirstLevelWithAllPermAndFilter(List<OrgTeamTreeBean> firstLevelList,
																		   Set<String> structLongNumberSet,
																		   boolean cascade) {
		return firstLevelList.stream().filter(it -> {
			it.setHasPerm(true);
			if (cascade) {
				boolean show = structLongNumberSet.stream().anyMatch(structLongNumber -> structLongNumber.startsWith(it.getStructLongNumber()));
				boolean hasChildren = structLongNumberSet.stream().anyMatch(structLongNumber ->
						!HRStringUtils.equals(structLongNumber, it.getStructLongNumber()) && structLongNumber.startsWith(it.getStructLongNumber()));
				it.setLeaf(!hasChildren);
				return show;
			} else if (HRStringUtils.equals("1010", String.valueOf(it.getCurrentClassify()))) {
				boolean show = structLongNumberSet.stream().anyMatch(structLongNumber -> structLongNumber.startsWith(it.getStructLongNumber()));
				it.setLeaf(!show);
				return show;
			} else {
				it.setLeaf(true);
				return true;
			}
		}).collect(Collectors.toList());
	}


	/**
	 * Returns true as soon as, for any real project, the parent's long number starts with the long
	 * number of a permitted org flagged as containing sub-orgs. Example: parent "A!B!C" with
	 * permitted org "A!B" and containsSub true gives true; permitted org "A!D" gives false.
	 */
	private static boolean hasAllCurrentNodePerm(boolean isCustomProjectStruct, Long parentId, List<OrgSubInfo> orgsWithSub, List<Long> struct, Long relyOnStruct) {

		List<Long> structProjectIds = new ArrayList<>(struct);
		structProjectIds.add(relyOnStruct);
		for (Long structProjectParamId : structProjectIds) {
			if(0L == structProjectParamId || HRCSBaseConstants.LONG_MINUS_ONE.equals(structProjectParamId)){
				continue;
			}
			String structLongNumber = getStructLongNumber(isCustomProjectStruct,parentId,structProjectParamId);
			// A null or whitespace-only long number means the parent has no row in this project,
			// so the project is skipped.
			if(null == structLongNumber || "".equals(structLongNumber.trim())){
				continue;
			}

			for (OrgSubInfo orgSubInfo : orgsWithSub) {
				if (HRStringUtils.isEmpty(orgSubInfo.getLongStructNumber())) {
					LOGGER.error("hasAllCurrentNodePerm org has not longstructnumber:" + orgSubInfo);
					continue;
				}
				// Entries built by getHasPermAdminOrgWithSub are always created with containsSub
				// true.
				if (!orgSubInfo.isContainsSub()) {
					continue;
				}
				if (structLongNumber.startsWith(orgSubInfo.getLongStructNumber())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when no current-version structure row matches the org and project.
	 */
	private static String getStructLongNumber(boolean isCustomProjectStruct, Long id, Long structProjectId) {
		DynamicObject item = getDynamicObject(isCustomProjectStruct, id, structProjectId);
		if(null == item){
			return null;
		}
		return item.getString("structlongnumber");
	}

	/**
	 * Filters the structure row by org team, struct project and the current-version flag, reading
	 * from the custom or standard structure helper.
	 */
	private static DynamicObject getDynamicObject(boolean isCustomProjectStruct, Long id, Long structProjectId) {
		QFilter idFilter = new QFilter("orgteam", QCP.equals, id);
		QFilter structProjectFilter = new QFilter("structproject.id", QCP.equals, structProjectId);
		QFilter currentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
		return (isCustomProjectStruct ? PermOTLazyTreeCommonHelper.CUSTOM_OT_STRUCT_HELPER:PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER).queryOriginalOne("structlongnumber,orgteam.id,orgteam.otclassify", new QFilter[] {idFilter, structProjectFilter,currentVersionFilter});
	}


	/**
	 * Queries the struct helper chosen by the custom flag, matching both prefix and struct
	 * project set.
	 */
	private static List<OrgTeamTreeBean> getDataWithStructLongNumber(String structLongNumber, Set<Long> struct, boolean isCustomProjectStruct) {

		// The LIKE pattern is the prefix followed by %, so it matches the node itself and all its
		// descendants. Example: "A!B" matches "A!B" and "A!B!C".
		List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
		baseQFilterList.add(new QFilter("structlongnumber", QCP.like, structLongNumber + "%"));
		baseQFilterList.add(new QFilter("structproject.id", QCP.in, struct));
		String selectFields = "orgteam.id id,parentorgteam.id parentid,structlongnumber longnumber, orgteam.otclassify otclassify,structproject.id";
		DynamicObjectCollection secondLevelColl = (isCustomProjectStruct ? PermOTLazyTreeCommonHelper.CUSTOM_OT_STRUCT_HELPER:PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER).queryOriginalCollection(
				selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));
		List<OrgTeamTreeBean> orgBeans = Lists.newArrayListWithCapacity(secondLevelColl.size());
		for(DynamicObject dyno : secondLevelColl) {
			// Unlike getSecondLevelData, each bean here also records its struct project id.
			OrgTeamTreeBean orgBean = new OrgTeamTreeBean(dyno.getLong("id"), dyno.getLong("parentid"));
			orgBean.setStructLongNumber(dyno.getString("longnumber"));
			orgBean.setCurrentClassify(dyno.getLong("otclassify"));
			orgBean.setStructProject(dyno.getLong("structproject.id"));
			orgBeans.add(orgBean);
		}
		return orgBeans;
	}

	/**
	 * Loads the children of all first-level nodes in a single query so leaf state can be decided
	 * without one query per node.
	 */
	private static List<OrgTeamTreeBean> getSecondLevelData(List<Long> firstLevelIdList, List<Long> struct, boolean isCustomProjectStruct, QFilter extendQFilter) {

		List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
		baseQFilterList.add(new QFilter("parentorgteam", QCP.in, firstLevelIdList));
		baseQFilterList.add(new QFilter("structproject", QCP.in, struct));
		baseQFilterList.add(extendQFilter);
		String selectFields = "orgteam.id id,parentorgteam.id parentid,structlongnumber longnumber, orgteam.otclassify otclassify";
		DynamicObjectCollection secondLevelColl =(isCustomProjectStruct ? PermOTLazyTreeCommonHelper.CUSTOM_OT_STRUCT_HELPER:PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER) .queryOriginalCollection(
				selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));
		List<OrgTeamTreeBean> orgBeans = Lists.newArrayListWithCapacity(secondLevelColl.size());
		for(DynamicObject dyno : secondLevelColl) {
			OrgTeamTreeBean orgBean = new OrgTeamTreeBean(dyno.getLong("id"), dyno.getLong("parentid"));
			orgBean.setStructLongNumber(dyno.getString("longnumber"));
			orgBean.setCurrentClassify(dyno.getLong("otclassify"));
			orgBeans.add(orgBean);
		}
		return orgBeans;
	}

	/**
	 * Loads the children of parentId in the given projects, sorted by structlongnumber, optionally
	 * narrowed to exact long numbers or an extra filter. A second query looks up the company name
	 * for those orgs whose admin org type standard is one of two fixed ids, and getDisabledName
	 * combines name, company name, enable flags and showCompanyName into the display name.
	 */
	private static List<OrgTeamTreeBean> getFirstLevelData(Long parentId, List<Long> struct, Set<String> structLongNumbers, boolean isCustomProjectStruct, QFilter extendQFilter, boolean showCompanyName) {
		String selectFields = "orgteam.id id,orgteam.number number, parentorgteam.id parentId, orgteam.name name,"
				+ "orgteam.enable enable, orgteam.otclassify otclassify, enable structenable, parentorgteam.id,"
				+ "structlongnumber longnumber,orgteam.structnumber structnumber,"
			    + "structproject.id, structproject.relyonstructproject.id";
		
		List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
		baseQFilterList.add(new QFilter("parentorgteam", QCP.equals, parentId));
		baseQFilterList.add(new QFilter("structproject", QCP.in, struct));
		// A null or empty set adds no long-number restriction.
		if(null!=structLongNumbers && !structLongNumbers.isEmpty()) {
			baseQFilterList.add(new QFilter("structlongnumber", QCP.in, structLongNumbers));
		}
		if(null!=extendQFilter){
			baseQFilterList.add(extendQFilter);
		}
		DynamicObjectCollection firstLevelCollection = (isCustomProjectStruct ? PermOTLazyTreeCommonHelper.CUSTOM_OT_STRUCT_HELPER:PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER).queryOriginalCollection(
				selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList),	"structlongnumber");
		
		// Ids are gathered so company names can be fetched in one query.
		Set<Long> orgTeamIdSet = firstLevelCollection.stream()
				.map(it -> it.getLong("id"))
				.collect(Collectors.toSet());
		
		LOGGER.info("Got hr admin org id set: {}.", orgTeamIdSet);
		// Rows without a company name are dropped, and a repeated id keeps its first name so toMap
		// does not throw.
		Map<Long, String> companyMap = Arrays.stream(PermOTLazyTreeCommonHelper.HR_OT_HELPER.query("id,company.name", 
				new QFilter[] {
					new QFilter("id", QCP.in, orgTeamIdSet), 
					new QFilter("orgtype.adminorgtypestd.id", QCP.in, 
							Arrays.asList(
									1030L, 
									1040L)) }) )
			.filter(Objects::nonNull)
			.filter(it -> HRStringUtils.isNotEmpty(it.getString("company.name")))
			.collect(Collectors.toMap(
					it -> it.getLong("id"), 
					it -> it.getString("company.name"), 
					(oldValue, newValue) -> oldValue));
		LOGGER.info("Got hr admin org company name set: {}.", companyMap);
		// Beans keep the long-number order of the query.
		return firstLevelCollection.stream().map( dyno -> {
			String name = PermOTLazyTreeCommonHelper.getDisabledName(
					dyno.getString("name"), 
					companyMap.get(dyno.getLong("id")), 
					dyno.getString("enable"), 
					dyno.getString("structenable"), showCompanyName);
			return new OrgTeamTreeBean(
					dyno.getLong("id"), dyno.getLong("parentId"), dyno.getString("number"), name,
					dyno.getString("structnumber"), 
					dyno.getString("longnumber"),
					dyno.getLong("otclassify"),
					dyno.getLong("structproject.id"),
					dyno.getLong("structproject.relyonstructproject.id"));
		}).collect(Collectors.toList());
	}


	/**
	 * 获取当前用户含有权限的组织路径
	 * @param isCustomProjectStruct 是否自定义组织维项目id
	 */
	public static AuthorizedOrgResultWithSub getHasPermAdminOrgWithSub(List<Long> struct, Long relyOnStruct, boolean isCustomProjectStruct) {

		// A user-group level from 0 to 2 inclusive returns full access without querying org
		// permissions. Example: level 1 returns allOrg; level 3 or -1 continues below.
		long level = HRPermServiceHelper.getUserGroupMinLevel();
		if (level >= 0L && level <=  2L) {
			//通过用户组判断是否拥有所有权限
			return AuthorizedOrgResultWithSub.allOrg();
		}
		// relyOnStruct is a Long, so List.remove(Object) runs and removes its first occurrence,
		// not an index.
		List<Long> tempStructParam = new ArrayList<>(struct);
		if(!relyOnStruct.equals(HRCSBaseConstants.LONG_MINUS_ONE) && !relyOnStruct.equals(0L)){
			//如果relyOnStruct不为空，且不等于0/-1，即该relyOnStruct有依赖的组织维项目，tempStructProjectIds需要去掉自身
			tempStructParam.remove(relyOnStruct);
		}
		// 判断是否拥有某一个组织的子权限
		List<Long> adminGroupOrgIds = HRPermServiceHelper.getAdminGroupOrgTeams(tempStructParam);
		// Structure rows are looked up in the full project list plus relyOnStruct, even though
		// admin groups were queried without it.
		List<OrgTeamTreeBean> orgBeans = getOTStructBeansByIds(adminGroupOrgIds, struct, relyOnStruct, isCustomProjectStruct);
		LOGGER.info("GotHasPermAdminOrgWithSub struct: {}, relyOnStruct: {}, tempStructParam: {}, adminGroupOrgIds: {}, orgBeans: {}.",
				struct, relyOnStruct, tempStructParam, adminGroupOrgIds, orgBeans);
		// An org id found more than once keeps its first bean.
		Map<Long, OrgTeamTreeBean> orgBeanMap = orgBeans.stream().collect(Collectors.toMap(OrgTeamTreeBean::getId, bean -> bean, (oldValue, newValue) -> oldValue));
		List<OrgSubInfo> orgSubInfos = Lists.newArrayListWithCapacity(adminGroupOrgIds.size());
		// Admin org ids without a matching structure row are dropped; each kept entry is marked as
		// including sub-orgs.
		for(Long orgId : adminGroupOrgIds) {
			OrgTeamTreeBean orgBean = orgBeanMap.get(orgId);
			if(orgBean != null) {
				orgSubInfos.add(new OrgSubInfo(orgId, true, orgBean.getStructNumber(), orgBean.getStructLongNumber()));
			}
		}
		return new AuthorizedOrgResultWithSub(false, orgSubInfos);
	}


	/**
	 * Builds the project list from the given ids plus relyOnStruct, dropping 0 and -1, then reads
	 * struct number, long number and classify for the requested orgs.
	 */
	private static List<OrgTeamTreeBean> getOTStructBeansByIds(List<Long> orgIds, List<Long> structProjectIds, Long relyOnStruct, boolean isCustomProjectStruct) {
		List<Long> structProjectParams = new ArrayList<>(structProjectIds);
		structProjectParams.add(relyOnStruct);
		structProjectParams = structProjectParams.stream().filter(it-> 0L!=it && !HRCSBaseConstants.LONG_MINUS_ONE.equals(it)).collect(Collectors.toList());

		String selectFields = "orgteam.id id,structlongnumber longnumber,orgteam.structnumber structnumber,orgteam.otclassify otclassify";

		List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
		QFilter idsQFilter = new QFilter("orgteam.id", QCP.in, orgIds);
		baseQFilterList.add(new QFilter("structproject.id", QCP.in, structProjectParams));
		baseQFilterList.add(idsQFilter);
		DynamicObjectCollection orgColl = (isCustomProjectStruct ? PermOTLazyTreeCommonHelper.CUSTOM_OT_STRUCT_HELPER:PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER)
				.queryOriginalCollection(selectFields,HRPermCommonUtil.listToQFilters(baseQFilterList));
		return orgColl.stream().map(dyno -> new OrgTeamTreeBean(dyno.getLong("id"),
				dyno.getString("structnumber"), dyno.getString("longnumber"),
				dyno.getLong("otclassify"))).distinct().collect(Collectors.toList());
	}

	/**
	 * Splits a long number on "!" into its path segments. Example: "A!B!C" yields {A, B, C}; null
	 * or empty input yields an empty set.
	 */
	private static Set<String> splitLongNumber(String longNumber) {
		Set<String> result = Sets.newHashSetWithExpectedSize(16);
		if (HRStringUtils.isEmpty(longNumber)) {
			return result;
		}
		String[] structNumberArr = longNumber.split("!");
		Collections.addAll(result, structNumberArr);
		return result;

	}

}
