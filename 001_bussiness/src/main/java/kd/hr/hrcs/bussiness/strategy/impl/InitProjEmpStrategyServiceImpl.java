/*
 * Project-team employee initialization, which reuses the project strategy initialization and only
 * changes the business object id and the strategy entity it reports.
 */
package kd.hr.hrcs.bussiness.strategy.impl;

/**
 * 项目团队员工管理关系策略初始化.
 */
public class InitProjEmpStrategyServiceImpl extends InitProjStrategyServiceImpl {

    /** 业务对象: 项目团队人员. */
    private static final Long BUSSINESSOBJECTID_PROJ_EMP = 1030L;

    @Override
    public Long getBusinessObjectId() {
        return BUSSINESSOBJECTID_PROJ_EMP;
    }

    @Override
    public String getEntityNumber() {
        return "hrcs_projempstrategy";
    }
}
