/*
 * Moves a batch of period-management records forward one period and resets the matching monitor
 * records. PeriodManageCheckOutValidator screens the records first. Inside the operation
 * transaction, the distinct org ids of the selected periods select monitor records for the same
 * entity, and those are unlocked with their statuses set back to 0.
 * PeriodManageHelper.changePeriod then advances periods and monitors together, and both arrays are
 * saved.
 */
package yrpg.slm.rb.plugin.operation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.rb.common.PeriodManageHelper;
import yrpg.slm.rb.plugin.operation.validator.PeriodManageCheckOutValidator;

/**
 * 功能描述: 期间管理-批量结转插件
 */
public class PMCheckOutOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads every field of the operation's entity type, so changePeriod and the saves below
        // work on complete period records.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the check-out validator so its rules are applied before the transaction step
        // runs.
        e.addValidator(new PeriodManageCheckOutValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        try {
            DynamicObject[] periodDataEntities = args.getDataEntities();
            // With no records, nothing is loaded, changed or saved.
            if (periodDataEntities.length == 0) {
                return;
            }
            // The monitor lookup uses the entity name of the first record as the name for the
            // whole batch.
            String entity = periodDataEntities[0].getDataEntityType().getName();
            Set<Long> orgSet = new HashSet<>();
            // Orgs collapse into a set: periods for orgs 1, 1 and 2 load monitor data for {1, 2}
            // once.
            for (DynamicObject dataEntity : periodDataEntities) {
                long orgId = dataEntity.getDynamicObject("org").getLong("id");
                orgSet.add(orgId);
            }
            DynamicObject[] monitorDataEntities = changeMonitorDataStatus(orgSet, entity);
            // The reset monitor records and the periods go to changePeriod together, with
            // direction next.
            PeriodManageHelper.changePeriod(periodDataEntities, monitorDataEntities,
                    "next", this.getClass().getName());
            // Both saves run inside the operation transaction, with periods saved before monitors.
            SaveServiceHelper.save(periodDataEntities);
            SaveServiceHelper.save(monitorDataEntities);
        } catch (KDBizException e) {
            // Rethrows with the original stack trace appended to the message as text, because the
            // new exception's own trace starts here.
            throw new KDBizException(String.format("%s [原始堆栈:%s]", e.getMessage(), Arrays.toString(e.getStackTrace())));
        }
    }

    /**
     * 结转后, 解除锁定并重置所有的拉推流程状态
     * @param orgSet 盘子
     * @param entity 实体标识
     * @return 监控表
     */
    private DynamicObject[] changeMonitorDataStatus(Set<Long> orgSet, String entity) {
        DynamicObject[] dataEntities = PeriodManageHelper.loadMonitorData(orgSet, entity);
        // Every loaded monitor record has its source, monthly calculation, pull and push statuses
        // set to 0 and its lock released. The same instances are returned unsaved, and the caller
        // saves them.
        for (DynamicObject dataEntity : dataEntities) {
            // 取源头数据状态
            dataEntity.set("yrpg_source_status", "0");
            // 月度计算状态
            dataEntity.set("yrpg_monthcalstatus", "0");
            // 锁定状态
            dataEntity.set("yrpg_lock", false);
            // 拉取状态
            dataEntity.set("yrpg_pull_status", "0");
            // 传送状态
            dataEntity.set("yrpg_push_status", "0");
        }
        return dataEntities;
    }
}
