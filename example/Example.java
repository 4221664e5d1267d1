// The start: plays the Kingdee Cosmic platform's part for slm-rb on the stand-in platform (stubs/). It boots the
// platform with a little demo data made here, then acts as a user on the app's main flow and prints what came out.

import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

public class Example {

    /**
     * The console list whose toolbar starts the all-calculation, the bill the retrieval rule reads
     * from, and the bill whose rows it writes back to.
     */
    private static final String CONSOLE = "yrpg_rb_triggerbase_exp";
    private static final String SOURCE = "yrpg_exp_businesslist";
    private static final String TARGET = "yrpg_re_rebusinesslist";

    public static void main(String[] args) {
        // Raises the root logger to WARNING so informational platform logging does not mix with
        // the printed results.
        Logger.getLogger("").setLevel(Level.WARNING);
        // Boots an empty platform as user 0. The demo user is saved next and logged in by its
        // generated pk, so that save must come before the login.
        Host.boot(0L, 0L);
        DynamicObject user = save("bos_user", "number", "demo", "name", "Demo user");
        Host.login((Long) user.getPkValue(), 0L);
        DynamicObject north = save("bos_org", "number", "N01", "name", "North");
        DynamicObject south = save("bos_org", "number", "S01", "name", "South");
        DynamicObject period = save("bd_period", "number", "202401", "name", "2024-01");
        // Each org gets a console bill CON-<org number> with status C for the period, plus two
        // source rows: M1 with qty 10 at 2.5 and M2 with qty 4 at 8.
        for (DynamicObject org : new DynamicObject[]{north, south}) {
            save(CONSOLE, "billno", "CON-" + org.getString("number"), "billstatus", "C", "org", org, "yrpg_period", period);
            save(SOURCE, "org", org, "yrpg_period", period, "yrpg_material_code", "M1", "yrpg_qty", 10, "yrpg_price1", new BigDecimal("2.5"));
            save(SOURCE, "org", org, "yrpg_period", period, "yrpg_material_code", "M2", "yrpg_qty", 4, "yrpg_price1", new BigDecimal("8"));
        }

        System.out.println("== 1. All-calculation on the console list " + CONSOLE);
        Host.ListView console = Host.openList(CONSOLE);
        // Nothing is selected. The click goes to every plug-in bound to the list, and what they
        // report through showErrorNotification collects in console.errors.
        console.click("yrpg_all_cal");
        console.errors.forEach(e -> System.out.println("error: " + e.trim()));
        // Any main task found here came from the click, since the demo saves its own main task
        // only later.
        for (DynamicObject task : BusinessDataServiceHelper.load("yrpg_rb_main_task", "billno", null)) {
            System.out.println("main task " + task.getString("billno") + ": org " + task.getDynamicObject("org").getString("name")
                    + ", status " + task.getString("yrpg_status") + ", lock " + task.getString("yrpg_lock_number"));
        }
        printConsoles();

        // The rule's two key rows pair a target row with the source row of the same org and
        // material code.
        DynamicObject rule = save("yrpg_rb_retrievalrule", "number", "RULE-1", "name", "price and revenue from the expense list",
                "yrpg_sourcebill", SOURCE, "yrpg_targetbill", TARGET);
        DynamicObjectCollection keys = rule.getDynamicObjectCollection("yrpg_sourcetar");
        for (String key : new String[]{"org", "yrpg_material_code"}) {
            DynamicObject match = keys.addNew();
            match.set("yrpg_comparetag", "A");
            match.set("yrpg_sourcebilltag", key);
            match.set("yrpg_targetbilltag", key);
        }
        // Two mapping rows: converttype 0 names a source and a destination column, and converttype
        // 1 gives a formula instead. For North, the formula works out to 10 × 2.5 = 25 for M1 and
        // 4 × 8 = 32 for M2. South's M3 target row has no source row with its key.
        DynamicObject copy = rule.getDynamicObjectCollection("yrpg_mapentry").addNew();
        copy.set("yrpg_converttype", "0");
        copy.set("yrpg_fullsrccol", "yrpg_price1");
        copy.set("yrpg_fulldestcol", "yrpg_price1");
        DynamicObject formula = rule.getDynamicObjectCollection("yrpg_mapentry").addNew();
        formula.set("yrpg_converttype", "1");
        formula.set("yrpg_fulldestcol", "yrpg_sale_revenue");
        formula.set("yrpg_fieldformula", "{\"expression\":\"yrpg_qty*yrpg_price1\",\"exprDesc\":\"qty x price\"}");
        // The rule is saved first; the plan's entry then points at it by reference.
        SaveServiceHelper.save(new DynamicObject[]{rule});
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("yrpg_rb_retrievalplan");
        plan.set("number", "LSFYFA_0001");
        plan.getDynamicObjectCollection("yrpg_retrievalrules").addNew().set("yrpg_rules", rule);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        // With batch quantity 2, the four target rows below form two batches, so two subtask
        // records are expected when the operation logs one per batch.
        save("yrpg_rb_batchquantity", "number", "BQ", "yrpg_qty", 2);
        // A main task in status execute, tied to console CON-N01 and its all-calculation
        // operation; the subtasks printed later are looked up by its billno.
        save("yrpg_rb_main_task", "billno", "mainTaskNum-test", "yrpg_status", "execute", "yrpg_monitor_entity", CONSOLE,
                "yrpg_monitor_ins_num", "CON-N01", "yrpg_monitor_op", "yrpg_all_cal", "yrpg_lock_number", "demo-lock");
        // The pks are kept so that the same four rows can be reloaded before and after the
        // operation.
        Object[] targets = {
                save(TARGET, "org", north, "yrpg_period", period, "yrpg_material_code", "M1", "yrpg_qty", 10).getPkValue(),
                save(TARGET, "org", north, "yrpg_period", period, "yrpg_material_code", "M2", "yrpg_qty", 4).getPkValue(),
                save(TARGET, "org", south, "yrpg_period", period, "yrpg_material_code", "M1", "yrpg_qty", 10).getPkValue(),
                save(TARGET, "org", south, "yrpg_period", period, "yrpg_material_code", "M3", "yrpg_qty", 1).getPkValue()};

        System.out.println();
        System.out.println("== 2. The GGBOND test operation on the " + TARGET + " rows (plan LSFYFA_0001, batches of 2)");
        printTargets("before", targets);
        // Host.operate loads the rows by pk, runs them through the plug-ins bound to ggbondtest,
        // and returns the errors that stopped it.
        System.out.println("operation errors: " + Host.operate("ggbondtest", TARGET, targets));
        printTargets("after", targets);
        // Subtask records carry the main task's billno in yrpg_maintaskid, not its pk.
        for (DynamicObject subtask : BusinessDataServiceHelper.load("yrpg_rb_subtask", "yrpg_type",
                new QFilter[]{new QFilter("yrpg_maintaskid", "=", "mainTaskNum-test")})) {
            System.out.println("subtask of " + subtask.getString("yrpg_maintaskid") + ": type " + subtask.getString("yrpg_type")
                    + ", rows " + subtask.getString("yrpg_billqty") + ", " + subtask.getString("yrpg_message"));
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle("yrpg_rb_main_task", new QFilter("billno", "=", "mainTaskNum-test").toArray());
        System.out.println("main task mainTaskNum-test: status " + task.getString("yrpg_status"));
        printConsoles();
    }

    /**
     * Takes field/value pairs in order, so an odd count fails on fieldValues[i + 1] and a
     * non-String key fails the cast; callers read the pk from the returned object after the save.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static void printConsoles() {
        // A null filter loads every console row.
        for (DynamicObject row : BusinessDataServiceHelper.load(CONSOLE, "billno", null)) {
            System.out.println("console " + row.getString("billno") + ": calculation " + row.getString("yrpg_monthcalstatus")
                    + ", locked " + row.getBoolean("yrpg_lock") + ", main task " + row.getString("yrpg_maintask_number"));
        }
    }

    private static void printTargets(String when, Object[] ids) {
        // Reloads the rows by pk through the target's entity type, so values written by the
        // operation show.
        for (DynamicObject row : BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(TARGET))) {
            System.out.println(when + ": " + row.getDynamicObject("org").getString("name") + " " + row.getString("yrpg_material_code")
                    + " qty " + row.getString("yrpg_qty") + " price " + row.getString("yrpg_price1")
                    + " revenue " + row.getString("yrpg_sale_revenue"));
        }
    }
}
