/*
 * Checked exception raised when a Resolver cannot produce a play index or segment; PlayIndex's
 * retry helpers catch it on early attempts.
 */
package tv.danmaku.media.resource;

public class ResolveException extends Exception {
    private static final long serialVersionUID = -4032549134925259473L;

    public ResolveException() {
        super();
    }

    public ResolveException(String detailMessage) {
        super(detailMessage);
    }

    public ResolveException(Throwable throwable) {
        super(throwable);
    }
}
