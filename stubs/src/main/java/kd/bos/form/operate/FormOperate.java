// Stand-in for the host platform: an operation of a form, given to the plug-ins as the source
// of the operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate {

    private final String operateKey;
    private final String type;
    private final IFormView view;
    private final OperateOption option;

    public FormOperate(String operateKey, String type, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }
}
