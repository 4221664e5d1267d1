/*
 * Resolves field keys of a bill chosen in a bill-select (F7) field. getMainEntityType turns that
 * choice into the bill's metadata. getFullCol qualifies an entry field's key with its entry name,
 * and getColFullName turns the qualified key into a caption.
 */
package yrpg.slm.rb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 字段映射工具类
 */
public class ColMapUtil {

    /**
     * 获取单据选择字段（F7）对应单据的元数据，未选择时返回null
     */
    public static MainEntityType getMainEntityType(IDataModel model, String f7Key) {
        // The selected bill's number serves as the entity number whose metadata is fetched.
        DynamicObject bill = model.getDataEntity().getDynamicObject(f7Key);
        if (bill == null) {
            return null;
        }
        return EntityMetadataCache.getDataEntityType(bill.getString("number"));
    }

    /**
     * 获取字段的完整路径：表头字段为字段标识，分录字段为 分录标识.字段标识
     */
    public static String getFullCol(MainEntityType type, String colKey) {
        // A null key, or one already holding a dot, is taken as final.
        if (colKey == null || colKey.contains(".")) {
            return colKey;
        }
        IDataEntityProperty property = type.getAllFields().get(colKey);
        if (property == null) {
            return colKey;
        }
        IDataEntityType parent = property.getParent();
        // A header field's parent is the bill itself, so the key stays bare; an entry field
        // becomes entry.field, e.g. yrpg_qty in an entry yrpg_entry gives yrpg_entry.yrpg_qty.
        if (parent == null || parent.getName().equals(type.getName())) {
            return colKey;
        }
        return parent.getName() + "." + colKey;
    }

    /**
     * 获取字段的完整名称：分录名称.字段名称
     */
    public static String getColFullName(MainEntityType type, String colKey) {
        String caption = EntityParseHelper.buildPropFullCaption(type, getFullCol(type, colKey));
        // Falls back to the raw key when no caption is built.
        return StringUtils.isEmpty(caption) ? colKey : caption;
    }
}
