// Stand-in for the Kingdee Cosmic class kd.bos.entity.botp.CRFormula: a formula over the source bill's fields.
package kd.bos.entity.botp;

public class CRFormula {

    private String expression;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }
}
