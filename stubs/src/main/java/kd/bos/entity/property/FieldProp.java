// Stand-in for the Kingdee Cosmic class kd.bos.entity.property.FieldProp: a field; its caption is its key.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    public FieldProp(String name, IDataEntityType parent) {
        super(name, parent);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
