// Stand-in for the host's early-warning framework: extension point naming the users a warning
// about the data rows goes to.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public interface IEarlyWarnCustomReceiver {

    List<Long> getReceiverIds(EarlyWarnContext context, DynamicObject[] dataEntities);
}
