// Stand-in for the Kingdee Cosmic class kd.bos.dataentity.serialization.ListDcxmlBinder.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder {

    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
    }
}
