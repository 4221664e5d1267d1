// Stand-in for the Kingdee Cosmic class kd.bos.entity.property.AmountProp (an amount field).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class AmountProp extends FieldProp {

    public AmountProp(String name, IDataEntityType parent) {
        super(name, parent);
    }
}
