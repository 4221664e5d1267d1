/*
 * Checks each bill in a check-out batch against its accounting period and its organisation's
 * monitor console. Each failed check adds an error to that bill rather than stopping the batch.
 * Org ids from every bill are gathered first, so getMonitorStatus can fetch all monitor rows in
 * one query keyed by org id string. Each bill is then checked for a next period through
 * PeriodManageHelper, and checkStatus compares its org's lock, data source, monthly calculation,
 * pull and push statuses. Any KDBizException raised along the way is rethrown with its stack trace
 * appended to the message.
 */
package yrpg.slm.rb.plugin.operation.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import yrpg.slm.rb.common.PeriodManageHelper;

public class PeriodManageCheckOutValidator extends AbstractValidator {

    @Override
    public void validate() {
        try{
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // A set, so each org appears once in the in-filter of the monitor query.
            Set<Long> orgSet = new HashSet<>();
            for (ExtendedDataEntity dataEntity : dataEntities){
                DynamicObject billDynamicObject = dataEntity.getDataEntity();
                long orgId = billDynamicObject.getDynamicObject("org").getLong("id");
                orgSet.add(orgId);
            }
            // The monitor entity is chosen from the first bill's entity name, so every bill in the
            // batch is read against that one monitor entity.
            String entityType = dataEntities[0].getDataEntity().getDataEntityType().getName();
            // 1.组织：控制台的状态的json
            JSONObject orgStatusJson = getMonitorStatus(orgSet, entityType);
            if(orgStatusJson == null){
                throw new KDBizException("监控状态获取失败");
            }

            // These two collections cache the next-period check per period id, so getNextPeriod
            // runs at most once per distinct period. For example, three bills on period 100 with
            // no next period give one call and three errors carrying the same message.
            Set<Long> validPeriods = new HashSet<>();
            Map<Long, String> invalidPeriods = new HashMap<>();
            for (ExtendedDataEntity dataEntity : dataEntities){
                DynamicObject billDynamicObject = dataEntity.getDataEntity();
                DynamicObject orgDynamicObject = billDynamicObject.getDynamicObject("org");
                DynamicObject periodDynamicObject = billDynamicObject.getDynamicObject("yrpg_period");
                long nowPeriod = periodDynamicObject.getLong("id");
                String orgName = orgDynamicObject.getString("name");

                // A period already known to fail gets its cached message, prefixed with the org
                // name, and skips the console checks.
                if(invalidPeriods.containsKey(nowPeriod)){
                    this.addErrorMessage(dataEntity, orgName + invalidPeriods.get(nowPeriod));
                    continue;
                }
                // 2.期间：是否存在下一期间
                if(!validPeriods.contains(nowPeriod)){
                    try{
                        // Only whether this throws matters here; the returned next period is not
                        // used.
                        PeriodManageHelper.getNextPeriod(nowPeriod, this.getClass().getName());
                        validPeriods.add(nowPeriod);
                    }catch (KDBizException e){
                        invalidPeriods.put(nowPeriod, e.getMessage());
                        this.addErrorMessage(dataEntity, orgName + e.getMessage());
                        // Skipping here means a bill whose period fails gets no console status
                        // errors.
                        continue;
                    }
                }
                // 3.组织：该组织下控制台的状态
                long orgId = orgDynamicObject.getLong("id");
                String orgString = String.valueOf(orgId);
                // An org with no monitor row whose billstatus is C has no key here and gets a
                // single error instead of the five status checks.
                if(!orgStatusJson.containsKey(orgString)){
                    this.addErrorMessage(dataEntity, orgName + ":没有控制台信息");
                }else {
                    JSONObject innerJson = orgStatusJson.getJSONObject(orgString);
                    checkStatus(dataEntity, innerJson, orgName);
                }
            }
        }catch (KDBizException e){
            // Only the message is passed to the new exception, so the original stack frames are
            // kept by rendering them as text inside it.
            throw new KDBizException(String.format("%s [原始堆栈:%s]", e.getMessage(), Arrays.toString(e.getStackTrace())));
        }

    }

    /**
     * The five checks are independent, so one bill can collect up to five errors. The lock field
     * must hold the string "true" and each of the other four fields the string "complete".
     */
    private void checkStatus(ExtendedDataEntity dataEntity, JSONObject innerJson, String orgName) {
        // 锁定
        String lockStatus = innerJson.getString("yrpg_lock");
        if(!StringUtils.equals("true", lockStatus)){
            this.addErrorMessage(dataEntity, orgName + ":控制台未锁定");
        }
        // 获取取数源
        String sourceStatus = innerJson.getString("yrpg_source_status");
        if(!StringUtils.equals("complete", sourceStatus)){
            this.addErrorMessage(dataEntity, orgName + ":控制台获取数据源未完成");
        }
        // 月度运算
        String monthCalStatus = innerJson.getString("yrpg_monthcalstatus");
        if(!StringUtils.equals("complete", monthCalStatus)){
            this.addErrorMessage(dataEntity, orgName + ":控制台月报运算未完成");
        }
        // 拉取
        String pullStatus = innerJson.getString("yrpg_pull_status");
        if(!StringUtils.equals("complete", pullStatus)){
            this.addErrorMessage(dataEntity, orgName + ":控制台集成拉取未完成");
        }
        // 推送
        String pushStatus = innerJson.getString("yrpg_push_status");
        if(!StringUtils.equals("complete", pushStatus)){
            this.addErrorMessage(dataEntity, orgName + ":控制台集成推送未完成");
        }
    }

    /**
     * Builds a JSON object mapping each org id string to the five status fields of that org's
     * monitor row, reading only rows whose billstatus is C. The monitor entity comes from mapping
     * the bill entity name through periodManageToMonitorMap.
     */
    private JSONObject getMonitorStatus(Set<Long> orgSet, String entity) {
        QFilter orgQf = new QFilter("org", "in", orgSet);
        QFilter statusQf = new QFilter("billstatus", "=", "C");
        String selectFields = "org,yrpg_lock,yrpg_source_status,yrpg_pull_status,yrpg_monthcalstatus,yrpg_push_status";
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), PeriodManageHelper.periodManageToMonitorMap.get(entity), selectFields,new QFilter[]{orgQf, statusQf}, null);
        // No rows at all aborts the whole validation; the data set is closed first because the
        // throw skips the close below.
        if(dataSet.isEmpty()){
            dataSet.close();
            throw new KDBizException("获取控制台状态数据失败，请检查对应控制台");
        }
        Iterator<Row> iterator = dataSet.iterator();
        JSONObject jsonObject = new JSONObject();
        while (iterator.hasNext()){
            JSONObject innerObject = new JSONObject();
            Row row = iterator.next();
            long orgId = row.getLong("org");
            // If an org has more than one matching row, the last one read replaces the earlier
            // ones.
            jsonObject.put(String.valueOf(orgId), innerObject);
            String lockStatus = row.getString("yrpg_lock");
            innerObject.put("yrpg_lock", lockStatus);
            String sourceStatus = row.getString("yrpg_source_status");
            innerObject.put("yrpg_source_status", sourceStatus);
            String monthCalstatus = row.getString("yrpg_monthcalstatus");
            innerObject.put("yrpg_monthcalstatus", monthCalstatus);
            String pullStatus = row.getString("yrpg_pull_status");
            innerObject.put("yrpg_pull_status", pullStatus);
            String pushStatus = row.getString("yrpg_push_status");
            innerObject.put("yrpg_push_status", pushStatus);
        }
        dataSet.close();
        return jsonObject;
    }
}
