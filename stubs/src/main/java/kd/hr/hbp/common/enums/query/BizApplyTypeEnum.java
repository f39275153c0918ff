// Stand-in for the host's HR base layer: what a query entity is released for: common query or AI search.
package kd.hr.hbp.common.enums.query;

public enum BizApplyTypeEnum {
    Query("1"), AI("2");

    private final String value;

    BizApplyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
