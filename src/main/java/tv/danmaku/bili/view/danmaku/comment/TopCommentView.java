/*
 * A static comment view that reports the top comment type; its layout and animation come from
 * StaticCommentView.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.content.Context;

import tv.danmaku.bili.view.danmaku.DanmakuConfig;

public final class TopCommentView extends StaticCommentView {

    public static final String TAG = TopCommentView.class.getName();

    public TopCommentView(final Context context) {
        super(context);
    }

    @Override
    public int getCommentType() {
        return DanmakuConfig.COMMENT_TYPE_TOP;
    }
}
