// Stand-in for the Kingdee Cosmic interface kd.bos.form.IFormView.
package kd.bos.form;

import java.util.Map;

import kd.bos.form.control.Control;

public interface IFormView {

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, Map<Integer, String> buttons, String customValue);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    Control getControl(String key);

    void updateView(String key);
}
