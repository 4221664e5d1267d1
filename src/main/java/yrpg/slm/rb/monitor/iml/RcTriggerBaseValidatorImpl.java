/*
 * Validates "rc" trigger items with the same two shared checks as the "pc" validator: the
 * calculation lock first, then the execution status.
 */
package yrpg.slm.rb.monitor.iml;

import kd.bos.dataentity.entity.DynamicObject;

import yrpg.slm.rb.common.TriggerBaseValidator;

public class RcTriggerBaseValidatorImpl implements TriggerBaseValidator {
    @Override
    public Boolean validate(String itemKey, DynamicObject[] dataEntities, StringBuilder errorBuilder) {
        if (!TriggerBaseValidateImplCommon.isCalLockValid(itemKey, dataEntities, errorBuilder)) {
            return Boolean.FALSE;
        }
        return TriggerBaseValidateImplCommon.isStatusValid(itemKey, dataEntities, errorBuilder);
    }

    @Override
    public Boolean validate(String itemKey, DynamicObject dataEntity, StringBuilder errorBuilder) {
        if(!TriggerBaseValidateImplCommon.isCalLockValid(itemKey, new DynamicObject[]{dataEntity}, errorBuilder)){
            return Boolean.FALSE;
        }
        // The single record is wrapped in a one-element array so that it reuses the batch checks.
        return TriggerBaseValidateImplCommon.isStatusValid(itemKey, new DynamicObject[]{dataEntity}, errorBuilder);
    }
}
