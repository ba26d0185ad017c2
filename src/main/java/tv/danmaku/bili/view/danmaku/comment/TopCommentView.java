package tv.danmaku.bili.view.danmaku.comment;

import android.content.Context;

public final class TopCommentView extends StaticCommentView {

    public static final String TAG = TopCommentView.class.getName();

    public TopCommentView(final Context context) {
        super(context);
    }

    @Override
    public int getCommentType() {
        // Same type code as TopCommentItem, so recycled views match their items.
        return 5;
    }
}
