/*
 * Packages one slice of bill ids into a real-time scheduled job of app yrpg_rb, whose task class
 * is yrpg.slm.rb.task.CommonMatchCalcul3Task, and hands it to JobClient.dispatch.
 */
package yrpg.slm.rb.mservice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.TimeServiceHelper;

public class CommonMatchService  {

    public static void execute(List<Long> billIds, List<String> schemenumber,String targetNumber,String mainTaskNum,int totalBatches){
        JobInfo jobInfo= new JobInfo();
        jobInfo.setAppId("yrpg_rb");
        jobInfo.setJobType(JobType.REALTIME);
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        jobInfo.setName("匹配反写计算");
        Date now = TimeServiceHelper.now();
        // The job number is a fixed prefix plus the current platform time to the second in
        // yyyyMMdd-HHmmss form, while the random UUID set below gives each job its own id.
        jobInfo.setNumber("slm_exp_re_MarchcCalcul_job"+sf.format(now));
        // 任务定义
        jobInfo.setTaskDefineId("141ea749068d");
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        //任务执行类
        jobInfo.setTaskClassname("yrpg.slm.rb.task.CommonMatchCalcul3Task");

        // Everything the task receives travels in this map: the slice's ids, the scheme number
        // list, the target form, the main task number and the total batch count.
        Map<String, Object> params = new HashMap<>();
        params.put("billIds",billIds);
        params.put("schemenumbers",schemenumber);
        params.put("targetNumber",targetNumber);
        params.put("mainTaskNum",mainTaskNum);
        params.put("totalBatches",totalBatches);
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }
}
