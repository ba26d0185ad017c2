/*
 * Speed comes from the time between changes of the first visible position. A fling reports
 * prepare-to-stop once its speed drops below the threshold, and idle reports stop; both report the
 * last visible range seen.
 */
package tv.danmaku.bili.fragments.promo2.baseadatper;

import android.widget.AbsListView;

/**
 * Measures how fast a list scrolls, in items per second, and tells its callback when a fling is
 * about to stop or has stopped, with the range of positions then on screen.
 */
public class SpeedScrollListener implements AbsListView.OnScrollListener {

    public static interface Callback {
        /** startPosition inclusive, endPosition exclusive */
        public void onScrollingStop(int startPosition, int endPosition);

        /** startPosition inclusive, endPosition exclusive */
        public void onScrollingPrepareToStop(int startPosition, int endPosition);
    }

    /** below this speed a fling is treated as about to stop */
    private static final double PREPARE_TO_STOP_SPEED = 4.0;

    private int mPreviousFirstVisibleItem = 0;
    private long mPreviousEventTime = 0;
    private double mSpeed = 0;

    private int mFirstPosition = 0;
    private int mVisibleCount = 0;
    private boolean mFlingScrolling;

    private Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstPosition = firstVisibleItem;
        mVisibleCount = visibleItemCount;
        if (mPreviousFirstVisibleItem != firstVisibleItem) {
            long currTime = System.currentTimeMillis();
            // The floor of 1 ms avoids dividing by zero and caps speed at 1000 items per second.
            long timeToScrollOneElement = Math.max(currTime - mPreviousEventTime, 1);
            // Example: 250 ms per item gives 4.0, which is not below the threshold; 300 ms gives
            // about 3.33, which fires prepare-to-stop during a fling.
            mSpeed = 1000.0 / timeToScrollOneElement;
            mPreviousFirstVisibleItem = firstVisibleItem;
            mPreviousEventTime = currTime;

            if (mFlingScrolling && mSpeed < PREPARE_TO_STOP_SPEED) {
                // Clearing the flag makes prepare-to-stop fire at most once per fling.
                mFlingScrolling = false;
                if (mCallback != null) {
                    mCallback.onScrollingPrepareToStop(mFirstPosition, mFirstPosition + mVisibleCount);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_FLING:
                mFlingScrolling = true;
                // Restarting the clock here measures the fling's first item from the fling's
                // start, not from an older change.
                mPreviousEventTime = System.currentTimeMillis();
                break;
            case SCROLL_STATE_IDLE:
                mFlingScrolling = false;
                // Otherwise speed would keep its last value, because it is only recomputed when
                // the first visible position changes.
                mSpeed = 0;
                if (mCallback != null) {
                    mCallback.onScrollingStop(mFirstPosition, mFirstPosition + mVisibleCount);
                }
                break;
            default:
                // A touch scroll is no fling, so it never triggers prepare-to-stop.
                mFlingScrolling = false;
                break;
        }
    }

    public double getSpeed() {
        return mSpeed;
    }

    public int getFirstPosition() {
        return mFirstPosition;
    }

    public boolean isFlingScrolling() {
        return mFlingScrolling;
    }
}
