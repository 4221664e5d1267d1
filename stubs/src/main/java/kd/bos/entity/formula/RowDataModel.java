// Stand-in for the Kingdee Cosmic class kd.bos.entity.formula.RowDataModel: the row a formula reads.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

    DynamicObject row;

    public RowDataModel(String entityNumber, MainEntityType type) {
    }

    public void setRowContext(DynamicObject row) {
        this.row = row;
    }
}
