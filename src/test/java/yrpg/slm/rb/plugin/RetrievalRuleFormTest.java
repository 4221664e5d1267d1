/*
 * Exercises the retrieval rule form as a user would. Choosing source and target bills re-points
 * both filter grids and rebuilds the field-mapping entry. Field buttons open a field picker whose
 * answer fills tag and caption, and each convert type's formula button opens its own form whose
 * answer is written back to the row. Helpers find a mapping row by target column, select it, and
 * read several of its fields as one "|"-joined string, so one assertion compares a whole row.
 * Tests open the bill, act, save, and reload the stored rule to check what persisted.
 */
package yrpg.slm.rb.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rb.TestData.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

/**
 * The retrieval rule form (DataFetchRuleEditBasePlugin and DataFeRuleColEditBasePlugin).
 */
class RetrievalRuleFormTest {

    private static final String FORM = "yrpg_rb_retrievalrule";
    private static final String EXP = "yrpg_exp_businesslist";
    private static final String RETAIL = "yrpg_re_rebusinesslist";
    /**
     * A filter condition keeping rows with yrpg_qty over 5; it is typed into the source filter
     * grid and reused inside a by-condition formula answer.
     */
    private static final String QTY_OVER_5 = "{\"filterRow\":[{\"compareType\":\">\",\"fieldName\":\"yrpg_qty\",\"value\":\"5\"}]}";

    @BeforeEach
    void boot() {
        Host.boot(1L, 0L);
    }

    /**
     * Reloads the bill's data entity by its primary key, so checks see what was stored rather than
     * the model in memory.
     */
    private static DynamicObject saved(Host.BillView bill) {
        return BusinessDataServiceHelper.loadSingle(bill.model.getDataEntity().getPkValue(), FORM);
    }

    /**
     * Serializes the condition a filter grid currently holds, so a reopened bill's grid can be
     * compared with the JSON it was saved with.
     */
    private static String gridFilter(Host.BillView bill, String grid) {
        return SerializationUtils.toJsonString(((FilterGrid) bill.getControl(grid)).getFilterGridState().getFilterCondition());
    }

    @Test
    void fieldButtonsFillTagAndCaptionAndFilterGridsFollowTheBills() {
        Host.BillView bill = Host.openBill(FORM, null);
        bill.model.setValue("yrpg_sourcebill", EXP);
        bill.model.setValue("yrpg_targetbill", RETAIL);
        // Each bill choice sets the entityNumber of its own grid: the source bill feeds
        // yrpg_filtergridap and the target bill yrpg_filtergridaptar.
        assertEquals(EXP, Host.get(bill.getControl("yrpg_filtergridap"), "entityNumber"));
        assertEquals(RETAIL, Host.get(bill.getControl("yrpg_filtergridaptar"), "entityNumber"));

        bill.model.addRow("yrpg_groupby");
        bill.click("yrpg_sourcename");
        assertEquals("botp_selectfield", bill.shownFormId());
        // The field picker receives the source bill's fields as a JSON tree in its treenodes
        // parameter.
        String tree = (String) bill.shownForms.get(0).getCustomParams().get("treenodes");
        assertTrue(tree.contains("\"id\":\"yrpg_material_code\""), tree);
        // Closing the picker with a field key writes that key into both the tag and the caption of
        // the group-by row, as the saved row shows.
        bill.closeShownForm("yrpg_material_code");
        bill.filter("yrpg_filtergridap", QTY_OVER_5);
        bill.operate("save");

        DynamicObject rule = saved(bill);
        assertEquals(QTY_OVER_5, rule.getString("yrpg_filterscheme"));
        // The untouched target grid is still saved, as an empty filterRow list.
        assertEquals("{\"filterRow\":[]}", rule.getString("yrpg_filterschemetar"));
        DynamicObject group = rule.getDynamicObjectCollection("yrpg_groupby").get(0);
        assertEquals("yrpg_material_code", group.getString("yrpg_sourcetag"));
        assertEquals("yrpg_material_code", group.getString("yrpg_sourcename"));

        Host.BillView again = Host.openBill(FORM, rule.getPkValue());
        assertEquals(QTY_OVER_5, gridFilter(again, "yrpg_filtergridap"));
        // Changing the source bill on a reopened rule resets the saved source filter to an empty
        // filterRow list and blanks the group-by tag and caption.
        again.model.setValue("yrpg_sourcebill", RETAIL);
        again.operate("save");

        DynamicObject changed = saved(again);
        assertEquals("{\"filterRow\":[]}", changed.getString("yrpg_filterscheme"));
        assertEquals("", changed.getDynamicObjectCollection("yrpg_groupby").get(0).getString("yrpg_sourcetag"));
        assertEquals("", changed.getDynamicObjectCollection("yrpg_groupby").get(0).getString("yrpg_sourcename"));
    }

    /**
     * Finds the first mapping row whose target column matches and selects it, so later clicks and
     * setValue calls act on that row. An unknown column fails the test with the column name as
     * message.
     */
    private static int row(Host.BillView bill, String destCol) {
        List<DynamicObject> rows = bill.model.getEntryEntity("yrpg_mapentry");
        for (int i = 0; i < rows.size(); i++) {
            if (destCol.equals(rows.get(i).getString("yrpg_destcol"))) {
                bill.model.selectRow("yrpg_mapentry", i);
                return i;
            }
        }
        throw new AssertionError(destCol);
    }

    /** The values of some fields of a target column's row, joined by "|". */
    private static String cols(List<DynamicObject> rows, String destCol, String... keys) {
        // If no row matches, row stays null and the mapping below throws, failing the test; a null
        // field value turns into the text "null".
        DynamicObject row = rows.stream().filter(r -> destCol.equals(r.getString("yrpg_destcol"))).findFirst().orElse(null);
        return Arrays.stream(keys).map(k -> String.valueOf(row.get(k))).collect(Collectors.joining("|"));
    }

    /** The user sets the convert type of a target column's row, clicks its formula button and answers the form shown. */
    private static String answerFormula(Host.BillView bill, String destCol, String convertType, Object answer) {
        bill.model.setValue("yrpg_converttype", convertType, row(bill, destCol));
        bill.click("yrpg_fieldformuladesc");
        // The returned form id lets callers check which form each convert type opens: botp_formula
        // for "1", botp_valbycondition for "2", and bos_listf7 or ide_comboitemsselect for "3"
        // depending on the row.
        String formId = bill.shownFormId();
        bill.closeShownForm(answer);
        return formId;
    }

    @Test
    void fieldMappingRowsFollowTheBillsAndTheAnswersOfTheForms() {
        DynamicObject org = save("bos_org", "number", "O1", "name", "Org 1");
        Host.BillView bill = Host.openBill(FORM, null);
        bill.model.setValue("yrpg_sourcebill", EXP);
        bill.model.setValue("yrpg_targetbill", RETAIL);
        List<DynamicObject> rows = bill.model.getEntryEntity("yrpg_mapentry");
        // Choosing both bills fills the mapping entry with twelve rows for this target. A row such
        // as yrpg_sale_revenue starts with its target column as full name and caption, and convert
        // type "0".
        assertEquals(12, rows.size());
        assertEquals("yrpg_sale_revenue|yrpg_sale_revenue|0", cols(rows, "yrpg_sale_revenue", "yrpg_fulldestcol", "yrpg_destcol_name", "yrpg_converttype"));

        row(bill, "yrpg_qty");
        bill.click("yrpg_srccol");
        String tree = (String) bill.shownForms.get(0).getCustomParams().get("treenodes");
        // The source-column tree offered for a row is filtered: here yrpg_qty is offered while
        // yrpg_sale_revenue is left out.
        assertTrue(tree.contains("\"id\":\"yrpg_qty\"") && !tree.contains("\"id\":\"yrpg_sale_revenue\""), tree);
        bill.closeShownForm("yrpg_qty");
        String formula = "{\"expression\":\"yrpg_price1*2\",\"exprDesc\":\"price x2\"}";
        // Convert type "1" takes a formula JSON: its exprDesc becomes the row's description and
        // the whole JSON is stored as the formula.
        assertEquals("botp_formula", answerFormula(bill, "yrpg_price1", "1", formula));
        String byCondition = "{\"items\":[{\"condition\":{\"filterCondition\":" + QTY_OVER_5
                + "},\"formula\":{\"expression\":\"yrpg_sale_revenue\"}}],\"description\":\"revenue if qty>5\"}";
        // Convert type "2" takes a list of condition/formula items. The description comes from its
        // description key, and yrpg_conditionformula stores each item as a filter string plus
        // formula, e.g. yrpg_qty > '5' -> yrpg_sale_revenue.
        assertEquals("botp_valbycondition", answerFormula(bill, "yrpg_sale_revenue", "2", byCondition));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(org.getPkValue(), "Org 1"));
        // On the org row convert type "3" opens a list picker; the picked row's name becomes the
        // description and its primary key the formula.
        assertEquals("bos_listf7", answerFormula(bill, "org", "3", picked));
        bill.operate("save");

        rows = saved(bill).getDynamicObjectCollection("yrpg_mapentry");
        assertEquals("yrpg_qty|yrpg_qty|yrpg_qty", cols(rows, "yrpg_qty", "yrpg_srccol", "yrpg_fullsrccol", "yrpg_srccol_name"));
        assertEquals("1|price x2|" + formula, cols(rows, "yrpg_price1", "yrpg_converttype", "yrpg_fieldformuladesc", "yrpg_fieldformula"));
        assertEquals("2|revenue if qty>5", cols(rows, "yrpg_sale_revenue", "yrpg_converttype", "yrpg_fieldformuladesc"));
        JSONObject condition = JSON.parseArray(cols(rows, "yrpg_sale_revenue", "yrpg_conditionformula")).getJSONObject(0);
        assertEquals("yrpg_qty > '5' -> yrpg_sale_revenue", condition.getString("filterstr") + " -> " + condition.getString("formula"));
        assertEquals("3|Org 1|" + org.getPkValue(), cols(rows, "org", "yrpg_converttype", "yrpg_fieldformuladesc", "yrpg_fieldformula"));

        Host.BillView again = Host.openBill(FORM, bill.model.getDataEntity().getPkValue());
        List<ComboItem> sumCols = Host.get(again.getControl("yrpg_sumcol"), "comboItems");
        assertEquals("1:yrpg_sale_revenue", sumCols.size() + ":" + Host.get(sumCols.get(0), "value"));
        // Setting a row back to convert type "0" clears its description and formula in the model.
        again.model.setValue("yrpg_converttype", "0", row(again, "yrpg_price1"));
        rows = again.model.getEntryEntity("yrpg_mapentry");
        assertEquals("0|null|null", cols(rows, "yrpg_price1", "yrpg_converttype", "yrpg_fieldformuladesc", "yrpg_fieldformula"));
        row(again, "yrpg_sale_revenue");
        again.click("yrpg_fieldformuladesc");
        // The formula form for a by-condition row also gets function types and a tree of
        // source-bill fields, here including yrpg_salesman_code from the first source bill.
        assertTrue(String.valueOf(again.shownForms.get(0).getCustomParams().get("functiontypes")).contains("functionTypes"));
        assertTrue(String.valueOf(again.shownForms.get(0).getCustomParams().get("treenodes")).contains("yrpg_salesman_code"));
        again.closeShownForm(null);
        // Switching the source bill resets the source column, convert type and formula of rows
        // such as yrpg_qty and org, even where a value had been picked; the list fetched earlier
        // already shows the reset values.
        again.model.setValue("yrpg_sourcebill", "yrpg_rp_reach_detail");
        assertEquals("null|0|null", cols(rows, "yrpg_qty", "yrpg_srccol", "yrpg_converttype", "yrpg_fieldformula"));
        assertEquals("null|0|null", cols(rows, "org", "yrpg_srccol", "yrpg_converttype", "yrpg_fieldformula"));
        again.model.setValue("yrpg_converttype", "1", row(again, "yrpg_qty"));
        again.click("yrpg_fieldformuladesc");
        String reachTree = (String) again.shownForms.get(0).getCustomParams().get("treenodes");
        // The formula tree now follows the new source bill: it contains yrpg_qty but no longer
        // yrpg_salesman_code.
        assertTrue(reachTree.contains("yrpg_qty") && !reachTree.contains("yrpg_salesman_code"), reachTree);
        again.closeShownForm(null);
        // Switching the target bill rebuilds the mapping entry for the new target, which empties
        // the sum-column combo and leaves eleven saved rows, among them billstatus.
        again.model.setValue("yrpg_targetbill", "yrpg_rb_triggerbase_exp");
        assertEquals(Collections.emptyList(), Host.get(again.getControl("yrpg_sumcol"), "comboItems"));
        // On the billstatus row convert type "3" opens a combo-item selector instead of the list
        // picker, and a formula JSON answer stores its expression and exprDesc.
        assertEquals("ide_comboitemsselect", answerFormula(again, "billstatus", "3", "{\"expression\":\"C\",\"exprDesc\":\"audited\"}"));
        again.operate("save");

        rows = saved(again).getDynamicObjectCollection("yrpg_mapentry");
        assertEquals(11, rows.size());
        assertEquals("3|audited|C", cols(rows, "billstatus", "yrpg_converttype", "yrpg_fieldformuladesc", "yrpg_fieldformula"));
    }

    @Test
    void aFieldButtonBeforeTheSourceBillIsChosenOnlyTips() {
        Host.BillView bill = Host.openBill(FORM, null);
        bill.model.addRow("yrpg_groupby");

        bill.click("yrpg_sourcename");

        // With no source bill chosen the button only shows a tip, opens no form and leaves the
        // caption empty.
        assertEquals(Collections.singletonList("请先选择源单单据！"), bill.tips);
        assertTrue(bill.shownForms.isEmpty());
        assertEquals("", bill.model.getValue("yrpg_sourcename"));
    }
}
