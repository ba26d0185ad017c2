/*
 * An IOException raised for danmaku socket failures, built either from a message or around another
 * throwable as its cause.
 */
package tv.danmaku.bili.view.danmaku.socket;

import java.io.IOException;

public class DanmakuIOException extends IOException {

    private static final long serialVersionUID = -6317244995653119791L;

    public DanmakuIOException(final String msg) {
        super(msg);
    }

    public DanmakuIOException(final Throwable cause) {
        super(cause);
    }
}
