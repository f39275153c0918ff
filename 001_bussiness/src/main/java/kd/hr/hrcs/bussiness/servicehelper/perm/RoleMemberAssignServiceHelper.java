package kd.hr.hrcs.bussiness.servicehelper.perm;

import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Member assignment of roles and admin groups.
 */
public class RoleMemberAssignServiceHelper {

    /** The locks (bos_datamutex) held on the data for the operation, with the holder's name (user.name). */
    public static DynamicObject[] mutexDataLockUser(String id, String entity, String opKey) {
        return new HRBaseServiceHelper("bos_datamutex").queryOriginalArray("id,user.id,user.name",
                new QFilter[] {new QFilter("entitykey", "=", entity), new QFilter("operationkey", "=", opKey),
                        new QFilter("dataobjid", "=", id)});
    }

    /** The permission file (hrcs_permfiles) with its user and org. */
    public static DynamicObject getPermFileById(Long permFileId) {
        return new HRBaseServiceHelper("hrcs_permfiles").queryOne("id,user,org", permFileId);
    }

    /** Whether role assignments carry a validity period (the permission parameter enablevalidatetime). */
    public static boolean enablePermValidateTime() {
        return PermCommonUtil.isEnableValidateTime();
    }
}
