// Stand-in for the Kingdee Cosmic class kd.bos.metadata.treebuilder.PropTreeBuildOption.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {

    boolean includePKField;
    IDataEntityProperty matchedProperty;

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public void setMatchedProperty(IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
    }
}
