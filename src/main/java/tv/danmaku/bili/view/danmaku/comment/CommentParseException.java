/*
 * A checked exception for a comment body that cannot be parsed, carrying either a message or the
 * underlying cause.
 */
package tv.danmaku.bili.view.danmaku.comment;

public class CommentParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommentParseException(String detailMessage) {
        super(detailMessage);
    }

    public CommentParseException(Throwable throwable) {
        super(throwable);
    }
}
