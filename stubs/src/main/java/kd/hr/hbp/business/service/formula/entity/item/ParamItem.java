// Stand-in for the host's HR base layer: a parameter of a formula function (a JSON bean).
package kd.hr.hbp.business.service.formula.entity.item;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class ParamItem {

    private String paramName;
    private DataTypeEnum paramDataType;
    private String paramDesc;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public DataTypeEnum getParamDataType() {
        return paramDataType;
    }

    public void setParamDataType(DataTypeEnum paramDataType) {
        this.paramDataType = paramDataType;
    }

    public String getParamDesc() {
        return paramDesc;
    }

    public void setParamDesc(String paramDesc) {
        this.paramDesc = paramDesc;
    }
}
