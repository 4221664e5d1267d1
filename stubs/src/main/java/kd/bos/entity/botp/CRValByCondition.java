// Stand-in for the Kingdee Cosmic class kd.bos.entity.botp.CRValByCondition: one condition and the formula it selects.
package kd.bos.entity.botp;

public class CRValByCondition {

    private CRCondition condition;
    private CRFormula formula;
    private boolean ifconstant;

    public CRCondition getCondition() {
        return condition;
    }

    public CRFormula getFormula() {
        return formula;
    }

    public boolean getIfconstant() {
        return ifconstant;
    }
}
