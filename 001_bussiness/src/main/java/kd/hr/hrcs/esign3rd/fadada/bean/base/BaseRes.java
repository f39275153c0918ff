package kd.hr.hrcs.esign3rd.fadada.bean.base;

/**
 * The e-sign service's answer: a code ("100000" is success), a message and the call's data.
 */
public class BaseRes<T> {

    public static final String SUCCESS_CODE = "100000";

    private String code;
    private String msg;
    private T data;

    public boolean isSuccess() {
        // The code is compared as text. A missing code fails, and so does an HTTP error status
        // stored as the code.
        return SUCCESS_CODE.equals(code);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
