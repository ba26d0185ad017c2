/*
 * Checked exception for danmaku load failures, built from either a cause or a detail message.
 */
package tv.danmaku.bili.view.danmaku;

public class DanmakuLoadException extends Exception {
    private static final long serialVersionUID = 3776799643468146601L;

    public DanmakuLoadException(Throwable e) {
        super(e);
    }

    public DanmakuLoadException(String detailMessage) {
        super(detailMessage);
    }
}
