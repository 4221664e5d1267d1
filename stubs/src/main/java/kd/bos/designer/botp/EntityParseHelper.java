// Stand-in for the Kingdee Cosmic class kd.bos.designer.botp.EntityParseHelper: field trees and captions from the
// entity metadata (a field's caption is its key).
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import standin.Db;
import standin.Designer;

public class EntityParseHelper {

    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        return Designer.tree(parameter.type, false, null);
    }

    public static Map<String, IDataEntityProperty> findPropertys(MainEntityType type, String fullPropName) {
        Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
        MainEntityType current = type;
        for (String name : fullPropName.split("\\.")) {
            IDataEntityProperty prop = current == null ? null : current.findProperty(name);
            props.put(name, prop);
            current = prop instanceof BasedataProp ? Db.type(((BasedataProp) prop).getBaseEntityId()) : current;
        }
        return props;
    }

    public static String buildPropFullCaption(MainEntityType type, String fullPropName) {
        List<String> captions = new ArrayList<>();
        for (Map.Entry<String, IDataEntityProperty> e : findPropertys(type, fullPropName).entrySet()) {
            captions.add(e.getValue() instanceof FieldProp ? ((FieldProp) e.getValue()).getDisplayName().getLocaleValue() : e.getKey());
        }
        return String.join(".", captions);
    }
}
