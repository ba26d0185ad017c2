/*
 * Gives every flying item the shared sFlyDuration; getDuration is final, so subclasses cannot
 * change it.
 */
package tv.danmaku.bili.view.danmaku.comment;

import tv.danmaku.bili.view.danmaku.DanmakuConfig;

public abstract class FlyCommentItem extends CommentItem {
    public FlyCommentItem() {
        super();
    }
    
    @Override
    public final long getDuration() {
        return DanmakuConfig.sFlyDuration;
    }
    
}
