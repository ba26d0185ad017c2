/*
 * Item for comments that fly to the left. getView reuses convertView when one is given, otherwise
 * it creates a FlyToLeftCommentView, then binds this item to the view.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.view.ViewGroup;

import tv.danmaku.bili.view.danmaku.DanmakuConfig;
import tv.danmaku.bili.view.danmaku.DanmakuPlayer;

public class FlyToLeftCommentItem extends FlyCommentItem {
    public FlyToLeftCommentItem() {
        super();
    }
    
    @Override
    public CommentView getView(DanmakuPlayer parent,
            ViewGroup parentView, int viewPortWidth, int viewPortHeight, CommentView convertView) {
        // convertView must be null or a FlyToLeftCommentView or the cast throws; the view and item
        // report the same comment type, which lets a recycler keyed by type supply a matching
        // view.
        FlyToLeftCommentView itemView = (FlyToLeftCommentView) convertView;
        if (itemView == null) {
            itemView = new FlyToLeftCommentView(parentView.getContext());
        }
        itemView.inflateComment(parent, viewPortWidth, viewPortHeight, this);
        return itemView;
    }
    
    @Override
    public int getCommentType() {
        return DanmakuConfig.COMMENT_TYPE_FLY_TO_LEFT;
    }
}
