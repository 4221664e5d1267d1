// Stand-in for the Kingdee Cosmic annotation kd.bos.dataentity.entity.CollectionPropertyAttribute.
package kd.bos.dataentity.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionPropertyAttribute {

    Class<?> collectionItemPropertyType();
}
