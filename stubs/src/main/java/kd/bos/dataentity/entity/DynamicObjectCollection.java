// Stand-in for the Kingdee Cosmic class kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import standin.Db;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entity;
    private final String entry;

    public DynamicObjectCollection(String entity, String entry) {
        this.entity = entity;
        this.entry = entry;
    }

    public DynamicObject addNew() {
        DynamicObject row = Db.newObject(entity, entry);
        add(row);
        return row;
    }
}
