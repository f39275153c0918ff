package kd.hr.hrcs.common.constants.perm;

/**
 * 权限常量
 */
public interface PermissionConstants {

    /** The struct project of the administrative organisation. */
    long ADMIN_STRUCT_PROJECT = 1010L;
}
