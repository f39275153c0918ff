package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;
import java.util.List;

/**
 * One condition of a dynamic authorisation rule: a rule parameter (hrcs_dynaruleparam, by id), an operator and a
 * value (ids joined by ","). The parameter's datatype becomes the param type the rule editor knows: "bd" and "org"
 * are "dynamicObject", "enum" is "string" with value data type "mul_enum", others stay as they are.
 */
public class PermConditionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String param;
    private String displayParam;
    private String paramNumber;
    private String paramType;
    private String valueDataType;
    private String operators;
    /**
     * Ids joined by ",", for example "12,34".
     */
    private String value;
    private String baseDataNumber;
    private String filters;
    private List<EnumInfo> enumInfos;

    /**
     * Leaves every field null, for filling through the setters.
     */
    public PermConditionInfo() {
    }

    /**
     * Maps the datatype to the editor's param type. "bd" and "org" become "dynamicObject", and
     * "enum" becomes "string" with valueDataType "mul_enum". Any other text passes through
     * unchanged.
     */
    public PermConditionInfo(Long id, String name, String number, String datatype) {
        // Id 42 gives "42". A null id gives the text "null", not null.
        this.param = String.valueOf(id);
        this.displayParam = name;
        this.paramNumber = number;
        // The literal comes first, so a null datatype falls to the last branch and leaves
        // paramType null.
        if ("bd".equals(datatype) || "org".equals(datatype)) {
            this.paramType = "dynamicObject";
        } else if ("enum".equals(datatype)) {
            this.paramType = "string";
            // Only this branch sets valueDataType. It stays null for every other datatype.
            this.valueDataType = "mul_enum";
        } else {
            this.paramType = datatype;
        }
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }

    public String getParamNumber() {
        return paramNumber;
    }

    public void setParamNumber(String paramNumber) {
        this.paramNumber = paramNumber;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getValueDataType() {
        return valueDataType;
    }

    public void setValueDataType(String valueDataType) {
        this.valueDataType = valueDataType;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }

    /** The extra F7 filters (a JSON list of QFilter) of a base data parameter. */
    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public List<EnumInfo> getEnumInfos() {
        return enumInfos;
    }

    public void setEnumInfos(List<EnumInfo> enumInfos) {
        this.enumInfos = enumInfos;
    }
}
