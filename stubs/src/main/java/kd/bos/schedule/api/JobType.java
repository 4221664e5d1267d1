// Stand-in for the Kingdee Cosmic enum kd.bos.schedule.api.JobType.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
