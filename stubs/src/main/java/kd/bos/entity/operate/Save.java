// Stand-in for the host platform: the save operation of an entity form.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.EntityOperate;

public class Save extends EntityOperate {

    public Save(String operateKey, String type, IFormView view, OperateOption option) {
        super(operateKey, type, view, option);
    }
}
