package kd.hr.hrcs.common.constants.label;

/**
 * 标签常量
 */
public interface LabelConstants {

    /** Id of the default field type (hrcs_lblfieldtype) that new label object fields go under. */
    long VAL_DEFAULT_NODE_ID = 1010L;
}
