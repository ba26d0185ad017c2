/*
 * Checked exception for mdata loading failures, which can carry an integer code alongside a
 * message or cause.
 */
package tv.danmaku.bili.api.mdata;

public class BLMDException extends Exception {

    private static final long serialVersionUID = 2734208777468672671L;

    /**
     * Stays -1 when a constructor without a code is used.
     */
    public int mCode = -1;

    public BLMDException() {
        super();
    }

    public BLMDException(int code) {
        super();

        mCode = code;
    }

    public BLMDException(int code, String msg) {
        super(msg);

        mCode = code;
    }

    public BLMDException(int code, String msg, Throwable cause) {
        super(msg, cause);

        mCode = code;
    }

    public BLMDException(String msg) {
        super(msg);
    }

    public BLMDException(Throwable cause) {
        super(cause);
    }
}
