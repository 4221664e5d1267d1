// Stand-in for the Kingdee Cosmic class kd.bos.algo.RowMeta.
package kd.bos.algo;

public interface RowMeta {

    Field[] getFields();
}
