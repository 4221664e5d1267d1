// Stand-in for the Kingdee Cosmic class kd.bos.coderule.api.CodeRuleInfo: the code rule of one entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final String entity;

    public CodeRuleInfo(String entity) {
        this.entity = entity;
    }

    @Override
    public String toString() {
        return entity;
    }
}
