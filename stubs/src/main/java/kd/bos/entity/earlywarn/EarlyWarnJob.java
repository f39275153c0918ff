// Stand-in for the host's early-warning job: runs a warning schedule (bos_warnschedule, param
// "schedule" its number). The rows of its warning's data source (bos_earlywarn.data_source) that
// pass the schedule's condition ("filter", a condition text) are given to the warning's custom
// receiver plug-in (receiverplugin), the users it names get the warning message, and then the
// write-out plug-in (writeoutplugin) gets the rows.
package kd.bos.entity.earlywarn;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnWriteOut;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class EarlyWarnJob extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<DynamicObject> schedules = Store.query("bos_warnschedule", new QFilter("number", "=", params.get("schedule")));
        if (schedules.isEmpty()) {
            throw new KDBizException("No warning schedule " + params.get("schedule"));
        }
        DynamicObject schedule = schedules.get(0);
        DynamicObject warn = schedule.getDynamicObject("early_warn");
        String source = warn.getString("data_source.id");
        String condition = schedule.getString("filter");
        List<DynamicObject> found = condition == null || condition.trim().isEmpty() ? Store.query(source)
                : Store.query(source, QFilter.of(condition));
        Host.show("warning " + warn.getString("number") + ": " + found.size() + " rows of " + source);
        if (found.isEmpty()) {
            return;
        }
        EarlyWarnContext context = new EarlyWarnContext(schedule);
        if (warn.getString("receiverplugin") != null) {
            IEarlyWarnCustomReceiver receiver = plugin(warn.getString("receiverplugin"));
            List<Long> userIds = new ArrayList<>(new LinkedHashSet<>(receiver.getReceiverIds(context, found.toArray(new DynamicObject[0]))));
            if (!userIds.isEmpty()) {
                MessageInfo message = new MessageInfo();
                message.setTitle(warn.getString("name"));
                message.setEntityNumber(source);
                message.setType("warning");
                message.setUserIds(userIds);
                message.setSenderId(requestContext.getCurrUserId());
                message.setSendTime(new java.util.Date());
                MessageCenterServiceHelper.sendMessage(message);
            }
        }
        if (warn.getString("writeoutplugin") != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(Store.typeOf(source), null);
            rows.addAll(found);
            ((IEarlyWarnWriteOut) plugin(warn.getString("writeoutplugin"))).writeOut(rows, context);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T plugin(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
    }
}
