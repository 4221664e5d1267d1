// Stand-in for the Kingdee Cosmic class kd.bos.form.control.Control.
package kd.bos.form.control;

public class Control {

    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
