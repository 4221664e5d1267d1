// Stand-in for the Kingdee Cosmic class kd.bos.form.control.FilterGrid: holds the filter a user sets on an entity.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private final FilterGridState state = new FilterGridState();
    private String entityNumber;
    private List<?> filterColumns;

    public FilterGrid(String key) {
        super(key);
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
    }

    public void setFilterColumns(List<?> columns) {
        this.filterColumns = columns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * In this stub the state holds only the condition last given to SetValue, while on the
     * platform it also reflects what the user enters in the grid.
     */
    public FilterGridState getFilterGridState() {
        return state;
    }

    public static class FilterGridState {

        private FilterCondition condition;

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
