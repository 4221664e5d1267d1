/*
 * Runs the selectcal operation on one record named by a business event. The event source is parsed
 * as a JSON array, and only its first element's objectId and entity are used to load the record
 * through BusinessDataServiceHelper. The operation result is logged and returned unchanged to the
 * event framework.
 */
package yrpg.slm.rb.plugin.other;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 数据源选取运算后端事件插件
 */
public class DataSelCalServicePlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(DataSelCalServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        String variables = evt.getSource();
        JSONArray array = JSON.parseArray(variables);
        Object objectId = ((JSONObject) array.get(0)).get("objectId");
        String entityNumber = ((JSONObject) array.get(0)).getString("entity");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(objectId, entityNumber);
        // The operation runs with a freshly created default OperateOption on a one-element array
        // holding the loaded record.
        OperationResult selectCal = OperationServiceHelper.executeOperate("selectcal",entityNumber, new DynamicObject[]{dynamicObject}, OperateOption.create());
        logger.info(selectCal.toString());
        return selectCal;
    }
}
