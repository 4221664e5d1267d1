// Stand-in for the Kingdee Cosmic enum kd.bos.form.ConfirmTypes.
package kd.bos.form;

public enum ConfirmTypes {
    Delete,
    Default
}
