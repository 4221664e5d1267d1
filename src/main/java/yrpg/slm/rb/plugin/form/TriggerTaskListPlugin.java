/*
 * Handles toolbar clicks on a list of console bills. The second underscore-separated part of the
 * item key picks either a run over all audited rows or a run over the selected rows. Each run
 * validates the bills, builds a lock key per bill from entity, item key, org number and period
 * number, and creates a main task record per bill through TriggerTaskHelper. It then saves tasks
 * and bills in one transaction and afterwards triggers one subscription event per bill. The public
 * methods businessValidate, setBusinessItemKey and allOpAfterValidate can be overridden, and
 * customMap carries shared state, including the one errorBuilder shown at the end.
 */
package yrpg.slm.rb.plugin.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.rb.common.TriggerTaskHelper;
import yrpg.slm.rb.monitor.mservice.TriggerBaseValidatorFactory;

/**
 * Keeps no per-run state in fields; every run builds its sets, lists and error text locally.
 */
public class TriggerTaskListPlugin extends AbstractListPlugin implements Plugin {

    private static final Log log = LogFactory.getLog(TriggerTaskListPlugin.class);
    // 操作标志
    private static final String ALL_CAL_OP_KEY = "all";
    /**
     * Matched against the second underscore-separated segment of the item key, not the whole key,
     * so "btn_sel" and "btn_sel_x" both start the selected-rows run.
     */
    private static final String SELECT_CAL_OP_KEY = "sel";

    public static final String FIELD_YRPG_PERIOD = "yrpg_period";
    public static final String FIELD_ORG = "org";
    /**
     * Prefix of the subscription event number; for entity "ent" and item key "btn_all" the event
     * number is "slm_rb_ent_btn_all".
     */
    public static final String EVENT_NUMBER_PREFIX = "slm_rb_";

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Runs before the item key is parsed, so the hook fires for every clicked item, including
        // keys that are then ignored.
        setBusinessItemKey();
        String entity = ((IListView) getView()).getBillFormId();
        String[] itemKeySplit = itemKey.split("_");
        // A key without an underscore, such as "refresh", yields one segment and returns here,
        // which also skips the list refresh below.
        if (itemKeySplit.length < 2) return;
        if (StringUtils.equals(itemKeySplit[1], ALL_CAL_OP_KEY)) {
            // 全部计算
            runAllCal(entity, itemKey);
        } else if (StringUtils.equals(itemKeySplit[1], SELECT_CAL_OP_KEY)) {
            // 选中计算
            runSelectCal(entity, itemKey);
        }
        // 仅对配置了状态字段的按钮刷新列表
        if (TriggerTaskHelper.itemKeyToStatusFieldMap.keySet().contains(itemKey))
            TriggerTaskHelper.refreshData(this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Refreshes after every completed operation, with no check of which operation ran or
        // whether it succeeded.
        TriggerTaskHelper.refreshData(this.getView());
    }


    /**
     * 全部计算
     *
     * @param entity
     * @param itemKey
     */
    private void runAllCal(String entity, String itemKey) {
        // Shared with the validators and hooks through customMap, so every message they append
        // ends up in the single notification at the end.
        StringBuilder errorBuilder = new StringBuilder();
        // 要锁定的标识，用于解锁
        Set<String> lockKeySet = new HashSet<>();
        try {
            DynamicObject[] billDynamicObjects = TriggerTaskHelper.getAuditDataByEntityInList(entity);
            // With no audited rows nothing is locked or saved, and the method stops with a tip
            // instead of an error.
            if (billDynamicObjects.length == 0) {
                this.getView().showTipNotification("控制台数据未审核，请先提交审核");
                return;
            }
            Set<Long> periodSet = new HashSet<>();
            List<DynamicObject> mainTaskSaveList = new ArrayList<>();

            for (DynamicObject billDynamicObject : billDynamicObjects) {
                DynamicObject period = billDynamicObject.getDynamicObject(FIELD_YRPG_PERIOD);
                DynamicObject org = billDynamicObject.getDynamicObject(FIELD_ORG);
                String orgNumber = org.getString("number");
                String periodNumber = period.getString("number");
                // 生成业务锁定标识
                String lockKey = entity + "_" + itemKey + '_' + orgNumber + '_' + periodNumber;
                // Bills with the same org and period give the same key, which the set keeps once;
                // for entity "ent", item "btn_all", org "O1" and period "P1" the key is
                // "ent_btn_all_O1_P1".
                lockKeySet.add(lockKey);
                periodSet.add(period.getLong("id"));
                // Task records are only built here; allOpAfterValidate saves them later in the
                // same transaction as the bills.
                DynamicObject mainTaskObj = TriggerTaskHelper.createMainTask(billDynamicObject, lockKey, entity, itemKey);
                mainTaskSaveList.add(mainTaskObj);
            }
            // Counts distinct period ids, so rows spread over two periods stop the whole run
            // before any validation, lock or save.
            if (periodSet.size() > 1) {
                errorBuilder.append("当前期间不一致，不允许操作");
            } else {
                // 基本校验
                Boolean isValidate = TriggerBaseValidatorFactory.getInstance(entity).validate(itemKey, billDynamicObjects, errorBuilder);
                // 存放结果值
                Map<String, Object> customMap = new HashMap<>();
                // The same map goes to businessValidate and then, extended with eventNumber and
                // entity, to allOpAfterValidate, which reads every value back by these keys and
                // casts it.
                customMap.put("itemKey", itemKey);
                customMap.put("billDynamicObjects", billDynamicObjects);
                customMap.put("lockKeySet", lockKeySet);
                customMap.put("mainTaskSaveList", mainTaskSaveList);
                customMap.put("errorBuilder", errorBuilder);
                // 业务校验
                Boolean isBusinessValidate = this.businessValidate(customMap);
                // Both results are computed before this test, so messages from the basic validator
                // and from the business hook both reach errorBuilder even when the first fails; a
                // null result from either would throw on unboxing.
                if (isValidate && isBusinessValidate) {
                    String eventNumber = EVENT_NUMBER_PREFIX + entity + '_' + itemKey;
                    customMap.put("eventNumber", eventNumber);
                    customMap.put("entity", entity);
                    this.allOpAfterValidate(customMap);
                }
            }
            if (errorBuilder.length() > 0)
                this.getView().showErrorNotification(errorBuilder.toString());
        } catch (KDBizException e) {
            // Releases every key collected so far, including when the failure came from the save
            // in allOpAfterValidate, then rethrows with the message only, after the full stack has
            // been logged.
            TriggerTaskHelper.unLock(lockKeySet);
            log.error(entity + ":控制台全部操作执行时发生异常", e);
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * 选择计算
     *
     * @param entity
     * @param itemKey
     */
    private void runSelectCal(String entity, String itemKey) {
        // 要锁定的标识，用于解锁
        Set<String> unlockKeyList = new HashSet<>();
        // Holds the key of every loaded bill, valid or not, and is what gets unlocked if a
        // KDBizException escapes.
        Set<String> lockKeyList = new HashSet<>();
        try {
            StringBuilder errorBuilder = new StringBuilder();
            // 获取列表选中行标识
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            List<Object> primaryKeyValues = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // Loads the full bills for the selected primary keys; with nothing selected the array
            // is empty and only the final error check runs.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValues.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType(entity));
            List<DynamicObject> invokeDynamicObjects = new ArrayList<>();
            List<DynamicObject> mainTaskSaveList = new ArrayList<>();
            for (DynamicObject billDynamicObject : dynamicObjects) {
                String billNo = billDynamicObject.getString("billno");
                DynamicObject period = billDynamicObject.getDynamicObject(FIELD_YRPG_PERIOD);
                DynamicObject org = billDynamicObject.getDynamicObject(FIELD_ORG);
                String orgNumber = org.getString("number");
                String periodNumber = period.getString("number");
                // 生成业务锁定标识
                String lockKey = entity + "_" + itemKey + '_' + orgNumber + '_' + periodNumber;
                lockKeyList.add(lockKey);
                // 基本校验
                if (!TriggerBaseValidatorFactory.getInstance(entity).validate(itemKey, billDynamicObject, errorBuilder)) {
                    unlockKeyList.add(lockKey);
                } else {
                    // 存放结果值
                    Map<String, Object> customMap = new HashMap<>();
                    customMap.put("itemKey", itemKey);
                    // The map is per bill and carries no mainTaskSaveList, eventNumber or entity,
                    // unlike the map in the all-rows run.
                    customMap.put("billDynamicObjects", new DynamicObject[]{billDynamicObject});
                    Set<String> lockKeySet = new HashSet<>();
                    lockKeySet.add(lockKey);
                    customMap.put("lockKeySet", lockKeySet);
                    customMap.put("errorBuilder", errorBuilder);
                    // 业务校验
                    Boolean isBusinessValidate = this.businessValidate(customMap);
                    if (!isBusinessValidate) {
                        unlockKeyList.add(lockKey);
                    } else {
                        // 判断该单据是否被锁定
                        Boolean getLock = TriggerTaskHelper.checkLockStatus(lockKey);
                        if (!getLock) {
                            errorBuilder = errorBuilder.append(billNo + ":该组织当前操作业务互斥，请检查正在执行任务或联系管理员人工干预\n");
                        } else {
                            DynamicObject mainTaskObj = TriggerTaskHelper.createMainTask(billDynamicObject, lockKey, entity, itemKey);
                            mainTaskSaveList.add(mainTaskObj);
                            invokeDynamicObjects.add(billDynamicObject);
                        }
                    }
                }
            }
            String eventNumber = EVENT_NUMBER_PREFIX + entity + '_' + itemKey;
            // Saving and events happen only if at least one bill passed every check.
            if (invokeDynamicObjects.size() > 0) {
                //保存主表
                try (TXHandle tx = TX.required()) {
                    try {
                        // Tasks and bills are saved in one transaction; any exception marks it for
                        // rollback and is rethrown as KDBizException, which the outer catch turns
                        // into unlocking and an error notification, so no events are triggered.
                        SaveServiceHelper.save(mainTaskSaveList.toArray(new DynamicObject[0]));
                        SaveServiceHelper.save(invokeDynamicObjects.toArray(new DynamicObject[0]));
                    } catch (Exception e) {
                        tx.markRollback();
                        throw new KDBizException("系统异常,详情：" + e.getMessage());
                    }
                }
                // Events are triggered only after the transaction block has closed without an
                // exception.
                invokeWebService(invokeDynamicObjects.toArray(new DynamicObject[0]), eventNumber, itemKey, entity);
            }
            if (errorBuilder.length() > 0)
                this.getView().showErrorNotification(errorBuilder.toString());
        } catch (KDBizException e) {
            TriggerTaskHelper.unLock(lockKeyList);
            e.printStackTrace();
            log.error(entity + ":控制台选中操作执行时发生异常", e);
            // Unlike the all-rows run, the failure is shown in the view and not rethrown.
            this.getView().showErrorNotification(e.getMessage());
        }
    }


    /**
     * 触发事件订阅
     *
     * @param billDynamicObjects 单据
     */
    public void invokeWebService(DynamicObject[] billDynamicObjects, String eventNumber, String itemKey, String entity) {
        // Fires one subscription event per bill, each with a JSON payload of the bill's primary
        // key, entity and item key; an empty array triggers nothing.
        for (DynamicObject billDynamicObject : billDynamicObjects) {
            JSONObject json = new JSONObject();
            json.put("objectId", billDynamicObject.getPkValue());
            json.put("entity", entity);
            json.put("itemKey", itemKey);
            EventServiceHelper.triggerEventSubscribe(eventNumber, json.toString());
        }
    }


    /**
     * 业务校验
     *
     * @param customMap 入参信息
     * @return 校验结果
     */
    public Boolean businessValidate(Map<String, Object> customMap) {
        // The default accepts every bill; an override that returns false makes the all-rows run
        // skip everything and the selected-rows run skip only that bill.
        return true;
    }


    /**
     * Empty by default; called on every item click before the key is examined.
     */
    public void setBusinessItemKey() {
    }

    /**
     * 全部操作校验通过后处理
     *
     * @param customMap 入参信息
     */
    public void allOpAfterValidate(Map<String, Object> customMap) {
        DynamicObject[] billDynamicObjects = (DynamicObject[]) customMap.get("billDynamicObjects");
        Set<String> lockKeySet = (Set<String>) customMap.get("lockKeySet");
        StringBuilder errorBuilder = (StringBuilder) customMap.get("errorBuilder");
        List<DynamicObject> mainTaskSaveList = (List<DynamicObject>) customMap.get("mainTaskSaveList");
        String eventNumber = (String) customMap.get("eventNumber");
        String entity = (String) customMap.get("entity");
        String itemKey = (String) customMap.get("itemKey");
        // All keys are passed together; if createAllLock returns false, nothing is saved or
        // triggered and only the mutual-exclusion message is added.
        Boolean isAllLockEnable = TriggerTaskHelper.createAllLock(lockKeySet);
        if (isAllLockEnable) {
            try (TXHandle tx = TX.required()) {
                try {
                    // Same transaction pattern as the selected-rows run; an exception here
                    // propagates to runAllCal, which then unlocks lockKeySet.
                    SaveServiceHelper.save(mainTaskSaveList.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(billDynamicObjects);
                } catch (Exception e) {
                    tx.markRollback();
                    throw new KDBizException("系统异常,详情：" + e.getMessage());
                }
            }
            // Runs only after the transaction block closes without an exception.
            invokeWebService(billDynamicObjects, eventNumber, itemKey, entity);
        } else errorBuilder.append("当前操作业务互斥，请检查正在执行任务或联系管理员人工干预\n");
    }

}
