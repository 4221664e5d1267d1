// Stand-in for the Kingdee Cosmic class kd.bos.entity.property.BasedataProp: a field referring to another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, IDataEntityType parent, String baseEntityId) {
        super(name, parent);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
