package yrpg.slm.rb.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodManageHelper {

    /**
     * Maps a period-management entity to the monitor entity that loadMonitorData reads; an
     * unmapped entity passes null as the entity number.
     */
    public static final Map<String, String> periodManageToMonitorMap = new HashMap<>();

    static {
        //期间管理单据与控制台单据映射
        periodManageToMonitorMap.put("yrpg_rb_periodinitial_exp", "yrpg_rb_triggerbase_exp");
        periodManageToMonitorMap.put("yrpg_rb_periodinitial_pc", "yrpg_rb_triggerbase_pc");
    }

	/**
     * 加载控制台数据
     *
     * @param orgSet
     * @param entity
     * @return
     */
    public static DynamicObject[] loadMonitorData(Set<Long> orgSet, String entity) {
        // Only audited (billstatus C) monitor rows of the given orgs are loaded. No match throws
        // KDBizException instead of returning an empty array.
        QFilter orgQf = new QFilter("org", QCP.in, orgSet);
        QFilter statusQf = new QFilter("billstatus", QCP.equals, "C");
        DynamicObject[] dataEntities = BusinessDataServiceHelper.load(periodManageToMonitorMap.get(entity), "org,yrpg_period,yrpg_last_period,yrpg_source_status,yrpg_monthcalstatus,yrpg_lock,yrpg_pull_status,yrpg_push_status", new QFilter[]{orgQf, statusQf});
        if (dataEntities.length == 0) {
            throw new KDBizException("未找到符合条件的控制台数据，请检查");
        }
        return dataEntities;
    }

    /**
     * Moves each period record one period forward ("next") or back ("last") and writes the new
     * current period onto the monitor row of the same org. Any other type changes nothing. Values
     * are only set in memory; saving is up to the caller. Every record's org must have a monitor
     * row, or the lookup gives null.
     */
    public static void changePeriod(DynamicObject[] periodDataEntities, DynamicObject[] monitorDataEntities, String type, String algoKey) {
        Map<Long, DynamicObject> orgMonitorMap = new HashMap<>();
        for (DynamicObject dataEntity : monitorDataEntities) {
            // If two monitor rows share an org, the later one wins.
            orgMonitorMap.put(dataEntity.getDynamicObject("org").getLong("id"), dataEntity);
        }
        Map<Long, Long> periodMap = new HashMap<>();
        if (StringUtils.equals("next", type)) {
            //期间+1
            for (DynamicObject dataEntity : periodDataEntities) {
                DynamicObject org = dataEntity.getDynamicObject("org");
                DynamicObject period = dataEntity.getDynamicObject("yrpg_period");
                long nowPeriod = period.getLong("id");
                // Caches the neighbour of each period, so records sharing a period query bd_period
                // only once.
                if (!periodMap.keySet().contains(nowPeriod)) {
                    long nextPeriod = getNextPeriod(nowPeriod, algoKey);
                    periodMap.put(nowPeriod, nextPeriod);
                }
                //期间+1
                dataEntity.set("yrpg_period", periodMap.get(nowPeriod));
                //上一期间赋值
                dataEntity.set("yrpg_last_period", nowPeriod);

                DynamicObject monitorDynamicObject = orgMonitorMap.get(org.getLong("id"));
                monitorDynamicObject.set("yrpg_period", periodMap.get(nowPeriod));
            }
        } else if (StringUtils.equals("last", type)) {
            //期间-1
            for (DynamicObject dataEntity : periodDataEntities) {
                DynamicObject org = dataEntity.getDynamicObject("org");
                // Going back turns yrpg_last_period into the current period and looks up the one
                // before it. Example: current 102, last 101 becomes current 101, last 100, if 100
                // is the nearest lower id.
                DynamicObject period = dataEntity.getDynamicObject("yrpg_last_period");
                long lastPeriod = period.getLong("id");
                if (!periodMap.keySet().contains(lastPeriod)) {
                    long lastLastPeriod = getLastPeriod(lastPeriod, algoKey);
                    periodMap.put(lastPeriod, lastLastPeriod);
                }

                //期间回退到上一期间
                dataEntity.set("yrpg_period", lastPeriod);
                //上一期间赋值
                dataEntity.set("yrpg_last_period", periodMap.get(lastPeriod));

                DynamicObject monitorDynamicObject = orgMonitorMap.get(org.getLong("id"));
                monitorDynamicObject.set("yrpg_period", lastPeriod);
            }
        }
    }

    /**
     * 获取当前期间的下一期间id
     *
     * @param nowPeriod
     * @return
     */
    public static long getNextPeriod(long nowPeriod, String algoKey) {
        // The next period is the smallest id above nowPeriod among YXQJ non-adjustment periods, so
        // period order relies on ids rising over time. None found throws KDBizException.
        QFilter periodTypeQf = new QFilter("periodtype.number", QCP.equals, "YXQJ");
        QFilter isAdjustQf = new QFilter("isadjustperiod", QCP.equals, "0");
        QFilter idQf = new QFilter("id", QCP.large_than, nowPeriod);
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "bd_period", "id", new QFilter[]{periodTypeQf, isAdjustQf, idQf}, "id", 1);
        if (ds.isEmpty()) {
            // Closed before throwing so the DataSet is released on the failure path too.
            ds.close();
            throw new KDBizException("获取下一期间失败，请检查会计期间");
        }
        long periodId = ds.next().getLong("id");
        ds.close();
        return periodId;
    }

    /**
     * 获取当前期间的上一期间id
     *
     * @param lastPeriod
     * @return
     */
    public static long getLastPeriod(long lastPeriod, String algoKey) {
        QFilter periodTypeQf = new QFilter("periodtype.number", QCP.equals, "YXQJ");
        QFilter isAdjustQf = new QFilter("isadjustperiod", QCP.equals, "0");
        QFilter idQf = new QFilter("id", QCP.less_than, lastPeriod);
        // Sorting by "id desc" with limit 1 picks the largest id below lastPeriod.
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "bd_period", "id", new QFilter[]{periodTypeQf, isAdjustQf, idQf}, "id desc", 1);
        if (ds.isEmpty()) {
            ds.close();
            throw new KDBizException("获取上一期间失败，请检查会计期间");
        }
        long periodId = ds.next().getLong("id");
        ds.close();
        return periodId;
    }
	
}
