// Stand-in for the Kingdee Cosmic class kd.bos.form.operate.FormOperate: an operation started on a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
