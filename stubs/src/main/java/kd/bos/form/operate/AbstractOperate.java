// Stand-in for the host platform: the base of the operations a form runs (entity operations
// among them); plug-ins read the operation's key from it.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class AbstractOperate extends FormOperate {

    public AbstractOperate(String operateKey, String type, IFormView view, OperateOption option) {
        super(operateKey, type, view, option);
    }
}
