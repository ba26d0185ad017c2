/*
 * Stand-in for the pull-to-refresh library's base view (com.handmark.pulltorefresh.library.
 * PullToRefreshBase), which no registry serves. A small working widget: a vertical layout with a
 * loading indicator above and below the refreshable view. Dragging down while the view is at its
 * start (or up while at its end), as the mode allows, shows the indicator with the pull label;
 * released far enough it turns to the refreshing label and the OnRefreshListener is called with
 * getCurrentMode() telling which end was pulled. onRefreshComplete hides it again. setRefreshing
 * only shows the start indicator; it doesn't call the listener. Labels and sizes are set in code.
 */
package com.handmark.pulltorefresh.library;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The library's Mode also has MANUAL_REFRESH_ONLY, which this stub leaves out.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private static final float FRICTION = 2.0f;

    private final T mRefreshableView;
    private final LoadingLayout mStartLayout;
    private final LoadingLayout mEndLayout;
    private final int mTouchSlop;
    private final int mRefreshDistance;

    private Mode mMode = Mode.PULL_FROM_START;
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing;

    private boolean mBeingDragged;
    private float mInitialY;
    private int mPullDistance;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    /**
     * Layout attributes go only to LinearLayout and createRefreshableView. The library's ptr
     * attributes, such as the mode, are not read, so the mode stays PULL_FROM_START until setMode
     * is called.
     */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshDistance = dp(56);

        mStartLayout = new LoadingLayout(context);
        mEndLayout = new LoadingLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);

        addView(mStartLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(mEndLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view shows its first content at its top edge. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the refreshable view shows its last content at its bottom edge. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final Mode getCurrentMode() {
        return mCurrentMode;
    }

    /**
     * Only the single-method OnRefreshListener is accepted. The library also takes an
     * OnRefreshListener2, with separate callbacks for a pull from the start and a pull from the
     * end.
     */
    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * doScroll is ignored: the start indicator jumps to full height at once. The library instead
     * scrolls the indicator into view when doScroll is true.
     */
    public final void setRefreshing(boolean doScroll) {
        mCurrentMode = Mode.PULL_FROM_START;
        mRefreshing = true;
        mStartLayout.showRefreshing();
        setIndicatorHeight(mStartLayout, mRefreshDistance);
    }

    /**
     * Both indicators drop to zero height at once, whereas the library scrolls the indicator back
     * out of view.
     */
    public final void onRefreshComplete() {
        mRefreshing = false;
        mBeingDragged = false;
        mPullDistance = 0;
        mStartLayout.showPull();
        mEndLayout.showPull();
        setIndicatorHeight(mStartLayout, 0);
        setIndicatorHeight(mEndLayout, 0);
    }

    public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        final List<LoadingLayout> layouts = new ArrayList<LoadingLayout>(2);
        if (includeStart)
            layouts.add(mStartLayout);
        if (includeEnd)
            layouts.add(mEndLayout);
        // The proxy sets only the pull label. The library's ILoadingLayout also sets the release
        // and refreshing labels, which stay fixed in this stub.
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence pullLabel) {
                for (LoadingLayout layout : layouts)
                    layout.setPullLabel(pullLabel);
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing)
            return false;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mInitialY = event.getY();
            mBeingDragged = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = event.getY() - mInitialY;
            if (dy > mTouchSlop && mMode.permitsStart() && isReadyForPullStart()) {
                startDrag(Mode.PULL_FROM_START, event.getY());
            } else if (dy < -mTouchSlop && mMode.permitsEnd() && isReadyForPullEnd()) {
                startDrag(Mode.PULL_FROM_END, event.getY());
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mBeingDragged = false;
            break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mBeingDragged)
            return false;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE: {
            float dy = event.getY() - mInitialY;
            if (mCurrentMode == Mode.PULL_FROM_END)
                dy = -dy;
            mPullDistance = Math.max(0, Math.round(dy / FRICTION));
            LoadingLayout layout = currentLayout();
            setIndicatorHeight(layout, mPullDistance);
            if (mPullDistance >= mRefreshDistance)
                layout.showRelease();
            else
                layout.showPull();
            return true;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mBeingDragged = false;
            if (event.getActionMasked() == MotionEvent.ACTION_UP && mPullDistance >= mRefreshDistance) {
                mRefreshing = true;
                currentLayout().showRefreshing();
                setIndicatorHeight(currentLayout(), mRefreshDistance);
                if (mOnRefreshListener != null)
                    mOnRefreshListener.onRefresh(this);
            } else {
                onRefreshComplete();
            }
            return true;
        }
        return true;
    }

    private void startDrag(Mode mode, float y) {
        mBeingDragged = true;
        mCurrentMode = mode;
        mInitialY = y;
        mPullDistance = 0;
    }

    private LoadingLayout currentLayout() {
        return mCurrentMode == Mode.PULL_FROM_END ? mEndLayout : mStartLayout;
    }

    private void setIndicatorHeight(View indicator, int height) {
        LayoutParams params = (LayoutParams) indicator.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            indicator.setLayoutParams(params);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** The indicator: a small spinner (while refreshing) and a label. */
    private static final class LoadingLayout extends LinearLayout {
        private final ProgressBar mProgress;
        private final TextView mLabel;
        private CharSequence mPullLabel = "Pull to refresh";
        private final CharSequence mReleaseLabel = "Release to refresh";
        private final CharSequence mRefreshingLabel = "Loading\u2026";

        LoadingLayout(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mProgress.setVisibility(View.GONE);
            mLabel = new TextView(context);
            mLabel.setText(mPullLabel);
            mLabel.setPadding(16, 0, 16, 0);
            addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        void setPullLabel(CharSequence pullLabel) {
            boolean showing = mLabel.getText().toString().equals(mPullLabel.toString());
            mPullLabel = pullLabel;
            if (showing)
                mLabel.setText(pullLabel);
        }

        void showPull() {
            mProgress.setVisibility(View.GONE);
            mLabel.setText(mPullLabel);
        }

        void showRelease() {
            mProgress.setVisibility(View.GONE);
            mLabel.setText(mReleaseLabel);
        }

        void showRefreshing() {
            mProgress.setVisibility(View.VISIBLE);
            mLabel.setText(mRefreshingLabel);
        }
    }
}
