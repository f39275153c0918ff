// Stand-in for the host's HR layer: the data types of complex-object query fields.
package kd.hr.hbp.common.model.complexobj;

public enum DataTypeEnum {
    STRING("string"),
    LONG("long"),
    INTEGER("integer"),
    DECIMAL("decimal"),
    DATE("date"),
    BOOLEAN("boolean");

    private final String value;

    DataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of a value text; an unknown text is a string. */
    public static DataTypeEnum of(String value) {
        for (DataTypeEnum type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return STRING;
    }
}
