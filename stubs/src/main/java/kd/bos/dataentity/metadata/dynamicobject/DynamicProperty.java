// Stand-in for the Kingdee Cosmic class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a stored field;
// its column (alias) is its key.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final IDataEntityType parent;

    public DynamicProperty(String name, IDataEntityType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return name;
    }

    @Override
    public boolean isDbIgnore() {
        return false;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }
}
