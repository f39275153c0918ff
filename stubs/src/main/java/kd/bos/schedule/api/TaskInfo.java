// Stand-in for the host platform: the state of a dispatched task: status (SCHEDULED, RUNNING,
// COMPLETED, FAILED), progress in percent, and the data the task reported (a JSON object).
package kd.bos.schedule.api;

public class TaskInfo {

    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";

    private String id;
    private String jobId;
    private String status;
    private int progress;
    private String desc;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** Whether the task has ended, done or failed. */
    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status);
    }
}
