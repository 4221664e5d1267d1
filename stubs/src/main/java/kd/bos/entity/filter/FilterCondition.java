// Stand-in for the Kingdee Cosmic class kd.bos.entity.filter.FilterCondition, in the stand-in's own plain JSON:
// {"filterRow":[{"fieldName":"yrpg_qty","compareType":">","value":"5"}]}, the rows joined by "and".
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    List<FilterRow> filterRow = new ArrayList<>();

    static class FilterRow {
        String fieldName;
        String compareType;
        String value;
    }
}
