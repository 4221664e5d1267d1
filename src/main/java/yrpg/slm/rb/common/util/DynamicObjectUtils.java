/*
 * Small helpers on DynamicObject: whether an object has no stored pk yet, and a null-tolerant
 * string read of a field.
 */
package yrpg.slm.rb.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象工具类
 */
public class DynamicObjectUtils {

    /**
     * 是否为未保存的新建对象
     */
    public static boolean isNewCreate(DynamicObject obj) {
        Object pk = obj.getPkValue();
        // A pk that is null, empty or "0" counts as unsaved.
        return pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty();
    }

    /**
     * 取字段值的字符串，对象或值为空时返回null
     */
    public static String getString(DynamicObject obj, String key) {
        if (obj == null) {
            return null;
        }
        Object value = obj.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
