package kd.hr.hrcs.common.constants.label;

/**
 * 标签取值规则常量
 */
public interface LabelValueRuleConstants {
}
