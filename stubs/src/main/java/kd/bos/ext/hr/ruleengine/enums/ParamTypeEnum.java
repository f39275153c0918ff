// Stand-in for the host's HR rule engine: the types of rule parameters.
package kd.bos.ext.hr.ruleengine.enums;

public enum ParamTypeEnum {
    NUMBER("number"),
    BOOLEAN("boolean"),
    DYNAMICOBJECT("dynamicObject"),
    ADMINORG("adminorg"),
    MUL_ENUM("mul_enum"),
    STRING("string"),
    DATE("date"),
    ENUM("enum"),
    BASEDATA("basedata"),
    OTHER("other");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
