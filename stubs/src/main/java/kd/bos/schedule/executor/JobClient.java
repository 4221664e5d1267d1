// Stand-in for the Kingdee Cosmic class kd.bos.schedule.executor.JobClient: runs the job's task at once, in process.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import standin.Host;

public class JobClient {

    public static String dispatch(JobInfo job) {
        AbstractTask task = Host.create(Host.get(job, "taskClassname"));
        task.execute(RequestContext.get(), Host.<Map<String, Object>>get(job, "params"));
        return Host.get(job, "id");
    }
}
