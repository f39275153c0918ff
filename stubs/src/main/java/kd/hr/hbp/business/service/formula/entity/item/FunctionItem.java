// Stand-in for the host's HR base layer: a formula function (a JSON bean): name, description,
// return type and parameters.
package kd.hr.hbp.business.service.formula.entity.item;

import java.util.List;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class FunctionItem {

    private String name;
    private String desc;
    private DataTypeEnum returnDataType;
    private List<ParamItem> params;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public DataTypeEnum getReturnDataType() {
        return returnDataType;
    }

    public void setReturnDataType(DataTypeEnum returnDataType) {
        this.returnDataType = returnDataType;
    }

    public List<ParamItem> getParams() {
        return params;
    }

    public void setParams(List<ParamItem> params) {
        this.params = params;
    }
}
