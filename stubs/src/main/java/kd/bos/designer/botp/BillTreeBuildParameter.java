// Stand-in for the Kingdee Cosmic class kd.bos.designer.botp.BillTreeBuildParameter.
package kd.bos.designer.botp;

import java.util.HashSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {

    final MainEntityType type;

    public BillTreeBuildParameter(MainEntityType type, HashSet<?> keys, IDataEntityProperty matched) {
        this.type = type;
    }
}
