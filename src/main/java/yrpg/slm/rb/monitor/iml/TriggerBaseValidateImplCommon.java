/*
 * Provides the static checks that the trigger validators share. Both checks run only for item keys
 * registered in TriggerTaskHelper, stop at the first bad record, and append "billno:reason" to
 * errorBuilder. isStatusValid also claims each passing record by setting its status to "execute".
 */
package yrpg.slm.rb.monitor.iml;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

import yrpg.slm.rb.common.TriggerTaskHelper;

public class TriggerBaseValidateImplCommon {

    /**
     * 校验运算锁定
     */
    public static Boolean isCalLockValid(String itemKey, DynamicObject[] dataEntities, StringBuilder errorBuilder) {
        // 锁定校验
        if (TriggerTaskHelper.itemKeyToLockList.contains(itemKey)) {
            // The method returns at the first locked record, so any later records are neither
            // checked nor reported.
            for (DynamicObject dataEntity : dataEntities) {
                String billNo = dataEntity.getString("billno");
                boolean isLock = dataEntity.getBoolean("yrpg_lock");
                if (isLock) {
                    errorBuilder.append(billNo).append(":请检查运算锁定状态\n");
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 校验执行状态并更新状态
     */
    public static Boolean isStatusValid(String itemKey, DynamicObject[] dataEntities, StringBuilder errorBuilder) {
        // 状态动态校验
        if (!TriggerTaskHelper.itemKeyToStatusFieldMap.containsKey(itemKey)) {
            return Boolean.TRUE;
        }
        String fieldName = TriggerTaskHelper.itemKeyToStatusFieldMap.get(itemKey);
        // 判断状态
        for (DynamicObject dataEntity : dataEntities) {
            String billNo = dataEntity.getString("billno");
            // For example, with three records where the second is already "execute", the first is
            // set to "execute" and the call returns false. The third is never touched.
            if (StringUtils.equals(dataEntity.getString(fieldName), "execute")) {
                errorBuilder.append(billNo).append(":请检查执行状态\n");
                return false;
            }
            // Marking a record here makes a second validation of it fail, because its status then
            // reads "execute".
            dataEntity.set(fieldName, "execute");
        }
        return Boolean.TRUE;
    }
}
