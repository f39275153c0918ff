package kd.hr.hrcs.common.constants.perm;

/**
 * 权限组织常量
 */
public interface PermOrgConst {

    /** The org team classify of the administrative organisation. */
    Long OT_CLASSIFY_ADMIN_FUNC_ID = 1010L;
}
