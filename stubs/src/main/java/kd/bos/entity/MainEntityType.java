// Stand-in for the Kingdee Cosmic class kd.bos.entity.MainEntityType: an entity of the metadata files; its table is
// its number and each field's column is its key.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import standin.Db;

public class MainEntityType extends EntityType {

    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    private final IDataEntityProperty primaryKey = new DynamicProperty("id", this);

    public MainEntityType(String number) {
        super(number);
        build(Db.fields(number), allFields);
        for (IDataEntityProperty prop : properties) {
            if (!(prop instanceof EntryProp)) {
                fields.put(prop.getName(), prop);
            }
        }
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    public String getAlias() {
        return getName();
    }

    /**
     * Gives the same route key for every entity, whereas the platform returns the route configured
     * for each entity.
     */
    public String getDBRouteKey() {
        return "yrpg";
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }

    public IDataEntityProperty findProperty(String name) {
        if (allFields.containsKey(name)) {
            return allFields.get(name);
        }
        for (IDataEntityProperty prop : properties) {
            if (prop.getName().equals(name)) {
                return prop;
            }
        }
        return "id".equals(name) ? primaryKey : null;
    }
}
