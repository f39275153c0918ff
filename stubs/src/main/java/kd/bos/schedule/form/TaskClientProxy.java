// Stand-in for the host platform: the tasks a user follows in the background, and the progress
// page that shows each task.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {

    private static final Map<String, JobFormInfo> BACKGROUND = new ConcurrentHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    private TaskClientProxy() {
    }

    public static void reset() {
        BACKGROUND.clear();
        PROGRESS_PAGES.clear();
    }

    public static boolean isExistTask(String taskId) {
        return taskId != null && BACKGROUND.containsKey(taskId);
    }

    /** The user follows the task in the background from now on. */
    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        String taskId = taskInfo != null ? taskInfo.getId() : null;
        if (taskId != null) {
            BACKGROUND.put(taskId, jobFormInfo == null ? new JobFormInfo() : jobFormInfo);
        }
        Host.show("task " + taskId + " followed in the background" + (taskInfo == null ? "" : " (" + taskInfo.getStatus() + ")"));
    }

    /** The page showing the task's progress; empty when no page shows it. */
    public static void setProgressPageId(String taskId, String pageId) {
        if (taskId != null) {
            PROGRESS_PAGES.put(taskId, pageId == null ? "" : pageId);
        }
    }

    public static String getProgressPageId(String taskId) {
        return PROGRESS_PAGES.get(taskId);
    }
}
