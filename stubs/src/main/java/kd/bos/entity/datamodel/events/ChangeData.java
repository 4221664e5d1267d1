// Stand-in for the Kingdee Cosmic class kd.bos.entity.datamodel.events.ChangeData: one changed row.
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final int rowIndex;

    public ChangeData(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
