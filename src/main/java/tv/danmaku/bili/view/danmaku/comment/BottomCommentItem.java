/*
 * Item for bottom comments. getView reuses a passed BottomCommentView or creates one, then fills
 * it from this item.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.view.ViewGroup;

import tv.danmaku.bili.view.danmaku.DanmakuConfig;
import tv.danmaku.bili.view.danmaku.DanmakuPlayer;

public class BottomCommentItem extends StaticCommentItem {

    @Override
    public CommentView getView(DanmakuPlayer parent, ViewGroup parentView, int viewPortWidth, int viewPortHeight, CommentView convertView) {
    	// convertView must be null or a BottomCommentView; any other view type throws
    	// ClassCastException.
    	BottomCommentView view = (BottomCommentView) convertView;  
        if (view == null) {  
            view = new BottomCommentView(parentView.getContext());  
        }  
        
        view.inflateComment(parent, viewPortWidth, viewPortHeight, this);  
        return view;
	}

	@Override
	public int getCommentType() {
		return DanmakuConfig.COMMENT_TYPE_BOTTOM;
	}
}
