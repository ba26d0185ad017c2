/*
 * Maps a comment type code, given as text or as an int, to a new item of the matching class.
 * Script and unknown codes get a NullCommentItem that keeps the code.
 */
package tv.danmaku.bili.view.danmaku.comment;

import tv.danmaku.bili.view.danmaku.DanmakuConfig;

public final class CommentItemFactory {
	public static CommentItem createComment(String type) throws NumberFormatException{
        // The text must be a plain integer. Spaces, an empty string or null all throw
        // NumberFormatException.
        int typeid = Integer.valueOf(type);
            return createComment(typeid);
	}
	
	public static CommentItem createComment(int type) {
	       // Every branch assigns an item, so the method never returns null.
	       CommentItem danmaku = null;  
	        switch (type) {  
	        case DanmakuConfig.COMMENT_TYPE_FLY_TO_LEFT:  
	            danmaku = new FlyToLeftCommentItem();  
	            break;  
	        case DanmakuConfig.COMMENT_TYPE_TOP:  
	            danmaku = new TopCommentItem();  
	            break;  
	        case DanmakuConfig.COMMENT_TYPE_BOTTOM:  
	            danmaku = new BottomCommentItem();  
	            break;  
	        case DanmakuConfig.COMMENT_TYPE_FLY_TO_RIGHT:  
	            danmaku = new FlyToRightCommentItem();  
	            break;  
	        case DanmakuConfig.COMMENT_TYPE_ABSOLUTE:   
	            danmaku = new AbsoluteCommentItem();  
	            break;  
	        case DanmakuConfig.COMMENT_TYPE_SCRIPT:
	            danmaku = new NullCommentItem(type);  
	            break;
	        default:
	            danmaku = new NullCommentItem(type);  
	            break;
	        }
	        
		return danmaku;
	}
}
