// Stand-in for the host platform: a named pool of threads. Tasks run with the request context
// current when they were handed in; the host (kd.bos.host.Host.awaitBackground) can wait for them.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPool {

    private static final Log LOG = LogFactory.getLog(ThreadPool.class);
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public Future<?> submit(Runnable task) {
        Runnable logged = () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LOG.error("Task failed in " + Thread.currentThread().getName(), e);
                throw e;
            }
        };
        return Host.background(executor.submit(RequestContext.propagate(logged)));
    }

    public void execute(Runnable task) {
        submit(task);
    }
}
