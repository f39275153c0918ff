package kd.hr.hrcs.common.constants;

/**
 * HRCS 通用常量
 */
public interface HRCSBaseConstants {

    /** -1: an unset id (no struct project, no dependency). */
    Long LONG_MINUS_ONE = -1L;

    /** The default HR business function, used when an app has no function of its own. */
    Long DEF_HR_FUNCID = 1010L;
}
