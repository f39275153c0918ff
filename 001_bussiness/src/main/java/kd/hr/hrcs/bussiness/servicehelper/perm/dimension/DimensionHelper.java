package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * The dimension groups of a role's data permissions.
 */
public class DimensionHelper {

    private DimensionHelper() {
    }

    /**
     * Removes the dimension group of a closing container (custom params dimensionGroup,
     * currentHRbuCaFunc) from the role page's data permissions (custom param mainPageId).
     */
    public static void deleteDimGrp(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        String groupId = (String) params.get("dimensionGroup");
        String buCaFunc = (String) params.get("currentHRbuCaFunc");
        // The container works on the role page's cache, found by the main page id, not on its own
        // cache.
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(new PageCache((String) params.get("mainPageId"), false));
        Map<String, RoleDataPermModel> dataPermMap = pageCacheUtil.getDataPermMap();
        RoleDataPermModel model = dataPermMap.get(buCaFunc);
        // When nothing is removed (no model for the function, no group map, or no such group),
        // both caches are left untouched.
        if (model == null || model.getDimGroupMap() == null || model.getDimGroupMap().remove(groupId) == null) {
            return;
        }
        pageCacheUtil.setDataPerm(dataPermMap);
        Map<String, List<String>> grpControlMap = pageCacheUtil.getGrpControlMap();
        // The group's entry in the group-control map is dropped along with the group.
        grpControlMap.remove(groupId);
        pageCacheUtil.setGrpControlMap(grpControlMap);
    }
}
