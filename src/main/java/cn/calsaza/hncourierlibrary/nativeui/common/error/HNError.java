package cn.calsaza.hncourierlibrary.nativeui.common.error;

/**
 * A failed server call: the server's state (or the HTTP code) and its message.
 */
public class HNError {

    private final int code;
    private final String message;

    public HNError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "HNError{code=" + code + ", message=" + message + "}";
    }
}
