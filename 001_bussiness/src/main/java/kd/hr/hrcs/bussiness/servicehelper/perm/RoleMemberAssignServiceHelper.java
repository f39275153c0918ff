package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Member assignment of roles and admin groups.
 */
public class RoleMemberAssignServiceHelper {

    /** The operation of the lock taken on a role while members are assigned to it. */
    public static final String OP_ASSIGN_MEMBER = "assignmember";

    /** The locks (bos_datamutex) held on the data for the operation, with the holder's name (user.name). */
    public static DynamicObject[] mutexDataLockUser(String id, String entity, String opKey) {
        // Empty when nobody holds the lock; the match is by entity, operation and data id.
        return new HRBaseServiceHelper("bos_datamutex").queryOriginalArray("id,user.id,user.name",
                new QFilter[] {new QFilter("entitykey", "=", entity), new QFilter("operationkey", "=", opKey),
                        new QFilter("dataobjid", "=", id)});
    }

    /** The permission file (hrcs_permfiles) with its user and org. */
    public static DynamicObject getPermFileById(Long permFileId) {
        return new HRBaseServiceHelper("hrcs_permfiles").queryOne("id,user,org", permFileId);
    }

    /** Whether role assignments have a validity period (permission parameter enablevalidatetime). */
    public static boolean enablePermValidateTime() {
        return PermCommonUtil.isEnableValidateTime();
    }

    /** The apps (id, name) of the ids. */
    public static DynamicObjectCollection getAppById(Set<String> appIds) {
        return new HRBaseServiceHelper("bos_devportal_bizapp").queryOriginalCollection("id,name",
                new QFilter[] {new QFilter("id", "in", appIds)});
    }

    /** The assignments of the role (hrcs_userrolerelat) with their users and permission files, oldest first. */
    public static DynamicObject[] getUserInfoByRole(String roleId) {
        // createtime and then id, so rows created in the same instant still come in a fixed order.
        return new HRBaseServiceHelper("hrcs_userrolerelat").query(
                "id,user,permfile,customenable,scheme,createtime,creator,validstart,validend",
                new QFilter[] {new QFilter("role", "=", roleId)}, "createtime,id");
    }

    /** Whether another user holds the lock of the operation on the data. */
    public static boolean isMutexDataLock(String dataId, String entity, String opKey) {
        Long holder = MutexHelper.getLockUser(entity, dataId, opKey);
        // No holder, or the current user as holder, counts as unlocked.
        return holder != null && holder != RequestContext.get().getCurrUserId();
    }

    /** Takes the role's member-assignment lock for the form's user, before members are picked. */
    public static void roleAssignMembHandleLock(IFormView view) {
        // The lock is on perm_role under assignmember. lockRole notes it in the page cache so
        // releaseLock can free it.
        RoleServiceHelper.lockRole(view, "perm_role", OP_ASSIGN_MEMBER,
                ResManager.loadKDString("当前角色正在分配成员，请稍后再试", "RoleMemberAssignServiceHelper_0", "hrmp-hrcs-business"));
    }
}
