/*
 * Drives the match write-back calculation from each of its starts: a platform operation, the
 * micro-service, a direct job call, two task classes, business events and the console event
 * plugins. Each run uses rows and plans from MatchFixture and then reads the target rows back.
 * Most tests save the fixture's standard plan and check the result with assertWrittenBack. Starts
 * that belong to a job also save a main task whose lock the test holds. assertComplete then checks
 * the subtask rows, the completed status and that the lock can be taken again.
 */
package yrpg.slm.rb.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rb.TestData.invoke;
import static yrpg.slm.rb.TestData.reload;
import static yrpg.slm.rb.TestData.save;
import static yrpg.slm.rb.mservice.MatchFixture.*;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import standin.Host;
import yrpg.slm.rb.common.util.CommonUtils;
import yrpg.slm.rb.plugin.other.DataSelCalServicePlugin;
import yrpg.slm.rb.task.CommonMatchCalcul2Task;
import yrpg.slm.rb.task.CommonMatchCalculTask;

/**
 * The match (write-back) calculation from each of its starts, on rows and rules saved first.
 */
class MatchCalculationTest {

    /**
     * Replaced before every test, so targets and orgs never carry over between tests.
     */
    private MatchFixture f;

    /**
     * MatchFixture.boot restarts Host before saving orgs O1 and O2, so every test sees only the
     * rows it saves itself.
     */
    @BeforeEach
    void boot() {
        f = MatchFixture.boot();
    }

    /**
     * Builds an event body from alternating key, value arguments; an odd count throws at
     * keyValues[i + 1], and a non-String key throws ClassCastException.
     */
    private static String message(Object... keyValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json.toJSONString();
    }

    /**
     * Batch size 10 against four target ids gives a single batch, so exactly one subtask row "1/4"
     * is expected; an empty list from Host.operate is the expected success result.
     */
    @Test
    void ggbondTestOperationWritesTheRowsBackLogsTheBatchAndCompletesTheMainTask() {
        DynamicObject mainTask = mainTask("mainTaskNum-test", 10);
        f.standard("LSFYFA_0001", TARGET);

        assertEquals(Collections.emptyList(), Host.operate("ggbondtest", TARGET, ids(f.targets).toArray()));

        f.assertWrittenBack();
        assertComplete(mainTask, "1/4");
    }

    /**
     * No main task is saved here, only a batch quantity row of 10, and plan "test" targets
     * yrpg_rp_reach_detail instead of the usual target entity.
     */
    @Test
    void ggbondTest2OperationWritesTheReachDetailRowsBack() {
        save("yrpg_rb_batchquantity", "yrpg_qty", 10);
        f.standard("test", "yrpg_rp_reach_detail");

        assertEquals(Collections.emptyList(), Host.operate("ggbondtest", "yrpg_rp_reach_detail", ids(f.targets).toArray()));

        f.assertWrittenBack();
    }

    /**
     * The service's message is passed as the assertion message, so a failure shows the service's
     * own explanation next to execResult.
     */
    @Test
    void matchServiceAsMicroServiceWritesTheTargetRowsBack() {
        f.standard("P1", TARGET);

        JSONObject result = invoke("CommonMatchService", "execute", ids(f.targets), Collections.singletonList("P1"), TARGET);

        assertEquals("1", result.getString("execResult"), result.getString("message"));
        f.assertWrittenBack();
    }

    /**
     * Called directly with main task "MT-1": besides the write-back, the console row saved by
     * mainTask must move from "execute" to "complete"; get(0) is safe because mainTask saves only
     * one console row.
     */
    @Test
    void matchServiceAsJobWritesBackLogsTheSubtaskAndUnlocksTheMainTask() {
        DynamicObject mainTask = mainTask("MT-1", 10);
        f.standard("P1", TARGET);

        CommonMatchService.execute(ids(f.targets), Collections.singletonList("P1"), TARGET, "MT-1", 1);

        f.assertWrittenBack();
        assertComplete(mainTask, "1/4");
        assertEquals("complete", QueryServiceHelper.query("yrpg_rb_triggerbase_exp", "yrpg_monthcalstatus", null)
                .get(0).getString("yrpg_monthcalstatus"));
    }

    /**
     * Plan BAD compares target yrpg_qty against a source field that does not exist; the test
     * expects one subtask of type "2" naming that field, main task status "error", and the lock
     * released anyway.
     */
    @Test
    void matchJobWhoseLastBatchFailsLogsTheErrorAndUnlocksTheMainTaskAsError() {
        DynamicObject mainTask = mainTask("MT-1", 10);
        f.standard("P1", TARGET);
        plan("BAD", copyPrice(TARGET, new String[][]{{"C", "yrpg_qty", "yrpg_nosuchfield"}}));

        CommonMatchService.execute(ids(f.targets), Collections.singletonList("BAD"), TARGET, "MT-1", 1);

        DynamicObject subtask = QueryServiceHelper.query("yrpg_rb_subtask", "yrpg_type,yrpg_message", null).get(0);
        assertEquals("2", subtask.getString("yrpg_type"));
        assertTrue(subtask.getString("yrpg_message").contains("yrpg_nosuchfield"), subtask.getString("yrpg_message"));
        assertEquals("error", reload(mainTask).getString("yrpg_status"));
        assertTrue(DLock.create("lock-MT-1", "MT-1").tryLock());
    }

    /**
     * The rule has no key lines and reads from the target entity itself; the filter holds only
     * rows[0], so it gets 2*10 = 20 while rows[1] keeps 0 instead of 3*20 = 60.
     */
    @Test
    void equalsMatchWritesOneMapEntryOfTheSameBill() {
        DynamicObject[] rows = {f.row(TARGET, f.o1, "M1", 2, "10", ""), f.row(TARGET, f.o2, "M1", 3, "20", "")};
        DynamicObject rule = saved(rule(TARGET, TARGET, new String[0][],
                new String[]{"1", "", "yrpg_sale_revenue", formula("yrpg_qty*yrpg_price1")}));
        QFilter idf = new QFilter("id", "in", ids(rows[0]));
        String fields = CommonUtils.getAllFields4DataSet(TARGET);
        DataSet result = QueryServiceHelper.queryDataSet("test", TARGET, fields, idf.toArray(), null);

        // The first map entry of the rule is the qty*price formula; its output's first element is
        // handed to exeUpdate.
        List<Object> out = EqualsMatchCalculPlugin.execute(idf, rule, rule.getDynamicObjectCollection("yrpg_mapentry").get(0), result, fields);
        assertEquals("1", invoke("DataSet2SqlService", "exeUpdate", TARGET, out.get(0), 0).getString("execResult"));

        assertEquals("20", reload(rows[0]).getString("yrpg_sale_revenue"));
        assertEquals("0", reload(rows[1]).getString("yrpg_sale_revenue"));

        // Second pass: salesman code is set to S1 first, and a by-condition entry whose condition
        // qty > 0 is met but whose expression is empty is expected to clear it to "" while revenue
        // stays 20.
        rows[0] = reload(rows[0]);
        rows[0].set("yrpg_salesman_code", "S1");
        saved(rows[0]);
        DynamicObject noFormula = saved(rule(TARGET, TARGET, new String[0][],
                new String[]{"2", "", "yrpg_salesman_code", byConditions(new String[]{"yrpg_qty", ">", "0", ""})}));
        out = EqualsMatchCalculPlugin.execute(idf, noFormula, noFormula.getDynamicObjectCollection("yrpg_mapentry").get(0),
                QueryServiceHelper.queryDataSet("test", TARGET, fields, idf.toArray(), null), fields);
        assertEquals("1", invoke("DataSet2SqlService", "exeUpdate", TARGET, out.get(0), 0).getString("execResult"));
        assertEquals("20/", reload(rows[0]).getString("yrpg_sale_revenue") + "/" + reload(rows[0]).getString("yrpg_salesman_code"));

        // Field references get the alias prefix, while the quoted literal 'M1' is left as it is.
        assertEquals("e.yrpg_material.number+'M1'+e.yrpg_qty",
                EqualsMatchCalculPlugin.convertFormula("yrpg_material.number+'M1'+yrpg_qty", "e"));
    }

    /**
     * Task parameters: the target ids under billIds and a single-element plan list under
     * schemenumbers.
     */
    private static Map<String, Object> taskParams(DynamicObject[] targets, String plan) {
        Map<String, Object> params = new HashMap<>();
        params.put("billIds", ids(targets));
        params.put("schemenumbers", Collections.singletonList(plan));
        return params;
    }

    /**
     * The extra rule groups sources by org and material, sums qty, and copies source material to
     * target office; expected offices are M1, M2, M1 from the matched sources, and "" for the
     * fourth row, which matches nothing.
     */
    @Test
    void commonMatchCalculTaskWritesTheRowsBackThroughObjects() {
        DynamicObject grouped = rule(SOURCE, TARGET, KEYS, new String[]{"0", "yrpg_material_code", "yrpg_office_code"});
        grouped.getDynamicObjectCollection("yrpg_groupby").addNew().set("yrpg_sourcetag", "org");
        grouped.getDynamicObjectCollection("yrpg_groupby").addNew().set("yrpg_sourcetag", "yrpg_material_code");
        grouped.getDynamicObjectCollection("yrpg_groupsum").addNew().set("yrpg_srcsumtag", "yrpg_qty");
        f.standard("P1", TARGET, grouped);

        new CommonMatchCalculTask().execute(RequestContext.get(), taskParams(f.targets, "P1"));

        f.assertWrittenBack();
        String[] office = {"M1", "M2", "M1", ""};
        for (int i = 0; i < office.length; i++) {
            assertEquals(office[i], reload(f.targets[i]).getString("yrpg_office_code"));
        }
    }

    /**
     * The condition is tested on the source qty: sources 2, 3, 4 give 1 (2 is not > 2), 30, 40,
     * and the unmatched fourth target keeps 1.
     */
    @Test
    void commonMatchCalcul2TaskWritesTheRowsBackThroughObjects() {
        f.standard("P1", TARGET, rule(SOURCE, TARGET, KEYS,
                new String[]{"2", "", "yrpg_qty", byConditions(new String[]{"yrpg_qty", ">", "2", "yrpg_qty*10"})}));

        new CommonMatchCalcul2Task().execute(RequestContext.get(), taskParams(f.targets, "P1"));

        f.assertWrittenBack();
        String[] qty = {"1", "30", "40", "1"};
        for (int i = 0; i < qty.length; i++) {
            assertEquals(qty[i], reload(f.targets[i]).getString("yrpg_qty"));
        }
    }

    /**
     * Batch size 3 over four ids is expected to split into two subtasks, "1/3" then "1/1".
     */
    @Test
    void matchingEventSplitsTheIdsIntoBatches() {
        DynamicObject mainTask = mainTask("MT-1", 3);
        f.standard("P1", TARGET);

        EventServiceHelper.triggerEventSubscribe("slm_re_309_matchingCalculation", message("billId", ids(f.targets),
                "schemenumber", "P1", "targetNumber", TARGET, "mainTaskNum", "MT-1"));

        f.assertWrittenBack();
        assertComplete(mainTask, "1/3", "1/1");
    }

    /**
     * Flow F9 is on no target row, so the main task must complete with no subtask rows and prices
     * left at 0; the status is then reset to "execute" for the second event.
     */
    @Test
    void flowMatchingEventCompletesTheMainTaskWhenNoRowHasTheFlowAndElseWritesBack() {
        DynamicObject mainTask = mainTask("MT-1", 10);
        f.standard("P1", TARGET);

        EventServiceHelper.triggerEventSubscribe("slm_re_309_flowMatchingCalculation", message("flowId", "F9",
                "schemenumber", "P1", "targetNumber", TARGET, "mainTaskNum", "MT-1"));
        assertComplete(mainTask);
        assertEquals("0", reload(f.targets[0]).getString("yrpg_price1"));
        mainTask.set("yrpg_status", "execute");
        saved(mainTask);

        // "F1,F2" names both flows (F1 on three targets, F2 on the fourth), so all four rows are
        // written back in one subtask "1/4".
        EventServiceHelper.triggerEventSubscribe("slm_re_309_flowMatchingCalculation", message("flowId", "F1,F2",
                "schemenumber", "P1", "targetNumber", TARGET, "mainTaskNum", "MT-1"));
        f.assertWrittenBack();
        assertComplete(mainTask, "1/4");
    }

    /**
     * Plan BAD maps a nonexistent source field onto yrpg_qty; the event is expected to throw with
     * a fixed message prefix after P1 has already been applied.
     */
    @Test
    void secondCalculationRunsBothSchemesAndThrowsTheSecondOnesFailure() {
        f.standard("P1", TARGET);
        plan("BAD", rule(SOURCE, TARGET, KEYS, new String[]{"0", "yrpg_nosuchfield", "yrpg_qty"}));

        RuntimeException e = assertThrows(RuntimeException.class, () -> EventServiceHelper.triggerEventSubscribe(
                "slm_re_309_secondCalculation", message("flowId", "F1", "oneschemenumber", "P1",
                        "twoschemenumber", "BAD", "targetNumber", TARGET)));

        assertTrue(e.getMessage().startsWith("匹配反写计算执行失败："), e.getMessage());
        // Only flow F1 is passed, which covers the first three targets, so the fourth is dropped
        // from the check.
        f.targets = Arrays.copyOf(f.targets, 3);
        f.assertWrittenBack();
        // qty still 1 shows BAD wrote nothing over P1's result.
        assertEquals("1", reload(f.targets[0]).getString("yrpg_qty"));
    }

    /**
     * The event body is a JSON array holding one object with the console row's id and entity; each
     * plugin's result must report an empty "errors" list and leave both statuses at "execute".
     */
    @Test
    void consoleEventsRunTheSelectOperationsOnTheRowAndReturnTheirResult() {
        DynamicObject console = save("yrpg_rb_triggerbase_exp", "billno", "C-1", "billstatus", "C", "org", f.o1,
                "yrpg_source_status", "execute", "yrpg_monthcalstatus", "execute");
        KDBizEvent event = new KDBizEvent("[" + message("objectId", console.getPkValue(), "entity", "yrpg_rb_triggerbase_exp") + "]");

        for (IEventServicePlugin plugin : new IEventServicePlugin[]{new DataPullServicePlugin(), new DataSelCalServicePlugin()}) {
            assertEquals(Collections.emptyList(), Host.get(plugin.handleEvent(event), "errors"));
        }
        assertEquals("execute/execute", reload(console).getString("yrpg_source_status") + "/" + reload(console).getString("yrpg_monthcalstatus"));
    }
}
