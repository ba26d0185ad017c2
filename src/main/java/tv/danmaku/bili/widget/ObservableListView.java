/*
 * Turns ListView scroll callbacks into a pixel scroll offset and turns touch events into a gesture
 * with a direction. The constructors install an internal scroll listener on the superclass, and
 * the overriding setOnScrollListener only stores the caller's listener, so both still receive
 * events. Each scroll re-measures the visible rows, caches their heights by position and sums the
 * cached heights above the first visible row to get scrollY; comparing it with the previous value
 * sets the direction. A down event starts a gesture and resets the state; up or cancel reports the
 * last direction and resets it to STOP.
 */
package tv.danmaku.bili.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that reports its scroll position and, when a touch ends, which way the content was
 * scrolled during it (UP: towards later rows, DOWN: back towards the top).
 */
public class ObservableListView extends ListView {

    public enum ScrollState {
        STOP, UP, DOWN
    }

    public interface OnScrollCallbacks {
        void onDownMotionEvent();

        void onUpOrCancelMotionEvent(ScrollState scrollState);

        /**
         * @param scrollY       pixels scrolled from the top of the first row
         * @param firstScroll   true for the first change after a down event
         * @param dragging      true while a finger is on the list
         */
        void onScrollChanged(int scrollY, int firstVisibleItem, boolean firstScroll, boolean dragging);
    }

    private OnScrollCallbacks mCallbacks;
    private OnScrollListener mOriginalScrollListener;
    /**
     * Heights are keyed by adapter position and filled in only as rows become visible; positions
     * not yet seen count as 0 in the sum.
     */
    private final SparseIntArray mChildrenHeights = new SparseIntArray();
    private int mPrevScrollY;
    private int mScrollY;
    /**
     * Keeps its previous value when scrollY does not change, and is reset to STOP on down and
     * after up or cancel.
     */
    private ScrollState mScrollState = ScrollState.STOP;
    private boolean mFirstScroll;
    private boolean mDragging;

    private final OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mOriginalScrollListener != null) {
                mOriginalScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mOriginalScrollListener != null) {
                mOriginalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            onScrollChanged(firstVisibleItem);
        }
    };

    public ObservableListView(Context context) {
        super(context);
        // This has to be the superclass call, because this class's own setOnScrollListener would
        // only store the listener and leave the list without the internal one.
        super.setOnScrollListener(mScrollListener);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(mScrollListener);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(mScrollListener);
    }

    public void setScrollViewCallbacks(OnScrollCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * The listener is kept and called from this view's own scroll listener.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOriginalScrollListener = l;
    }

    private void onScrollChanged(int firstVisibleItem) {
        if (getChildCount() == 0) {
            return;
        }
        // remember the heights of the rows seen so far
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            mChildrenHeights.put(firstVisibleItem + i, child.getHeight());
        }
        // Example: rows 0 and 1 are cached at 100 and 120 px, and the first visible row is 2 with
        // a top of -30, so skipped = 220 and scrollY = 220 - (-30) = 250.
        int skipped = 0;
        for (int i = 0; i < firstVisibleItem; i++) {
            skipped += mChildrenHeights.get(i, 0);
        }
        mScrollY = skipped - getChildAt(0).getTop();
        if (mPrevScrollY < mScrollY) {
            mScrollState = ScrollState.UP;
        } else if (mScrollY < mPrevScrollY) {
            mScrollState = ScrollState.DOWN;
        }
        // Callbacks fire only on a real change, and mFirstScroll is cleared after the first
        // delivery, so only the first report of a gesture carries true.
        if (mPrevScrollY != mScrollY && mCallbacks != null) {
            mCallbacks.onScrollChanged(mScrollY, firstVisibleItem, mFirstScroll, mDragging);
            mFirstScroll = false;
        }
        mPrevScrollY = mScrollY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down is caught here as well because a child that consumes the touch keeps ACTION_DOWN
        // from reaching this view's onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onDown();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (mCallbacks != null) {
                    mCallbacks.onUpOrCancelMotionEvent(mScrollState);
                }
                mScrollState = ScrollState.STOP;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void onDown() {
        // This skips the second call when both onInterceptTouchEvent and onTouchEvent see the same
        // down; mDragging is cleared only by up or cancel in onTouchEvent.
        if (mDragging) {
            return;
        }
        mDragging = true;
        mFirstScroll = true;
        mScrollState = ScrollState.STOP;
        if (mCallbacks != null) {
            mCallbacks.onDownMotionEvent();
        }
    }
}
