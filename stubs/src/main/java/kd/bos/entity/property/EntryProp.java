// Stand-in for the Kingdee Cosmic class kd.bos.entity.property.EntryProp: an entry of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryProp implements IDataEntityProperty {

    private final String name;
    private final IDataEntityType parent;
    private final IDataEntityType itemType;

    public EntryProp(String name, IDataEntityType parent, IDataEntityType itemType) {
        this.name = name;
        this.parent = parent;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        // This stub returns the name as the alias, while the platform reads the alias from the
        // entity's metadata.
        return name;
    }

    @Override
    public boolean isDbIgnore() {
        return true;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public IDataEntityType getItemType() {
        return itemType;
    }
}
