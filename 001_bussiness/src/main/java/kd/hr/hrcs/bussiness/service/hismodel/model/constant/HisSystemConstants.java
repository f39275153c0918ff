package kd.hr.hrcs.bussiness.service.hismodel.model.constant;

/**
 * 历史模型常量：历史模型实体继承的模板（时序性与非时序性基础资料模板）的实体编码。
 */
public interface HisSystemConstants {

    /** 时序性历史模型模板 */
    String[] LINE_TIME_TPL = {"hbp_linetimetpl", "hbp_linetimebilltpl"};

    /** 非时序性历史模型模板 */
    String[] NON_LINE_TIME_TPL = {"hbp_nonlinetimetpl"};
}
