/*
 * Publishes a matching-calculation event after the operation's transaction, carrying the ids of
 * the records the operation processed. onPreparePropertys widens the fields loaded before the
 * records are read. afterExecuteOperationTransaction then builds a JSON payload holding the event
 * number, the id list, scheme number test and target yrpg_rp_reach_detail, and hands it to the
 * event subscription service.
 */
package yrpg.slm.rb.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.rb.common.util.CommonUtils;

/**
 * 功能描述 : 测试
 */
public class GGBONDTest2OpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds every key returned by CommonUtils.getAllFieldSet for yrpg_exp_businesslist, so
        // those fields are loaded on the records the later step reads.
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("yrpg_exp_businesslist"));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        JSONObject data = new JSONObject();
        data.put("eventNumber", "slm_re_309_matchingCalculation");
        JSONArray billIds = new JSONArray();
        // Ids keep the order of the data entities: records 101 and 102 give billId [101,102], and
        // an empty selection still fires the event with an empty array.
        for (DynamicObject info : infos) {
            billIds.add(info.getLong("id"));
        }
        data.put("billId", billIds);
        data.put("schemenumber", "test");
        data.put("targetNumber", "yrpg_rp_reach_detail");
        EventServiceHelper.triggerEventSubscribe("slm_re_309_matchingCalculation", data.toJSONString());
    }
}
