// Stand-in for the Kingdee Cosmic class kd.bos.form.ConfirmCallBackListener: the plug-in that a confirm answers.
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }
}
