package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 业务组织、职能维度与通用分配树的接口实现类：节点为 PermCommonTreeHelper 给出的行（页面参数 entityNumber 的树形基础资料，
 * 未给出时为业务组织结构 bos_org_structure，节点 ID 为组织 ID），按 parent 逐级展开，节点均可用。
 */
@ExcludeFromJacocoGeneratedReport
public class PermCommonTreeServiceImpl implements TreeNodeService {

    /**
     * The children of parentId, in long-number order, kept to structLongNumbers when it is not
     * empty; a child is a leaf when no row names it as parent.
     */
    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Long relyOnStruct,
                                                          Set<String> structLongNumbers, boolean isCustomProjectStruct, QFilter extendQFilter,
                                                          boolean showCompanyName) {
        // The prefix is decided once per call from the page parameter, so every row is read with
        // the same field names.
        String prefix = getPrefix(formView);
        DynamicObject[] items = PermCommonTreeHelper.getInstance().getDataInfo(formView, extendQFilter);
        // Built from all rows, not only the children, so a child counts as a leaf exactly when no
        // row in the whole result names it as parent.
        Set<Long> parentIds = Arrays.stream(items).map(it -> it.getLong("parent.id")).collect(Collectors.toSet());
        return Arrays.stream(items)
                .filter(it -> it.getLong("parent.id") == parentId)
                .filter(it -> structLongNumbers.isEmpty() || structLongNumbers.contains(it.getString("structlongnumber")))
                .sorted(Comparator.comparing(it -> it.getString("structlongnumber")))
                .map(it -> {
                    TreeNodeBean treeNodeBean = new TreeNodeBean();
                    treeNodeBean.setId(it.getLong(prefix + "id"));
                    treeNodeBean.setNumber(it.getString(prefix + "number"));
                    treeNodeBean.setName(it.getString(prefix + "name"));
                    // The parent id is the one asked for, not re-read from the row.
                    treeNodeBean.setParentId(parentId);
                    treeNodeBean.setStructLongNumber(it.getString("structlongnumber"));
                    treeNodeBean.setLeaf(!parentIds.contains(treeNodeBean.getId()));
                    treeNodeBean.setHasPerm(true);
                    return treeNodeBean;
                })
                .collect(Collectors.toList());
    }

    /**
     * These trees have no cross-team levels, so a cascade asks for the same children.
     */
    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Long relyOnStruct,
                                                          Set<String> structLongNumbers, boolean isCustomProjectStruct, boolean cascade,
                                                          boolean showCompanyName) {
        // An empty set turns off the long-number filter, and no extra filter is passed, so struct
        // long numbers given by the caller are ignored here.
        return getHasAdminPermTreeNodeList(formView, parentId, struct, relyOnStruct, Collections.emptySet(),
                isCustomProjectStruct, (QFilter) null, showCompanyName);
    }

    /**
     * For each node its chain up the parent references, root first and the node itself last; a
     * node not in the tree gets an empty list.
     */
    @Override
    public Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView formView, List<Long> nodeIds, List<Long> struct,
                                                                 Long relyOnStruct, boolean isCustomProjectStruct) {
        String prefix = getPrefix(formView);
        // When two rows share an id, the first one is kept.
        Map<Long, DynamicObject> itemMap = Arrays.stream(PermCommonTreeHelper.getInstance().getDataInfo(formView, null))
                .collect(Collectors.toMap(it -> it.getLong(prefix + "id"), it -> it, (oldValue, newValue) -> oldValue));
        Map<Long, List<Pair<Long, String>>> result = new HashMap<>(nodeIds.size());
        for (Long nodeId : nodeIds) {
            LinkedList<Pair<Long, String>> parents = new LinkedList<>();
            // The walk stops at the first parent id that is not a key of the map. For example,
            // node 30 with parent 20, whose parent is 10 with no parent row, gives [10, 20, 30].
            for (DynamicObject item = itemMap.get(nodeId); item != null; item = itemMap.get(item.getLong("parent.id"))) {
                parents.addFirst(Pair.of(item.getLong(prefix + "id"), item.getString("structlongnumber")));
            }
            result.put(nodeId, parents);
        }
        return result;
    }

    /** The org structure's rows name the org by "org.", a tree entity's rows are the nodes themselves. */
    private static String getPrefix(IFormView formView) {
        // A null or empty entityNumber means the org structure, whose rows reach the org through
        // "org.".
        return HRStringUtils.isEmpty((String) formView.getFormShowParameter().getCustomParam("entityNumber")) ? "org." : "";
    }
}
