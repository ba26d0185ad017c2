/*
 * Placeholder item that keeps a given comment type: it is never valid, lasts zero milliseconds,
 * and makes no view.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.view.ViewGroup;

import tv.danmaku.bili.view.danmaku.DanmakuPlayer;

public class NullCommentItem extends CommentItem {
    private int mType;
    
    public NullCommentItem(int type) {
        super();
        mType = type;
    }
    
    @Override
    public boolean isValid() {
        return false;
    }
    
    @Override
    public int getCommentType() {
        return mType;
    }
    
    @Override
    public long getDuration() {
        return 0;
    }
    
    @Override
    public CommentView getView(DanmakuPlayer parent, 
            ViewGroup parentView, int viewPortWidth, int viewPortHeight, CommentView convertView) {
        // Callers must handle a null view for this item.
        return null;
    }
}
