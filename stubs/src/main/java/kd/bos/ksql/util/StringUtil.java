// Stand-in for the Kingdee Cosmic class kd.bos.ksql.util.StringUtil.
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
