// Stand-in for the host platform: when a job runs (REALTIME: at once, when dispatched).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
