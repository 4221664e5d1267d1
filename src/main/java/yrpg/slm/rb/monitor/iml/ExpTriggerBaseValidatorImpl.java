/*
 * Checks whether "exp" trigger items may run, first with the shared lock and status checks and
 * then, for a single record only, by refusing when matching rows already exist. Each failure
 * appends a bill-number message to errorBuilder and returns FALSE.
 */
package yrpg.slm.rb.monitor.iml;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import yrpg.slm.rb.common.TriggerBaseValidator;
import yrpg.slm.rb.common.TriggerTaskHelper;

public class ExpTriggerBaseValidatorImpl implements TriggerBaseValidator {

    /**
     * The entity searched for existing rows with the same period and org as the record being
     * validated.
     */
    private static final String ENTITY_YRPG_RE_REBUSINESSLIST = "yrpg_re_rebusinesslist";

    /**
     * 校验批量
     */
    @Override
    public Boolean validate(String itemKey, DynamicObject[] dataEntities, StringBuilder errorBuilder) {
        // The lock check runs first, so a locked record is rejected before isStatusValid can mark
        // any record as "execute".
        if (!TriggerBaseValidateImplCommon.isCalLockValid(itemKey, dataEntities, errorBuilder)) {
            return Boolean.FALSE;
        }
        if (!TriggerBaseValidateImplCommon.isStatusValid(itemKey, dataEntities, errorBuilder)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }


    /**
     * 校验
     */
    @Override
    public Boolean validate(String itemKey, DynamicObject dataEntity, StringBuilder errorBuilder) {
        if(!TriggerBaseValidateImplCommon.isCalLockValid(itemKey, new DynamicObject[]{dataEntity}, errorBuilder)){
            return Boolean.FALSE;
        }
        if (!TriggerBaseValidateImplCommon.isStatusValid(itemKey, new DynamicObject[]{dataEntity}, errorBuilder)) {
            return Boolean.FALSE;
        }
        // The ids of the period and org references become the two equality filters that must both
        // match in the business list.
        long periodId = dataEntity.getDynamicObject("yrpg_period").getLong("id");
        long orgId = dataEntity.getDynamicObject("org").getLong("id");
        QFilter[] qfs = {
                new QFilter("yrpg_period", "=", periodId),
                new QFilter("org", "=", orgId)
        };
        // By this point isStatusValid has already set the status field to "execute" on dataEntity,
        // so a rejection here still leaves that value on the object.
        if(TriggerTaskHelper.checkDataExist(ENTITY_YRPG_RE_REBUSINESSLIST, qfs)){
            errorBuilder.append(dataEntity.getString("billno")).append(":存在数据，请手工删除\n");
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
