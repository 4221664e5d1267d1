// Stand-in for the Kingdee Cosmic enum kd.bos.form.ShowType.
package kd.bos.form;

public enum ShowType {
    Modal
}
