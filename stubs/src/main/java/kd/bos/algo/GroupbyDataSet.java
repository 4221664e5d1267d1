// Stand-in for the Kingdee Cosmic class kd.bos.algo.GroupbyDataSet.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    DataSet finish();
}
