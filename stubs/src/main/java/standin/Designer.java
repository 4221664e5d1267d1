// Stand-in internals (not a Kingdee class): the field tree that the designer helpers show in botp_selectfield.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public final class Designer {

    private Designer() {
    }

    /** The entity's fields, entry fields under their entry as entry.field; only the matched property's kind if given. */
    public static TreeNode tree(MainEntityType type, boolean includePk, IDataEntityProperty matched) {
        List<TreeNode> nodes = new ArrayList<>();
        if (includePk) {
            nodes.add(new TreeNode("id", "id", Collections.emptyList()));
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                List<TreeNode> children = new ArrayList<>();
                for (IDataEntityProperty field : type.getAllFields().values()) {
                    if (field.getParent() == ((EntryProp) prop).getItemType() && matches(field, matched)) {
                        children.add(new TreeNode(prop.getName() + "." + field.getName(), field.getName(), Collections.emptyList()));
                    }
                }
                nodes.add(new TreeNode(prop.getName(), prop.getName(), children));
            } else if (matches(prop, matched)) {
                nodes.add(new TreeNode(prop.getName(), prop.getName(), Collections.emptyList()));
            }
        }
        return new TreeNode(type.getName(), type.getName(), nodes);
    }

    private static boolean matches(IDataEntityProperty prop, IDataEntityProperty matched) {
        return matched == null || prop.getClass() == matched.getClass();
    }
}
