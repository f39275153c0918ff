package kd.hr.hrcs.common.constants;

/**
 * 隐私保护常量
 */
public interface PrivacyConstants {
}
