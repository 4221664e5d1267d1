/*
 * One emptiness test across strings, collections, maps and arrays, with any other object judged by
 * its toString.
 */
package yrpg.slm.rb.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * 判断是否为空：null、空字符串、空集合、空Map、空数组
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(o) == 0;
        }
        // Whitespace counts as content here, e.g. " " is not empty; CommonUtils.isNull trims
        // first.
        return o.toString().isEmpty();
    }

    /**
     * Takes only a String, so the collection, map and array cases are reached only through
     * isEmpty.
     */
    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
