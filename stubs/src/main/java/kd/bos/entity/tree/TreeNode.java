// Stand-in for the Kingdee Cosmic class kd.bos.entity.tree.TreeNode: a field tree node, id = the field's full key.
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {

    private final String id;
    private final String text;
    private final List<TreeNode> children;

    public TreeNode(String id, String text, List<TreeNode> children) {
        this.id = id;
        this.text = text;
        this.children = children;
    }
}
