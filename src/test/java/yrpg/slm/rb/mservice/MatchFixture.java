package yrpg.slm.rb.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rb.TestData.reload;
import static yrpg.slm.rb.TestData.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

/**
 * Rows and rules the match tests save first: orgs O1 and O2, source rows in yrpg_exp_businesslist, target rows,
 * retrieval rules and plans, a main task with its console row.
 */
final class MatchFixture {

    static final String SOURCE = "yrpg_exp_businesslist";
    static final String TARGET = "yrpg_re_rebusinesslist";
    static final String[][] KEYS = {{"A", "org", "org"}, {"A", "yrpg_material_code", "yrpg_material_code"}};

    /**
     * Field initializers run in the constructor, after boot() has started a fresh platform. Each
     * fixture therefore saves its own O1 and O2.
     */
    final DynamicObject o1 = save("bos_org", "number", "O1", "name", "Org 1");
    final DynamicObject o2 = save("bos_org", "number", "O2", "name", "Org 2");
    DynamicObject[] targets;

    /** A fresh platform with the two orgs. */
    static MatchFixture boot() {
        // Host.boot must run before the constructor, or the orgs would be saved into the previous
        // platform.
        Host.boot(1L, 0L);
        return new MatchFixture();
    }

    /** A business-list row: org, material, quantity, price and flow id. */
    DynamicObject row(String entity, DynamicObject org, String material, double qty, String price, String flow) {
        // The price goes in as a BigDecimal parsed from the text, so the read-back string matches
        // it.
        return save(entity, "org", org, "yrpg_material_code", material, "yrpg_qty", qty, "yrpg_price1", new BigDecimal(price),
                "yrpg_flowid", flow);
    }

    /**
     * Three source rows, four target rows (the last matches nothing; flow F1 on the first three) and a plan of two rules
     * matching on org and material: copy the price, then revenue = source qty * source price.
     */
    DynamicObject[] standard(String planNumber, String target, DynamicObject... moreRules) {
        row(SOURCE, o1, "M1", 2, "10", "");
        row(SOURCE, o1, "M2", 3, "20", "");
        row(SOURCE, o2, "M1", 4, "30", "");
        // Targets start at qty 1, price 0. The fourth (O2, M3) has price 5 and matches no source.
        targets = new DynamicObject[]{row(target, o1, "M1", 1, "0", "F1"), row(target, o1, "M2", 1, "0", "F1"),
                row(target, o2, "M1", 1, "0", "F1"), row(target, o2, "M3", 1, "5", "F2")};
        // The price copy comes first, then the revenue formula. Extra rules are appended after
        // both.
        List<DynamicObject> rules = new ArrayList<>(Arrays.asList(copyPrice(target, KEYS),
                rule(SOURCE, target, KEYS, new String[]{"1", "", "yrpg_sale_revenue", formula("yrpg_qty*yrpg_price1")})));
        rules.addAll(Arrays.asList(moreRules));
        plan(planNumber, rules.toArray(new DynamicObject[0]));
        return targets;
    }

    /** The standard plan's result read back: prices 10, 20, 30 and revenues 20, 60, 120; the last row as it was. */
    void assertWrittenBack() {
        // Revenue is source qty times source price: 2 * 10 = 20, 3 * 20 = 60, 4 * 30 = 120. The
        // fourth row keeps 5/0.
        String[][] expected = {{"10", "20"}, {"20", "60"}, {"30", "120"}, {"5", "0"}};
        for (int i = 0; i < targets.length; i++) {
            DynamicObject row = reload(targets[i]);
            assertEquals(expected[i][0] + "/" + expected[i][1], row.getString("yrpg_price1") + "/" + row.getString("yrpg_sale_revenue"), "row " + i);
        }
    }

    /** A rule; keys are {comparetag, source tag, target tag}, maps {convert type, source col, dest col, formula}. */
    static DynamicObject rule(String source, String target, String[][] keys, String[]... maps) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("yrpg_rb_retrievalrule");
        rule.set("yrpg_sourcebill", source);
        rule.set("yrpg_targetbill", target);
        for (String[] key : keys) {
            DynamicObject line = rule.getDynamicObjectCollection("yrpg_sourcetar").addNew();
            line.set("yrpg_comparetag", key[0]);
            line.set("yrpg_sourcebilltag", key[1]);
            line.set("yrpg_targetbilltag", key[2]);
        }
        for (String[] map : maps) {
            DynamicObject line = rule.getDynamicObjectCollection("yrpg_mapentry").addNew();
            line.set("yrpg_converttype", map[0]);
            line.set("yrpg_fullsrccol", map[1]);
            line.set("yrpg_fulldestcol", map[2]);
            line.set("yrpg_fieldformula", map.length > 3 ? map[3] : "");
        }
        return rule;
    }

    /** A rule copying the source price to the target price. */
    static DynamicObject copyPrice(String target, String[][] keys) {
        return rule(SOURCE, target, keys, new String[]{"0", "yrpg_price1", "yrpg_price1"});
    }

    static DynamicObject saved(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static void plan(String number, DynamicObject... rules) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("yrpg_rb_retrievalplan");
        plan.set("number", number);
        for (DynamicObject rule : rules) {
            // Each rule is saved before the plan entry refers to it; the plan is saved last.
            plan.getDynamicObjectCollection("yrpg_retrievalrules").addNew().set("yrpg_rules", saved(rule));
        }
        saved(plan);
    }

    static String formula(String expression) {
        // The expression is inserted without escaping, so it must not contain a double quote or
        // backslash.
        return "{\"expression\":\"" + expression + "\"}";
    }

    /** A value by conditions: {field, operator, value, expression} per item. */
    static String byConditions(String[]... items) {
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (String[] item : items) {
            // The last character being '[' marks the first item; every later item is preceded by a
            // comma. Example: two items give {"items":[{...},{...}]}.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"condition\":{\"filterCondition\":")
                    .append(filter(item[0], item[1], item[2])).append("},\"formula\":").append(formula(item[3])).append('}');
        }
        return json.append("]}").toString();
    }

    /**
     * The same escaping rule applies as for formula: no quotes or backslashes in the arguments.
     */
    static String filter(String field, String operator, String value) {
        return "{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"" + operator + "\",\"value\":\"" + value + "\"}]}";
    }

    static List<Long> ids(DynamicObject... rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Primary keys must be Long, or the cast throws.
            ids.add((Long) row.getPkValue());
        }
        return ids;
    }

    /** A main task running a calculation of a console row, holding its lock; the batch size of the match jobs. */
    static DynamicObject mainTask(String billno, int batchQty) {
        // The batch quantity row sets how many ids each match subtask takes.
        save("yrpg_rb_batchquantity", "number", "B1", "yrpg_qty", batchQty);
        save("yrpg_rb_triggerbase_exp", "billno", "C-1", "billstatus", "C", "yrpg_monthcalstatus", "execute");
        // The lock must be free at the start. The main task records its name in yrpg_lock_number.
        assertTrue(DLock.create("lock-" + billno, billno).tryLock());
        return save("yrpg_rb_main_task", "billno", billno, "yrpg_status", "execute", "yrpg_monitor_entity",
                "yrpg_rb_triggerbase_exp", "yrpg_monitor_ins_num", "C-1", "yrpg_monitor_op", "yrpg_all_cal",
                "yrpg_lock_number", "lock-" + billno);
    }

    /** The main task is complete, its lock free, and it has these subtask rows ("type/number of ids" each). */
    static void assertComplete(DynamicObject mainTask, String... subtasks) {
        String billno = mainTask.getString("billno");
        List<String> rows = new ArrayList<>();
        // Only subtasks of this main task count. With no subtasks passed, none may exist.
        for (DynamicObject row : QueryServiceHelper.query("yrpg_rb_subtask", "yrpg_type,yrpg_billqty",
                new QFilter[]{new QFilter("yrpg_maintaskid", "=", billno)})) {
            rows.add(row.getString("yrpg_type") + "/" + row.getString("yrpg_billqty"));
        }
        assertEquals(Arrays.asList(subtasks), rows);
        assertEquals("complete", reload(mainTask).getString("yrpg_status"));
        // tryLock succeeding shows the calculation released the main task's lock.
        assertTrue(DLock.create("lock-" + billno, billno).tryLock());
    }
}
