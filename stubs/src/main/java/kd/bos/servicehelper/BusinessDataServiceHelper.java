// Stand-in for the Kingdee Cosmic class kd.bos.servicehelper.BusinessDataServiceHelper: whole objects from H2,
// whatever the select list (base data loaded when read, entries as collections).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Db;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> found = Db.loadByIds(entity, Collections.singletonList(pk));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = Db.load(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Reads the database each time here; the platform serves this from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Db.load(entity, filters).toArray(new DynamicObject[0]);
    }

    /**
     * orderBy is ignored here; the platform sorts the rows by it.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return Db.loadByIds(type.getName(), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Db.newObject(entity, null);
    }
}
