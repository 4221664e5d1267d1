/*
 * Builds comma-separated field lists from entity metadata: one for DataSet queries with stored
 * header columns only, and one for loading a whole bill including entry fields. Also offers an
 * emptiness test that treats blank strings as empty.
 */
package yrpg.slm.rb.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 通用工具类
 */
public class CommonUtils {

    /**
     * 获取单据表头入库字段（id在首位），用作DataSet的取数字段
     *
     * @param entityNumber 单据标识
     * @return 逗号分隔的字段
     */
    public static String getAllFields4DataSet(String entityNumber) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<String> fields = new ArrayList<>();
        // id goes first and is skipped in the loop so it appears once; fields ignored by the
        // database or without an alias have no column to select.
        fields.add("id");
        for (Map.Entry<String, IDataEntityProperty> entry : entityType.getFields().entrySet()) {
            IDataEntityProperty property = entry.getValue();
            if (!"id".equals(entry.getKey()) && !property.isDbIgnore() && !StringUtils.isEmpty(property.getAlias())) {
                fields.add(entry.getKey());
            }
        }
        return String.join(",", fields);
    }

    /**
     * 获取单据所有字段（含分录字段），用作加载单据的字段
     *
     * @param entityNumber 单据标识
     * @return 逗号分隔的字段
     */
    public static String getAllFields4Load(String entityNumber) {
        // The linked set keeps metadata order and drops the second id if getAllFields also lists
        // it.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.addAll(getAllFieldSet(entityNumber));
        return String.join(",", fields);
    }

    /**
     * 获取单据所有字段标识
     *
     * @param entityNumber 单据标识
     * @return 字段集合
     */
    public static Set<String> getAllFieldSet(String entityNumber) {
        return new LinkedHashSet<>(MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields().keySet());
    }

    /**
     * 判断对象是否为空：null、空集合、空Map、空数组、空白字符串
     */
    public static boolean isNull(Object o) {
        // Strings are trimmed first, so "  " counts as null here even though StringUtils.isEmpty
        // would call it non-empty; every other type goes to StringUtils.isEmpty.
        return o instanceof CharSequence ? o.toString().trim().isEmpty() : StringUtils.isEmpty(o);
    }
}
