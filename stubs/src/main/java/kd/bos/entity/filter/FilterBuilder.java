// Stand-in for the Kingdee Cosmic class kd.bos.entity.filter.FilterBuilder: a FilterCondition as a QFilter; "in" takes
// a comma-separated value.
package kd.bos.entity.filter;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter filter;

    /**
     * Ignores the entity type, unlike the platform, which resolves the filter's fields through it.
     */
    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter(boolean applyPermission) {
        filter = null;
        for (FilterCondition.FilterRow row : condition == null ? new java.util.ArrayList<FilterCondition.FilterRow>() : condition.filterRow) {
            Object value = row.compareType.trim().toLowerCase().endsWith("in") ? Arrays.asList(row.value.split(",")) : row.value;
            QFilter q = new QFilter(row.fieldName, row.compareType, value);
            filter = filter == null ? q : filter.and(q);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
