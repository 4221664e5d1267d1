// Stand-in for the Kingdee Cosmic interface kd.bos.entity.operate.result.IOperationResult.
package kd.bos.entity.operate.result;

public interface IOperationResult {
}
