// Stand-in for the Kingdee Cosmic class kd.bos.servicehelper.operation.SaveServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Db;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        Db.save(objects);
        return objects;
    }
}
