/*
 * Keeps finished CommentViews in lists keyed by comment type so that items of the same type can
 * reuse them. recycleView pushes a view onto its type's list and reclaimView pops the most
 * recently recycled one. recycleView never caps a list; lists shrink only when pruneScrapViews is
 * called.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * View 回收器
 */
public final class CommentViewRecycler {
    private static final int MAX_RESERVE_PER_TYPE = 10;

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, ArrayList<CommentView>> mScrapViewsContainer
            = new HashMap<Integer, ArrayList<CommentView>>();

    public final void recycleView(CommentView view) {
        int commentType = view.getCommentType();
        ArrayList<CommentView> scrapViews = mScrapViewsContainer.get(commentType);
        if (scrapViews == null) {
            scrapViews = new ArrayList<CommentView>();
            mScrapViewsContainer.put(commentType, scrapViews);
        }
        scrapViews.add(view);
    }

    public final CommentView reclaimView(int commentType) {
        ArrayList<CommentView> scrapViews = mScrapViewsContainer.get(commentType);
        // Returns null when no view of that type is waiting, and the caller then creates a new
        // one.
        return (scrapViews == null || scrapViews.isEmpty()) ? null
                : scrapViews.remove(scrapViews.size() - 1);
    }

    public final void clear() {
        mScrapViewsContainer.clear();
    }

    public final void pruneScrapViews() {
        pruneScrapViews(MAX_RESERVE_PER_TYPE);
    }

    public final void pruneScrapViews(int maxReservePerType) {
        // A negative limit counts as zero, which empties every list.
        final int maxViewsPerType = Math.max(0, maxReservePerType);
        for (ArrayList<CommentView> scrapArray : mScrapViewsContainer.values()) {
            final int scrapCount = scrapArray.size();
            if (maxViewsPerType == 0) {
                scrapArray.clear();
                continue;
            }
            int size = scrapCount;
            // Removes from the end and keeps the earliest recycled views, e.g. 14 views with a
            // limit of 10 drops the last 4.
            while (size > maxViewsPerType) {
                scrapArray.remove(--size);
            }
        }
    }
}
