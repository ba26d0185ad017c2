/*
 * Comment item for top-anchored danmaku: it reuses a recycled TopCommentView or creates a new one,
 * fills it from this item, and reports the top comment type.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.view.ViewGroup;

import tv.danmaku.bili.view.danmaku.DanmakuConfig;
import tv.danmaku.bili.view.danmaku.DanmakuPlayer;

public class TopCommentItem extends StaticCommentItem {

    @Override
    public CommentView getView(final DanmakuPlayer player, final ViewGroup parent, final int pageWidth,
            final int pageHeight, final CommentView recycled) {
        // A recycled view of any other CommentView type fails this cast with ClassCastException;
        // null leads to a new view.
        TopCommentView view = (TopCommentView) recycled;
        if (view == null) {
            view = new TopCommentView(parent.getContext());
        }
        view.inflateComment(player, pageWidth, pageHeight, this);
        return view;
    }

    @Override
    public int getCommentType() {
        return DanmakuConfig.COMMENT_TYPE_TOP;
    }
}
