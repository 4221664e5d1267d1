// Stand-in for the Kingdee Cosmic class kd.bos.db.DB: the project's SQL on the stand-in's H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.exception.KDException;
import standin.Db;

public class DB {

    /**
     * The route argument is ignored here and every call runs on the one H2 connection, while the
     * platform uses the route to pick the database.
     */
    public static boolean exitsTable(DBRoute route, String table) {
        SqlBuilder sql = new SqlBuilder().append("select count(*) from information_schema.tables where table_name = ?", table.toLowerCase());
        return DB.<Integer>query(route, sql, rs -> rs.next() ? rs.getInt(1) : 0) > 0;
    }

    public static boolean execute(DBRoute route, String sql) {
        Db.exec(sql);
        return true;
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultHandler<T> handler) {
        try (PreparedStatement ps = Db.connection().prepareStatement(sql.sql.toString())) {
            for (int i = 0; i < sql.params.size(); i++) {
                ps.setObject(i + 1, sql.params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = Db.connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
