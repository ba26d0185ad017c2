/*
 * Login failure with a message and cause, handed to BiliApiException with code -1.
 */
package tv.danmaku.bili.api.exception;

public class BiliLoginException extends BiliApiException {

    private static final long serialVersionUID = 1788860179021784203L;

    public BiliLoginException(String msg, Throwable cause) {
        super(-1, msg, cause);
    }
}
