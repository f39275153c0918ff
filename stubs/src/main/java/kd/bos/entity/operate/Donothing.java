// Stand-in for the host platform: an operation that does nothing itself; plug-ins act on it.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.EntityOperate;

public class Donothing extends EntityOperate {

    public Donothing(String operateKey, String type, IFormView view, OperateOption option) {
        super(operateKey, type, view, option);
    }
}
