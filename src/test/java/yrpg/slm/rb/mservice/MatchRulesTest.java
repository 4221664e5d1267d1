/*
 * Checks each rule feature of the match calculation: copy, formula and by-condition mappings,
 * group sums, a non-equal comparator, and source and target filters. Each test saves source and
 * target rows and one plan P1, then run calls calculate and compares "/"-joined fields of every
 * reloaded target. MatchRulesJobTest overrides calculate to start the job instead, so every test
 * here runs through both starts.
 */
package yrpg.slm.rb.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.slm.rb.TestData.invoke;
import static yrpg.slm.rb.TestData.reload;
import static yrpg.slm.rb.mservice.MatchFixture.*;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rules of the match calculation, run through the CommonMatchService micro-service on rows and rules saved
 * first; each test reads the target rows back.
 */
class MatchRulesTest {

    /**
     * Rebuilt before each test by boot below.
     */
    private MatchFixture f;

    /**
     * Restarts the host and saves orgs O1 and O2, which sources() and the tests use.
     */
    @BeforeEach
    void boot() {
        f = MatchFixture.boot();
    }

    /** Runs plan P1 over the targets through the micro-service. */
    void calculate(DynamicObject[] targets) {
        // Any execResult other than "1" fails the test with the service's message.
        JSONObject result = invoke("CommonMatchService", "execute", ids(targets), Collections.singletonList("P1"), TARGET);
        assertEquals("1", result.getString("execResult"), result.getString("message"));
    }

    /** Runs plan P1 over the targets; then each target's fields read back, "/"-joined, must be as expected. */
    private void run(DynamicObject[] targets, String fields, String... expected) {
        // expected needs at least one entry per target, or indexing it throws.
        calculate(targets);
        for (int i = 0; i < targets.length; i++) {
            DynamicObject row = reload(targets[i]);
            StringBuilder values = new StringBuilder();
            // Fields are read in the order given; an empty value still adds its "/", as in
            // "12/26/".
            for (String field : fields.split(",")) {
                values.append(values.length() == 0 ? "" : "/").append(row.getString(field));
            }
            assertEquals(expected[i], values.toString(), "row " + i);
        }
    }

    /**
     * Three source rows matching the three targets one-to-one on org and material; targets start
     * at qty 1 and price 1 so any write shows.
     */
    private DynamicObject[] sources() {
        f.row(SOURCE, f.o1, "M1", 2, "10", "");
        f.row(SOURCE, f.o1, "M2", 3, "20", "");
        f.row(SOURCE, f.o2, "M1", 4, "30", "");
        return new DynamicObject[]{f.row(TARGET, f.o1, "M1", 1, "1", ""), f.row(TARGET, f.o1, "M2", 1, "1", ""),
                f.row(TARGET, f.o2, "M1", 1, "1", "")};
    }

    /**
     * Row 0 (source qty 2, price 10): price 10, revenue 2*10+1 = 21, qty 2*100 = 200 via the third
     * condition; row 2 (qty 4) gets 4000 although 4 > 2 also holds, so the first met condition
     * wins.
     */
    @Test
    void convertTypesCopyFormulaAndValueByCondition() {
        DynamicObject[] targets = sources();
        plan("P1", rule(SOURCE, TARGET, KEYS, new String[]{"0", "yrpg_price1", "yrpg_price1"},
                new String[]{"1", "", "yrpg_sale_revenue", formula("yrpg_qty*yrpg_price1+1")},
                new String[]{"2", "", "yrpg_qty", byConditions(new String[]{"yrpg_qty", ">", "3", "yrpg_qty*1000"},
                        new String[]{"yrpg_qty", ">", "2", "yrpg_qty*10"}, new String[]{"yrpg_qty", "<=", "2", "yrpg_qty*100"})}));

        run(targets, "yrpg_price1,yrpg_sale_revenue,yrpg_qty", "10/21/200", "20/61/30", "30/121/4000");
    }

    @Test
    void rowsMeetingNoConditionKeepTheirCopiesAndFormulasWithAnEmptyConditionColumn() {
        // The source's own revenue of 500 is not what the target gets: 2*12+2 = 26 comes from the
        // formula.
        DynamicObject unmet = f.row(SOURCE, f.o1, "M1", 2, "12", "");
        unmet.set("yrpg_sale_revenue", new BigDecimal("500"));
        saved(unmet);
        f.row(SOURCE, f.o1, "M2", 6, "20", "");
        DynamicObject[] targets = {f.row(TARGET, f.o1, "M1", 1, "1", ""), f.row(TARGET, f.o1, "M2", 1, "1", "")};
        DynamicObject rule = rule(SOURCE, TARGET, KEYS, new String[]{"0", "yrpg_price1", "yrpg_price1"},
                new String[]{"1", "", "yrpg_sale_revenue", formula("yrpg_qty*yrpg_price1+2")},
                new String[]{"2", "", "yrpg_salesman_code", byConditions(new String[]{"yrpg_qty", ">=", "5", "'HIGH'"})});
        plan("P1", rule);
        run(targets, "yrpg_price1,yrpg_sale_revenue,yrpg_salesman_code", "12/26/", "20/122/HIGH");

        // With the threshold raised to 50 no row meets the condition, yet the copied prices and
        // formula results are still written and the condition column is empty for both rows.
        rule.getDynamicObjectCollection("yrpg_mapentry").get(2).set("yrpg_fieldformula",
                byConditions(new String[]{"yrpg_qty", ">=", "50", "'HIGH'"}));
        saved(rule);
        run(targets, "yrpg_price1,yrpg_sale_revenue,yrpg_salesman_code", "12/26/", "20/122/");
    }

    @Test
    void groupBySumsTheSourceRowsOfEachKey() {
        DynamicObject[] targets = sources();
        // A second O1/M1 source with qty 5, so that group sums 2+5 = 7, while the other targets
        // get 3 and 4.
        f.row(SOURCE, f.o1, "M1", 5, "10", "");
        DynamicObject rule = rule(SOURCE, TARGET, KEYS, new String[]{"0", "yrpg_qty", "yrpg_qty"});
        rule.getDynamicObjectCollection("yrpg_groupby").addNew().set("yrpg_sourcetag", "org");
        rule.getDynamicObjectCollection("yrpg_groupby").addNew().set("yrpg_sourcetag", "yrpg_material_code");
        rule.getDynamicObjectCollection("yrpg_groupsum").addNew().set("yrpg_srcsumtag", "yrpg_qty");
        plan("P1", rule);

        run(targets, "yrpg_qty", "7", "3", "4");
    }

    /**
     * Keys are org equal and a "C" comparator on qty, with material M9 matching no source. O1 qty
     * 2.5 takes the qty 3 source's price 20. O2 qty 5 has no O2 source above it and keeps 1. O2
     * qty 3 takes price 30 from source qty 4.
     */
    @Test
    void nonEqualComparatorMatchesTheSourceRowsAboveTheTargetsQuantity() {
        sources();
        DynamicObject[] targets = {f.row(TARGET, f.o1, "M9", 2.5, "0", ""), f.row(TARGET, f.o2, "M9", 5, "1", ""),
                f.row(TARGET, f.o2, "M9", 3, "0", "")};
        plan("P1", copyPrice(TARGET, new String[][]{{"A", "org", "org"}, {"C", "yrpg_qty", "yrpg_qty"}}));

        run(targets, "yrpg_price1", "20", "1", "30");
    }

    /** Plan P1 of one rule copying the price, with a source or target filter; the targets read back. */
    private void runFiltered(String filterField, String filter, String fields, String... expected) {
        // filterField names the rule field that holds the filter, either the source filter or the
        // target filter.
        DynamicObject[] targets = sources();
        DynamicObject rule = copyPrice(TARGET, KEYS);
        rule.set(filterField, filter);
        plan("P1", rule);
        run(targets, fields, expected);
    }

    @Test
    void targetFilterLeavesTheOtherTargetRowsAsTheyWere() {
        // Only the M1 targets (rows 0 and 2) take prices 10 and 30; the M2 row keeps 1.
        runFiltered("yrpg_filterschemetar", filter("yrpg_material_code", "=", "M1"), "yrpg_price1", "10", "1", "30");
    }

    @Test
    void sourceRowsThatMatchNothingLeaveTheTargetRowsAsTheyWere() {
        // No source has qty above 100, so quantity, price and material all stay as saved.
        runFiltered("yrpg_filterscheme", filter("yrpg_qty", ">", "100"), "yrpg_qty,yrpg_price1,yrpg_material_code",
                "1/1/M1", "1/1/M2", "1/1/M1");
    }

    /**
     * No key lines: each row maps from itself, so office takes its own material, revenue is 2*10 =
     * 20 and 3*20 = 60, and only qty 3 > 2 gets BIG.
     */
    @Test
    void sameBillRuleMapsEachTargetRowFromItself() {
        DynamicObject[] targets = {f.row(TARGET, f.o1, "M1", 2, "10", ""), f.row(TARGET, f.o2, "M2", 3, "20", "")};
        plan("P1", rule(TARGET, TARGET, new String[0][], new String[]{"0", "yrpg_material_code", "yrpg_office_code"},
                new String[]{"1", "", "yrpg_sale_revenue", formula("yrpg_qty*yrpg_price1")},
                new String[]{"2", "", "yrpg_salesman_code", byConditions(new String[]{"yrpg_qty", ">", "2", "'BIG'"})}));

        run(targets, "yrpg_office_code,yrpg_sale_revenue,yrpg_salesman_code", "M1/20/", "M2/60/BIG");
    }
}
