/*
 * Item for comments that fly to the right. getView reuses convertView when one is given, otherwise
 * it creates a FlyToRightCommentView, then binds this item to the view.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.view.ViewGroup;

import tv.danmaku.bili.view.danmaku.DanmakuConfig;
import tv.danmaku.bili.view.danmaku.DanmakuPlayer;

public class FlyToRightCommentItem extends FlyCommentItem {
    public FlyToRightCommentItem() {
        super();
    }
    
    @Override
    public CommentView getView(DanmakuPlayer parent,
            ViewGroup parentView, int viewPortWidth, int viewPortHeight, CommentView convertView) {
        // convertView must be null or a FlyToRightCommentView or the cast throws; both report
        // COMMENT_TYPE_FLY_TO_RIGHT, so views reclaimed by that type fit.
        FlyToRightCommentView itemView = (FlyToRightCommentView) convertView;
        if (itemView == null) {
            itemView = new FlyToRightCommentView(parentView.getContext());
        }
        itemView.inflateComment(parent, viewPortWidth, viewPortHeight, this);
        return itemView;
    }
    
    @Override
    public int getCommentType() {
        return DanmakuConfig.COMMENT_TYPE_FLY_TO_RIGHT;
    }
}
