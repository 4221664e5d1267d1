// Stand-in for the Kingdee Cosmic class kd.bos.schedule.api.JobInfo.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

    private String appId;
    private JobType jobType;
    private String name;
    private String number;
    private String taskDefineId;
    private String id;
    private String taskClassname;
    private Map<String, Object> params;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
