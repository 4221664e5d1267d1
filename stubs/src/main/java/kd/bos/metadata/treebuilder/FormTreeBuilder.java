// Stand-in for the Kingdee Cosmic class kd.bos.metadata.treebuilder.FormTreeBuilder: the field tree, only fields of
// the matched property's kind when one is given.
package kd.bos.metadata.treebuilder;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import standin.Designer;

public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        return Designer.tree(type, option.includePKField, option.matchedProperty);
    }
}
