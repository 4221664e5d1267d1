// Stand-in for the Kingdee Cosmic class kd.bos.algo.DataSet: a lazy query over the stand-in's H2 database.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row> {

    boolean hasNext();

    Row next();

    Iterator<Row> iterator();

    boolean isEmpty();

    void close();

    RowMeta getRowMeta();

    DataSet select(String[] fields);

    DataSet select(String fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other);

    DataSet where(String expr);

    DataSet union(DataSet other);

    DataSet copy();

    DataSet filter(String expr);
}
