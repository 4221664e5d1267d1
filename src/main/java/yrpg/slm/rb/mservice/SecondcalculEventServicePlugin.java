/*
 * Handles a business event whose source is a JSON array, reading flowId, oneschemenumber, an
 * optional twoschemenumber and targetNumber from its first object. It collects the ids of
 * target-bill rows whose yrpg_flowid equals the flow id. It then calls the CommonMatchService
 * execute service with those ids and the first comma-separated scheme list. Only when that call's
 * execResult is "1" is the second scheme list run the same way. A result other than "1" raises a
 * RuntimeException carrying the service's message, and otherwise the interface's default handling
 * is returned.
 */
package yrpg.slm.rb.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SecondcalculEventServicePlugin implements IEventServicePlugin {
    private final String algoKey = getClass().getName();
    public static final Log log = LogFactory.getLog(CommonMatchCalculPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt){
        String variables = evt.getSource();
        //variables转json对象
        JSONArray array = JSON.parseArray(variables);
        List<Long> billList = new ArrayList<>();
        //flowid
        String flowId = array.getJSONObject(0).getString("flowId");
        String oneschemenumber = array.getJSONObject(0).getString("oneschemenumber");
        // A missing twoschemenumber becomes "", which later yields an empty list and skips the
        // second call.
        String twoschemenumber = array.getJSONObject(0).getString("twoschemenumber") == null ? "" : array.getJSONObject(0).getString("twoschemenumber");
        String targetNumber = array.getJSONObject(0).getString("targetNumber");
        //将两个方案变成线性集合
        List<String> oneschemenumbers = Arrays.asList(oneschemenumber.split(","));
        // Checked first because splitting "" would give one empty scheme number instead of none.
        List<String> twoschemenumbers = twoschemenumber.isEmpty() ? new ArrayList<>() : Arrays.asList(twoschemenumber.split(","));
        // 方案匹配单号查询
        DataSet flowData = QueryServiceHelper.queryDataSet(algoKey, targetNumber, "id",
                new QFilter[]{new QFilter("yrpg_flowid", "=", flowId)}, null);
        while (flowData.hasNext()) {
            Row row = flowData.next();
            Long billId = row.getLong("id");
            billList.add(billId);
        }
        // The cursor is closed before the service call; only the collected ids are passed on.
        flowData.close();
        // The service returns a JSON string whose execResult of "1" marks success and whose
        // message explains a failure.
        String result = (String) DispatchServiceHelper.invokeService("yrpg.slm.rb", "yrpg_rb", "CommonMatchService", "execute", new Object[]{billList, oneschemenumbers, targetNumber});
        JSONObject resultJson = JSON.parseObject(result);
        if (resultJson.getString("execResult").equals("1")) {
            //调用下套方案
            if (twoschemenumbers.size() > 0) {
                // The second scheme list runs over the same bill ids as the first.
                String result2 = (String) DispatchServiceHelper.invokeService("yrpg.slm.rb", "yrpg_rb", "CommonMatchService", "execute", new Object[]{billList, twoschemenumbers, targetNumber});
                JSONObject result2Json = JSON.parseObject(result2);
                if (result2Json.getString("execResult").equals("1")) {
                    return IEventServicePlugin.super.handleEvent(evt);
                } else {
                    throw new RuntimeException(result2Json.getString("message"));
                }
            } else {
                return IEventServicePlugin.super.handleEvent(evt);
            }
        } else {
            throw new RuntimeException(resultJson.getString("message"));
        }
    }
}
