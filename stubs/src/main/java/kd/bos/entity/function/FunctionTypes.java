// Stand-in for the Kingdee Cosmic class kd.bos.entity.function.FunctionTypes: formulas here use H2's own functions,
// so no function is registered.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {

    private final List<Object> functionGroups = new ArrayList<>();
    private final List<Object> functionTypes = new ArrayList<>();

    public static FunctionTypes getCommonFuncs() {
        return new FunctionTypes();
    }

    public List<Object> getFunctionGroups() {
        return functionGroups;
    }

    public List<Object> getFunctionTypes() {
        return functionTypes;
    }
}
