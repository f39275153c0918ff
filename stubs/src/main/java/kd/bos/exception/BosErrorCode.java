// Stand-in for the host platform: the platform's error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "%s");
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "系统异常");

    private BosErrorCode() {
    }

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode metaNotFound = new ErrorCode("bos.metaNotFound", "%s");
}
