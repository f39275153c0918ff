package kd.hr.hrcs.common.constants.hismodel;

/**
 * 历史模型实体依赖关系配置的常量（依赖实体关系配置页与字段选择页实现它）。
 */
public interface HisEntityDependentConstants {
}
