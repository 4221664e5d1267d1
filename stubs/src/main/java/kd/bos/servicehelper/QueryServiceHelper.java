// Stand-in for the Kingdee Cosmic class kd.bos.servicehelper.QueryServiceHelper: queries compiled to SQL over H2.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Db;
import standin.SqlDataSet;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    /**
     * The algoKey argument is ignored in this stub, while the platform uses it as the key of the
     * data set it builds.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        Db.Query query = new Db.Query(entity, select, filters, orderBy, top);
        return new SqlDataSet(query.sql, query.columns);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !queryDataSet(QueryServiceHelper.class.getName(), entity, "id", filters, null, 1).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(null, null);
        Db.Query query = new Db.Query(entity, select, filters, null, -1);
        for (Object[] row : Db.rows(query.sql, null)) {
            DynamicObject obj = new DynamicObject(null, null);
            for (int i = 0; i < row.length; i++) {
                obj.set(query.columns.get(i), row[i]);
            }
            result.add(obj);
        }
        return result;
    }
}
