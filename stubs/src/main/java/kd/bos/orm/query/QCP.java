// Stand-in for the Kingdee Cosmic class kd.bos.orm.query.QCP: compare operators.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String large_than = ">";
    public static final String less_than = "<";
}
