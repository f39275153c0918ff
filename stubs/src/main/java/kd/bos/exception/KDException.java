// Stand-in for the host platform: an error whose message is the error code's message formatted
// with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private final transient ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode.getMessage(), args), cause(args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    protected KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    private static String format(String message, Object... args) {
        return message != null && args.length > 0 && message.contains("%") ? String.format(message, args) : message;
    }

    private static Throwable cause(Object... args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
