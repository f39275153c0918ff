package kd.hr.hrcs.formplugin.web.perm.init.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 权限初始化导出任务基类
 * Runs the export (doExecute) for the export progress form: each (desc, total, done) the export
 * reports becomes the task's progress with custom data desc/total; an export that ends reports its
 * one workbook as complete (the count the progress form logs), and a failure becomes custom data
 * fail/failmessage, which the progress form shows instead of a download.
 */
public abstract class AbstractPermTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AbstractPermTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // The export reports progress through feedback, which turns each (desc, total, done)
            // triple into a progress percentage.
            doExecute(requestContext, map, this::feedback);
            // This is reached only when doExecute returns normally. A thrown exception skips
            // "complete" and sends the fail data instead.
            feedbackCustomdata(Collections.singletonMap("complete", 1));
        } catch (Exception e) {
            LOGGER.error("perm export task failed", e);
            Map<String, Object> data = new HashMap<>(2);
            data.put("fail", true);
            // The message is null for an exception that has no message.
            data.put("failmessage", e.getMessage());
            feedbackCustomdata(data);
        }
    }

    private void feedback(Triple<String, Long, Long> progress) {
        // Both counts must be non-null, because unboxing a null throws here.
        long total = progress.getMiddle();
        long done = progress.getRight();
        Map<String, Object> data = new HashMap<>(2);
        data.put("desc", progress.getLeft());
        data.put("total", total);
        // The percentage rounds down: 30 done of 120 gives 25. A total of zero or less reports 0
        // instead of dividing.
        feedbackProgress(total > 0 ? (int) (done * 100 / total) : 0, progress.getLeft(), data);
    }

    protected abstract void doExecute(RequestContext requestContext, Map<String, Object> param,
            Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException;
}
