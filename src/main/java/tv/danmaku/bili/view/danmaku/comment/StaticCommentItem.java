package tv.danmaku.bili.view.danmaku.comment;

public abstract class StaticCommentItem extends CommentItem {
    public StaticCommentItem() {
        super();
    }
    
    @Override
    public final long getDuration() {
        // Fixed at 4000 ms. The method is final, so static subclasses cannot change it.
        return 4000L;
    }
    
}
