// Stand-in for the host's early-warning framework: what a warning run is about (its schedule and
// the warning with its data source).
package kd.bos.entity.earlywarn;

import kd.bos.dataentity.entity.DynamicObject;

public class EarlyWarnContext {

    private final DynamicObject schedule;

    public EarlyWarnContext(DynamicObject schedule) {
        this.schedule = schedule;
    }

    public DynamicObject getSchedule() {
        return schedule;
    }
}
