/*
 * Opens the platform's bos_listf7 list form for the base data entity behind a field, allowing one
 * selection. The choice comes back through the given close callback once the user closes the list.
 */
package yrpg.slm.rb.common.util;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 基础资料取值工具类
 */
public class SelectBasedataValueUtil {

    /**
     * 弹出基础资料单选列表，选择结果回调给closeCallBack
     *
     * @param prop          基础资料字段
     * @param view          当前视图
     * @param closeCallBack 关闭回调
     */
    public static void showF7List(BasedataProp prop, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.getCustomParams().put("billFormId", prop.getBaseEntityId());
        showParameter.getCustomParams().put("isMultiSelect", false);
        showParameter.setCloseCallBack(closeCallBack);
        // Modal, so the user closes the list before working on the calling form again.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }
}
