// Stand-in for the host's HR base layer: the answer of one of its service APIs, a success with
// data or a failure with a code and a message.
package kd.hr.hbp.common.api;

public class HrApiResponse<T> {

    private final boolean success;
    private final String code;
    private final String message;
    private final T data;

    private HrApiResponse(boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> HrApiResponse<T> success(T data) {
        return new HrApiResponse<>(true, EnumResponseCode.SUCCESS.getCode(), null, data);
    }

    public static <T> HrApiResponse<T> fail(String code, String message) {
        return new HrApiResponse<>(false, code, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
