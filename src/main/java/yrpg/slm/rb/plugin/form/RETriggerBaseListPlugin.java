/*
 * Checks the two retail flow data-pull operations of the trigger task list before the inherited
 * flow runs them. For the full pull, any retail flow list rows already in the period raise a
 * confirmation. On Yes, the callback truncates that period through a remote service and then
 * resumes the pull itself through allOpAfterValidate. For the selected pull, rows for the first
 * selected bill's org and period block the run and add a message to the shared error builder. The
 * fields carry the caller's context from businessValidate over to the callback.
 */
package yrpg.slm.rb.plugin.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 零售流向综合清单列表插件
 */
public class RETriggerBaseListPlugin extends TriggerTaskListPlugin {
    private static final String SELECT_DATAPULL_OP_KEY = "yrpg_sel_data";// 查询OP标识
    private static final String ALL_DATAPULL_OP_KEY = "yrpg_all_data";// 查询OP标识
    private static final String CALLBACK_IS_DELETE_DATA_CAL = "isDeleteDataCall";// 回调函数标识
    private static final String BUSINESSLIST_RETAIL_ENTITY = "yrpg_re_rebusinesslist";// 零售流向清单实体
    /**
     * Shared state filled by customValueGet from the caller's map and reused when the confirm
     * callback rebuilds that map. The defaults are empty placeholders until businessValidate has
     * run for either pull key.
     */
    Set<String> lockKeySet = new HashSet<>();
    List<DynamicObject> mainTaskSaveList = new ArrayList<>();
    DynamicObject[] billDynamicObjects = new DynamicObject[0];
    StringBuilder errorBuilder = new StringBuilder();

    @Override
    public Boolean businessValidate(Map<String, Object> customMap) {
        String entity = ((IListView) getView()).getBillFormId();
        String itemKey = customMap.get("itemKey").toString();

        if (StringUtils.equals(itemKey, ALL_DATAPULL_OP_KEY)) {
            // This has to run before billDynamicObjects is indexed, because until here it still
            // holds the empty default array.
            this.customValueGet(customMap);
            // 校验零售流向清单数据是否存在
            Long periodId = billDynamicObjects[0].getDynamicObject("yrpg_period").getLong("id");
            return allOpToTruncate(entity, itemKey, periodId);
        } else if (StringUtils.equals(itemKey, SELECT_DATAPULL_OP_KEY)) {
            this.customValueGet(customMap);
            // 校验零售流向清单数据是否存在
            String billNo = billDynamicObjects[0].getString("billno");
            DynamicObject period = billDynamicObjects[0].getDynamicObject("yrpg_period");
            DynamicObject org = billDynamicObjects[0].getDynamicObject("org");
            // Unlike the full pull, this check narrows to the first bill's org (matched on
            // createorg) and period, and it never offers deletion. The user is told to remove the
            // rows by hand.
            QFilter orgQf = new QFilter("createorg", "=", org.getLong("id"));
            QFilter periodQf = new QFilter("yrpg_period", "=", period.getLong("id"));
            Boolean existData = selOpToJudge(BUSINESSLIST_RETAIL_ENTITY, new QFilter[]{orgQf, periodQf});
            if (existData) {
                errorBuilder.append(billNo + ":存在数据，请手动删除" + "\n");
                return false;
            }
            return true;
        }
        // Any other item key passes unchecked.
        return true;
    }

    /**
     * 校验全量拉取操作是否允许执行
     */
    private Boolean allOpToTruncate(String entity, String itemKey, Long periodId) {

        QFilter filterPeriodId = new QFilter("yrpg_period", "=", periodId);
        // 判定当前期间是否存在数据，有数据先弹出确认，由回调函数清除后重新拉取;
        boolean isExists = QueryServiceHelper.exists(BUSINESSLIST_RETAIL_ENTITY, new QFilter[]{filterPeriodId});
        // Returns false whenever the period has data, which stops the current run. The work
        // resumes only from confirmCallBack, and only if the user picks Yes.
        if (isExists) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CALLBACK_IS_DELETE_DATA_CAL, this);

            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), "取消");
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), "删除当前期间流向业务清单并重新拉取");

            // Packed as comma-separated text that confirmCallBack splits back by position. For
            // example, entity X, item yrpg_all_data and period 1001 give "X,yrpg_all_data,1001".
            String customValue = entity + "," + itemKey + "," + periodId.toString();
            getView().showConfirm("流向数据拉取确认",
                    "当前期间已经拉取过零售流向业务清单数据，是否清除当期数据并重新拉取？",
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                    confirmCallBackListener, btnNameMaps, customValue);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 校验勾选拉取操作是否允许执行
     */
    private Boolean selOpToJudge(String entity, QFilter[] qfs) {
        return QueryServiceHelper.exists(entity, qfs);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Only the Yes button of this class's delete confirm acts here. Cancel or any other
        // callback id falls straight through to the parent handler.
        if (CALLBACK_IS_DELETE_DATA_CAL.equals(callBackId) && MessageBoxResult.Yes.getValue() == messageBoxClosedEvent.getResult().getValue()) {
            String[] customValue = messageBoxClosedEvent.getCustomVaule().split(",");

            String entity = customValue[0];
            String itemKey = customValue[1];
            Long periodId = Long.valueOf(customValue[2]);

            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("yrpg_period", periodId.toString());

            // The remote truncate is scoped by the period map alone, not by org, which matches the
            // org-wide existence check that raised the confirm.
            String result = (String) DispatchServiceHelper.invokeService("yrpg.slm.rb", "yrpg_rb", "TruncateTableService", "truncateTable", new Object[]{BUSINESSLIST_RETAIL_ENTITY, queryParams});
            JSONObject resultJson = JSONObject.parseObject(result);
            // 判定删除数据是否成功
            if (StringUtils.equals(resultJson.getString("execResult"), "0")) {
                getView().showErrorNotification("删除数据失败:" + resultJson.getString("message"));
            } else {
                // Rebuilds the map the parent flow expects from the fields captured in
                // businessValidate, because the callback receives only the packed string.
                Map<String, Object> customMap = new HashMap<>();
                customMap.put("itemKey", itemKey);
                customMap.put("billDynamicObjects", billDynamicObjects);
                customMap.put("lockKeySet", lockKeySet);
                customMap.put("mainTaskSaveList", mainTaskSaveList);
                customMap.put("errorBuilder", errorBuilder);

                // 拼接事件编号
                String eventNumber = EVENT_NUMBER_PREFIX + entity + '_' + itemKey;
                customMap.put("eventNumber", eventNumber);
                customMap.put("entity", entity);

                this.allOpAfterValidate(customMap);
            }
        }
        // Always delegated, so the parent still handles its own callbacks.
        super.confirmCallBack(messageBoxClosedEvent);

    }

    /**
     * 自定义取值
     */
    private void customValueGet(Map<String, Object> customMap) {
        // Assigns the caller's own objects, so appends to errorBuilder and additions to lockKeySet
        // and mainTaskSaveList are seen by the caller. The DynamicObject[] and StringBuilder casts
        // throw ClassCastException on other types.
        billDynamicObjects = (DynamicObject[]) customMap.get("billDynamicObjects");
        lockKeySet = (Set<String>) customMap.get("lockKeySet");
        errorBuilder = (StringBuilder) customMap.get("errorBuilder");
        mainTaskSaveList = (List<DynamicObject>) customMap.get("mainTaskSaveList");
    }
}
