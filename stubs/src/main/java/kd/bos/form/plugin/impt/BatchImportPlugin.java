// Stand-in for the host platform: the base of a background import. setContext gives it the import
// run and its steps ("resolveExcel": read the files into the row queues, "importData": take the
// rows off the queues and import them). Each run() takes the next step not yet taken, so handing
// the plug-in to a pool once per step runs reading and importing side by side.
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class BatchImportPlugin implements Runnable {

    private static final Log LOG = LogFactory.getLog(BatchImportPlugin.class);

    protected ImportContext ctx;
    private RequestContext rc;
    private final Queue<String> steps = new ConcurrentLinkedQueue<>();

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.rc = rc;
        this.ctx = ctx;
        steps.clear();
        steps.addAll(startArgs);
        return this;
    }

    @Override
    public void run() {
        String step = steps.poll();
        if (step == null) {
            return;
        }
        RequestContext.set(rc);
        try {
            if ("resolveExcel".equals(step)) {
                resolveExcel();
            } else if ("importData".equals(step)) {
                importData();
            } else {
                throw new IllegalArgumentException("Unknown import step " + step);
            }
        } catch (Throwable e) {
            LOG.error("Import step " + step + " failed", e);
        } finally {
            if ("resolveExcel".equals(step)) {
                // the files count as read however reading ended, so the importing step stops waiting
                ctx.getAllUrls().forEach(ctx::setResolveComplete);
            }
        }
    }

    /** Reads the files of the run into the row queues (ctx.getDataQueue). */
    protected abstract void resolveExcel();

    /** Takes the rows off the queues and imports them. */
    protected abstract void importData() throws Throwable;
}
