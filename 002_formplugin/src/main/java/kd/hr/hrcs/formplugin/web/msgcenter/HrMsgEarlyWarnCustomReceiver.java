/*
 * Chooses early-warning receivers from message records. For every row in each record's
 * entryentity, it collects the consumer id when recstatus is "A", handlestatus is set and not "1",
 * and exceptionfeedback is empty. An id is added once per matching row, so a consumer that matches
 * on several rows is returned several times.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class HrMsgEarlyWarnCustomReceiver implements IEarlyWarnCustomReceiver {
    @Override
    public List<Long> getReceiverIds(EarlyWarnContext earlyWarnContext, DynamicObject[] dynamicObjects) {
        List<Long> receiverIds = new ArrayList<>();
        for (DynamicObject object : dynamicObjects) {
            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                boolean handlestatus = !StringUtils.equals(dynamicObject.getString("handlestatus"), "1");
                boolean handlestatusNotNull = StringUtils.isNotEmpty(dynamicObject.getString("handlestatus"));
                boolean recstatus = StringUtils.equals(dynamicObject.getString("recstatus"), "A");
                boolean noExceptionFeedback = StringUtils.isEmpty(dynamicObject.getString("exceptionfeedback"));
                if (recstatus && handlestatus && handlestatusNotNull && noExceptionFeedback) {
                    receiverIds.add(dynamicObject.getLong("consumer.id"));
                }
            }
        }
        return receiverIds;
    }
}
