package yrpg.slm.rb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Rows that a test saves first, and the app's micro-service call as its callers make it.
 */
public final class TestData {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestData() {
    }

    /** Saves a new object of the entity with the given field, value pairs. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // fieldValues alternates field name and value. An odd count throws on the missing value,
        // and a non-String name throws on the cast.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Reads the row back from the database by its primary key, so asserts see what was stored.
     */
    public static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    public static JSONObject invoke(String service, String method, Object... args) {
        // The service result must be a JSON string, or the cast throws.
        return JSON.parseObject((String) DispatchServiceHelper.invokeService("yrpg.slm.rb", "yrpg_rb", service, method, args));
    }
}
