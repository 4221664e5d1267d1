// Stand-in for the Kingdee Cosmic class kd.bos.entity.property.PriceProp (a price field).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class PriceProp extends AmountProp {

    public PriceProp(String name, IDataEntityType parent) {
        super(name, parent);
    }
}
