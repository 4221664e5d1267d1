/*
 * Splits an explicit list of bill ids into batches and dispatches a match job for each.
 * handleEvent reads the billId JSON array, comma-separated scheme numbers, the target form and the
 * main task number from the first element of the event's array. The batch size comes from the
 * first yrpg_rb_batchquantity record, and each slice is passed to CommonMatchService.execute along
 * with the total slice count.
 */
package yrpg.slm.rb.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 匹配计算服务
 */
public class CommonMatchCalculPlugin implements IEventServicePlugin {

    // 算法名称
    private final String algoKey=this.getClass().getName();

    public static final Log log = LogFactory.getLog(CommonMatchCalculPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        String variables = evt.getSource();
        JSONArray array = JSON.parseArray(variables);
        List<Long> billList = new ArrayList<>();
        //1.获取传参中的单据id
        JSONArray billIdArray = array.getJSONObject(0).getJSONArray("billId");
        String schemenumbers = array.getJSONObject(0).getString("schemenumber");   //获取字符串
        String targetNumber = array.getJSONObject(0).getString("targetNumber");//目标表单
        String mainTaskNum = array.getJSONObject(0).getString("mainTaskNum");
        List<String> schemenumber = Arrays.asList(schemenumbers.split(","));//字符串分隔到list
        // Ids keep the order of the incoming JSON array, so the slices follow that order.
        for (int i = 0; i < billIdArray.size(); i++) {
            Long billId = billIdArray.getLong(i);
            billList.add(billId);
        }
        //2.从配置中获取每次调用任务数
        DynamicObject[] batchqtys=BusinessDataServiceHelper.load("yrpg_rb_batchquantity","yrpg_qty",null);
        int number=Integer.parseInt(batchqtys[0].getString("yrpg_qty"));
        int fullBatches = billList.size() / number;
        int remainder = billList.size() % number;
        int totalBatches;
        if (remainder==0){
            totalBatches=fullBatches;
        }else {
            totalBatches=fullBatches+1;
        }
        //3. 判断所有数据是否大于number数量
        if (billList.size() <= number && billList.size() > 0) {
            CommonMatchService.execute(billList, schemenumber, targetNumber, mainTaskNum,totalBatches);
        } else if (billList.size() > number) {
            int batchNo = 1;
            // The step is the batch size: 23 ids with number 10 give totalBatches 3 and slices
            // [0,10), [10,20) and [20,23); batchNo only numbers the log lines.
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
        // The interface default is returned; the work itself is carried by the dispatched jobs.
        return IEventServicePlugin.super.handleEvent(evt);
    }
}
