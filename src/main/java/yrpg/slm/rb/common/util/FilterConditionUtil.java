/*
 * Turns a filter condition into a QFilter against the given entity's metadata through the
 * platform's FilterBuilder.
 */
package yrpg.slm.rb.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * 过滤条件工具类
 */
public class FilterConditionUtil {

    /**
     * 将过滤条件转换为单据的QFilter
     *
     * @param entityNumber 单据标识
     * @param fc           过滤条件
     * @return QFilter，单据或条件为空时返回null
     */
    public static QFilter translateInfoSqlFilter(String entityNumber, FilterCondition fc) {
        // A blank entity number, even one of only spaces, or a missing condition yields null
        // instead of a filter, so callers must handle null.
        if (CommonUtils.isNull(entityNumber) || fc == null) {
            return null;
        }
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), fc);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }
}
