/*
 * Provides static helpers for console operations on monitored bills. They map operation keys to
 * status fields and to a lock list, take distributed locks, load audited bills and build a
 * main-task record. They also clear a period's data through a dispatched service and refresh the
 * list view. Locks taken with tryLock in createAllLock are released only by unLock, which
 * force-clears each key, so a caller pairs the two calls on the same key set. createMainTask
 * writes the new task's number back onto the monitored bill, and neither object is saved here.
 */
package yrpg.slm.rb.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class TriggerTaskHelper {
    private static final Log log = LogFactory.getLog(TriggerTaskHelper.class);
    /**
     * Bills are loaded by getAuditDataByEntityInList only when their status equals this value. A
     * new main task starts with SAVE_STATUS.
     */
    private static final String AUDIT_STATUS = "C";
    private static final String SAVE_STATUS = "A";
    private static final String EXECUTE_STATUS = "execute";
    private static final String FIELD_BILLSTATUS = "billstatus";
    private static final String MAINTASK_ENTITYNUM = "yrpg_rb_main_task";

    // 操作标识与状态字段的映射
    public static final Map<String, String> itemKeyToStatusFieldMap = new HashMap<>();

    // 需要加锁的 OP
    public static final List<String> itemKeyToLockList = new ArrayList<>();

    static {
        // 设置前端操作与字段的映射
        itemKeyToStatusFieldMap.put("yrpg_all_cal", "yrpg_monthcalstatus"); // 全部计算
        itemKeyToStatusFieldMap.put("yrpg_all_data", "yrpg_source_status"); // 全部取数
        itemKeyToStatusFieldMap.put("yrpg_all_intepull", "yrpg_pull_status"); // 全部接口拉数
        itemKeyToStatusFieldMap.put("yrpg_all_intepush", "yrpg_push_status"); // 全部接口推数
        // Each of calculation, data fetch, pull and push has an all variant and a selected
        // variant, and both variants share one status field.
        itemKeyToStatusFieldMap.put("yrpg_sel_cal", "yrpg_monthcalstatus"); // 选择项计算
        itemKeyToStatusFieldMap.put("yrpg_sel_data", "yrpg_source_status"); // 选择项取数
        itemKeyToStatusFieldMap.put("yrpg_sel_intepull", "yrpg_pull_status"); // 选择项接口拉数
        itemKeyToStatusFieldMap.put("yrpg_sel_intepush", "yrpg_push_status"); // 选择项接口推数

        // 设置需要加锁的 OP (全部计算和选择项计算)
        itemKeyToLockList.add("yrpg_all_cal");
        // Only the two calculation operations need a lock; the other six mapped keys do not.
        itemKeyToLockList.add("yrpg_sel_cal");
    }


    /**
     * 创建锁列表
     * @param lockKeySet 锁名称列表
     * @return 是否成功
     */
    public static Boolean createAllLock(Set<String> lockKeySet) {
        try {
            // Stops at the first key whose lock cannot be taken and returns false. Locks already
            // taken for earlier keys stay held until unLock clears them. An empty set returns
            // true.
            for (String lockKey : lockKeySet) {
                if (!checkLockStatus(lockKey)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // A null set fails when iterated and ends here, so the method returns false.
            log.error("Error create lock: " + e.getMessage());
            return false;
        }
    }

    /**
     * 获得已审核的监控数据
     * @param entity 单据标识
     * @return 返回数据
     */
    public static DynamicObject[] getAuditDataByEntityInList(String entity) {
        try {
            QFilter statusQf = new QFilter(FIELD_BILLSTATUS, QCP.equals, AUDIT_STATUS);
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
            // The catch below rewraps this exception and any other, so callers receive a
            // KDException whose message carries the audited-data prefix.
            if (entityType == null) {
                log.error("无法获取单据标识 {} 的实体类型", entity);
                throw new KDException("无法获取单据标识 " + entity + " 的实体类型");
            }
            // The query selects every field the entity declares, joined with commas; for example,
            // fields billno and org give "billno,org".
            Set<String> fields = MetadataServiceHelper.getDataEntityType(entity).getAllFields().keySet();
            String keyString = fields.isEmpty() ? "" : String.join(",", fields);
            return BusinessDataServiceHelper.load(entity, keyString, new QFilter[]{statusQf}, null);
        } catch (Exception e) {
            log.error("{}: 获取列表所有已审核数据出现异常: {}", entity, e.getMessage());
            throw new KDException("获取列表所有已审核数据出现异常：" + e.getMessage());
        }
    }

    /**
     * 创建主任务对象
     * @param billDynamicObject 监控数据
     * @param lockKey 锁名称
     * @param entity 单据标识
     * @param itemKey 操作标识
     * @return 主任务单据对象
     */
    public static DynamicObject createMainTask(DynamicObject billDynamicObject, String lockKey, String entity, String itemKey) {

        // Builds a new main-task object in memory only; the caller must save it.
        DynamicObject mainTaskObj = BusinessDataServiceHelper.newDynamicObject(MAINTASK_ENTITYNUM);
        // 获取并设置编码规则
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(mainTaskObj.getDataEntityType().getName(),
                mainTaskObj, null);
        // The bill number comes from the code rule configured for the main-task entity, evaluated
        // against this new object.
        String billNo = CodeRuleServiceHelper.getNumber(codeRule, mainTaskObj);
        mainTaskObj.set("billno", billNo);

        // 设置创建人、审核人和其他字段
        mainTaskObj.set(FIELD_BILLSTATUS, SAVE_STATUS);
        // The current user is recorded as both creator and auditor.
        mainTaskObj.set("creator", RequestContext.get().getCurrUserId());
        mainTaskObj.set("auditor", RequestContext.get().getCurrUserId());
        mainTaskObj.set("yrpg_date", new Date());
        mainTaskObj.set("yrpg_status", EXECUTE_STATUS);

        // The organisation and period references are copied from the monitored bill.
        mainTaskObj.set("org", billDynamicObject.getDynamicObject("org"));
        mainTaskObj.set("yrpg_period", billDynamicObject.getDynamicObject("yrpg_period"));
        // 设置主任务的其他属性
        mainTaskObj.set("yrpg_monitor_entity", entity);
        mainTaskObj.set("yrpg_monitor_ins_num", billDynamicObject.getString("billno"));
        mainTaskObj.set("yrpg_monitor_op", itemKey);
        mainTaskObj.set("yrpg_lock_number", lockKey);

        // This links the monitored bill to the task in memory; both objects must be saved for the
        // link to persist.
        billDynamicObject.set("yrpg_maintask_number", mainTaskObj.getString("billno"));
        return mainTaskObj;
    }

    /**
     * 检查锁的状态
     * @param key 锁的键名
     * @return 检查结果
     */
    public static Boolean checkLockStatus(String key) {
        try {
            DLock lock = DLock.create(key, key);
            // A lock that is not acquired returns false, and any exception while creating or
            // acquiring the lock also returns false.
            if (!lock.tryLock()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void unLock(Set<String> keyList){
        for (String key : keyList){
            // Each key is passed to forceClear in its own call.
            DLock.forceClear(new String[]{key});
        }
    }

    public static JSONObject truncateTable(long periodId, String entityFlag){
        // 调用服务清空数据
        Map<String, Long> queryParams = new HashMap<>();
        // The entity flag and a map holding the period id under yrpg_period go to the
        // truncateTable method of the service named TruncateTableService. For example, periodId
        // 123 sends {yrpg_period=123}, and the service's string reply is parsed as a JSON object.
        queryParams.put("yrpg_period", periodId);
        String result = (String)DispatchServiceHelper.invokeService("yrpg.slm.rb","yrpg_rb", "TruncateTableService",
                "truncateTable", new Object[]{entityFlag, queryParams});
        return JSON.parseObject(result);
    }

    public static Boolean checkDataExist(String entityNumber, QFilter[] qfs){
        return QueryServiceHelper.exists(entityNumber, qfs);
    }

    /**
     * 刷新数据
     * @param formView 控制台界面
     */
    public static void refreshData(IFormView formView) {
        // Selection is cleared first so the refreshed list starts with nothing selected. The
        // refresh casts without a check, so formView must be an IListView.
        if(formView instanceof IListView){
            IListView view = (IListView) formView;
            view.clearSelection();
        }
        ((IListView) formView).refresh();
    }

}
