// Stand-in for the Kingdee Cosmic class kd.bos.dataentity.entity.DynamicObject: one bill, base data or entry row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import standin.Db;

public class DynamicObject {

    private final String entity;
    private final String entry;
    private final Map<String, Object> values = new HashMap<>();
    private boolean stored;

    /** An object of an entity (entry null), of one of its entries, or a plain query row (entity null). */
    public DynamicObject(String entity, String entry) {
        this.entity = entity;
        this.entry = entry;
    }

    public Object get(String key) {
        Object value = values.get(key);
        if (entity != null && !values.containsKey(key) && !Db.fields(entity, entry).containsKey(key)) {
            throw new KDException(entity + " 中不存在属性 " + key);
        }
        Object kind = entity == null ? null : Db.fields(entity, entry).get(key);
        if (value != null && !(value instanceof DynamicObject) && kind instanceof String && Db.isEntity((String) kind)) {
            value = BusinessDataServiceHelper.loadSingle(value, (String) kind);
            values.put(key, value);
        }
        return value;
    }

    public void set(String key, Object value) {
        if (entity != null && !Db.fields(entity, entry).containsKey(key) && !"id".equals(key)) {
            String base = key.endsWith("_id") ? key.substring(0, key.length() - 3) : null;
            if (base == null || !Db.fields(entity, entry).containsKey(base)) {
                throw new KDException(entity + " 中不存在属性 " + key);
            }
            key = base;
        }
        values.put(key, entity == null ? value : Db.convert(entity, entry, key, value));
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public MainEntityType getDataEntityType() {
        return entity == null ? null : MetadataServiceHelper.getDataEntityType(entity);
    }

    public LocaleString getLocaleString(String key) {
        String value = getString(key);
        return value == null ? null : new LocaleString(value);
    }

    public Object getPkValue() {
        return values.get("id");
    }
}
