// Stand-in for the Kingdee Cosmic class kd.bos.dataentity.serialization.DcJsonSerializer.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class DcJsonSerializer {

    /**
     * Ignores the binder, unlike the platform's serializer.
     */
    public DcJsonSerializer(ListDcxmlBinder binder) {
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object value, Object option) {
        return (Map<String, Object>) JSON.toJSON(value);
    }
}
