/*
 * Runs the selectdata operation on one business object named by the event. The first element of
 * the event's JSON array supplies objectId and entity, the object is loaded with both, and it is
 * passed alone to OperationServiceHelper.executeOperate with default options.
 */
package yrpg.slm.rb.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 数据抓取服务
 */
public class DataPullServicePlugin implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent evt) {
        String variables = evt.getSource();
        JSONArray array = JSON.parseArray(variables);
        Object objectId = ((JSONObject) array.get(0)).get("objectId");
        String entity = ((JSONObject) array.get(0)).getString("entity");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(objectId, entity);
        IOperationResult operate = OperationServiceHelper.executeOperate("selectdata",
                entity, new DynamicObject[]{dynamicObject}, OperateOption.create());
        // The operation result itself is returned as the event's result instead of the interface
        // default.
        return operate;
    }
}
