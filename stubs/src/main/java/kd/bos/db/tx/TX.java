// Stand-in for the Kingdee Cosmic class kd.bos.db.tx.TX: a transaction on the stand-in's one connection.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
