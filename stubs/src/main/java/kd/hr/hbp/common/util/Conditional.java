// Stand-in for the host's HR base layer: a chain of conditions evaluated lazily, left to right.
package kd.hr.hbp.common.util;

import java.util.function.BooleanSupplier;

public class Conditional {

    private boolean value;

    private Conditional(boolean value) {
        this.value = value;
    }

    public static Conditional getNew(BooleanSupplier condition) {
        return new Conditional(condition.getAsBoolean());
    }

    /** The next condition is asked only while none before it held. */
    public Conditional or(BooleanSupplier condition) {
        value = value || condition.getAsBoolean();
        return this;
    }

    public boolean getValue() {
        return value;
    }
}
