// Stand-in for the Kingdee Cosmic class kd.bos.servicehelper.MetadataServiceHelper.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Db;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String number) {
        return Db.type(number);
    }
}
