// Stand-in for the Kingdee Cosmic class kd.bos.entity.EntityType: an entity or one of its entries, with its properties.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PriceProp;
import standin.Db;

public class EntityType implements IDataEntityType {

    private final String name;
    final List<IDataEntityProperty> properties = new ArrayList<>();

    public EntityType(String name) {
        this.name = name;
    }

    /** Builds the properties of the fields of the metadata file; entry fields also go into allFields. */
    void build(JSONObject fields, Map<String, IDataEntityProperty> allFields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String key = f.getKey();
            IDataEntityProperty prop;
            if (f.getValue() instanceof JSONObject) {
                EntityType item = new EntityType(key);
                item.build((JSONObject) f.getValue(), allFields);
                prop = new EntryProp(key, this, item);
            } else if ("id".equals(key)) {
                continue;
            } else {
                String kind = (String) f.getValue();
                prop = "amount".equals(kind) ? new AmountProp(key, this)
                        : "price".equals(kind) ? new PriceProp(key, this)
                        : "combo".equals(kind) ? new ComboProp(key, this)
                        : Db.isEntity(kind) ? new BasedataProp(key, this, kind)
                        : new FieldProp(key, this);
                allFields.put(key, prop);
            }
            properties.add(prop);
        }
    }

    @Override
    public String getName() {
        return name;
    }
}
