// Stand-in for the Kingdee Cosmic class kd.bos.formula.platform.engine.FormulaEngine: variables (a DynamicObject's
// fields as name.field) put in as SQL literals, the formula evaluated by H2.
package kd.bos.formula.platform.engine;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import standin.Db;

public class FormulaEngine {

    public static Object runFormula(String formula, Map<String, Object> variables) throws RunFormulaException {
        try {
            return Db.evaluate(formula, path -> {
                String name = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
                Object value = variables.get(name);
                return value instanceof DynamicObject && path.contains(".") ? Db.read((DynamicObject) value, path.substring(name.length() + 1)) : value;
            });
        } catch (KDException e) {
            throw new RunFormulaException(e.getMessage());
        }
    }
}
