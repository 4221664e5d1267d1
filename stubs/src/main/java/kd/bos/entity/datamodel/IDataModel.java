// Stand-in for the Kingdee Cosmic interface kd.bos.entity.datamodel.IDataModel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObjectCollection getEntryEntity(String entryKey);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    void setDataChanged(boolean changed);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);
}
