/*
 * Edits a data-fetch rule form where the user picks a source bill, a target bill and a write bill
 * through reference fields; each pick is turned into entity metadata by looking up the selected
 * record's "number" in EntityMetadataCache. Clicking one of five field-name controls builds that
 * bill's field tree and opens the modal botp_selectfield form. closedCallBack then routes the
 * chosen property path back by the control key and writes a short caption and a full caption. Two
 * filter grids are bound to the source and target entities before data binding, are loaded from
 * saved JSON after binding, and are serialized back into scheme fields on save or submit. Changing
 * a bill clears the entry columns that depend on it.
 */
package yrpg.slm.rb.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;

public class DataFetchRuleEditBasePlugin  extends AbstractBasePlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> listenerKeyList = new ArrayList<>();
        listenerKeyList.add("yrpg_sourcename");
        listenerKeyList.add("yrpg_srcsum");
        listenerKeyList.add("yrpg_sourcebillname");
        listenerKeyList.add("yrpg_targetbillname");
        listenerKeyList.add("yrpg_writebillname");

        // Registers the five field-name controls so click receives them; the same keys are used as
        // callback action ids, so closedCallBack checks for exactly these strings.
        this.addClickListeners(listenerKeyList.toArray(new String[listenerKeyList.size()]));
    }

    @Override
    public void beforeBindData(EventObject paramEventObject) {
        super.beforeBindData(paramEventObject);
        //源单过滤表格
        updateRequestFilterCols(false);
        //目标单过滤表格
        updateTarRequestFilterCols(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //显示筛选方案
        setFilterDetailValues("yrpg_filterscheme","yrpg_filtergridap");
        setFilterDetailValues("yrpg_filterschemetar","yrpg_filtergridaptar");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
//        获取点击按钮标识
        AbstractOperate operate= (AbstractOperate) args.getSource();
        // Save and submit both copy the current conditions of both grids into the scheme fields
        // before the operation runs, so the stored record carries what the grids show; other
        // operations leave the fields untouched.
        switch (operate.getOperateKey()) {
            case "save" :
                //保存
                beforeSave();
                beforeTarSave();
                break;
            case "submit" :
                //提交
                beforeSave();
                beforeTarSave();
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //字段变化
        DynamicObjectCollection sourcetar  = getModel().getEntryEntity("yrpg_sourcetar");
        switch (e.getProperty().getName()) {
            case "yrpg_sourcebill" :
                // Passing true resets the source grid's condition, which was built against the
                // previous bill's fields.
                updateRequestFilterCols(true);
                //清除数据
                DynamicObjectCollection groupby  = getModel().getEntryEntity("yrpg_groupby");
                DynamicObjectCollection groupsum  = getModel().getEntryEntity("yrpg_groupsum");
                // Rows are kept and only the name and tag columns are nulled, so selections made
                // against the old source bill cannot survive a bill change.
                ClearEntry(groupby,"yrpg_sourcename","yrpg_sourcetag");
                ClearEntry(groupsum,"yrpg_srcsum","yrpg_srcsumtag");
                ClearEntry(sourcetar,"yrpg_sourcebillname","yrpg_sourcebilltag");
                break;
            case "yrpg_targetbill" :
                updateTarRequestFilterCols(true);
                ClearEntry(sourcetar,"yrpg_targetbillname","yrpg_targetbilltag");
                break;
            // The write bill has no filter grid, so only its columns in the mapping entry are
            // cleared.
            case "yrpg_writebill" :
                DynamicObjectCollection mapentry  = getModel().getEntryEntity("yrpg_mapentry");
                ClearEntry(mapentry,"yrpg_writebillname","yrpg_writebilltag");
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // Keys of the reference fields whose selected bill supplies the field tree for each
        // control.
        String sourceid = "yrpg_sourcebill";
        String targetid = "yrpg_targetbill";
        String writebillid = "yrpg_writebill";

        // Each block resolves the relevant bill's entity type, shows a tip and returns when no
        // bill is chosen, and otherwise builds the full field tree (null field set and null
        // property) and opens the selector with the control key as the callback id.
        if ("yrpg_sourcename".equals(key)) {
            String sourceCtlKey = "yrpg_sourcename";
            MainEntityType srcEntityType = getsrcEntityType(sourceid);
            if (srcEntityType == null) {
                getView().showTipNotification("请先选择源单单据！");
                return;
            }
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType,
                    (HashSet)null, (IDataEntityProperty)null);
            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
            this.showSelectFieldForm(srcBillNode, sourceCtlKey);
        }
        if ("yrpg_srcsum".equals(key)) {
            String sourceCtlKey = "yrpg_srcsum";
            MainEntityType srcEntityType = getsrcEntityType(sourceid);
            if (srcEntityType == null) {
                getView().showTipNotification("请先选择源单单据！");
                return;
            }
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType,
                    (HashSet)null, (IDataEntityProperty)null);
            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
            this.showSelectFieldForm(srcBillNode, sourceCtlKey);
        }
        if ("yrpg_sourcebillname".equals(key)) {
            String sourceCtlKey = "yrpg_sourcebillname";
            MainEntityType srcEntityType = getsrcEntityType(sourceid);
            if (srcEntityType == null) {
                getView().showTipNotification("请先选择源单单据！");
                return;
            }
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType,
                    (HashSet)null, (IDataEntityProperty)null);
            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
            this.showSelectFieldForm(srcBillNode, sourceCtlKey);
        }
        if ("yrpg_targetbillname".equals(key)) {
            String sourceCtlKey = "yrpg_targetbillname";
            // This key reads the target bill even though the local variable is named after the
            // source.
            MainEntityType srcEntityType = getsrcEntityType(targetid);
            if (srcEntityType == null) {
                getView().showTipNotification("请先选择目标单单据！");
                return;
            }
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType,
                    (HashSet)null, (IDataEntityProperty)null);
            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
            this.showSelectFieldForm(srcBillNode, sourceCtlKey);
        }
        if ("yrpg_writebillname".equals(key)) {
            String sourceCtlKey = "yrpg_writebillname";
            MainEntityType srcEntityType = getsrcEntityType(writebillid);
            if (srcEntityType == null) {
                getView().showTipNotification("请先选择写入单单据！");
                return;
            }
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType,
                    (HashSet)null, (IDataEntityProperty)null);
            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
            this.showSelectFieldForm(srcBillNode, sourceCtlKey);
        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the control key handed to CloseCallBack in showSelectFieldForm, so it
        // tells which name and tag pair receives the result.
        String sourceFieldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        String sourceid = "yrpg_sourcebill";
        String targetid = "yrpg_targetbill";
        String writebillid = "yrpg_writebill";

        if ("yrpg_sourcename".equals(sourceFieldKey) ){
            MainEntityType mainType = getsrcEntityType(sourceid);
            // A null or blank return leaves both fields unchanged; otherwise the data is taken as
            // a property path string.
            if (!StringUtils.isBlank(returnData)) {
                this.SetFieldCaption(mainType, (String)returnData,"yrpg_sourcetag" ,"yrpg_sourcename");
            }
        }
        if ("yrpg_srcsum".equals(sourceFieldKey) ){
            MainEntityType mainType = getsrcEntityType(sourceid);
            if (!StringUtils.isBlank(returnData)) {
                this.SetFieldCaption(mainType, (String)returnData,"yrpg_srcsumtag" ,"yrpg_srcsum");
            }
        }
        if ("yrpg_sourcebillname".equals(sourceFieldKey) ){
            MainEntityType mainType = getsrcEntityType(sourceid);
            if (!StringUtils.isBlank(returnData)) {
                this.SetFieldCaption(mainType, (String)returnData,"yrpg_sourcebilltag" ,"yrpg_sourcebillname");
            }
        }
        if ("yrpg_targetbillname".equals(sourceFieldKey) ){
            MainEntityType mainType = getsrcEntityType(targetid);
            if (!StringUtils.isBlank(returnData)) {
                this.SetFieldCaption(mainType, (String)returnData,"yrpg_targetbilltag" ,"yrpg_targetbillname");
            }
        }
        if ("yrpg_writebillname".equals(sourceFieldKey) ){
            MainEntityType mainType = getsrcEntityType(writebillid);
            if (!StringUtils.isBlank(returnData)) {
                this.SetFieldCaption(mainType, (String)returnData,"yrpg_writebilltag" ,"yrpg_writebillname");
            }
        }
    }

    /**
     * Writes two views of the same path: the tag field gets the dotted caption from
     * buildPropCaption and the name field gets the full caption from EntityParseHelper.
     */
    private void SetFieldCaption(MainEntityType mainType, String returnData ,String tagKey,String fieldKey) {
        String shortCaption = this.buildPropCaption(mainType, returnData);
        String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType,returnData);
        this.getModel().setValue(tagKey, shortCaption);
        this.getModel().setValue(fieldKey,fieldCaption);
    }

    /**
     * findPropertys maps path segments to properties, and the map's first entry in iteration order
     * decides the owning entity. For an EntryProp that is its item type; otherwise it is the
     * property's parent. The owner's name is used as a prefix only when it is an EntityType other
     * than the main entity. Example: a single DynamicProperty named "amount" whose parent is
     * entity "e1" gives "e1.amount", while one whose parent is the main type gives "amount".
     */
    private String buildPropCaption(MainEntityType mainType, String fullPropName) {
        List<String> captions = new ArrayList<>();
        Map<String, IDataEntityProperty> props = EntityParseHelper.findPropertys(mainType, fullPropName);
        IDataEntityProperty firstProp = props.entrySet().iterator().next().getValue();
        if (firstProp != null) {
            IDataEntityType parentType = null;
            if (firstProp instanceof EntryProp) {
                parentType = ((EntryProp)firstProp).getItemType();
            } else {
                parentType = firstProp.getParent();
            }

            if (parentType instanceof EntityType) {
                String name = parentType.getName();
                if (!mainType.getName().equals(name)) {
                    captions.add(name);
                }
            }

            Iterator<Map.Entry<String, IDataEntityProperty>> iterator = props.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, IDataEntityProperty> entry = iterator.next();
                if (entry.getValue() != null) {
                    IDataEntityProperty property = entry.getValue();
                    // DynamicProperty segments contribute their own name; other non-entry
                    // properties contribute the map key; EntryProp segments and null values add
                    // nothing.
                    if (property instanceof DynamicProperty) {
                        String name = property.getName();
                        captions.add(name);
                    } else if (!(property instanceof DynamicProperty) && !(property instanceof EntryProp)) {
                        captions.add(entry.getKey());
                    }
                }
            }
        }

        return StringUtils.join(captions.toArray(), ".");
    }

    private void showSelectFieldForm(final TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        // The tree travels as a JSON string in the "treenodes" custom parameter; the selector form
        // reads it to build its structure tree.
        final String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        //以json形式下发到结构树
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The control key becomes the action id, so the modal's result returns to closedCallBack
        // tagged with the control that opened it.
        CloseCallBack closeCallBack = new CloseCallBack(this, sourceCtrlKey);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * The collection only supplies the row count; each row's values are set to null through the
     * model by index, from 0 to size minus 1, so an empty entry is left as is.
     */
    private void ClearEntry(DynamicObjectCollection objectCollection ,String fieldKey,String tagKey){
        for (int index = 0; index < objectCollection.size(); index++) {
            getModel().setValue(fieldKey, null, index);
            getModel().setValue(tagKey,null,index);
        }
    }

    /**
     * 根据源单设置源单过滤表格的绑定实体
     * @param changed 源单是否变更，变更时清空已有过滤条件
     */
    private void updateRequestFilterCols(boolean changed) {
        // 如果源单已经选择，则赋到filtergrid上
        MainEntityType entityType = getRequireBillMainEntityType();
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("yrpg_filtergridap");
        // With no source bill, the grid loses both its condition and its columns; with one, it is
        // rebound to the entity number and its condition is cleared only when changed is true.
        if (entityType == null) {
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(new ArrayList<>(0));
        } else {
            if (changed) {
                filterGrid.SetValue(new FilterCondition());
            }
            filterGrid.setEntityNumber(entityType.getName());
        }

        // The grid must be refreshed explicitly for these control changes to reach the client.
        this.getView().updateView("yrpg_filtergridap");
    }
    /**
     * 根据目标单设置目标单过滤表格的绑定实体
     * @param changed 目标单是否变更，变更时清空已有过滤条件
     */
    private void updateTarRequestFilterCols(boolean changed) {
        // 如果目标单已经选择，则赋到filtergrid上
        MainEntityType entityType = getTarRequireBillMainEntityType();
        // Same rules as the source grid, applied to the target bill and its grid.
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("yrpg_filtergridaptar");
        if (entityType == null) {
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(new ArrayList<>(0));
        } else {
            if (changed) {
                filterGrid.SetValue(new FilterCondition());
            }
            filterGrid.setEntityNumber(entityType.getName());
        }

        this.getView().updateView("yrpg_filtergridaptar");
    }

    private MainEntityType getRequireBillMainEntityType() {
        IDataModel model = this.getModel();
        DynamicObject requireBill = model.getDataEntity().getDynamicObject("yrpg_sourcebill");
        if (requireBill == null) {
            return null;
        } else {
            // The referenced record's "number" is used as the entity number for the metadata
            // lookup; an unset source bill yields null, which the callers treat as having no bill.
            String metaDataNo = requireBill.getString("number");
            return EntityMetadataCache.getDataEntityType(metaDataNo);
        }
    }

    private MainEntityType getTarRequireBillMainEntityType() {
        IDataModel model = this.getModel();
        DynamicObject requireBill = model.getDataEntity().getDynamicObject("yrpg_targetbill");
        if (requireBill == null) {
            return null;
        } else {
            String metaDataNo = requireBill.getString("number");
            return EntityMetadataCache.getDataEntityType(metaDataNo);
        }
    }

    /**
     * 将已保存的过滤方案赋值到filtergrid
     * @param ctrlName 保存过滤方案的字段
     * @param filterGrid 过滤表格控件
     */
    private void setFilterDetailValues(String ctrlName,String filterGrid) {
        FilterGrid filterGridCtrl = (FilterGrid)this.getView().getControl(filterGrid);
        FilterCondition filterCondition = this.loadFilter(ctrlName);
        // The grid is overwritten only when a saved condition exists; otherwise it keeps the state
        // that beforeBindData gave it.
        if (filterCondition != null) {
            filterGridCtrl.SetValue(filterCondition);
            this.getView().updateView(filterGrid);
        }
    }

    private FilterCondition loadFilter(String ctrlName) {
        String filter = this.getModel().getValue(ctrlName).toString();
        // The field stores a FilterCondition as JSON, and an empty string means no saved
        // condition.
        return yrpg.slm.rb.common.util.StringUtils.isEmpty(filter) ? null : SerializationUtils.fromJsonString(filter, FilterCondition.class);
    }

    /**
     * 保存源单过滤条件
     */
    private void beforeSave() {
        IDataModel model = this.getModel();
        // Serializes the live grid condition; if the grid control cannot be found, null is written
        // into the scheme field.
        String requestFilter = this.getRequestFilterStr();
        model.setValue("yrpg_filterscheme", requestFilter);
    }

    private String getRequestFilterStr() {
        FilterGrid grid = (FilterGrid)this.getControl("yrpg_filtergridap");
        if (grid == null) {
            return null;
        } else {
            FilterCondition condition = grid.getFilterGridState().getFilterCondition();
            return SerializationUtils.toJsonString(condition);
        }
    }

    /**
     * 保存目标单过滤条件
     */
    private void beforeTarSave() {
        IDataModel model = this.getModel();
        String requestFilter = this.getTarRequestFilterStr();
        // Target counterpart of beforeSave, writing the target grid's condition into its own
        // scheme field.
        model.setValue("yrpg_filterschemetar", requestFilter);
    }

    private String getTarRequestFilterStr() {
        FilterGrid grid = (FilterGrid)this.getControl("yrpg_filtergridaptar");
        if (grid == null) {
            return null;
        } else {
            FilterCondition condition = grid.getFilterGridState().getFilterCondition();
            return SerializationUtils.toJsonString(condition);
        }
    }


    /**
     * Shared lookup for any of the three bill reference fields: it returns null when the field is
     * empty and otherwise returns the metadata for the record's number.
     */
    private MainEntityType getsrcEntityType(String entityid){
        DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject(entityid);
        if (sourceBill == null) {
            return null;
        }
        String srcEntityTypeNumber = sourceBill.getString("number");
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
        return srcEntityType;
    }
}
