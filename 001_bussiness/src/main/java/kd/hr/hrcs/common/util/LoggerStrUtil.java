/*
 * Gives a QFilter's text for logs, or the word "null" when no filter is given.
 */
package kd.hr.hrcs.common.util;

import kd.bos.orm.query.QFilter;

/**
 * 日志字符串工具
 */
public class LoggerStrUtil {

    private LoggerStrUtil() {
    }

    public static String qFilterToString(QFilter qFilter) {
        return qFilter == null ? "null" : qFilter.toString();
    }
}
