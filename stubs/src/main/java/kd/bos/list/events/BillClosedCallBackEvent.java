// Stand-in for the host platform: a form opened from a list closed with its close call-back.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;

public class BillClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient CloseCallBack closeCallBack;
    private final transient Object returnData;

    public BillClosedCallBackEvent(Object source, CloseCallBack closeCallBack, Object returnData) {
        super(source);
        this.closeCallBack = closeCallBack;
        this.returnData = returnData;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public Object getReturnData() {
        return returnData;
    }
}
