// Stand-in for the Kingdee Cosmic class kd.bos.dataentity.utils.OrmUtils.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;

public class OrmUtils {

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new EntityType(type.getSimpleName());
    }
}
