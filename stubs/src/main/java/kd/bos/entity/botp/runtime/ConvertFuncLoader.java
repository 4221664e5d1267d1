// Stand-in for the Kingdee Cosmic class kd.bos.entity.botp.runtime.ConvertFuncLoader (no cloud functions here).
package kd.bos.entity.botp.runtime;

import kd.bos.entity.function.FunctionTypes;

public class ConvertFuncLoader {

    public static FunctionTypes loadBizCloudFuncTypes() {
        return new FunctionTypes();
    }
}
