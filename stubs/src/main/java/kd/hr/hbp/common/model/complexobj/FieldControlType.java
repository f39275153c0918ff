// Stand-in for the host's HR layer: the control types of complex-object fields (the values stored
// in the label-object fields' controltype).
package kd.hr.hbp.common.model.complexobj;

public enum FieldControlType {
    TEXT("text"),
    MUL_LANG_TEXT("mullangtext"),
    LARGE_TEXT("largetext"),
    INTEGER("integer"),
    BIGINT("bigint"),
    DECIMAL("decimal"),
    STEPPER("stepper"),
    DATE("date"),
    DATE_TIME("datetime"),
    COMBO("combo"),
    MUL_COMBO("mulcombo"),
    BASE_DATA("basedata"),
    USER("user"),
    ORG("org"),
    CHECKBOX("checkbox"),
    HIS_BASE_DATA("hisbasedata"),
    HR_USER("hruser");

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
