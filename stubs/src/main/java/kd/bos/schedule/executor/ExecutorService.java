// Stand-in for the host platform: the scheduler's executor; its task store keeps what a task
// reports (ScheduleServiceHelper).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class ExecutorService {

    private static final ExecutorService INSTANCE = new ExecutorService();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return new ObjectFactory();
    }

    public static class ObjectFactory {

        public TaskDao getTaskDao() {
            return new TaskDao();
        }
    }

    public static class TaskDao {

        /** Adds the data to the task's custom data. */
        public void updateCustomData(String taskId, Map<String, Object> data) {
            ScheduleServiceHelper.feedback(taskId, null, null, data);
        }
    }
}
