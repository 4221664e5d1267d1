/*
 * Drives a form for editing column-mapping rules, where each row of the "yrpg_mapentry" entry maps
 * a target-bill column to a source-bill column, a formula, a value-by-condition set or a constant.
 * Picking a target bill regenerates the mapping rows and the "yrpg_sumcol" choices, and changing
 * the source bill resets every row's source side. Clicks on three controls open modal selection or
 * formula dialogs; each dialog's callback carries the control key as its action id, so
 * closedCallBack writes the result back into the current entry row. The page cache shares the
 * serialized source-field tree and function list between clicks, and changedSrcEntity discards the
 * cached tree.
 */
package yrpg.slm.rb.plugin.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.designer.property.ComboItemsEditPlugin;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;

import yrpg.slm.rb.common.util.ColMapUtil;
import yrpg.slm.rb.common.util.CommonUtils;
import yrpg.slm.rb.common.util.DynamicObjectUtils;
import yrpg.slm.rb.common.util.FilterConditionUtil;
import yrpg.slm.rb.common.util.SelectBasedataValueUtil;
import yrpg.slm.rb.common.util.StringUtils;

public class DataFeRuleColEditBasePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {
    /**
     * Target field keys that getDestBillEntityColFieldMap leaves out, so no mapping row is
     * generated for them.
     */
    private static final String[] INVISIBLEFIELDSTRS = {"serialno", "orderqty", "ata", "qtytype", "country", "region",
            "repoffice", "contractno", "customer", "operator", "createtime"};

    public DataFeRuleColEditBasePlugin() {
    }

    public void beforeF7Select(BeforeF7SelectEvent args) {
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    /**
     * Rebuilds the summary-column choices before binding, then clears the model's changed flag so
     * this setup does not leave the form marked as edited.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initSumColComboField();
        this.getModel().setDataChanged(false);

    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these three controls reach click; each key is also reused as the dialog action id
        // that closedCallBack switches on.
        this.addClickListeners(new String[]{"yrpg_srccol", "yrpg_destcol", "yrpg_fieldformuladesc"});

    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set supplies the row index, and it is passed to the per-row
        // handlers below.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "yrpg_targetbill":
                // Passing true wipes every existing mapping row and regenerates one per eligible
                // target field, so any rows the user configured for the old target are lost.
                this.batchCreateMapEntry(true);
                this.initSumColComboField();
                break;
            case "yrpg_sourcebill":
                this.changedSrcEntity();
                break;
            case "yrpg_srccol":
                this.changedSrcCol(rowIndex);
                break;
            case "yrpg_converttype":
                this.changeConvertType(rowIndex);
                break;
            case "yrpg_fieldformuladesc":
                // The description is read without a row index; when it is empty, the row's
                // condition formula, field formula and description are all cleared together so
                // they stay consistent.
                Object descObj = this.getValue("yrpg_fieldformuladesc");
                if (StringUtils.isEmpty(descObj)) {
                    this.setValue("yrpg_conditionformula", null, rowIndex);
                    this.setValue("yrpg_fieldformula", null, rowIndex);
                    this.setValue("yrpg_fieldformuladesc", null, rowIndex);
                }
        }

    }

    /**
     * Offers as summary columns only the target bill's top-level amount properties, excluding
     * prices because PriceProp is checked separately. With no target bill selected, the list is
     * empty and the combo is cleared.
     */
    private void initSumColComboField() {
        List<FieldProp> rootAmountFieldList = new ArrayList<>(16);
        DynamicObject entity = getF7Value("yrpg_targetbill");
        if (entity != null) {
            MainEntityType targetMainType = ColMapUtil.getMainEntityType(this.getModel(), "yrpg_targetbill");
            Iterator<IDataEntityProperty> propIterator = targetMainType.getProperties().iterator();

            while (propIterator.hasNext()) {
                IDataEntityProperty property = propIterator.next();
                if (property instanceof AmountProp && !(property instanceof PriceProp)) {
                    rootAmountFieldList.add((AmountProp) property);
                }
            }
        }

        this.setComboEdit("yrpg_sumcol", rootAmountFieldList);

    }

    public boolean isNewCreate() {
        return DynamicObjectUtils.isNewCreate(this.getModel().getDataEntity());
    }

    /**
     * With isNewCreate true, clears the entry and adds a row for every field from
     * getDestBillEntityColFieldMap. With false and a source bill set, existing rows get their
     * display names refreshed, and any destination key they already use is removed from the map,
     * so only unmapped fields get new rows.
     */
    private void batchCreateMapEntry(boolean isNewCreate) {
        DynamicObject entity = this.getF7Value("yrpg_targetbill");
        if (entity != null) {
            MainEntityType targetMainType = ColMapUtil.getMainEntityType(this.getModel(), "yrpg_targetbill");
            Map<String, String> colFieldMap = getDestBillEntityColFieldMap(targetMainType);
            DynamicObjectCollection mapEntryColl;
            Iterator iterator;
            if (isNewCreate) {
                this.getModel().deleteEntryData("yrpg_mapentry");
            } else if (this.getF7PKValue("yrpg_sourcebill") != null) {
                MainEntityType srcMainType = ColMapUtil.getMainEntityType(this.getModel(), "yrpg_sourcebill");
                mapEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_mapentry");
                iterator = mapEntryColl.iterator();

                while (iterator.hasNext()) {
                    DynamicObject mapEntryDynObj = (DynamicObject) iterator.next();
                    String fieldKey = mapEntryDynObj.getString("yrpg_destcol");
                    // Removing the key here is what prevents a second row for a destination column
                    // that already has one.
                    String fullColKey = colFieldMap.remove(fieldKey);
                    if (StringUtils.isNotEmpty(fullColKey)) {
                        mapEntryDynObj.set("yrpg_destcol_name", fullColKey);
                    }

                    String srcFieldKey = mapEntryDynObj.getString("yrpg_srccol");
                    if (StringUtils.isNotEmpty(srcFieldKey)) {
                        mapEntryDynObj.set("yrpg_srccol_name", ColMapUtil.getColFullName(srcMainType, srcFieldKey));
                    }
                }
            }

            // Collects the names of all top-level amount properties, prices included, which
            // getSummaryValue uses to decide whether a new row is summed.
            if (!CommonUtils.isNull(colFieldMap)) {
                List<String> rootAmountFieldList = new ArrayList<>(16);
                iterator = targetMainType.getProperties().iterator();

                while (iterator.hasNext()) {
                    IDataEntityProperty property = (IDataEntityProperty) iterator.next();
                    if (property instanceof AmountProp) {
                        rootAmountFieldList.add(property.getName());
                    }
                }

                mapEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_mapentry");
                Iterator<Entry<String, String>> entryIterator = colFieldMap.entrySet().iterator();

                while (entryIterator.hasNext()) {
                    Entry<String, String> mapEntry = entryIterator.next();
                    // New rows default to convert type "0", and their summary flag is derived from
                    // the full destination key.
                    DynamicObject row = mapEntryColl.addNew();
                    row.set("yrpg_destcol", mapEntry.getKey());
                    String fullColKey = ColMapUtil.getFullCol(targetMainType, mapEntry.getKey());
                    row.set("yrpg_fulldestcol", fullColKey);
                    row.set("yrpg_destcol_name", mapEntry.getValue());
                    row.set("yrpg_converttype", "0");
                    row.set("yrpg_issummary", this.getSummaryValue(rootAmountFieldList, targetMainType, fullColKey));
                }

                // The view is refreshed only when the entry was rebuilt from scratch.
                if (isNewCreate) {
                    this.getView().updateView("yrpg_mapentry");
                }
            }
        }

    }

    /**
     * Returns false straight away when destCol matches one of the top-level amount property names.
     * Otherwise it scans all fields for the one whose full column key equals destCol, and returns
     * true only if that field is a non-price AmountProp. A non-amount match does not end the loop;
     * the scan continues, and false is returned when the fields run out.
     */
    private boolean getSummaryValue(List<String> rootAmountFieldList, MainEntityType targetMainType, String destCol) {
        boolean isSum = false;
        Map<String, IDataEntityProperty> colMap = targetMainType.getAllFields();
        if (rootAmountFieldList.contains(destCol)) {
            return isSum;
        } else {
            Iterator<Entry<String, IDataEntityProperty>> colIterator = colMap.entrySet().iterator();

            while (true) {
                Entry<String, IDataEntityProperty> colEntry;
                String fullColKey;
                // The inner loop skips fields until one's full column key equals destCol.
                do {
                    if (!colIterator.hasNext()) {
                        return isSum;
                    }

                    colEntry = colIterator.next();
                    fullColKey = ColMapUtil.getFullCol(targetMainType, colEntry.getKey());
                } while (!fullColKey.equals(destCol));

                if (colEntry.getValue() instanceof AmountProp && !(colEntry.getValue() instanceof PriceProp)) {
                    isSum = true;
                    return isSum;
                }
            }
        }
    }

    /**
     * Maps each target field key to its full display name, keeping getAllFields order because the
     * map is a LinkedHashMap. It drops keys containing "_lk", fields whose full key contains
     * "entryentity1", and the keys in INVISIBLEFIELDSTRS.
     */
    private Map<String, String> getDestBillEntityColFieldMap(MainEntityType type) {
        Map<String, IDataEntityProperty> colMap = type.getAllFields();
        if (colMap.isEmpty()) {
            return new LinkedHashMap<>(0);
        } else {
            Map<String, String> colFieldMap = new LinkedHashMap<>(colMap.size());
            List<String> invisibleFieldList = Arrays.asList(INVISIBLEFIELDSTRS);

            Iterator<Entry<String, IDataEntityProperty>> colIterator = colMap.entrySet().iterator();
            while (colIterator.hasNext()) {
                Entry<String, IDataEntityProperty> mapEntry = colIterator.next();
                String colKey = mapEntry.getKey();
                String fullColKey = ColMapUtil.getFullCol(type, colKey);
                // For example, a key listed in INVISIBLEFIELDSTRS such as "customer" is skipped
                // even when its full key passes the other two tests.
                if (!colKey.contains("_lk") && !fullColKey.contains("entryentity1") && !invisibleFieldList.contains(colKey)) {
                    colFieldMap.put(colKey, ColMapUtil.getColFullName(type, mapEntry.getKey()));
                }
            }

            return colFieldMap;
        }
    }

    /**
     * An empty convert type leaves the row as it is. Type "0" clears only the formula fields.
     * Every other type also clears the source column, its full key and its name, because those
     * rows take their value from a formula, a condition set or a constant instead.
     */
    private void changeConvertType(int rowIndex) {
        String convertType = (String) this.getValue("yrpg_converttype", rowIndex);
        if (!StringUtils.isEmpty(convertType)) {
            if ("0".equals(convertType)) {
                this.setValue("yrpg_conditionformula", null, rowIndex);
                this.setValue("yrpg_fieldformula", null, rowIndex);
                this.setValue("yrpg_fieldformuladesc", null, rowIndex);
            } else {
                this.getModel().setValue("yrpg_srccol", null, rowIndex);
                this.getModel().setValue("yrpg_srccol_name", null, rowIndex);
                this.getModel().setValue("yrpg_fullsrccol", null, rowIndex);
                this.setValue("yrpg_conditionformula", null, rowIndex);
                this.setValue("yrpg_fieldformula", null, rowIndex);
                this.setValue("yrpg_fieldformuladesc", null, rowIndex);
            }
        }

    }

    /**
     * Clearing the source column also clears its derived name and full key; a non-empty value is
     * left for callBack4SrcCol to fill in.
     */
    private void changedSrcCol(int rowIndex) {
        String val = (String) this.getValue("yrpg_srccol", rowIndex);
        if (StringUtils.isEmpty(val)) {
            this.setValue("yrpg_srccol_name", null, rowIndex);
            this.setValue("yrpg_fullsrccol", null, rowIndex);
        }

    }

    /**
     * Dispatches on the key of the clicked control; each branch opens a modal dialog whose result
     * comes back through closedCallBack.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control button = (Control) evt.getSource();
        switch (button.getKey()) {
            case "yrpg_srccol":
                this.clickSrcCol();
                break;
            case "yrpg_destcol":
                this.clickDestCol();
                break;
            case "yrpg_fieldformuladesc":
                this.clickFieldFormula();
        }

    }

    /**
     * A null return means the dialog was cancelled, and nothing changes. Column pickers return a
     * field key as a String. The formula control returns a ListSelectedRowCollection when it came
     * from the basedata F7 list, and a String from every other dialog.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData != null) {
            switch (e.getActionId()) {
                case "yrpg_srccol":
                    this.callBack4SrcCol((String) returnData);
                    break;
                case "yrpg_destcol":
                    this.callBack4DestCol((String) returnData);
                    break;
                case "yrpg_fieldformuladesc":
                    if (returnData instanceof ListSelectedRowCollection) {
                        this.doReceiveFieldConstant((ListSelectedRowCollection) returnData);
                    } else {
                        this.doReceiveFieldFormula((String) returnData);
                    }
            }

        }
    }

    /**
     * Routes a string result by the current row's convert type: "1" to receiveFormula, "3" to
     * receiveConstant, and any other value to receiveValByCondition.
     */
    private void doReceiveFieldFormula(String returnData) {
        if (!StringUtils.isEmpty(returnData)) {
            int row = this.getModel().getEntryCurrentRowIndex("yrpg_mapentry");
            switch ((String) this.getModel().getValue("yrpg_converttype", row)) {
                case "1":
                    this.receiveFormula(returnData);
                    break;
                default:
                    this.receiveValByCondition(returnData);
                    break;
                case "3":
                    this.receiveConstant(returnData);
            }

        }
    }

    /**
     * Refuses the whole set with a tip if any item carries an advanced condition expression.
     * Otherwise, each item with both a formula expression and a condition becomes an object
     * holding the translated QFilter, the readable filter text, the formula and the constant flag.
     * Items missing either part are skipped, and if none remain, the row is left unchanged.
     */
    private void receiveValByCondition(String json) {
        if (StringUtils.isNotEmpty(json)) {
            CRValByConditions valByConditions = SerializationUtils.fromJsonString(json, CRValByConditions.class);
            List<CRValByCondition> items = valByConditions.getItems();
            Stream<CRValByCondition> advancedCon = items.stream().filter((obj) -> {
                return obj.getCondition() != null && StringUtils.isNotEmpty(obj.getCondition().getExpression());
            });
            // The stream is used only for this count; the loop below iterates the list again.
            long count = advancedCon.count();
            if (count > 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("按条件取值暂时不支持高级条件设置，请重新配置。", "DataFetchRuleColMapEdit_1", "occ-ocdbd-formplugin"));
            } else {
                JSONArray jsonArray = new JSONArray(items.size());
                MainEntityType srcEntityType = ColMapUtil.getMainEntityType(this.getModel(), "yrpg_sourcebill");
                Iterator<CRValByCondition> crvIterator = items.iterator();

                while (true) {
                    while (crvIterator.hasNext()) {
                        CRValByCondition crvCondition = crvIterator.next();
                        String formulaExpression = crvCondition.getFormula() != null ? crvCondition.getFormula().getExpression() : null;
                        CRCondition condition = crvCondition.getCondition();
                        if (StringUtils.isNotEmpty(formulaExpression) && condition != null) {
                            JSONObject jsonObj = new JSONObject();
                            QFilter filter = FilterConditionUtil.translateInfoSqlFilter(this.getSourceEntityNumber(), condition.getFilterCondition());
                            jsonObj.put("qfilter", filter);
                            jsonObj.put("filterstr", condition.buildFullFormula(srcEntityType));
                            jsonObj.put("formula", formulaExpression);
                            jsonObj.put("ifconstant", crvCondition.getIfconstant());
                            jsonArray.add(jsonObj);
                        }
                    }

                    if (!jsonArray.isEmpty()) {
                        int row = this.getModel().getEntryCurrentRowIndex("yrpg_mapentry");
                        // The raw dialog JSON is kept so the dialog can be reopened with it, and
                        // the derived array goes to the condition formula column.
                        this.getModel().setValue("yrpg_fieldformula", json, row);
                        this.getModel().setValue("yrpg_fieldformuladesc", valByConditions.getDescription(), row);
                        this.getModel().setValue("yrpg_conditionformula", jsonArray.toJSONString(), row);
                    }
                    break;
                }
            }

        }
    }

    /**
     * Unlike receiveFormula, this stores only the expression text, not the whole serialized
     * formula.
     */
    private void receiveConstant(String formulaJson) {
        if (StringUtils.isNotEmpty(formulaJson)) {
            CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
            int row = this.getModel().getEntryCurrentRowIndex("yrpg_mapentry");
            this.getModel().setValue("yrpg_fieldformula", formula.getExpression(), row);
            this.getModel().setValue("yrpg_fieldformuladesc", formula.getExprDesc(), row);
        }
    }

    /**
     * The entire JSON is stored so clickFieldFormula can pass it back to the formula dialog
     * unchanged.
     */
    private void receiveFormula(String formulaJson) {
        if (StringUtils.isNotEmpty(formulaJson)) {
            CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
            int row = this.getModel().getEntryCurrentRowIndex("yrpg_mapentry");
            this.getModel().setValue("yrpg_fieldformula", formulaJson, row);
            this.getModel().setValue("yrpg_fieldformuladesc", formula.getExprDesc(), row);
        }
    }

    /**
     * Only the first selected row is used: its primary key becomes the field formula and its name
     * becomes the description.
     */
    private void doReceiveFieldConstant(ListSelectedRowCollection returnData) {
        if (!StringUtils.isEmpty(returnData) && !CommonUtils.isNull(returnData)) {
            int row = this.getModel().getEntryCurrentRowIndex("yrpg_mapentry");
            this.getModel().setValue("yrpg_fieldformula", returnData.get(0).getPrimaryKeyValue(), row);
            this.getModel().setValue("yrpg_fieldformuladesc", returnData.get(0).getName(), row);
        }
    }

    /**
     * Stores the chosen source key, then derives the full key and display name from the source
     * bill's metadata, so all three columns of the current row agree.
     */
    private void callBack4SrcCol(String returnCol) {
        if (!StringUtils.isEmpty(returnCol)) {
            IDataModel model = this.getModel();
            MainEntityType srcEntity = ColMapUtil.getMainEntityType(model, "yrpg_sourcebill");
            int row = model.getEntryCurrentRowIndex("yrpg_mapentry");
            model.setValue("yrpg_srccol", returnCol, row);
            model.setValue("yrpg_fullsrccol", ColMapUtil.getFullCol(srcEntity, returnCol), row);
            model.setValue("yrpg_srccol_name", ColMapUtil.getColFullName(srcEntity, returnCol), row);
        }
    }

    /**
     * Same as callBack4SrcCol, but resolves the key against the target bill's metadata for the
     * destination columns.
     */
    private void callBack4DestCol(String returnCol) {
        if (!StringUtils.isEmpty(returnCol)) {
            IDataModel model = this.getModel();
            MainEntityType srcEntity = ColMapUtil.getMainEntityType(model, "yrpg_targetbill");
            int row = model.getEntryCurrentRowIndex("yrpg_mapentry");
            model.setValue("yrpg_destcol", returnCol, row);
            model.setValue("yrpg_fulldestcol", ColMapUtil.getFullCol(srcEntity, returnCol), row);
            model.setValue("yrpg_destcol_name", ColMapUtil.getColFullName(srcEntity, returnCol), row);
        }
    }

    /**
     * Builds the source-field tree once and keeps it as JSON in the page cache; changedSrcEntity
     * removes that entry so the next click rebuilds it. It then opens a dialog chosen by the row's
     * convert type.
     */
    private void clickFieldFormula() {
        String sourceCtrlKey = "yrpg_fieldformuladesc";
        int row = this.getModel().getEntryCurrentRowIndex("yrpg_mapentry");
        String targetPropName = (String) this.getModel().getValue("yrpg_destcol", row);
        MainEntityType targetMainType = ColMapUtil.getMainEntityType(this.getModel(), "yrpg_targetbill");
        String billNodeJson = this.getSourceBillTreeNode();
        if (StringUtils.isEmpty(billNodeJson)) {
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.setIncludePKField(true);
            MainEntityType srcEntityType = ColMapUtil.getMainEntityType(this.getModel(), "yrpg_sourcebill");
            TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, option);
            billNodeJson = this.putSourceBillTreeNode(billTreeNode);
        }

        // The target property decides which constant picker opens, and for basedata fields it also
        // scopes the value-by-condition dialog.
        IDataEntityProperty targetProperty = targetMainType.findProperty(targetPropName);

        switch ((String) this.getModel().getValue("yrpg_converttype", row)) {
            case "1":
                String formula = (String) this.getModel().getValue("yrpg_fieldformula", row);
                // An empty formula is replaced with a serialized blank CRFormula, so the dialog
                // always receives valid JSON.
                if (StringUtils.isEmpty(formula)) {
                    CRFormula crFormula = new CRFormula();
                    formula = SerializationUtils.toJsonString(crFormula);
                }

                this.showFormulaForm(formula, this.getSourceEntityNumber(), billNodeJson, sourceCtrlKey);
                break;
            case "2":
                formula = (String) this.getModel().getValue("yrpg_fieldformula", row);
                if (StringUtils.isEmpty(formula)) {
                    CRValByConditions valByConditions = new CRValByConditions();
                    formula = SerializationUtils.toJsonString(valByConditions);
                }

                this.showValByConditionForm(formula, billNodeJson, sourceCtrlKey, targetProperty);
                break;
            case "3":
                // Constants open an F7 list for basedata fields and a combo-item picker for combo
                // fields; for any other property type, nothing is shown.
                if (targetProperty instanceof BasedataProp) {
                    CloseCallBack closeCallBack = new CloseCallBack(this, sourceCtrlKey);
                    SelectBasedataValueUtil.showF7List((BasedataProp) targetProperty, this.getView(), closeCallBack);
                } else if (targetProperty instanceof ComboProp) {
                    this.showComboForm((ComboProp) targetProperty, sourceCtrlKey);
                }
        }

    }

    private void showComboForm(ComboProp comboProp, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ide_comboitemsselect");
        showParameter.getCustomParams().put("comboProp", this.getComboItems(comboProp));
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Serializes the combo items through DcJsonSerializer, with a binder registered for
     * ComboItemsEditPlugin's serializer type, and hands the dialog the "Items" entry. If that key
     * is absent, the raw item list is passed instead.
     */
    private Object getComboItems(ComboProp comboProp) {
        List<ValueMapItem> items = comboProp.getComboItems();
        ComboToJsonSerializer comboJson = new ComboToJsonSerializer();
        comboJson.setItems(items);
        List<IDataEntityType> dts = new ArrayList<>(16);
        dts.add(OrmUtils.getDataEntityType(ComboItemsEditPlugin.ComboJsonSerializer.class));
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        Map<String, Object> mapCombo = serializer.serializeToMap(comboJson, null);
        return mapCombo.containsKey("Items") ? mapCombo.get("Items") : items;
    }

    private void showValByConditionForm(String json, String fieldNodes, String sourceCtrlKey, IDataEntityProperty targetProperty) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_valbycondition");
        // The dialog gets the current condition JSON, the source entity number, the field tree and
        // the function list.
        showParameter.getCustomParams().put("crvalbyconditions", json);
        showParameter.getCustomParams().put("entitynumber", this.getSourceEntityNumber());
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        if (targetProperty instanceof BasedataProp) {
            showParameter.getCustomParams().put("baseentityid", ((BasedataProp) targetProperty).getBaseEntityId());
        }

        String funcsXML = this.getFuncsXML();
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Merges the common functions with those from ConvertFuncLoader, serializes the result to JSON
     * and caches it under "functiontypes", so the merge runs once per page.
     */
    private String getFuncsXML() {
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isEmpty(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
            FunctionTypes cloudFunc = ConvertFuncLoader.loadBizCloudFuncTypes();
            functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());
            functionTypes.getFunctionTypes().addAll(cloudFunc.getFunctionTypes());
            funcsXML = SerializationUtils.toJsonString(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }

        return funcsXML;
    }

    /**
     * Returns the "id" value of the selected source bill, which this code uses as the entity
     * number for dialogs and filter translation; it goes through DynamicObjectUtils when no source
     * bill is set.
     */
    private String getSourceEntityNumber() {
        DynamicObject srcEntityDynObj = this.getF7Value("yrpg_sourcebill");
        return DynamicObjectUtils.getString(srcEntityDynObj, "id");
    }

    private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        String funcsXML = this.getFuncsXML();
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private String putSourceBillTreeNode(TreeNode billTreeNode) {
        String json = SerializationUtils.toJsonString(billTreeNode);
        this.getPageCache().put("SourceBillTreeNode", json);
        return json;
    }

    private String getSourceBillTreeNode() {
        return this.getPageCache().get("SourceBillTreeNode");
    }

    /**
     * Opens the field picker on the source bill, with the tree narrowed to fields that match the
     * current row's destination column.
     */
    private void clickSrcCol() {
        IDataModel model = this.getModel();
        MainEntityType srcEntityType = ColMapUtil.getMainEntityType(model, "yrpg_sourcebill");
        MainEntityType destEntityType = ColMapUtil.getMainEntityType(model, "yrpg_targetbill");
        int rowIndex = model.getEntryCurrentRowIndex("yrpg_mapentry");
        String repoCol = (String) this.getModel().getValue("yrpg_destcol", rowIndex);
        String sourceCtlKey = "yrpg_srccol";
        PropTreeBuildOption ops = this.getColMatchTreeOp(destEntityType, repoCol);
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, ops);
        this.showSelectFieldForm(srcBillNode, sourceCtlKey);
    }

    /**
     * Unlike clickSrcCol, this builds the tree with EntityParseHelper from the target bill's
     * metadata and applies no field filter.
     */
    private void clickDestCol() {
        String targetid = "yrpg_targetbill";
        String sourceCtlKey = "yrpg_destcol";
        MainEntityType srcEntityType = this.getsrcEntityType(targetid);
        if (srcEntityType == null) {
            this.getView().showTipNotification("请先选择目标单据！");
        } else {
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType, (HashSet) null, (IDataEntityProperty) null);
            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
            this.showSelectFieldForm(srcBillNode, sourceCtlKey);
        }

    }

    /**
     * Loads metadata by the "number" of the bill referenced by entityid, and returns null when no
     * bill is selected.
     */
    private MainEntityType getsrcEntityType(String entityid) {
        DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject(entityid);
        if (sourceBill == null) {
            return null;
        } else {
            String srcEntityTypeNumber = sourceBill.getString("number");
            MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
            return srcEntityType;
        }
    }

    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Throws a KDBizException naming the entity alias and column when the destination column is
     * not found. Combo properties are not set as the matched property, so the tree is not narrowed
     * for them; primary-key fields are always included.
     */
    private PropTreeBuildOption getColMatchTreeOp(MainEntityType entity, String targetCol) {
        IDataEntityProperty pro = entity.findProperty(targetCol);
        if (pro == null)
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("实体对象【{0}】中不存在属性【{1}】,请检查元数据是否设计正确。", "DataFetchRuleColMapEdit_0", "occ-ocdbd-formplugin"), entity.getAlias(), targetCol));
        PropTreeBuildOption ops = new PropTreeBuildOption();
        if (!(pro instanceof ComboProp))
            ops.setMatchedProperty(pro);
        ops.setIncludePKField(true);
        return ops;
    }

    /**
     * Resets every row's source column, convert type (back to "0") and formulas, because they
     * referred to fields of the previous source bill. It then refreshes the grid and drops the
     * cached source tree.
     */
    private void changedSrcEntity() {
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection mapRows = data.getDynamicObjectCollection("yrpg_mapentry");
        Iterator<DynamicObject> rowIterator = mapRows.iterator();

        while (rowIterator.hasNext()) {
            DynamicObject row = rowIterator.next();
            row.set("yrpg_srccol", null);
            row.set("yrpg_fullsrccol", null);
            row.set("yrpg_srccol_name", null);
            row.set("yrpg_converttype", "0");
            row.set("yrpg_conditionformula", null);
            row.set("yrpg_fieldformula", null);
            row.set("yrpg_fieldformuladesc", null);
        }

        this.getView().updateView("yrpg_mapentry");
        this.getPageCache().remove("SourceBillTreeNode");
    }

    /**
     * Each item shows "display name(key)" and stores the field key; for example, a field named
     * "amount" displayed as "Amount" gives the label "Amount(amount)" with the value "amount".
     */
    private void setComboEdit(String controlKey, List<FieldProp> fieldList) {
        List<ComboItem> comboItemList = new ArrayList<>(16);
        Iterator<FieldProp> fieldIterator = fieldList.iterator();

        while (fieldIterator.hasNext()) {
            FieldProp field = fieldIterator.next();
            String localName = field.getDisplayName().getLocaleValue();
            ComboItem item = new ComboItem(new LocaleString(localName + "(" + field.getName() + ")"), field.getName());
            comboItemList.add(item);
        }

        ComboEdit comboEdit = (ComboEdit) this.getControl(controlKey);
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * The row index -1 makes getF7Value read the header-level reference.
     */
    public Object getF7PKValue(String f7Name) {
        return this.getF7PKValue(f7Name, -1);
    }

    public Object getF7PKValue(String f7Name, int rowIndex) {
        DynamicObject val = this.getF7Value(f7Name, rowIndex);
        return val == null ? null : val.get("id");
    }

    /**
     * A negative row reads the header object; a row of 0 or more reads the entry value at that
     * row. Any value that is not a DynamicObject gives null.
     */
    public DynamicObject getF7Value(String f7Name, int rowIndex) {
        Object value = rowIndex >= 0 ? this.getValue(f7Name, rowIndex) : this.getF7Value(f7Name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public Object getValue(String key, int rowIndex) {
        return this.getModel().getValue(key, rowIndex);
    }

    public DynamicObject getF7Value(String f7Name) {
        return this.getModel().getDataEntity().getDynamicObject(f7Name);
    }

    public void setValue(String key, Object value, int rowIndex) {
        this.getModel().setValue(key, value, rowIndex);
    }

    public Object getValue(String key) {
        return this.getModel().getValue(key);
    }


    /**
     * Wraps the combo item list so DcJsonSerializer can serialize it as a collection of
     * ValueMapItem.
     */
    public static class ComboToJsonSerializer {
        private List<ValueMapItem> items = new ArrayList<>(16);

        public ComboToJsonSerializer() {
        }

        @CollectionPropertyAttribute(collectionItemPropertyType = ValueMapItem.class)
        public List<ValueMapItem> getItems() {
            return this.items;
        }

        public void setItems(List<ValueMapItem> items) {
            this.items = items;
        }
    }
}
