/*
 * Gives every static item the fixed DEFAULT_STATIC_DURATION_MILLIS; getDuration is final, so
 * subclasses keep that value.
 */
package tv.danmaku.bili.view.danmaku.comment;

import tv.danmaku.bili.view.danmaku.DanmakuConfig;

public abstract class StaticCommentItem extends CommentItem {
    public StaticCommentItem() {
        super();
    }
    
    @Override
    public final long getDuration() {
        return DanmakuConfig.DEFAULT_STATIC_DURATION_MILLIS;
    }
    
}
