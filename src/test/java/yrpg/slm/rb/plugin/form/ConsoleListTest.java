/*
 * Drives the console lists and the period list through their buttons and operations, then checks
 * what each leaves behind: main tasks, console status fields, distributed locks, deleted business
 * rows, and the list's errors, tips or confirm text. Before each test a user is saved and logged
 * in, and two orgs and one period are saved. Calculation and pull buttons start one main task per
 * accepted console row and take a lock whose key joins entity, button, org number and period
 * number. Refused rows add an error line prefixed with their billno.
 */
package yrpg.slm.rb.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rb.TestData.reload;
import static yrpg.slm.rb.TestData.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;

/**
 * The console lists and the period list, used as a user would.
 */
class ConsoleListTest {

    private static final String EXP = "yrpg_rb_triggerbase_exp";
    private static final String PC = "yrpg_rb_triggerbase_pc";
    private static final String RC = "yrpg_rb_triggerbase_rc";
    private static final String RETAIL = "yrpg_re_rebusinesslist";
    /**
     * Saved fresh before each test; the user becomes creator of the main tasks, and console rows
     * point at period unless a test changes it.
     */
    private DynamicObject user;
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject period;

    @BeforeEach
    void boot() {
        Host.boot(0L, 0L);
        user = save("bos_user", "number", "U1", "name", "User 1");
        Host.login((Long) user.getPkValue(), 0L);
        org1 = save("bos_org", "number", "O1", "name", "Org 1");
        org2 = save("bos_org", "number", "O2", "name", "Org 2");
        period = save("bd_period", "number", "202401", "name", "2024-01");
    }

    private DynamicObject console(String entity, String billno, DynamicObject org, Object... more) {
        // Pairs in more follow the defaults, and the tests rely on a repeated key there, such as
        // billstatus "A", overriding the default.
        List<Object> values = new ArrayList<>(Arrays.asList("billno", billno, "billstatus", "C", "org", org, "yrpg_period", period));
        values.addAll(Arrays.asList(more));
        return save(entity, values.toArray());
    }

    private static List<DynamicObject> mainTasks() {
        // Tests count and inspect these records to see how many runs a button started and with
        // what values.
        return Arrays.asList(BusinessDataServiceHelper.load("yrpg_rb_main_task", "billno", null));
    }

    private static int count(String entity, QFilter... filters) {
        return QueryServiceHelper.query(entity, "id", filters).size();
    }

    /**
     * Probes a lock by trying to take it under a fresh owner: failure means someone else holds it.
     * forceClear runs afterwards either way so the probe leaves no lock of its own.
     */
    private static boolean held(String lockKey) {
        boolean free = DLock.create(lockKey, lockKey).tryLock();
        DLock.forceClear(lockKey);
        return !free;
    }

    @Test
    void allCalculationStartsAMainTaskPerAuditedRowAndTakesTheLocks() {
        DynamicObject c1 = console(RC, "C-1", org1);
        DynamicObject c2 = console(RC, "C-2", org2);
        // C-3 is not audited, so all-calculation skips it and only two tasks are expected.
        console(RC, "C-3", org2, "billstatus", "A");
        Host.ListView list = Host.openList(RC);

        list.click("yrpg_all_cal");

        assertEquals(Collections.emptyList(), list.errors);
        List<DynamicObject> tasks = mainTasks();
        assertEquals(2, tasks.size());
        for (DynamicObject console : new DynamicObject[]{reload(c1), reload(c2)}) {
            assertEquals("execute", console.getString("yrpg_monthcalstatus"));
            DynamicObject task = tasks.stream().filter(t -> t.getString("billno").equals(console.getString("yrpg_maintask_number")))
                    .findFirst().orElseThrow(AssertionError::new);
            // Lock key for an all-calculation run, e.g.
            // yrpg_rb_triggerbase_rc_yrpg_all_cal_O1_202401 for org O1 in period 202401.
            String lockKey = RC + "_yrpg_all_cal_" + console.getDynamicObject("org").getString("number") + "_202401";
            assertEquals("execute", task.getString("yrpg_status"));
            assertEquals(console.getDynamicObject("org").getPkValue(), task.getDynamicObject("org").getPkValue());
            assertEquals(period.getPkValue(), task.getDynamicObject("yrpg_period").getPkValue());
            assertEquals(RC, task.getString("yrpg_monitor_entity"));
            assertEquals(console.getString("billno"), task.getString("yrpg_monitor_ins_num"));
            assertEquals("yrpg_all_cal", task.getString("yrpg_monitor_op"));
            assertEquals(lockKey, task.getString("yrpg_lock_number"));
            assertEquals(user.getPkValue(), task.getLong("creator"));
            assertTrue(held(lockKey));
        }
        // The list refreshes once after the button, not once per row.
        assertEquals(1, list.refreshed);
    }

    @Test
    void allCalculationRefusesLockedRowsHeldLocksAndMixedPeriods() {
        DynamicObject c1 = console(RC, "C-1", org1, "yrpg_lock", true);
        DynamicObject c2 = console(RC, "C-2", org2);
        Host.ListView list = Host.openList(RC);
        list.click("yrpg_all_cal");
        // One locked row refuses the whole run: c2 gets no task either, as its empty status after
        // the next click and the zero tasks at the end show.
        assertEquals(Collections.singletonList("C-1:请检查运算锁定状态\n"), list.errors);

        c1.set("yrpg_lock", false);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{c1});
        // Holding org O2's all-calculation lock under another owner makes the next click report
        // the busy-lock error instead of starting c2.
        DLock.create(RC + "_yrpg_all_cal_O2_202401", "first run").tryLock();
        list.errors.clear();
        list.click("yrpg_all_cal");
        assertEquals(Collections.singletonList("当前操作业务互斥，请检查正在执行任务或联系管理员人工干预\n"), list.errors);
        assertEquals("", reload(c2).getString("yrpg_monthcalstatus"));

        // The O2 lock is still held, yet only the period error is reported, so mixed periods are
        // checked before locks.
        c2.set("yrpg_period", save("bd_period", "number", "202402"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{c2});
        list.errors.clear();
        list.click("yrpg_all_cal");
        assertEquals(Collections.singletonList("当前期间不一致，不允许操作"), list.errors);
        assertEquals(0, mainTasks().size());
    }

    @Test
    void allCalculationWithoutAuditedRowsTips() {
        console(RC, "C-1", org1, "billstatus", "A");
        Host.ListView list = Host.openList(RC);
        list.click("yrpg_all_cal");
        // Without any audited console row the button gives a tip rather than an error.
        assertEquals(Collections.singletonList("控制台数据未审核，请先提交审核"), list.tips);
    }

    @Test
    void selectedCalculationRunsTheValidRowsAndReportsTheOthers() {
        DynamicObject busy = console(RC, "C-1", org1, "yrpg_monthcalstatus", "execute");
        DynamicObject free = console(RC, "C-2", org2);
        Host.ListView list = Host.openList(RC);
        // Selected calculation judges each selected row alone: the row already in execute is
        // reported, while the free row still gets a task, status and lock.
        list.select(busy.getPkValue(), free.getPkValue());

        list.click("yrpg_sel_cal");

        assertEquals(Collections.singletonList("C-1:请检查执行状态\n"), list.errors);
        assertEquals(1, mainTasks().size());
        assertEquals("C-2", mainTasks().get(0).getString("yrpg_monitor_ins_num"));
        assertEquals("execute", reload(free).getString("yrpg_monthcalstatus"));
        assertEquals(mainTasks().get(0).getString("billno"), reload(free).getString("yrpg_maintask_number"));
        // Selected calculation puts yrpg_sel_cal in its lock key, and no lock is taken for the
        // refused org O1.
        assertTrue(held(RC + "_yrpg_sel_cal_O2_202401"));
        assertFalse(held(RC + "_yrpg_sel_cal_O1_202401"));
    }

    @Test
    void retailAllDataPullConfirmsTruncatesThePeriodsRowsAndRuns() {
        DynamicObject c1 = console(EXP, "C-1", org1);
        // A retail row already exists for the period and an enabled truncate entry names the
        // retail entity; with these, all-data pull asks for confirmation first.
        save(RETAIL, "org", org2, "createorg", org1, "yrpg_period", period, "yrpg_qty", 1);
        save("yrpg_entity4truncate", "number", "T1", "enable", true, "yrpg_bosentity", RETAIL);
        Host.ListView list = Host.openList(EXP);

        list.click("yrpg_all_data");
        assertEquals("当前期间已经拉取过零售流向业务清单数据，是否清除当期数据并重新拉取？", list.confirm);
        // No task is started while the question is open.
        assertEquals(0, mainTasks().size());

        // A second list shows the row is still there: selected pull on C-1 is refused because the
        // retail row has createorg org1.
        Host.ListView other = Host.openList(EXP);
        other.select(c1.getPkValue());
        other.click("yrpg_sel_data");
        assertEquals(Collections.singletonList("C-1:存在数据，请手动删除\n"), other.errors);

        // Answering the confirm deletes the retail row even though its org is org2, then marks
        // C-1's source status and starts one all-data task.
        list.answer(6);
        assertEquals(0, count(RETAIL));
        assertEquals("execute", reload(c1).getString("yrpg_source_status"));
        assertEquals(1, mainTasks().size());
        assertEquals("yrpg_all_data", mainTasks().get(0).getString("yrpg_monitor_op"));
    }

    @Test
    void retailSelectedDataPullReportsTheOrgsExistingRows() {
        DynamicObject c1 = console(EXP, "C-1", org1);
        DynamicObject row = save(RETAIL, "org", org1, "yrpg_period", period, "yrpg_qty", 1);
        Host.ListView list = Host.openList(EXP);
        list.select(c1.getPkValue());

        list.click("yrpg_sel_data");
        // A row whose org matches the console's gives one error text; after moving it to org2 with
        // createorg org1 it is still found, with a slightly different text.
        assertEquals(Collections.singletonList("C-1:存在数据，请手工删除\n"), list.errors);

        row.set("org", org2);
        row.set("createorg", org1);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
        list.errors.clear();
        list.select(c1.getPkValue());
        list.click("yrpg_sel_data");
        assertEquals(Collections.singletonList("C-1:存在数据，请手动删除\n"), list.errors);
        // Selected retail pull never deletes: no task starts and the retail row remains.
        assertEquals(0, mainTasks().size());
        assertEquals(1, count(RETAIL));
    }

    @Test
    void reportSelectedDataPullConfirmsAndDeletesOnlyTheSelectedOrgsRows() {
        DynamicObject c1 = console(PC, "C-1", org1);
        console(PC, "C-2", org2);
        DynamicObject c3 = console(PC, "C-3", save("bos_org", "number", "O3", "name", "Org 3"));
        save("yrpg_rp_date_src", "org", org1, "yrpg_period", period);
        save("yrpg_rp_date_src", "org", org2, "yrpg_period", period);
        Host.ListView list = Host.openList(PC);
        // C-1's org has report rows in the period and C-3's has none, so C-3 runs at once and only
        // C-1 waits on the confirm, which names org and period by their names.
        list.select(c1.getPkValue(), c3.getPkValue());

        list.click("yrpg_sel_data");
        assertEquals("选中的Org 1_2024-01,已经生成过数据，是否清除？", list.confirm);
        assertEquals(1, mainTasks().size());
        assertEquals("C-3", mainTasks().get(0).getString("yrpg_monitor_ins_num"));
        // Answering deletes only org1's rows; org2's row stays since C-2 was not selected, and no
        // further task is started for C-1.
        list.answer(6);

        assertEquals(0, count("yrpg_rp_date_src", new QFilter("org", "=", org1.getPkValue())));
        assertEquals(1, count("yrpg_rp_date_src", new QFilter("org", "=", org2.getPkValue())));
        assertEquals(1, mainTasks().size());
    }

    @Test
    void reportDataPreparationUsesItsOwnStatusField() {
        DynamicObject c1 = console(PC, "C-1", org1);
        Host.ListView list = Host.openList(PC);
        list.select(c1.getPkValue());

        list.click("yrpg_sel_datapre");

        // Data preparation asks no question and writes yrpg_datapreparation rather than the source
        // status.
        assertEquals(null, list.confirm);
        assertEquals("execute", reload(c1).getString("yrpg_datapreparation"));
        assertEquals("yrpg_sel_datapre", mainTasks().get(0).getString("yrpg_monitor_op"));
    }

    @Test
    void newPeriodBillIsRefusedForAnOrgThatHasOne() {
        save("yrpg_rb_periodinitial_exp", "billno", "P-1", "org", org1, "yrpg_period", period);
        Host.ListView list = Host.openList("yrpg_rb_periodinitial_exp");

        // The login's second argument decides the outcome: org2 has no period bill so new goes
        // ahead, org1 already has P-1 so it is refused.
        Host.login((Long) user.getPkValue(), (Long) org2.getPkValue());
        assertTrue(list.operate("new"));
        Host.login((Long) user.getPkValue(), (Long) org1.getPkValue());
        assertFalse(list.operate("new"));
        assertEquals(Collections.singletonList("当前组织已存在期间管理"), list.errors);
    }
}
