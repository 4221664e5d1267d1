// Stand-in for the Kingdee Cosmic class kd.bos.entity.operate.result.OperationResult: success, or the errors that
// stopped the operation.
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult implements IOperationResult {

    private final List<String> errors;

    public OperationResult(List<String> errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + errors.isEmpty() + ", errors=" + errors + "}";
    }
}
