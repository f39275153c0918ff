// Stand-in for the host platform: thread pools over java.util.concurrent. Threads are daemons
// named after the pool; tasks run with the request context current when they were handed in.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private static final ExecutorService ONCE = Executors.newCachedThreadPool(factory("executeOnce"));

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(Executors.newFixedThreadPool(threads, factory(name)));
    }

    /** Runs the task once in a thread of its own. */
    public static void executeOnce(String name, Runnable task) {
        new ThreadPool(ONCE).submit(task);
    }

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        return new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory(name));
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
