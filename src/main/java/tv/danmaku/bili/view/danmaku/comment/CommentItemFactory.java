package tv.danmaku.bili.view.danmaku.comment;

public final class CommentItemFactory {
	/**
	 * Throws NumberFormatException for null or non-numeric text; there is no fallback type.
	 */
	public static CommentItem createComment(String type) throws NumberFormatException{
        int typeid = Integer.valueOf(type);
            return createComment(typeid);
	}
	
	/**
	 * Never returns null. Type 8 and unknown codes give a NullCommentItem that keeps the code.
	 * These IDs must match each item's getCommentType.
	 */
	public static CommentItem createComment(int type) {
	       CommentItem danmaku = null;  
	        switch (type) {  
	        case 1:  
	            danmaku = new FlyToLeftCommentItem();  
	            break;  
	        case 5:  
	            danmaku = new TopCommentItem();  
	            break;  
	        case 4:  
	            danmaku = new BottomCommentItem();  
	            break;  
	        case 6:  
	            danmaku = new FlyToRightCommentItem();  
	            break;  
	        case 7:   
	            danmaku = new AbsoluteCommentItem();  
	            break;  
	        case 8:
	            danmaku = new NullCommentItem(type);  
	            break;
	        default:
	            danmaku = new NullCommentItem(type);  
	            break;
	        }
	        
		return danmaku;
	}
}
