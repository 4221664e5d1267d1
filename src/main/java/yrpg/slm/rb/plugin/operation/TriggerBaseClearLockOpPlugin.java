/*
 * Force-clears the distributed locks held for main tasks. Each selected record names a main task
 * in yrpg_maintask_number. Those numbers select yrpg_rb_main_task rows by billno, and the lock key
 * stored in each row's yrpg_lock_number is collected. Every collected key is then cleared through
 * DLock.forceClear.
 */
package yrpg.slm.rb.plugin.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 功能描述: 强制解除主任务的分布式锁
 */
public class TriggerBaseClearLockOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads all fields, which includes the yrpg_maintask_number read below.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        try {
            DynamicObject[] dataEntities = args.getDataEntities();
            // One entry per selected record, in record order; duplicate task numbers are kept in
            // the list.
            List<String> mainTaskList = Arrays.stream(dataEntities).map(x -> x.getString("yrpg_maintask_number")).collect(Collectors.toList());
            QFilter billNoQf = new QFilter("billno", "in", mainTaskList);
            // Only yrpg_lock_number is read. For example, records pointing at tasks MT1 and MT2
            // return one row for each matching main task.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_rb_main_task", "yrpg_lock_number", billNoQf.toArray(), null);
            // The data set is closed on both the empty path and the full path before the method
            // leaves.
            if (dataSet.isEmpty()) {
                dataSet.close();
                return;
            }
            Iterator<Row> iterator = dataSet.iterator();
            List<String> keyList = new ArrayList<>();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                keyList.add(row.getString("yrpg_lock_number"));
            }
            dataSet.close();
            // Leaving early here skips the clear loop when no keys were gathered.
            if (keyList.isEmpty()) {
                return;
            }
            // Each key gets its own forceClear call with a one-element array, so two rows lead to
            // two calls.
            keyList.forEach(lockKey->{
                DLock.forceClear(new String[]{lockKey});
            });
        } catch (KDBizException e) {
            // Rethrows with the message only.
            throw new KDBizException(e.getMessage());
        }
    }
}
