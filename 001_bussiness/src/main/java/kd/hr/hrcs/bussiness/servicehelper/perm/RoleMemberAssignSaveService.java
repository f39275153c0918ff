package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Saves and removes the members of a role: its assignments to users' permission files
 * (hrcs_userrolerelat).
 */
public class RoleMemberAssignSaveService {

    private static final String USER_ROLE_RELAT = "hrcs_userrolerelat";

    private RoleMemberAssignSaveService() {
    }

    /**
     * Removes the role's assignments (relation id → its custom-range flag) of the permission
     * files; false when none of them is left to remove.
     */
    public static boolean deleteRoleMember(String roleId, Set<Long> permFileIds, Map<Long, String> relationAndCustom) {
        // Nothing to delete, so the method returns false without a query.
        if (relationAndCustom == null || relationAndCustom.isEmpty()) {
            return false;
        }
        // The role and permission-file conditions limit the deletion to this role's relations of
        // these files, whatever ids are passed.
        QFilter filter = new QFilter("id", "in", relationAndCustom.keySet()).and(new QFilter("role", "=", roleId))
                .and(new QFilter("permfile", "in", permFileIds));
        // True when at least one row was deleted.
        return new HRBaseServiceHelper(USER_ROLE_RELAT).deleteByFilter(new QFilter[] {filter}) > 0;
    }

    /** Assigns the role to the users of the permission files for the period, by the current user. */
    public static void saveRoleMember(Long[] permFileIds, String roleId, Date startDate, Date endDate) {
        // Ids that have no permission file produce no relation.
        DynamicObject[] permFiles = new HRBaseServiceHelper("hrcs_permfiles").query("id,user",
                new QFilter[] {new QFilter("id", "in", permFileIds)});
        HRBaseServiceHelper helper = new HRBaseServiceHelper(USER_ROLE_RELAT);
        // All relations of one save share a single creation time.
        Date now = new Date();
        List<DynamicObject> relations = new ArrayList<>(permFiles.length);
        for (DynamicObject permFile : permFiles) {
            DynamicObject relation = helper.generateEmptyDynamicObject();
            relation.set("user", permFile.get("user"));
            relation.set("role", roleId);
            relation.set("permfile", permFile.getPkValue());
            // New assignments start without a custom range.
            relation.set("customenable", Boolean.FALSE);
            relation.set("validstart", startDate);
            relation.set("validend", endDate);
            relation.set("createtime", now);
            // The creator is the current user, not the file's user.
            relation.set("creator", RequestContext.get().getCurrUserId());
            relations.add(relation);
        }
        helper.save(relations.toArray(new DynamicObject[0]));
    }
}
