// Stand-in internals (not a Kingdee class): the DataSet, GroupbyDataSet and JoinDataSet of the stand-in, each a SELECT
// over H2 that runs when it is first read.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDException;

public final class SqlDataSet implements DataSet {

    private final String sql;
    private final List<String> columns;
    private List<Object[]> rows;
    private int cursor;

    public SqlDataSet(String sql, List<String> columns) {
        this.sql = sql;
        this.columns = columns;
    }

    private List<Object[]> rows() {
        if (rows == null) {
            rows = Db.rows(sql, null);
        }
        return rows;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows().size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object[] values = rows().get(cursor++);
        return new Row() {
            @Override
            public Object get(String field) {
                int i = columns.indexOf(field);
                if (i < 0) {
                    throw new KDException("DataSet 中不存在字段 " + field + "，现有字段：" + columns);
                }
                return values[i];
            }

            @Override
            public Long getLong(String field) {
                Object v = get(field);
                return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
            }

            @Override
            public String getString(String field) {
                Object v = get(field);
                return v == null ? null : v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : v.toString();
            }
        };
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return rows().isEmpty();
    }

    /**
     * Closing here only drops the cached rows and rewinds, so a later read runs the query again
     * from the first row, whereas a closed Kingdee DataSet cannot be read again.
     */
    @Override
    public void close() {
        rows = null;
        cursor = 0;
    }

    @Override
    public RowMeta getRowMeta() {
        return () -> columns.stream().map(Field::new).toArray(Field[]::new);
    }

    /** An expression over the columns of a data set, each column read from the given table alias. */
    private static String expression(String expr, List<String> columns, String alias) {
        return Sql.rewrite(expr, name -> {
            if (!columns.contains(name)) {
                throw new KDException("DataSet 中不存在字段 " + name + "，现有字段：" + columns);
            }
            return alias + "." + Sql.quote(name);
        });
    }

    private static String items(String[] items, List<String> columns, String alias, List<String> names) {
        List<String> sql = new ArrayList<>();
        for (String item : items) {
            String[] parts = Sql.item(item);
            sql.add(expression(parts[0], columns, alias) + " as " + Sql.quote(parts[1]));
            names.add(parts[1]);
        }
        return String.join(", ", sql);
    }

    @Override
    public DataSet select(String[] fields) {
        List<String> names = new ArrayList<>();
        String items = items(fields, columns, "q", names);
        return new SqlDataSet("select " + items + " from (" + sql + ") q", names);
    }

    @Override
    public DataSet select(String fields) {
        return select(Sql.split(fields).toArray(new String[0]));
    }

    @Override
    public DataSet where(String expr) {
        return new SqlDataSet("select * from (" + sql + ") q where " + expression(expr, columns, "q"), columns);
    }

    @Override
    public DataSet filter(String expr) {
        return where(expr);
    }

    @Override
    public DataSet union(DataSet other) {
        return new SqlDataSet("select * from (" + sql + ") q union all select * from (" + ((SqlDataSet) other).sql + ") q", columns);
    }

    @Override
    public DataSet copy() {
        return new SqlDataSet(sql, columns);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String> names = new ArrayList<>();
        List<String> items = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (String field : fields) {
            keys.add(expression(field.trim(), columns, "q"));
            items.add(keys.get(keys.size() - 1) + " as " + Sql.quote(field.trim()));
            names.add(field.trim());
        }
        return new GroupbyDataSet() {
            private GroupbyDataSet aggregate(String function, String field) {
                items.add(function + "(" + expression(field, columns, "q") + ") as " + Sql.quote(field));
                names.add(field);
                return this;
            }

            @Override
            public GroupbyDataSet sum(String field) {
                return aggregate("sum", field);
            }

            @Override
            public GroupbyDataSet max(String field) {
                return aggregate("max", field);
            }

            @Override
            public DataSet finish() {
                return new SqlDataSet("select " + String.join(", ", items) + " from (" + sql + ") q group by " + String.join(", ", keys), names);
            }
        };
    }

    @Override
    public JoinDataSet join(DataSet other) {
        SqlDataSet right = (SqlDataSet) other;
        List<String> on = new ArrayList<>();
        List<String> names = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        return new JoinDataSet() {
            @Override
            public JoinDataSet on(String leftField, String rightField) {
                on.add(expression(leftField, columns, "l") + " = " + expression(rightField, right.columns, "r"));
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                select.append(items(leftFields, columns, "l", names)).append(", ").append(items(rightFields, right.columns, "r", names));
                return this;
            }

            @Override
            public DataSet finish() {
                String join = on.isEmpty() ? " cross join (" + right.sql + ") r" : " join (" + right.sql + ") r on " + String.join(" and ", on);
                return new SqlDataSet("select " + select + " from (" + sql + ") l" + join, names);
            }
        };
    }
}
