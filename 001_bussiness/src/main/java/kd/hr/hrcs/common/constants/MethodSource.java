package kd.hr.hrcs.common.constants;

/**
 * Where a permission check comes from; the codes are the values of hrcs_entityctrl's authrange.
 */
public enum MethodSource {

    /** 所有场景 */
    METHOD_ALL("all"),
    /** F7 选择 */
    METHOD_F7("f7");

    private final String code;

    MethodSource(String code) {
        // The codes are matched against stored authrange values, so they must not change.
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
