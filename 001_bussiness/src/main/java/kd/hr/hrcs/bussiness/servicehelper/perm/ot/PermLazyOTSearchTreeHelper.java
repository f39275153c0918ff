/*
 * Searches org teams by name within the given structure projects and keeps only the matches the
 * user is authorized for. It then re-queries every org on each match's structure path and builds a
 * PermTreeNode tree from them. Data flows from buildSearchedOrgTreeNode through
 * filterAuthorizedOrg and getPatrilineOrgs into buildRootNodeWithChildren. judgeHasOrgPerm is the
 * single permission test, used both to drop unauthorized matches and to flag each path org as
 * enabled or disabled. The class holds no mutable state; the only shared values are the query
 * field and order constants.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;
import kd.hr.hrcs.common.model.PermTreeNode;

/**
 * 组织树搜索帮助类
 */
@ExcludeFromJacocoGeneratedReport
public class PermLazyOTSearchTreeHelper {

    private final static Log LOGGER = LogFactory.getLog(PermLazyOTSearchTreeHelper.class);

    // 查询字段
    private static final String OT_SELECT_FIELDS = "orgteam.id id, orgteam.name name,orgteam.enable enable,orgteam.number number, " +
            "orgteam.otclassify classify, enable structenable, structproject, structproject.relyonstructproject, " +
            "parentorgteam.id parentId,structlongnumber,orgteam.structnumber structnumber";
    /**
     * Both org queries sort by index and then org number, so nodes are created and attached as
     * children in that order.
     */
    private static final String ORG_ORDER_FIELDS = "index, orgteam.number";

    // 结构长编码属性
    private static final String PROP_LONG_NUMBER = "structlongnumber";

    /**
     * 生成查询及父级 OrgTeamTreeNode 树
     *
     * @param searchText             查询文案，目前是按名称查询
     * @param structProjects         结构项目ID列表
     * @param structRelyOnMap        结构项目与其依赖结构项目的map
     * @param isCustomProjectStruct  是否自定义结构项目
     * @param showCompanyName        是否显示所属法人名称
     */
    public static PermTreeNode buildSearchedOrgTreeNode(String searchText,
                                                        List<Long> structProjects,
                                                        Map<String, String> structRelyOnMap,
                                                        boolean isCustomProjectStruct,
                                                        boolean showCompanyName) {
        // 查询查询文案匹配的行政组织
        QFilter searchFilter = new QFilter("orgteam.name", "ftlike", searchText);
        // The name filter uses the ftlike operator and is combined with the base filters and the
        // structure-project restriction, so matches outside the requested projects never reach the
        // tree.
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        baseQFilterList.add(searchFilter);
        baseQFilterList.add(new QFilter("structproject", QCP.in, structProjects));
        // getPatrilineOrgs makes the same choice between the custom and standard structure
        // helpers, so the search and the path query read the same structure entity.
        HRBaseServiceHelper serviceHelper = isCustomProjectStruct ? PermOTLazyTreeCommonHelper.CUSTOM_OT_STRUCT_HELPER
                : PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER;
        DynamicObjectCollection searchedCollection = serviceHelper.queryOriginalCollection(
                OT_SELECT_FIELDS, HRPermCommonUtil.listToQFilters(baseQFilterList), ORG_ORDER_FIELDS);

        // 批量查询查询出的行政组织是否含有所属法人

        Set<Long> orgTeamIdSet = searchedCollection.stream().map(it -> it.getLong("id")).collect(Collectors.toSet());
        LOGGER.info("Got hr admin org id set: {}.", orgTeamIdSet);
        // This second query only looks at the org ids just found and only at two specific admin
        // org type ids. Rows with an empty company name are skipped, so any org missing from the
        // map is passed on with a null company name. For a duplicate id, the first name is kept.
        Map<Long, String> companyMap = Arrays.stream(PermOTLazyTreeCommonHelper.HR_OT_HELPER.query("id,company.name",
                        new QFilter[]{
                                new QFilter("id", QCP.in, orgTeamIdSet),
                                new QFilter("orgtype.adminorgtypestd.id", QCP.in, Arrays.asList(1030L, 1040L))
                        }))
                .filter(Objects::nonNull)
                .filter(it -> HRStringUtils.isNotEmpty(it.getString("company.name")))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("company.name"), (oldValue, newValue) -> oldValue));

        LOGGER.info("Got hr admin org company name set: {}.", companyMap);

        List<OrgTeamTreeBean> searchedOrgBeanList = searchedCollection.stream().map(dyno -> {
            // getDisabledName builds the display label from the org name, the optional company
            // name, both enable flags and showCompanyName.
            String name = PermOTLazyTreeCommonHelper.getDisabledName(dyno.getString("name"),
                    companyMap.get(dyno.getLong("id")), dyno.getString("enable"), dyno.getString("structenable"), showCompanyName);
            return new OrgTeamTreeBean(dyno.getLong("id"), dyno.getLong("parentId"),
                    dyno.getString("number"), name,
                    dyno.getString("structnumber"), dyno.getString(PROP_LONG_NUMBER),
                    dyno.getLong("classify"),
                    dyno.getLong("structproject"), dyno.getLong("structproject.relyonstructproject"));
        }).collect(Collectors.toList());

        // 取任一依赖的结构项目，没有则为-1
        Long relyOnStruct = structRelyOnMap.values().stream()
                .filter(HRStringUtils::isNotEmpty)
                .map(Long::parseLong)
                .findAny()
                .orElse(HRCSBaseConstants.LONG_MINUS_ONE);
        // 查询有权限的行政组织
        AuthorizedOrgResultWithSub authorizedOrgResult = PermLazyOTTreeHelper.getHasPermAdminOrgWithSub(structProjects, relyOnStruct, isCustomProjectStruct);
        // With all-org permission the list passes through unchanged. Otherwise, matches the user
        // has no grant for are dropped here, before their paths are expanded, so they add no
        // branches to the tree.
        List<OrgTeamTreeBean> authorizedOrgs = filterAuthorizedOrg(searchedOrgBeanList, authorizedOrgResult);

        // 在查询出的每条记录的基础上，回溯父级直到根节点
        List<OrgTeamTreeBean> toShowOrgs = getPatrilineOrgs(authorizedOrgs, authorizedOrgResult, structProjects, isCustomProjectStruct, showCompanyName);
        // The tree is built from the path query results, not from searchedOrgBeanList. Each
        // searched bean only adds its long number segments to that query.
        return buildRootNodeWithChildren(toShowOrgs, structRelyOnMap, structProjects, isCustomProjectStruct);
    }

    private static PermTreeNode buildRootNodeWithChildren(List<OrgTeamTreeBean> toShowOrgs, Map<String, String> structRelyOnMap, List<Long> structProjects, boolean isCustomProjectStruct) {
        // 构建树节点树
        List<PermTreeNode> toShowNodeList = Lists.newArrayListWithExpectedSize(16);
        PermTreeNode rootNode = null;
        // A node counts as a parent when some shown org names it as its parent. For example, with
        // A (parent 0), B (parent A) and C (parent B), the set is {0, A, B}, so B is opened and C
        // is a leaf.
        Set<Long> parentIds = toShowOrgs.stream().map(OrgTeamTreeBean::getParentId).collect(Collectors.toSet());
        for (OrgTeamTreeBean orgBean : toShowOrgs) {
            // An org whose parent id is 0 does not get its own node. Instead a generic root node
            // from buildRootNode takes its place. If several orgs have parent 0, the last one
            // built becomes rootNode.
            if (0L == orgBean.getParentId()) {
                rootNode = PermOTLazyTreeCommonHelper.buildRootNode(structProjects, true,
                        isCustomProjectStruct, null);
                toShowNodeList.add(rootNode);
            } else {
                boolean isParent = parentIds.contains(orgBean.getId());
                PermTreeNode node = new PermTreeNode(orgBean.getParentId().toString(), orgBean.getId().toString(), orgBean.getName(), isParent);
                // The icon depends on whether the org's structure project has a non-empty rely-on
                // entry in structRelyOnMap.
                node.setIcon(HRStringUtils.isNotEmpty(structRelyOnMap.get(String.valueOf(orgBean.getStructProject()))) ?
                        "kdfont kdfont-xiangmuxingtuandui" : "kdfont kdfont-shitizuzhi");
                // Path orgs the user holds no grant for stay visible so the path stays connected,
                // but they are shown disabled.
                node.setDisabled(!orgBean.isHasPerm());
                if (isParent) {
                    node.setIsOpened(true);
                }
                toShowNodeList.add(node);
            }
        }
        // 构造树节点间的父子关系
        Map<String, PermTreeNode> nodeMap = toShowNodeList.stream().collect(Collectors.toMap(TreeNode::getId, node -> node, (oldValue, newValue) -> oldValue));
        for (PermTreeNode node : toShowNodeList) {
            String parentId = node.getParentid();
            PermTreeNode parentNode = nodeMap.get(parentId);
            // A node is linked only when its parent's node was also built. Nodes whose parent is
            // absent are left unattached and are lost, because only rootNode is returned.
            if (HRStringUtils.isNotEmpty(parentId)
                    && parentNode != null) {
                parentNode.addChild(node);
            }
        }
        // rootNode stays null when none of the shown orgs has parent id 0.
        return rootNode;
    }

    /**
     * 获取所有行政组织的完整父级层级，要求输出的所有行政组织，都是 authorizedOrgs 的父级
     *
     * @param authorizedOrgs          有权限的行政组织列表
     * @param authorizedOrgResult     有权限行政组织结果
     * @param structProjects          查询权限的结构ID列表
     * @param isCustomProjectStruct   是否是自定义结构员工的业务范围
     * @param showCompanyName         是否显示所属法人名称
     */
    private static List<OrgTeamTreeBean> getPatrilineOrgs(List<OrgTeamTreeBean> authorizedOrgs, AuthorizedOrgResultWithSub authorizedOrgResult,
                                                          List<Long> structProjects, boolean isCustomProjectStruct, boolean showCompanyName) {
        Set<String> structNumberSet = Sets.newHashSetWithExpectedSize(16);
        for (OrgTeamTreeBean orgBean : authorizedOrgs) {
            String structLongNumber = orgBean.getStructLongNumber();
            // Each long number is split on "!" into its segments. For example, "01!0102!010203"
            // adds "01", "0102" and "010203", and each segment is then matched against
            // orgteam.structnumber.
            String[] structNumberArr = structLongNumber.split("!");
            structNumberSet.addAll(Arrays.stream(structNumberArr).collect(Collectors.toSet()));
        }
        // 查询到所有的需要展示的行政组织列表
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();

        // Putting the segments of every authorized match into one set means shared path orgs are
        // fetched by a single query and appear only once.
        QFilter toShowOrgFilter = new QFilter("orgteam.structnumber", QCP.in, structNumberSet);
        baseQFilterList.add(toShowOrgFilter);
        baseQFilterList.add(new QFilter("structproject", QCP.in, structProjects));
        HRBaseServiceHelper serviceHelper = isCustomProjectStruct ? PermOTLazyTreeCommonHelper.CUSTOM_OT_STRUCT_HELPER
                : PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER;
        DynamicObjectCollection patrilineCollection = serviceHelper.queryOriginalCollection(
                OT_SELECT_FIELDS, HRPermCommonUtil.listToQFilters(baseQFilterList), ORG_ORDER_FIELDS);
        // 查询出含有所属法人的组织

        Set<Long> orgTeamIdSet = patrilineCollection.stream().map(it -> it.getLong("id")).collect(Collectors.toSet());
        LOGGER.info("Got hr admin org id set: {}.", orgTeamIdSet);
        // Company names are looked up again here because this query returns more orgs than the
        // search did. The lookup uses the same org type and non-empty name rules as the search.
        Map<Long, String> companyMap = Arrays.stream(PermOTLazyTreeCommonHelper.HR_OT_HELPER.query("id,company.name",
                        new QFilter[]{
                                new QFilter("id", QCP.in, orgTeamIdSet),
                                new QFilter("orgtype.adminorgtypestd.id", QCP.in, Arrays.asList(1030L, 1040L))
                        }))
                .filter(Objects::nonNull)
                .filter(it -> HRStringUtils.isNotEmpty(it.getString("company.name")))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("company.name"), (oldValue, newValue) -> oldValue));

        LOGGER.info("Got hr admin org company name set: {}.", companyMap);

        // patrilineCollection 才是当前条件下可以展示的行政组织
        return patrilineCollection.stream().map(dyno -> {
            String name = PermOTLazyTreeCommonHelper.getDisabledName(dyno.getString("name"),
                    companyMap.get(dyno.getLong("id")), dyno.getString("enable"), dyno.getString("structenable"), showCompanyName);
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(dyno.getLong("id"), dyno.getLong("parentId"),
                    dyno.getString("number"), name,
                    dyno.getString("structnumber"), dyno.getString(PROP_LONG_NUMBER),
                    dyno.getLong("classify"),
                    dyno.getLong("structproject"), dyno.getLong("structproject.relyonstructproject"));
            orgBean.setParentId(dyno.getLong("parentId"));
            // 判断当前行政组织是否有权限，若是有所有行政组织权限， 则直接赋值为true
            if (authorizedOrgResult.isHasAllOrgPerm()) {
                // With all-org permission every path org is marked as permitted, so the tree shows
                // no disabled nodes.
                orgBean.setHasPerm(true);
            } else {
                // 若没有所有行政组织权限，则判断当前组织是否在有权限的行政组织列表中
                orgBean.setHasPerm(judgeHasOrgPerm(orgBean, authorizedOrgResult.getHasPermOrgsWithSub()));
            }
            return orgBean;
        }).collect(Collectors.toList());
    }

    /**
     * 过滤有权限的行政组织列表
     *
     * @param searchedOrgBeanList 搜索到的行政组织列表
     * @param authorizedOrgResult 有权限行政组织结果
     */
    private static List<OrgTeamTreeBean> filterAuthorizedOrg(List<OrgTeamTreeBean> searchedOrgBeanList,
                                                             AuthorizedOrgResultWithSub authorizedOrgResult) {
        // 若是有所有行政组织权限， 则直接返回
        if (authorizedOrgResult.isHasAllOrgPerm()) {
            // The caller's list instance is returned as is, without copying or filtering.
            return searchedOrgBeanList;
        }

        List<OrgTeamTreeBean> authorizedOrgs = Lists.newArrayListWithExpectedSize(16);
        List<OrgSubInfo> hasPermOrgList = authorizedOrgResult.getHasPermOrgsWithSub();
        for (OrgTeamTreeBean orgBean : searchedOrgBeanList) {
            if (judgeHasOrgPerm(orgBean, hasPermOrgList)) {
                authorizedOrgs.add(orgBean);
            }
        }
        return authorizedOrgs;
    }


    /**
     * 若含有包含/不包含下级，均需要判断
     */
    private static boolean judgeHasOrgPerm(OrgTeamTreeBean orgBean, List<OrgSubInfo> hasPermOrgList) {
        // 若为空列表，则直接返回false
        if (CollectionUtils.isEmpty(hasPermOrgList)) {
            // A null or empty grant list authorizes nothing. Without all-org permission, the
            // search then keeps no matches.
            return false;
        }
        // The "!" appended to both sides keeps prefixes from matching in the middle of a segment.
        // A sub-org grant "01!0102" matches "01!0102!010203" because "01!0102!010203!" starts with
        // "01!0102!". It rejects "01!01020" because "01!01020!" does not start with "01!0102!".
        String orgLongNumber = orgBean.getStructLongNumber();
        // 判断当前行政组织是否在有权限的行政组织列表中
        for (OrgSubInfo orgInfo : hasPermOrgList) {
            // A rule without sub-orgs matches only the exact long number; a rule with sub-orgs
            // matches by case-insensitive prefix ending at a "!" separator, so the granted org and
            // any descendant whose long number continues the granted one count as authorized.
            if ((!orgInfo.isContainsSub() && HRStringUtils.equals(orgLongNumber, orgInfo.getLongStructNumber()))
                    || (orgInfo.isContainsSub() && HRStringUtils.startsWithIgnoreCase(orgLongNumber + "!", orgInfo.getLongStructNumber() + "!"))) {
                // The first matching grant decides, so the order of grants never changes the
                // result.
                return true;
            }
        }
        return false;
    }

}
