// Stand-in for the Kingdee Cosmic class kd.bos.entity.EntityMetadataCache.
package kd.bos.entity;

import standin.Db;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        return Db.type(number);
    }
}
