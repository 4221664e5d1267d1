// Stand-in for the Kingdee Cosmic class kd.bos.db.tx.TXHandle: the outermost handle commits, or rolls back when any
// handle was marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDException;
import standin.Db;

public class TXHandle implements AutoCloseable {

    private static boolean rollback;
    private final boolean outer;

    TXHandle() {
        try {
            Connection c = Db.connection();
            outer = c.getAutoCommit();
            if (outer) {
                c.setAutoCommit(false);
                rollback = false;
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!outer) {
            return;
        }
        try {
            Connection c = Db.connection();
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
