// Stand-in for the Kingdee Cosmic class kd.bos.entity.formula.CalcExprParser: the expression with the row's field
// values put in as SQL literals, evaluated by H2.
package kd.bos.entity.formula;

import kd.bos.entity.function.FunctionManage;
import standin.Db;

public class CalcExprParser {

    public static Object getExpressionValue(String expression, BOSExpressionContext context, FunctionManage functions) {
        return Db.evaluate(expression, path -> Db.read(context.model.row, path));
    }
}
