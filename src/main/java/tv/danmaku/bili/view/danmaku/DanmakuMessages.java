/*
 * Defines the integer message code 10001 named COMMENT_FINISHED.
 */
package tv.danmaku.bili.view.danmaku;

public class DanmakuMessages {
    public static final int COMMENT_FINISHED = 10001;
}
