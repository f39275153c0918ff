// Stand-in for the host platform: an operation on the entity of a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class EntityOperate extends AbstractOperate {

    public EntityOperate(String operateKey, String type, IFormView view, OperateOption option) {
        super(operateKey, type, view, option);
    }

    public String getEntityId() {
        return getView().getEntityId();
    }
}
