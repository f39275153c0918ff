/*
 * Contract for tree node providers used by the permission preview. Every method has a default that
 * returns an empty immutable collection. An implementation such as OrgTeamServiceImpl overrides
 * only the lookups it supports, and callers get no nodes from the rest.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 树节点接口
 */
@ExcludeFromJacocoGeneratedReport
public interface TreeNodeService {

    /**
     * 获取当前用户行政权限维度树节点
     * @param parentId 父级节点ID
     * @param struct 结构组合
     * @param structLongNumbers 结构长编码
     * @param extendQFilter 扩展过滤条件
     */
    default List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Long relyOnStruct,
                                                           Set<String> structLongNumbers, boolean isCustomProjectStruct, QFilter extendQFilter,
                                                           boolean showCompanyName) {
        // Collections.emptyList is immutable, so a caller that adds to the list returned here gets
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    /**
     * Variant that takes a cascade flag instead of an extra QFilter. The default returns no nodes,
     * as above.
     */
    default List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Long relyOnStruct,
                                                           Set<String> structLongNumbers, boolean isCustomProjectStruct, boolean cascade,
                                                           boolean showCompanyName) {
        return Collections.emptyList();
    }

    /**
     * 获取当前节点的所有父节点 key为当前行政ID, value为所有父节点数据 key为父节点ID value为父节点structLongnumber
     * @param nodeIds 节点ID
     * @param struct 结构组合
     */
    default Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView formView,
                                                                            List<Long> nodeIds, List<Long> struct,
                                                                            Long relyOnStruct, boolean isCustomProjectStruct){
        // By default no node has any ancestors. Callers that look up a node ID in the returned map
        // get null.
        return Collections.emptyMap();
    }
}
