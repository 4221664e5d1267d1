// Stand-in for the Kingdee Cosmic class kd.bos.form.OpenStyle.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
