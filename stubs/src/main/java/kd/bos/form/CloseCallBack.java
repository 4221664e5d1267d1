// Stand-in for the Kingdee Cosmic class kd.bos.form.CloseCallBack: the plug-in and action that a closed form answers.
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }
}
