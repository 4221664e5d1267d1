// Stand-in for the Kingdee Cosmic interface kd.bos.dataentity.metadata.IDataEntityType.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
