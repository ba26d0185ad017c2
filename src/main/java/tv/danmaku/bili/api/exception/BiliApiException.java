package tv.danmaku.bili.api.exception;

/**
 * An API call that failed: mCode is the code the server answered with, or 0 when the failure
 * has no server code (empty or malformed response, a wrapped cause).
 */
public class BiliApiException extends Exception {

    private static final long serialVersionUID = -2867358617379531580L;

    public int mCode;

    public BiliApiException() {
        super();
    }

    public BiliApiException(int code) {
        super("api error " + code);
        mCode = code;
    }

    public BiliApiException(int code, String message) {
        super(message);
        mCode = code;
    }

    public BiliApiException(int code, String message, Throwable cause) {
        super(message, cause);
        mCode = code;
    }

    public BiliApiException(String message) {
        super(message);
    }

    public BiliApiException(Throwable cause) {
        super(cause);
    }

    /**
     * A coded answer from the server is final; a failure without a code (transport, broken
     * response) may succeed on another try.
     */
    public boolean canRetry() {
        return mCode == 0;
    }
}
