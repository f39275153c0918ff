// Stand-in for the host's early-warning framework: extension point given the rows a warning
// was raised for, to write its result back.
package kd.bos.entity.earlywarn.warn.plugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public interface IEarlyWarnWriteOut {

    void writeOut(DynamicObjectCollection dataEntities, EarlyWarnContext context);
}
