// Stand-in for the Kingdee Cosmic class kd.bos.formula.platform.engine.RunFormulaException.
package kd.bos.formula.platform.engine;

public class RunFormulaException extends Exception {

    public RunFormulaException(String message) {
        super(message);
    }
}
