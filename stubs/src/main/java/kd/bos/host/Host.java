// Host stand-in: what the host holds while it runs: the open forms (the last one shown is on
// top), the app parameters, and what the user has been shown since it was last read.
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.form.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

public final class Host {

    private static final Deque<FormView> VIEWS = new ArrayDeque<>();
    private static final List<String> SHOWN = new ArrayList<>();
    private static final Map<String, Map<String, Object>> APP_PARAMS = new HashMap<>();
    private static final List<Future<?>> BACKGROUND = new ArrayList<>();
    private static int uploads;

    private Host() {
    }

    /** Starts empty: no data, no tables but the schema scripts', no open forms. */
    public static synchronized void reset() {
        Store.reset();
        Db.reset();
        PageCache.reset();
        HRAppCache.reset();
        ScheduleServiceHelper.reset();
        TaskClientProxy.reset();
        SearchIndexes.reset();
        VIEWS.clear();
        SHOWN.clear();
        APP_PARAMS.clear();
        uploads = 0;
        RequestContext.set(new RequestContext());
    }

    public static synchronized void push(FormView view) {
        VIEWS.push(view);
    }

    public static synchronized void remove(FormView view) {
        VIEWS.remove(view);
    }

    public static synchronized boolean hasOpenForm() {
        return !VIEWS.isEmpty();
    }

    /** The open form of the page id, or null. */
    public static synchronized FormView find(String pageId) {
        return VIEWS.stream().filter(view -> view.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    /** The form the user works in: the last one opened and not closed. */
    public static synchronized FormView top() {
        if (VIEWS.isEmpty()) {
            throw new IllegalStateException("No form is open");
        }
        return VIEWS.peek();
    }

    public static synchronized void show(String text) {
        SHOWN.add(text);
    }

    /** What the user was shown since the last call. */
    public static synchronized List<String> drainShown() {
        List<String> shown = new ArrayList<>(SHOWN);
        SHOWN.clear();
        return shown;
    }

    /** Notes a task handed to a thread pool (kd.bos.threads), so the runner can wait for it. */
    public static synchronized <T extends Future<?>> T background(T task) {
        BACKGROUND.removeIf(Future::isDone);
        BACKGROUND.add(task);
        return task;
    }

    /**
     * Waits until the tasks handed to thread pools have ended (tasks they start included), at most
     * the given time; returns whether they all ended.
     */
    public static boolean awaitBackground(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Future<?> next;
            synchronized (Host.class) {
                BACKGROUND.removeIf(Future::isDone);
                if (BACKGROUND.isEmpty()) {
                    return true;
                }
                next = BACKGROUND.get(0);
            }
            try {
                next.get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                return false;
            } catch (ExecutionException e) {
                // the task's failure is its own; it has ended
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The parameters of an app (a copy), or null when it has none. */
    public static synchronized Map<String, Object> getAppParams(String appId) {
        Map<String, Object> params = APP_PARAMS.get(appId);
        return params == null ? null : new HashMap<>(params);
    }

    public static synchronized void setAppParams(String appId, Map<String, Object> params) {
        APP_PARAMS.put(appId, new HashMap<>(params));
    }

    /** The number of the next file uploaded since the host started. */
    public static synchronized int nextUpload() {
        return ++uploads;
    }
}
