/*
 * Moves a batch of period-management records back one period. Inside the operation transaction,
 * the distinct org ids of the selected periods select monitor records for the same entity. These
 * and the periods go to PeriodManageHelper.changePeriod with direction last, and both arrays are
 * then saved. No validator is registered, and monitor statuses are not reset.
 */
package yrpg.slm.rb.plugin.operation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.rb.common.PeriodManageHelper;

/**
 * 功能描述: 期间管理-批量反结转插件
 */
public class PMReverseCheckOutOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads all fields of the operation's entity type, so complete period records reach
        // changePeriod and the save.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        try {
            DynamicObject[] periodDataEntities = args.getDataEntities();
            // An empty selection returns before any lookup or save.
            if (periodDataEntities.length == 0) {
                return;
            }
            String entity = periodDataEntities[0].getDataEntityType().getName();
            // Duplicate orgs collapse: periods for orgs 5, 5 and 7 load monitors for {5, 7}.
            Set<Long> orgSet = new HashSet<>();
            for (DynamicObject dataEntity : periodDataEntities) {
                long orgId = dataEntity.getDynamicObject("org").getLong("id");
                orgSet.add(orgId);
            }
            // Monitor records are passed to changePeriod exactly as loaded.
            DynamicObject[] monitorDataEntities = PeriodManageHelper.loadMonitorData(orgSet, entity);
            PeriodManageHelper.changePeriod(periodDataEntities, monitorDataEntities,
                    "last", this.getClass().getName());
            SaveServiceHelper.save(periodDataEntities);
            SaveServiceHelper.save(monitorDataEntities);
        } catch (KDBizException e) {
            // Keeps the original stack trace as text in the new message.
            throw new KDBizException(String.format("%s [原始堆栈:%s]", e.getMessage(), Arrays.toString(e.getStackTrace())));
        }
    }

}
