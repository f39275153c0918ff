/*
 * Converts org-team tree data into the generic TreeNodeBean shape, and resolves each requested
 * node's chain of ancestors, for the permission preview tree. The two list methods hand their
 * arguments to PermLazyOTTreeHelper and pass every returned OrgTeamTreeBean through the shared
 * transfer function. getNodeAllParents works only from the '!'-separated structure long numbers.
 * It first reads the requested nodes' long numbers and cuts them into prefixes. It then runs two
 * more queries on the same structure entity: one for the ancestor rows and one for the requested
 * nodes themselves. It joins the two results in memory into one ordered chain per node.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermLazyOTTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 动静态机构团队接口实现类
 */
@ExcludeFromJacocoGeneratedReport
public class OrgTeamServiceImpl implements TreeNodeService{

    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Long relyOnStruct,
                                                             Set<String> structLongNumbers, boolean isCustomProjectStruct, QFilter extendQFilter,
                                                             boolean showCompanyName){
        // The helper's filtering and permission check decide which nodes come back; this method
        // only converts each OrgTeamTreeBean into a TreeNodeBean, keeping the helper's order.
        return PermLazyOTTreeHelper.getHasAdminPermOrgList(parentId, struct, relyOnStruct, structLongNumbers,
                        isCustomProjectStruct, extendQFilter, showCompanyName)
                .stream()
                .map(transfer)
                .collect(Collectors.toList());
    }

    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Long relyOnStruct,
                                                             Set<String> structLongNumbers, boolean isCustomProjectStruct, boolean cascade,
                                                             boolean showCompanyName){
        // This overload hands the helper an empty set where the other passes structLongNumbers,
        // and a cascade flag where the other passes an extra QFilter.
        return PermLazyOTTreeHelper.getHasAdminPermOrgList(parentId, struct, relyOnStruct, Collections.emptySet(),
                        isCustomProjectStruct, cascade, showCompanyName)
                .stream()
                .map(transfer)
                .collect(Collectors.toList());
    }

    /**
     * Returns, for each found node ID, a list of (org-team ID, structure long number) pairs. The
     * list is ordered shortest long number first and ends with the node's own pair.
     */
    @Override
    public Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView formView, List<Long> nodeIds, List<Long> struct, Long relyOnStruct, boolean isCustomProjectStruct){
        // 组装查询参数
        Set<Long> structProjectIds = new HashSet<>(struct);
        // The depended-on structure project is searched together with the structure combination,
        // so nodes from either one can be found.
        structProjectIds.add(relyOnStruct);
        // Removes the IDs 0 and LONG_MINUS_ONE, so neither value takes part in the
        // structproject.id "in" filters below.
        structProjectIds = structProjectIds.stream().filter(it -> 0L != it && !HRCSBaseConstants.LONG_MINUS_ONE.equals(it))
                .collect(Collectors.toSet());
        // Custom project structures and administrative org structures are stored in different
        // entities. All three queries below read from the entity chosen here.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(isCustomProjectStruct ?
                "haos_customotstruct" : "haos_adminorgstructure");

        // 查询非叶子节点行政组织编码
        List<QFilter> qFilters = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        // The first query selects only the requested nodes within the chosen structure projects;
        // it reads just their long numbers.
        qFilters.add(new QFilter("orgteam.id", QCP.in, nodeIds));
        qFilters.add(new QFilter("structproject.id", QCP.in, structProjectIds));

        Set<String> structLongNumberList = new HashSet<>(16);
        Set<String> leafStructLongNumberList = new HashSet<>(16);
        // Each long number is cut back one '!' segment at a time. For example, "A!B!C" adds
        // "A!B!C", "A!B" and "A" to structLongNumberList, and adds only "A!B!C" to the leaf set.
        Arrays.stream(serviceHelper.query("structlongnumber", HRPermCommonUtil.listToQFilters(qFilters)))
                .forEach(item -> {
                    String structLongNumber = item.getString("structlongnumber");
                    leafStructLongNumberList.add(structLongNumber);
                    // The loop stops on an empty string, or after adding a prefix that contains no
                    // '!', which is the root segment.
                    while (HRStringUtils.isNotEmpty(structLongNumber)){
                        structLongNumberList.add(structLongNumber);
                        int tempIndex = structLongNumber.lastIndexOf("!");
                        if (-1 == tempIndex){
                            break;
                        }
                        structLongNumber = structLongNumber.substring(0, tempIndex);
                    }
                });
        // 移除叶子节点
        structLongNumberList.removeAll(leafStructLongNumberList);

        // 查询非叶子节点行政组织ID
        List<QFilter> commonParentFilters = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        // After the removeAll above, this set holds prefixes only, so this query fetches ancestor
        // rows and not the requested nodes.
        commonParentFilters.add(new QFilter("structlongnumber", QCP.in, structLongNumberList));
        commonParentFilters.add(new QFilter("structproject.id", QCP.in, structProjectIds));
        // Sorting by long-number length puts shallower ancestors first, giving root-to-parent
        // order; all requested nodes share this one list, and each node keeps only its own
        // ancestors from it.
        List<Pair<Long, String>> commonParent = Arrays.stream(serviceHelper.query("orgteam.id,structlongnumber", HRPermCommonUtil.listToQFilters(commonParentFilters)))
                .map(it -> Pair.of(it.getLong("orgteam.id"), it.getString("structlongnumber")))
                .sorted(Comparator.comparingInt(it -> it.getRight().length()))
                .collect(Collectors.toList());

        // 查询叶子节点行政组织ID
        List<QFilter> parentFilters = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        // The requested nodes are queried again by their long numbers so that each org-team ID
        // comes back paired with the long number it sits under.
        parentFilters.add(new QFilter("structlongnumber", QCP.in, leafStructLongNumberList));
        parentFilters.add(new QFilter("structproject.id", QCP.in, structProjectIds));
        // The map is keyed by org-team ID. If one ID comes back in more than one row, for example
        // under two structure projects, the merge function keeps the first chain built.
        return Arrays.stream(serviceHelper.query("orgteam.id,structlongnumber", HRPermCommonUtil.listToQFilters(parentFilters)))
                .collect(Collectors.toMap(
                        item -> item.getLong("orgteam.id"),
                        item -> {
                            String structLongNumber = item.getString("structlongnumber");
                            // A fresh list per node keeps the shared ancestor list from being
                            // changed by the append below.
                            List<Pair<Long, String>> list = commonParent.stream()
                                    .filter(parent -> structLongNumber.startsWith(parent.getRight() + "!"))
                                    .collect(Collectors.toList());
                            // The node itself goes last. For "A!B!C" with ancestors A (id 1) and
                            // A!B (id 2), the result is [(1,"A"), (2,"A!B"), (3,"A!B!C")].
                            list.add(list.size(), Pair.of(item.getLong("orgteam.id"), structLongNumber));
                            return list;
                        },
                        (oldValue, newValue) -> oldValue));
    }

    /**
     * Copies OrgTeamTreeBean fields one to one. The bean's getStructProject and
     * getStructProjectRelyOn values are stored as currentStructProject and
     * currentStructProjectRelyOn.
     */
    private final Function<OrgTeamTreeBean, TreeNodeBean> transfer = orgTeamTreeBean -> {
        TreeNodeBean treeNodeBean = new TreeNodeBean();
        treeNodeBean.setId(orgTeamTreeBean.getId());
        treeNodeBean.setNumber(orgTeamTreeBean.getNumber());
        treeNodeBean.setName(orgTeamTreeBean.getName());
        treeNodeBean.setParentId(orgTeamTreeBean.getParentId());
        treeNodeBean.setStructNumber(orgTeamTreeBean.getStructNumber());
        treeNodeBean.setStructLongNumber(orgTeamTreeBean.getStructLongNumber());
        treeNodeBean.setLeaf(orgTeamTreeBean.isLeaf());
        treeNodeBean.setHasPerm(orgTeamTreeBean.isHasPerm());
        treeNodeBean.setIncludeSub(orgTeamTreeBean.isIncludesub());
        treeNodeBean.setIncludeSubAdminOrg(orgTeamTreeBean.isIncludeSubAdminOrg());
        treeNodeBean.setChecked(orgTeamTreeBean.isChecked());
        treeNodeBean.setCurrentClassify(orgTeamTreeBean.getCurrentClassify());
        treeNodeBean.setCurrentStructProject(orgTeamTreeBean.getStructProject());
        treeNodeBean.setCurrentStructProjectRelyOn(orgTeamTreeBean.getStructProjectRelyOn());
        return treeNodeBean;
    };
}
