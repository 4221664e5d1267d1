/*
 * Declares validation of one record or an array of records under an item number, with error text
 * written into a StringBuilder the caller passes in.
 */
package yrpg.slm.rb.common;

import kd.bos.dataentity.entity.DynamicObject;

public interface TriggerBaseValidator{

    Boolean validate(String itemNumber, DynamicObject dataEntities, StringBuilder errorinfo);

    Boolean validate(String itemNumber, DynamicObject[] dataEntities, StringBuilder errorinfo);
}
