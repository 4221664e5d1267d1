/*
 * Runs period check-out and reverse check-out on period bills and the lock operations on console
 * bills, then reloads records to check the results. Setup saves two orgs and four periods of one
 * period type, one of them an adjustment period. Check-out moves an org's period bill and its
 * console one period forward, unlocks the console and resets its statuses. Each org is judged
 * separately, so one refused org does not stop another.
 */
package yrpg.slm.rb.plugin.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rb.TestData.reload;
import static yrpg.slm.rb.TestData.save;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import standin.Host;

/**
 * Period check-out and reverse check-out, calculation lock / unlock and clearing main-task locks, run on
 * the selected bills of their lists.
 */
class PeriodAndLockOperationTest {

    private static final String PERIODS = "yrpg_rb_periodinitial_exp";
    private static final String CONSOLE = "yrpg_rb_triggerbase_exp";
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject p0;
    private DynamicObject p1;
    private DynamicObject p2;

    @BeforeEach
    void boot() {
        Host.boot(1L, 0L);
        org1 = save("bos_org", "number", "O1", "name", "Org 1");
        org2 = save("bos_org", "number", "O2", "name", "Org 2");
        DynamicObject type = save("bd_periodtype", "number", "YXQJ");
        p0 = save("bd_period", "number", "202312", "periodtype", type);
        // Saved as an adjustment period of the same type; the reverse check-out test expects
        // yrpg_last_period to land on 202312, not on this one.
        save("bd_period", "number", "202312-adj", "periodtype", type, "isadjustperiod", true);
        p1 = save("bd_period", "number", "202401", "periodtype", type);
        p2 = save("bd_period", "number", "202402", "periodtype", type);
    }

    private DynamicObject console(DynamicObject org, DynamicObject period, String status) {
        // A locked console bill per org whose stage statuses are all complete except the
        // calculation status passed in, which check-out checks.
        return save(CONSOLE, "billno", "C-" + org.getString("number"), "billstatus", "C", "org", org, "yrpg_period", period,
                "yrpg_lock", true, "yrpg_source_status", "complete", "yrpg_monthcalstatus", status,
                "yrpg_pull_status", "complete", "yrpg_push_status", "complete");
    }

    private static long periodOf(DynamicObject obj, String field) {
        // Reloads the record and returns the id of the period held in the given field.
        return reload(obj).getDynamicObject(field).getLong("id");
    }

    @Test
    void checkOutMovesEachOrgsBillAndConsoleToTheNextPeriod() {
        DynamicObject bill1 = save(PERIODS, "org", org1, "yrpg_period", p1);
        DynamicObject bill2 = save(PERIODS, "org", org2, "yrpg_period", p1);
        DynamicObject console1 = console(org1, p1, "complete");
        DynamicObject console2 = console(org2, p1, "complete");
        Host.ListView list = Host.openList(PERIODS);
        list.select(bill1.getPkValue(), bill2.getPkValue());

        assertTrue(list.operate("checkout"));

        assertEquals(Collections.emptyList(), list.errors);
        for (DynamicObject bill : Arrays.asList(bill1, bill2)) {
            assertEquals(p2.getPkValue(), periodOf(bill, "yrpg_period"));
            assertEquals(p1.getPkValue(), periodOf(bill, "yrpg_last_period"));
        }
        for (DynamicObject console : Arrays.asList(console1, console2)) {
            DynamicObject now = reload(console);
            assertEquals(p2.getPkValue(), periodOf(console, "yrpg_period"));
            // After check-out the console is unlocked and each of its four stage statuses is reset
            // to "0".
            assertFalse(now.getBoolean("yrpg_lock"));
            for (String status : new String[]{"yrpg_source_status", "yrpg_monthcalstatus", "yrpg_pull_status", "yrpg_push_status"}) {
                assertEquals("0", now.getString(status));
            }
        }
    }

    @Test
    void checkOutIsRefusedPerOrgWhenAConsoleIsNotCompleteOrNoNextPeriodExists() {
        DynamicObject bill1 = save(PERIODS, "org", org1, "yrpg_period", p1);
        DynamicObject bill2 = save(PERIODS, "org", org2, "yrpg_period", p1);
        DynamicObject console1 = console(org1, p1, "complete");
        DynamicObject console2 = console(org2, p1, "execute");

        // Host.operate returns the error lines; only org2's console is unfinished, so only org2 is
        // refused while org1 still moves forward.
        assertEquals(Collections.singletonList("Org 2:控制台月报运算未完成"), Host.operate("checkout", PERIODS, bill1.getPkValue(), bill2.getPkValue()));
        assertEquals(p2.getPkValue(), periodOf(bill1, "yrpg_period"));
        assertEquals(p2.getPkValue(), periodOf(console1, "yrpg_period"));
        assertFalse(reload(console1).getBoolean("yrpg_lock"));
        assertEquals("0", reload(console1).getString("yrpg_monthcalstatus"));
        assertEquals(p1.getPkValue(), periodOf(bill2, "yrpg_period"));
        assertEquals(p1.getPkValue(), periodOf(console2, "yrpg_period"));
        assertTrue(reload(console2).getBoolean("yrpg_lock"));

        DynamicObject last1 = save(PERIODS, "org", org1, "yrpg_period", p2);
        DynamicObject last2 = save(PERIODS, "org", org2, "yrpg_period", p2);
        // With both bills on 202402, the last saved period of the type, no next period is found
        // and each org gets its own error.
        assertEquals(Arrays.asList("Org 1获取下一期间失败，请检查会计期间", "Org 2获取下一期间失败，请检查会计期间"),
                Host.operate("checkout", PERIODS, last1.getPkValue(), last2.getPkValue()));
    }

    @Test
    void reverseCheckOutMovesTheBillAndConsoleBackAPeriod() {
        // Reverse check-out makes yrpg_last_period the current period and sets yrpg_last_period to
        // the one before it, here 202312.
        DynamicObject bill = save(PERIODS, "org", org1, "yrpg_period", p2, "yrpg_last_period", p1);
        DynamicObject console = console(org1, p2, "complete");
        Host.ListView list = Host.openList(PERIODS);
        list.select(bill.getPkValue());

        list.operate("reversecheckout");

        assertEquals(Collections.emptyList(), list.errors);
        assertEquals(p1.getPkValue(), periodOf(bill, "yrpg_period"));
        assertEquals(p0.getPkValue(), periodOf(bill, "yrpg_last_period"));
        assertEquals(p1.getPkValue(), periodOf(console, "yrpg_period"));
    }

    @Test
    void calculationLockAndUnlockSaveTheLockFlag() {
        DynamicObject console = console(org1, p1, "complete");
        console.set("yrpg_lock", false);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{console});
        Host.ListView list = Host.openList(CONSOLE);

        list.select(console.getPkValue());
        list.operate("callock");
        assertTrue(reload(console).getBoolean("yrpg_lock"));

        list.select(console.getPkValue());
        list.operate("uncallock");
        assertFalse(reload(console).getBoolean("yrpg_lock"));
        // Each lock operation refreshes the list once, two in all.
        assertEquals(2, list.refreshed);
    }

    @Test
    void clearLockFreesTheLocksOfTheRowsMainTasks() {
        DynamicObject console = console(org1, p1, "execute");
        console.set("yrpg_maintask_number", "MT-1");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{console});
        // The main task is found through the console's yrpg_maintask_number, and its
        // yrpg_lock_number names the lock to free.
        save("yrpg_rb_main_task", "billno", "MT-1", "yrpg_lock_number", "lock-1");
        DLock.create("lock-1", "run").tryLock();
        DLock.create("lock-2", "other run").tryLock();

        assertEquals(Collections.emptyList(), Host.operate("clearlock", CONSOLE, console.getPkValue()));

        // lock-1 can be taken again, so clear-lock freed it, while lock-2, tied to no main task of
        // the row, stays held.
        assertTrue(DLock.create("lock-1", "next run").tryLock());
        assertFalse(DLock.create("lock-2", "next run").tryLock());
    }
}
