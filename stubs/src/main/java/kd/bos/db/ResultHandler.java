// Stand-in for the Kingdee Cosmic interface kd.bos.db.ResultHandler.
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultHandler<T> {

    T handle(ResultSet rs) throws SQLException;
}
