// Stand-in for the Kingdee Cosmic enum kd.bos.form.MessageBoxOptions.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
