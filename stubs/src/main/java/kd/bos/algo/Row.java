// Stand-in for the Kingdee Cosmic class kd.bos.algo.Row.
package kd.bos.algo;

public interface Row {

    Long getLong(String field);

    String getString(String field);

    Object get(String field);
}
