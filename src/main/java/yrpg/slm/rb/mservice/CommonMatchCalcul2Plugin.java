/*
 * Turns a match event into one or more dispatched match jobs. handleEvent reads comma-separated
 * flow ids and scheme numbers, the target form and the main task number from the first element of
 * the event's JSON array. It then collects the ids of target-form records whose yrpg_flowid is
 * among those flow ids. When none match, it asks the unlock service to mark the main task
 * complete. Otherwise the ids are cut into slices sized by the first yrpg_rb_batchquantity record,
 * and each slice goes to CommonMatchService.execute with the total slice count.
 */
package yrpg.slm.rb.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 匹配计算服务
 */
public class CommonMatchCalcul2Plugin implements IEventServicePlugin {

    // 算法名称
    private final String algoKey=this.getClass().getName();

    public static final Log log = LogFactory.getLog(CommonMatchCalculPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        String variables = evt.getSource();
        JSONArray array = JSON.parseArray(variables);
        List<Long> billList = new ArrayList<>();
        //1.过滤指定表单中的数据
        String flowIds = array.getJSONObject(0).getString("flowId"); //流水ids
        List<String> flowId = Arrays.asList(flowIds.split(",")); // 流水号的字符串转集合
        String schemenumbers = array.getJSONObject(0).getString("schemenumber");//传参过来规则编号的字符串
        String targetNumber = array.getJSONObject(0).getString("targetNumber");//传参过来的目标表单
        String mainTaskNum = array.getJSONObject(0).getString("mainTaskNum");//传参过来主任务编号
        List<String> schemenumber = Arrays.asList(schemenumbers.split(",")); // 规则编号的字符串转集合
        QFilter[] qFilters = new QFilter[]{new QFilter("yrpg_flowid", "in", flowId)};
        // Only the id column is read; the DataSet is drained into billList and closed before any
        // batching starts.
        DataSet flowData = QueryServiceHelper.queryDataSet(algoKey, targetNumber,
                "id", qFilters, null);
        while (flowData.hasNext()) {
            Row row = flowData.next();
            Long billId = row.getLong("id");
            billList.add(billId);
        }
        flowData.close();
        // The method goes on after the unlock call: with zero ids totalBatches becomes 0 and
        // neither batching branch runs, so no job is dispatched.
        if (billList.size()==0){
            Map<String, String> params = new HashMap<>();
            params.put("mainTaskNum", mainTaskNum);
            params.put("status", "complete");
            DispatchServiceHelper.invokeService("yrpg.slm.rb", "yrpg_rb",
                    "UnLockByMainTaskService", "unLock", new Object[]{params});
        }
        //2.从配置中获取每次调用任务数
        DynamicObject[] batchqtys=BusinessDataServiceHelper.load("yrpg_rb_batchquantity","yrpg_qty",null);
        // The batch size comes from the first loaded record and is parsed from a string.
        int number=Integer.parseInt(batchqtys[0].getString("yrpg_qty"));
        int fullBatches = billList.size() / number;
        int remainder = billList.size() % number;
        int totalBatches;
        // Ceiling division: 25 ids with number 10 give fullBatches 2 and remainder 5, so
        // totalBatches is 3.
        if (remainder==0){
            totalBatches=fullBatches;
        }else {
            totalBatches=fullBatches+1;
        }

        //3. 判断所有数据是否大于number数量
        if (billList.size() <= number && billList.size() > 0) {
            CommonMatchService.execute(billList, schemenumber, targetNumber, mainTaskNum,totalBatches);
        } else if (billList.size() > number) {
            int batchNo=1;
            // With 25 ids and number 10, i takes 0, 10 and 20, giving subList(0,10),
            // subList(10,20) and the 5-id tail subList(20,25); each subList is a view over
            // billList.
            for (int i = 0; i < billList.size(); i = i + number) {
                // 获取每次调用的执行数据
                log.info("=================进行批处理第:{" + batchNo + "}次=================");
                if (billList.size() - i > number) {
                    List<Long> newidlists = billList.subList(i, i + number);
                    CommonMatchService.execute(newidlists, schemenumber, targetNumber, mainTaskNum,totalBatches);
                } else if (billList.size() > i) {
                    List<Long> newidlists = billList.subList(i, billList.size());
                    CommonMatchService.execute(newidlists, schemenumber, targetNumber, mainTaskNum,totalBatches);
                }
                batchNo++;
            }
        }
        return IEventServicePlugin.super.handleEvent(evt);
    }
}
