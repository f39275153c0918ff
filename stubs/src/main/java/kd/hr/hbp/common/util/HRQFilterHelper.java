// Stand-in for the host's HR base layer: short builders of the usual query conditions.
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public class HRQFilterHelper {

    private HRQFilterHelper() {
    }

    /** Enabled rows: enable = "1". */
    public static QFilter buildEnable() {
        return new QFilter("enable", "=", "1");
    }

    public static QFilter buildEql(String property, Object value) {
        return new QFilter(property, "=", value);
    }

    public static QFilter buildIn(String property, Object values) {
        return new QFilter(property, "in", values);
    }
}
