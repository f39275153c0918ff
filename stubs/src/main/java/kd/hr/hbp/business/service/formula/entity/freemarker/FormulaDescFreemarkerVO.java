// Stand-in for the host's HR base layer: the data of a function's description template.
package kd.hr.hbp.business.service.formula.entity.freemarker;

import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;

public class FormulaDescFreemarkerVO {

    private final FunctionItem functionItem;

    public FormulaDescFreemarkerVO(FunctionItem functionItem) {
        this.functionItem = functionItem;
    }

    public FunctionItem getFunctionItem() {
        return functionItem;
    }
}
