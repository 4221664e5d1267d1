// Stand-in for the Kingdee Cosmic interface kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    boolean isDbIgnore();

    IDataEntityType getParent();
}
