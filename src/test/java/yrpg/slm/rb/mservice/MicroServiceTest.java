/*
 * Calls the unlock, truncate and DataSet-to-SQL micro-services through TestData.invoke, which
 * parses each JSON reply. An execResult of "1" means the call succeeded; "0" means it was refused,
 * with the reason in the message. Each test boots a fresh host with one org and one period.
 * Results are read back by reload, by counting query rows, or by raw SQL on shard tables through
 * DB.
 */
package yrpg.slm.rb.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rb.TestData.invoke;
import static yrpg.slm.rb.TestData.reload;
import static yrpg.slm.rb.TestData.save;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;

/**
 * The micro-services, called through DispatchServiceHelper as the project's callers do.
 */
class MicroServiceTest {

    /**
     * The same entity as the fixture's TARGET, used here as the table to truncate and the one
     * DataSet2SqlService writes to.
     */
    private static final String RETAIL = "yrpg_re_rebusinesslist";
    private DynamicObject org;
    private DynamicObject period;

    /**
     * A fresh host per test; the org and period are referenced by the saved rows.
     */
    @BeforeEach
    void boot() {
        Host.boot(1L, 0L);
        org = save("bos_org", "number", "O1", "name", "Org 1");
        period = save("bd_period", "number", "202401", "name", "2024-01");
    }

    /**
     * String parameters from alternating key, value arguments; an odd count throws at keyValues[i
     * + 1].
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Counts rows by the size of the id query, with the given filters passed through.
     */
    private static long count(String entity, QFilter... filters) {
        return QueryServiceHelper.query(entity, "id", filters).size();
    }

    /**
     * The main task points at console C-1 through its monitor fields; unlock must set both
     * statuses to "complete", set the console's yrpg_lock, and free "lock-1".
     */
    @Test
    void unLockSavesTheStatusesSetsTheCalculationLockAndFreesTheLock() {
        DynamicObject console = save("yrpg_rb_triggerbase_exp", "billno", "C-1", "billstatus", "C", "org", org,
                "yrpg_period", period, "yrpg_monthcalstatus", "execute");
        DynamicObject task = save("yrpg_rb_main_task", "billno", "MT-1", "yrpg_status", "execute",
                "yrpg_monitor_entity", "yrpg_rb_triggerbase_exp", "yrpg_monitor_ins_num", "C-1",
                "yrpg_monitor_op", "yrpg_all_cal", "yrpg_lock_number", "lock-1");
        // Taking the lock first makes the final tryLock prove that the service released it.
        assertTrue(DLock.create("lock-1", "lock-1").tryLock());

        JSONObject result = invoke("UnLockByMainTaskService", "unLock", params("mainTaskNum", "MT-1", "status", "complete"));

        assertEquals("1", result.getString("execResult"));
        assertEquals("complete", reload(task).getString("yrpg_status"));
        assertEquals("complete", reload(console).getString("yrpg_monthcalstatus"));
        assertTrue(reload(console).getBoolean("yrpg_lock"));
        assertTrue(DLock.create("lock-1", "lock-1").tryLock());
    }

    /**
     * An unknown task yields execResult "0" with a message naming MT-404, while a missing status
     * parameter is expected to surface as an IllegalArgumentException rather than a JSON reply.
     */
    @Test
    void unLockRefusesAnUnknownMainTaskAndMissingParameters() {
        JSONObject result = invoke("UnLockByMainTaskService", "unLock", params("mainTaskNum", "MT-404", "status", "complete"));

        assertEquals("0", result.getString("execResult"));
        assertEquals("系统异常,详情：MT-404,未找到主任务记录", result.getString("message"));
        assertThrows(IllegalArgumentException.class, () -> invoke("UnLockByMainTaskService", "unLock", params("mainTaskNum", "MT-1")));
    }

    /**
     * Until the entity is registered and enabled in yrpg_entity4truncate, the call is refused and
     * both rows remain; after registration both rows go.
     */
    @Test
    void truncateTableEmptiesARegisteredEnabledEntityOnly() {
        save(RETAIL, "org", org, "yrpg_period", period, "yrpg_qty", 1);
        save(RETAIL, "org", org, "yrpg_period", period, "yrpg_qty", 2);

        JSONObject refused = invoke("TruncateTableService", "truncateTable", RETAIL, params("yrpg_period", "1"));
        assertEquals("0", refused.getString("execResult"));
        assertTrue(refused.getString("message").contains("没有在yrpg_entity4truncate表单中注册"));
        assertEquals(2, count(RETAIL));

        save("yrpg_entity4truncate", "number", "T1", "enable", true, "yrpg_bosentity", RETAIL);
        JSONObject done = invoke("TruncateTableService", "truncateTable", RETAIL, params("yrpg_period", "1"));
        assertEquals("1", done.getString("execResult"));
        assertEquals(0, count(RETAIL));
    }

    /**
     * The shard config joins org and period with "_", so org 7 and period 202401 give key
     * '7_202401', which the map table sends to index 3.
     */
    @Test
    void truncateTableEmptiesTheShardThatTheMapNames() {
        save("yrpg_entity4truncate", "number", "T1", "enable", true, "yrpg_bosentity", RETAIL);
        save("bos_cbs_shard_config", "number", RETAIL, "configstatus", "2", "shardingfields", "org,yrpg_period",
                "strategyparams", "delim=_");
        save(RETAIL, "org", org, "yrpg_period", period, "yrpg_qty", 1);
        // Raw tables stand for the map and two shards, each shard a copy of the main table's one
        // row.
        DB.execute(DBRoute.of("yrpg"), "create table yrpg_re_rebusinesslist$map (fkey varchar, findex int)");
        DB.execute(DBRoute.of("yrpg"), "insert into yrpg_re_rebusinesslist$map values ('7_202401', 3)");
        DB.execute(DBRoute.of("yrpg"), "create table yrpg_re_rebusinesslist$3 as select * from yrpg_re_rebusinesslist");
        DB.execute(DBRoute.of("yrpg"), "create table yrpg_re_rebusinesslist$4 as select * from yrpg_re_rebusinesslist");

        JSONObject done = invoke("TruncateTableService", "truncateTable", RETAIL, params("org", "7", "yrpg_period", "202401"));

        // Only shard $3 must be emptied: $4 and the main table each keep their row, and the
        // message ends with the shard's table name.
        assertEquals("1", done.getString("execResult"), done.getString("message"));
        assertTrue(done.getString("message").endsWith("yrpg_re_rebusinesslist$3"));
        assertEquals(0, rowsOf("yrpg_re_rebusinesslist$3"));
        assertEquals(1, rowsOf("yrpg_re_rebusinesslist$4"));
        assertEquals(1, count(RETAIL));

        // Key '8_202401' has no map row, so the call is refused.
        JSONObject unmapped = invoke("TruncateTableService", "truncateTable", RETAIL, params("org", "8", "yrpg_period", "202401"));
        assertEquals("0", unmapped.getString("execResult"));
        assertTrue(unmapped.getString("message").contains("找不到记录"));
    }

    /**
     * Returns -1 when the count query yields no row.
     */
    private static int rowsOf(String table) {
        return DB.query(DBRoute.of("yrpg"), new kd.bos.db.SqlBuilder().append("select count(*) from " + table),
                rs -> rs.next() ? rs.getInt(1) : -1);
    }

    /**
     * The DataSet carries an extra column "twice" that is not a target field; the insert must
     * still succeed, with new ids and the org reference intact.
     */
    @Test
    void exeInsertWritesTheRowsOfADataSetWithNewIds() {
        DynamicObject a = save("yrpg_exp_businesslist", "org", org, "yrpg_material_code", "M1", "yrpg_qty", 3);
        save("yrpg_exp_businesslist", "org", org, "yrpg_material_code", "M2", "yrpg_qty", 4);
        DataSet ds = QueryServiceHelper.queryDataSet("test", "yrpg_exp_businesslist", "org,yrpg_material_code,yrpg_qty,yrpg_qty*2 as twice", null, null);

        JSONObject result = invoke("DataSet2SqlService", "exeInsert", RETAIL, ds, 0);

        assertEquals("1", result.getString("execResult"), result.getString("message"));
        // Sorted by material, so the first row read is the M1 one.
        DataSet written = QueryServiceHelper.queryDataSet("test", RETAIL, "id,org.number,yrpg_material_code,yrpg_qty",
                null, "yrpg_material_code");
        assertFalse(written.isEmpty());
        assertEquals("O1", written.next().getString("org.number"));
        assertEquals(2, count(RETAIL));
        assertEquals(1, count(RETAIL, new QFilter("yrpg_material_code", "=", "M2"), new QFilter("yrpg_qty", "=", 4)));
        // No inserted row reuses source row a's id, which shows new ids are assigned.
        assertEquals(0, count(RETAIL, new QFilter("id", "=", a.getPkValue())));
    }

    /**
     * Only row a is in the DataSet: its revenue becomes 3*2.5 = 7.5, row b keeps zero, and the
     * extra "twice" column is ignored.
     */
    @Test
    void exeUpdateWritesTheRowsOfADataSetById() {
        DynamicObject a = save(RETAIL, "org", org, "yrpg_qty", 3, "yrpg_price1", new BigDecimal("2.5"));
        DynamicObject b = save(RETAIL, "org", org, "yrpg_qty", 4, "yrpg_price1", new BigDecimal("1.5"));
        DataSet ds = QueryServiceHelper.queryDataSet("test", RETAIL, "id,yrpg_qty * yrpg_price1 as yrpg_sale_revenue,yrpg_qty*2 as twice",
                new QFilter("id", "in", Collections.singletonList(a.getPkValue())).toArray(), null);

        JSONObject result = invoke("DataSet2SqlService", "exeUpdate", RETAIL, ds, 0);

        assertEquals("1", result.getString("execResult"), result.getString("message"));
        assertEquals(new BigDecimal("7.5"), reload(a).get("yrpg_sale_revenue"));
        assertEquals(BigDecimal.ZERO, reload(b).get("yrpg_sale_revenue"));
    }
}
