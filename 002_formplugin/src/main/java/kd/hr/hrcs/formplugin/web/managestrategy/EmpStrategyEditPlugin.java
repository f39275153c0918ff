/*
 * Supplies the employee-side strategy page identifiers and the business object code "1" to the
 * inherited ManageStrategyEditPlugin edit logic.
 */
package kd.hr.hrcs.formplugin.web.managestrategy;

/**
 * 员工端管控策略编辑插件
 * */
public class EmpStrategyEditPlugin extends ManageStrategyEditPlugin{

    @Override
    public String getStrategyPageName(){
        return "hrcs_empstrategy";
    }

    @Override
    public String getStrategyEntryPageName(){
        return "hrcs_empstrentry";
    }

    @Override
    protected String getBusinessObject() {
        return "1";
    }
}
