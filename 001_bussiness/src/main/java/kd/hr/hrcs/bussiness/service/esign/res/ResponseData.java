/*
 * Immutable answer of a provider call, built only through ok or fail, so success and data go
 * together: ok has a null message and fail has null data.
 */
package kd.hr.hrcs.bussiness.service.esign.res;

/**
 * The answer of an e-sign provider call: success, a message and the call's data.
 */
public class ResponseData {

    private final boolean success;
    private final String msg;
    private final Object data;

    private ResponseData(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    /**
     * Even ok(null) reports success.
     */
    public static ResponseData ok(Object data) {
        return new ResponseData(true, null, data);
    }

    public static ResponseData fail(String msg) {
        return new ResponseData(false, msg, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
