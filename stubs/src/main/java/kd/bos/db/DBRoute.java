// Stand-in for the Kingdee Cosmic class kd.bos.db.DBRoute (one database here).
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
