// Stand-in for the Kingdee Cosmic class kd.bos.entity.botp.CRCondition: a condition on the source bill.
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

public class CRCondition extends CRFormula {

    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public String buildFullFormula(MainEntityType type) {
        FilterBuilder builder = new FilterBuilder(type, filterCondition);
        builder.buildFilter(false);
        QFilter filter = builder.getQFilter();
        return filter == null ? "" : filter.toString();
    }
}
