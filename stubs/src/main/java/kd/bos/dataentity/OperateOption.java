// Stand-in for the Kingdee Cosmic class kd.bos.dataentity.OperateOption.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
