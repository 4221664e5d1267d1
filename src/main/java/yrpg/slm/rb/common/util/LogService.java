/*
 * Keeps one subtask record per batch of a main task. addCalculLog saves the record as running, and
 * the caller later passes the same object to addTrueLog or addErrorLog, which set the end state
 * and save it again. Records are found by the main task number stored in yrpg_maintaskid.
 */
package yrpg.slm.rb.common.util;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.slm.rb.common.CommonConstant;

/**
 * 子任务日志服务：每个批次一条子任务记录
 */
public class LogService {

    // 子任务状态：执行中、成功、失败
    private static final String TYPE_RUNNING = "0";
    private static final String TYPE_SUCCESS = "1";
    private static final String TYPE_ERROR = "2";
    /**
     * Longest message stored; longer text is cut.
     */
    private static final int MESSAGE_LENGTH = 2000;

    /**
     * 新增子任务日志（执行中）
     *
     * @param mainTaskNum  主任务编号
     * @param subtaskId    子任务ID
     * @param targetEntity 反写单据
     * @param start        开始时间
     * @param billIds      本批次单据id
     * @return 子任务记录
     */
    public DynamicObject addCalculLog(String mainTaskNum, String subtaskId, String targetEntity, Date start, List<Long> billIds) {
        DynamicObject subtask = BusinessDataServiceHelper.newDynamicObject(CommonConstant.ENTITY_YRPG_RB_SUBTASK);
        subtask.set("yrpg_maintaskid", mainTaskNum);
        subtask.set("yrpg_subtaskid", subtaskId);
        subtask.set("yrpg_type", TYPE_RUNNING);
        subtask.set("yrpg_targetentity", targetEntity);
        // A null id list records zero rows.
        subtask.set("yrpg_billqty", billIds == null ? 0 : billIds.size());
        subtask.set("yrpg_starttime", start);
        // Saved at once, so a running batch is visible before it ends.
        SaveServiceHelper.save(new DynamicObject[]{subtask});
        return subtask;
    }

    /**
     * 记录子任务成功
     */
    public void addTrueLog(DynamicObject subtask, Date end, long elapsedMs, String message) {
        finish(subtask, TYPE_SUCCESS, end, elapsedMs, message);
    }

    /**
     * 记录子任务失败
     */
    public void addErrorLog(DynamicObject subtask, Date end, long elapsedMs, String message) {
        finish(subtask, TYPE_ERROR, end, elapsedMs, message);
    }

    /**
     * A null message is stored as empty; a 2500-character message keeps only its first 2000
     * characters.
     */
    private void finish(DynamicObject subtask, String type, Date end, long elapsedMs, String message) {
        String text = message == null ? "" : message;
        subtask.set("yrpg_type", type);
        subtask.set("yrpg_endtime", end);
        subtask.set("yrpg_elapsed", elapsedMs);
        subtask.set("yrpg_message", text.length() > MESSAGE_LENGTH ? text.substring(0, MESSAGE_LENGTH) : text);
        SaveServiceHelper.save(new DynamicObject[]{subtask});
    }
}
