// Stand-in for the Kingdee Cosmic class kd.bos.entity.function.FunctionManage (H2's functions serve the formulas).
package kd.bos.entity.function;

public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }
}
