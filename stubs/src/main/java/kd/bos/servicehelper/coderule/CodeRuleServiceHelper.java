// Stand-in for the Kingdee Cosmic class kd.bos.servicehelper.coderule.CodeRuleServiceHelper: numbers <entity>-0001,
// -0002, … per entity since the platform started.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Db;

public class CodeRuleServiceHelper {

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        return new CodeRuleInfo(entity);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        synchronized (Db.NUMBERS) {
            return String.format("%s-%04d", rule, Db.NUMBERS.merge(rule.toString(), 1, Integer::sum));
        }
    }
}
