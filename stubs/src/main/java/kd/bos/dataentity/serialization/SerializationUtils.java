// Stand-in for the Kingdee Cosmic class kd.bos.dataentity.serialization.SerializationUtils: fastjson, field by field.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;

public class SerializationUtils {

    private static final SerializeConfig WRITE = new SerializeConfig(true);
    private static final ParserConfig READ = new ParserConfig(true);

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type, READ, JSON.DEFAULT_PARSER_FEATURE);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, WRITE);
    }
}
