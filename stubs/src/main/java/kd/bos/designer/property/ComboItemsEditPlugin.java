// Stand-in for the Kingdee Cosmic class kd.bos.designer.property.ComboItemsEditPlugin.
package kd.bos.designer.property;

public class ComboItemsEditPlugin {

    public static class ComboJsonSerializer {
    }
}
