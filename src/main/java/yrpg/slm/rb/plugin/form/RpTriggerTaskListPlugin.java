/*
 * Guards the selected-row data source and data preparation operations of the trigger task list.
 * For each selected task, it looks for rows already in the operation's target entities by org and
 * period. If any exist, it halts the run and asks whether to clear them. On Yes, the callback
 * deletes target rows for every org=period=entity key carried in the confirm's JSON payload. It
 * also registers the data preparation item keys against their status field for the shared trigger
 * task flow.
 */
package yrpg.slm.rb.plugin.form;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import yrpg.slm.rb.common.TriggerTaskHelper;

/**
 * 触发任务主表 列表插件
 *
 */
public class RpTriggerTaskListPlugin extends TriggerTaskListPlugin {

    //期间
    private static final String FIELD_YRPG_PERIOD  ="yrpg_period";
    //组织
    private static final String FIELD_ORG = "org";
    //勾选计算数据key
    private static final String SELECT_CAL_DATA_KEY  = "yrpg_sel_data";
    /**
     * Item key for the selected-row data preparation pull. Its all-rows counterpart is only
     * registered in setBusinessItemKey and passes businessValidate unchecked.
     */
    private static final String SELECT_CAL_DATA_PE_KEY  = "yrpg_sel_datapre";
    //触发任务实体
    private static final String BR_TRIGGER_BASE_PC_ID = "yrpg_rb_triggerbase_pc";

    /**
     * Target entities scanned for each operation. Each list holds one id, but runSelectCal loops
     * over the list, so more can be added here.
     */
    private static final List<String> DATA_DOCUMENT_ID_LIST = new ArrayList<>();
    private static final List<String> DATA_PE_DOCUMENT_ID_LIST = new ArrayList<>();
    static {
        DATA_DOCUMENT_ID_LIST.add("yrpg_rp_date_src");
        DATA_PE_DOCUMENT_ID_LIST.add("yrpg_rp_res_pro_reach");
    }

    /**
     * Ties the confirm raised in runSelectCal to the deletion branch of confirmCallBack.
     */
    private static final String CALLBACK_IS_DELETE_DATA_CAL = "isDeleteDataCall";// 回调函数标识
    @Override
    public void setBusinessItemKey(){

        // itemKeyToStatusFieldMap is static on TriggerTaskHelper, so these entries apply to every
        // user of that map. Both keys update the yrpg_datapreparation status field.
        TriggerTaskHelper.itemKeyToStatusFieldMap.put("yrpg_all_datapre", "yrpg_datapreparation");
        TriggerTaskHelper.itemKeyToStatusFieldMap.put("yrpg_sel_datapre", "yrpg_datapreparation");
    }

    @Override
    public Boolean businessValidate(Map<String, Object> customMap) {
        String itemKey = customMap.get("itemKey").toString();
        DynamicObject[] dynamicObjects = (DynamicObject[]) customMap.get("billDynamicObjects");
        // Each key checks its own entity list; the title only labels the confirm.
        if(SELECT_CAL_DATA_KEY.equals(itemKey)){
            return runSelectCal(dynamicObjects,DATA_DOCUMENT_ID_LIST,"获取数据源");
        } else if (SELECT_CAL_DATA_PE_KEY.equals(itemKey)) {
            return runSelectCal(dynamicObjects,DATA_PE_DOCUMENT_ID_LIST,"数据准备");
        }

        return true;
    }

    /**
     * Returns true when no selected task has rows in any listed entity, or when nothing is
     * selected. Otherwise it shows the confirm and returns false, and the callback then deletes
     * rows without rerunning the operation.
     */
    private Boolean runSelectCal(DynamicObject[] dynamicObjects,List<String> entitys,String title) {
        List<String> list = new ArrayList<>();
        List<String> triggerBaseList = new ArrayList<>();
        StringBuilder orgNameAndPeriod= new StringBuilder();
        for (DynamicObject triggerBaseDynamicObject : dynamicObjects) {
            DynamicObject period = triggerBaseDynamicObject.getDynamicObject("yrpg_period");
            DynamicObject org = triggerBaseDynamicObject.getDynamicObject(FIELD_ORG);
            Long orgId = org.getLong("id");
            Long periodId = period.getLong("id");
            for(String entity : entitys){
                // Every selected org=period=entity key goes into the payload whether or not it has
                // data, while list records only the keys with rows. For example, orgs 10 and 11 in
                // period 5 give "10=5=yrpg_rp_date_src" and "11=5=yrpg_rp_date_src", and both are
                // deleted on Yes even if only org 10 had rows.
                triggerBaseList.add(orgId+"="+periodId+"="+entity);
                // The target entity must expose org and yrpg_period fields for this filter.
                QFilter filter = new QFilter(FIELD_ORG,"=",orgId).and(new QFilter("yrpg_period","=",periodId));
                DynamicObjectCollection ids = QueryServiceHelper.query(entity, "id",new QFilter[]{filter});
                if(ids!=null && ids.size()>0){
                    list.add(orgId+"="+periodId+"="+entity);
                    // Adds an org name_period name pair followed by a comma, and these pairs are
                    // listed in the confirm message.
                    orgNameAndPeriod.append(org.getString("name"))
                            .append("_")
                            .append(period.getString("name"))
                            .append(",");
                }
            }
        }
        // Any single key with data is enough to stop the whole selection.
        if(list.size()>0){
            Gson gson = new Gson();

            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACK_IS_DELETE_DATA_CAL, this);

            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), "取消");
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确定");
            getView().showConfirm(title
                    ,"选中的"+orgNameAndPeriod+"已经生成过数据，是否清除？",
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default,
                    confirmCallBacks,
                    btnNameMaps,
                    gson.toJson(triggerBaseList));
            return false;
        }
        return true;
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if (CALLBACK_IS_DELETE_DATA_CAL.equals(callBackId) && MessageBoxResult.Yes.getValue() == messageBoxClosedEvent.getResult().getValue()) {
            String customValue = messageBoxClosedEvent.getCustomVaule();
            Gson gson = new Gson();
            // The payload is a JSON array of strings, so Gson yields String elements here.
            ArrayList<String> arrayList = gson.fromJson(customValue, ArrayList.class);
            // 按 组织=期间=实体 逐条删除，避免不同组织与期间交叉删除
            for(String string : arrayList){
                // Positions are 0 for the org id, 1 for the period id and 2 for the entity id. An
                // entity id containing "=" would shift these.
                String[] orgIdAndPeriodIdStrings = string.split("=");
                DeleteServiceHelper.delete(orgIdAndPeriodIdStrings[2],new QFilter[]{
                        new QFilter("org","=",Long.parseLong(orgIdAndPeriodIdStrings[0])),
                        new QFilter("yrpg_period","=",Long.parseLong(orgIdAndPeriodIdStrings[1]))});
            }
        }
        // Runs for every callback, so the parent's own confirms still work.
        super.confirmCallBack(messageBoxClosedEvent);
    }
}
