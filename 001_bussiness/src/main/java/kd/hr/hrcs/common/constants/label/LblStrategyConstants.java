package kd.hr.hrcs.common.constants.label;

/**
 * 标签策略常量
 */
public interface LblStrategyConstants {
}
