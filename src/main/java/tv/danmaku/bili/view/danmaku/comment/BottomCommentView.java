/*
 * A static comment view marked as the bottom type that asks for the inverse layer; everything else
 * comes from StaticCommentView.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.content.Context;

import tv.danmaku.bili.view.danmaku.DanmakuConfig;

public final class BottomCommentView extends StaticCommentView {
    public static final String TAG = BottomCommentView.class.getName();

	public BottomCommentView(Context context) {
		super(context);
	}
	
	@Override
	public int getCommentType() {
		return DanmakuConfig.COMMENT_TYPE_BOTTOM;
	}
	
	/**
	 * 底部弹幕需要反向图层。
	 */
	@Override
	public boolean needInverseLayer() {
		return true;
	}
}
