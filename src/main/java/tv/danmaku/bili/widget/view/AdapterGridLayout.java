/*
 * Binds a ListAdapter to a GridLayout, creating and rebinding child views from the adapter.
 * setAdapter moves the data-set observer onto the new adapter and calls fillView, and the observer
 * calls fillView again on each data change. fillView rebinds existing children through getView,
 * appends views for positions not yet present, removes children beyond the target count, then
 * requests layout and redraw. The target count is the grid's row count times its column count, or
 * the adapter's count when that product is zero.
 */
package tv.danmaku.bili.widget.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class AdapterGridLayout extends GridLayout {

    private ListAdapter mAdapter;
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillView();
        }
    };

    public AdapterGridLayout(Context context) {
        super(context);
    }

    public AdapterGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The old adapter is unregistered before the field is replaced, so a detached adapter no
     * longer triggers fillView on this view.
     */
    public final void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            if (mObserver != null) {
                mAdapter.unregisterDataSetObserver(mObserver);
            }
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            if (mObserver != null) {
                mAdapter.registerDataSetObserver(mObserver);
            }
        }
        if (mAdapter != null) {
            fillView();
        }
    }


    /* package */void fillView() {
        if (getChildCount() <= 0) {
            fillGaps();
        } else {
            // Both branches rebind every existing child; they differ only in whether fillGaps runs
            // afterwards to append the missing positions.
            if (mAdapter != null && getChildCount() == getCount()){
                replaceViews();
            } else {
                replaceViews();
                fillGaps();
            }
        }
        // Removes children past the target count; e.g. a 3x2 grid gives a count of 6, so with 8
        // children the 2 starting at index 6 are removed.
        if (getCount() < getChildCount()) {
            removeViewsInLayout(getCount(), (getChildCount() - getCount()));
        }
        requestLayout();
        invalidate();
    }

    private int getCount() {
        int count = getColumnCount() * getRowCount();
        if (count == 0) {
            count = mAdapter.getCount();
        }
        return count;
    }

    private void replaceViews() {
        for (int i = 0; i < getChildCount(); i++) {
            // The view returned by getView is ignored here, so a rebind only shows if the adapter
            // updates the passed convertView in place.
            mAdapter.getView(i, getChildAt(i), this);
        }
    }

    private void fillGaps() {
        // fill gaps
        for (int i = getChildCount(); i < getCount(); i++) {
            // A null result adds no child for that position.
            View child = mAdapter.getView(i, null, this);
            if (child != null) {
                GridLayout.LayoutParams lp = getLayoutParamsFrom(child);
                addViewInLayout(child, i, lp, true);
            }
        }
    }

    /**
     * Uses default params when the child has none, converts params GridLayout cannot accept, and
     * otherwise reuses the child's own params as they are.
     */
    private GridLayout.LayoutParams getLayoutParamsFrom(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        final GridLayout.LayoutParams lp;
        if (params == null) {
            lp = (GridLayout.LayoutParams) generateDefaultLayoutParams();
        } else if (!checkLayoutParams(params)) {
            lp = (GridLayout.LayoutParams) generateLayoutParams(params);
        } else {
            lp = (GridLayout.LayoutParams) params;
        }
        return lp;
    }

}
