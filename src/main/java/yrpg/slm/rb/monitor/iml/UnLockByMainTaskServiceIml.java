/*
 * Handles an unlock request given as a map holding mainTaskNum and status, and returns JSON with
 * execResult "1" on success or "0" with a message. In one transaction it saves the new status on
 * the main task, copies that status onto the linked monitor record, and force-clears the
 * distributed lock named by the main task. Any error inside the transaction marks it for rollback
 * and comes back as a "0" reply.
 */
package yrpg.slm.rb.monitor.iml;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.slm.rb.common.TriggerTaskHelper;

public class UnLockByMainTaskServiceIml {

    private static final Log log = LogFactory.getLog(UnLockByMainTaskServiceIml.class);

    public String unLock(Map<String, String> params){
        StringBuilder message = new StringBuilder();
        // Starts as "0" and is set to "1" only after the transaction block ends without throwing.
        String execResult = "0";
        JSONObject result = new JSONObject();
        try {
            log.info("解锁微服务调用，参数:" + params.toString());
            // 1. 参数校验
            validateParameters(params);
            String mainTaskNum = params.get("mainTaskNum");
            String status = params.get("status");
            // The main-task save, the monitor save and the lock clear all share this transaction,
            // so a failure in a later step also rolls back the earlier saves.
            try (TXHandle tx = TX.required()){
                try {
                    // 2. 更新主任务状态
                    DynamicObject mainTaskObj = changeMainTaskStatus(mainTaskNum, status);
                    // 3. 更新控制台状态
                    changeMonitorStatus(mainTaskObj, status);
                    // 4. 解锁, 使用主任务的锁的编号为key，强制解锁
                    String lockKey = mainTaskObj.getString("yrpg_lock_number");
                    // The lock key comes from the main task's "yrpg_lock_number" field and is
                    // cleared however the lock is held.
                    DLock.forceClear(new String[]{lockKey});
                } catch (Exception e){
                    log.error("系统异常,详情：" + e.getMessage());
                    // The exception is rethrown as KDBizException so that the outer catch turns it
                    // into a "0" JSON reply.
                    tx.markRollback();
                    throw new KDBizException("系统异常,详情：" + e.getMessage());
                }
            }
            execResult = "1";
            message.append("锁释放成功");
            result.put("execResult", execResult);
            result.put("message", message.toString());
            return result.toJSONString();
        } catch (KDBizException e){
            log.error("系统异常,详情：" + e.getMessage());
            message.append(e.getMessage());
            result.put("execResult", execResult);
            result.put("message", message.toString());
            return result.toJSONString();
        }
    }

    /**
     * Both keys must be present, but their values may still be null, since only containsKey is
     * tested.
     */
    private void validateParameters(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            throw new IllegalArgumentException("主任务参数不能为空");
        }
        if(!(params.containsKey("mainTaskNum") && params.containsKey("status"))) {
            throw new IllegalArgumentException("主任务参数缺失必要字段");
        }
    }

    private DynamicObject changeMainTaskStatus(String mainTaskNum, String status) {
        // 更新主任务状态
        QFilter qFilter = new QFilter("billno", QCP.equals, mainTaskNum);
        // The main task is looked up by its bill number. A missing record throws, which ends in a
        // "0" reply.
        DynamicObject mainTaskObj = BusinessDataServiceHelper.loadSingle("yrpg_rb_main_task", qFilter.toArray());
        if (mainTaskObj == null) {
            throw new KDBizException(mainTaskNum + "," + "未找到主任务记录");
        } else {
            // 主任务状态更新
            mainTaskObj.set("yrpg_status", status);
            // 保存
            SaveServiceHelper.save(new DynamicObject[] { mainTaskObj });
            return mainTaskObj;
        }
    }

    private void changeMonitorStatus(DynamicObject mainTaskObj, String status){
        String monitorInsNum = mainTaskObj.getString("yrpg_monitor_ins_num");
        String monitorItemKey = mainTaskObj.getString("yrpg_monitor_op");
        String monitorEntity = mainTaskObj.getString("yrpg_monitor_entity");

        QFilter billnoQf = new QFilter("billno", QCP.equals, monitorInsNum);
        QFilter statusQf = new QFilter("billstatus", QCP.equals, "C");
        // The monitor entity name and bill number are read from the main task, and only records
        // whose billstatus is "C" are matched.
        DynamicObject monitorObj = BusinessDataServiceHelper.loadSingle(monitorEntity, new QFilter[]{billnoQf, statusQf});
        if (monitorObj == null) {
            throw new KDBizException(monitorEntity + "," + "未找到控制台记录：" + monitorInsNum);
        } else {
            // 获取状态字段
            if (!TriggerTaskHelper.itemKeyToStatusFieldMap.keySet().contains(monitorItemKey)) {
                throw new KDBizException(monitorEntity + "," + "未找到对应的按钮标识：" + monitorItemKey);
            }
            String monitorField = TriggerTaskHelper.itemKeyToStatusFieldMap.get(monitorItemKey);
            // 状态更新
            monitorObj.set(monitorField, status);
            // For item keys in the lock list, writing the status also sets the calculation lock.
            // isCalLockValid will then reject that monitor record.
            if (TriggerTaskHelper.itemKeyToLockList.contains(monitorItemKey)) {
                // 设置运算锁定
                monitorObj.set("yrpg_lock", true);
            }
            // 保存
            SaveServiceHelper.save(new DynamicObject[] { monitorObj });
        }
    }
}
