// Stand-in for the Kingdee Cosmic class kd.bos.entity.botp.CRValByConditions: a value by conditions.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {

    private List<CRValByCondition> items = new ArrayList<>();
    private String description;

    public List<CRValByCondition> getItems() {
        return items;
    }

    public String getDescription() {
        return description;
    }
}
