/*
 * Sets the calculation lock flag yrpg_lock to true on each selected record and saves them inside
 * the operation transaction. Only that one field is requested for loading.
 */
package yrpg.slm.rb.plugin.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 功能描述: 底表计算锁插件
 */
public class TriggerBaseCalLockOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("yrpg_lock");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        try {
            DynamicObject[] dataEntities = args.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                // Records already locked are set again without a check, so repeating the operation
                // leaves them locked.
                dataEntity.set("yrpg_lock", true);
            }
            SaveServiceHelper.save(dataEntities);
        } catch (KDBizException e) {
            // Rethrows with the message only; the original stack trace is not carried over.
            throw new KDBizException(e.getMessage());
        }
    }
}
