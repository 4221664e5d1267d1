// Stand-in for the Kingdee Cosmic class kd.bos.entity.property.ComboProp (a combo field; the metadata files hold no items).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, IDataEntityType parent) {
        super(name, parent);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
