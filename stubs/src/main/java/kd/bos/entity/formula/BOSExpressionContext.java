// Stand-in for the Kingdee Cosmic class kd.bos.entity.formula.BOSExpressionContext.
package kd.bos.entity.formula;

public class BOSExpressionContext {

    final RowDataModel model;

    public BOSExpressionContext(RowDataModel model) {
        this.model = model;
    }
}
