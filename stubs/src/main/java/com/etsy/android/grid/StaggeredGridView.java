/*
 * Stand-in for the staggered grid (com.etsy.android.grid.StaggeredGridView), which no registry
 * serves. A small working multi-column list: a ListView (so headers and footers work as in a list)
 * whose adapter is laid out in rows of the column count, each item in a cell as wide as its
 * span (StaggeredListAdapter.getItemViewSpanCount) of the columns. Item clicks and long clicks
 * report the item's position counted like a list with headers (headers + index in the adapter),
 * and getItemAtPosition / getItemIdAtPosition answer in that count. Without setColumnCount the
 * grid has 2 columns in portrait and 3 in landscape.
 */
package com.etsy.android.grid;

import java.util.ArrayList;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Extends ListView and lays items out in aligned rows, each as tall as its tallest cell. The
 * library's grid extends its own ExtendableListView and adds each item to the shortest column, so
 * its columns grow to different heights.
 */
public class StaggeredGridView extends ListView {
    private static final int DEFAULT_COLUMNS_PORTRAIT = 2;
    private static final int DEFAULT_COLUMNS_LANDSCAPE = 3;

    private int mColumnCount;
    private boolean mColumnCountSet;
    private ListAdapter mItemAdapter;
    private RowAdapter mRowAdapter;

    private final DataSetObserver mItemObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (mRowAdapter != null)
                mRowAdapter.rebuild(true);
        }

        @Override
        public void onInvalidated() {
            if (mRowAdapter != null)
                mRowAdapter.notifyDataSetInvalidated();
        }
    };

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    /**
     * attrs go only to ListView, whereas the library reads column counts and item margin from its
     * own XML attributes; here the count comes only from setColumnCount or the orientation.
     */
    public StaggeredGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mColumnCount = defaultColumnCount(getResources().getConfiguration());
    }

    public void setColumnCount(int columnCount) {
        mColumnCountSet = true;
        applyColumnCount(Math.max(1, columnCount));
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!mColumnCountSet)
            applyColumnCount(defaultColumnCount(newConfig));
    }

    private void applyColumnCount(int columnCount) {
        if (columnCount == mColumnCount)
            return;
        mColumnCount = columnCount;
        if (mRowAdapter != null)
            mRowAdapter.rebuild(true);
    }

    private static int defaultColumnCount(Configuration config) {
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE ? DEFAULT_COLUMNS_LANDSCAPE
                : DEFAULT_COLUMNS_PORTRAIT;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mItemAdapter != null)
            mItemAdapter.unregisterDataSetObserver(mItemObserver);
        mItemAdapter = adapter;
        if (adapter == null) {
            mRowAdapter = null;
            super.setAdapter(null);
            return;
        }
        adapter.registerDataSetObserver(mItemObserver);
        mRowAdapter = new RowAdapter();
        mRowAdapter.rebuild(false);
        super.setAdapter(mRowAdapter);
    }

    @Override
    public Object getItemAtPosition(int position) {
        int index = position - getHeaderViewsCount();
        if (mItemAdapter != null && index >= 0 && index < mItemAdapter.getCount())
            return mItemAdapter.getItem(index);
        if (index < 0)
            return super.getItemAtPosition(position);
        return null;
    }

    @Override
    public long getItemIdAtPosition(int position) {
        int index = position - getHeaderViewsCount();
        if (mItemAdapter != null && index >= 0 && index < mItemAdapter.getCount())
            return mItemAdapter.getItemId(index);
        if (index < 0)
            return super.getItemIdAtPosition(position);
        return INVALID_ROW_ID;
    }

    private void onCellClick(View cell, int index) {
        if (mItemAdapter == null || index >= mItemAdapter.getCount() || !mItemAdapter.isEnabled(index))
            return;
        performItemClick(cell, getHeaderViewsCount() + index, mItemAdapter.getItemId(index));
    }

    private boolean onCellLongClick(View cell, int index) {
        OnItemLongClickListener listener = getOnItemLongClickListener();
        if (listener == null || mItemAdapter == null || index >= mItemAdapter.getCount()
                || !mItemAdapter.isEnabled(index))
            return false;
        return listener.onItemLongClick(this, cell, getHeaderViewsCount() + index, mItemAdapter.getItemId(index));
    }

    /** Rows of items; row r holds the items from mRowStarts[r] up to the next row's start. */
    private final class RowAdapter extends BaseAdapter {
        private final ArrayList<Integer> mRowStarts = new ArrayList<Integer>();

        void rebuild(boolean notify) {
            mRowStarts.clear();
            int count = mItemAdapter.getCount();
            int used = mColumnCount;
            for (int i = 0; i < count; i++) {
                int span = spanOf(i);
                if (used + span > mColumnCount) {
                    mRowStarts.add(i);
                    used = 0;
                }
                used += span;
            }
            if (notify)
                notifyDataSetChanged();
        }

        private int spanOf(int index) {
            if (mItemAdapter instanceof StaggeredListAdapter) {
                int span = ((StaggeredListAdapter) mItemAdapter).getItemViewSpanCount(index);
                return Math.max(1, Math.min(span, mColumnCount));
            }
            return 1;
        }

        private int rowEnd(int row) {
            return row + 1 < mRowStarts.size() ? mRowStarts.get(row + 1) : mItemAdapter.getCount();
        }

        @Override
        public int getCount() {
            return mRowStarts.size();
        }

        @Override
        public Object getItem(int row) {
            return mItemAdapter.getItem(mRowStarts.get(row));
        }

        @Override
        public long getItemId(int row) {
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /** Rows aren't clicked or selected themselves; their cells are. */
        @Override
        public boolean isEnabled(int row) {
            return false;
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            LinearLayout rowView;
            if (convertView instanceof LinearLayout) {
                rowView = (LinearLayout) convertView;
            } else {
                rowView = new LinearLayout(getContext());
                rowView.setOrientation(LinearLayout.HORIZONTAL);
                rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
            }
            rowView.setWeightSum(mColumnCount);

            int start = mRowStarts.get(row);
            int end = rowEnd(row);
            int cells = end - start;
            while (rowView.getChildCount() > cells)
                rowView.removeViewAt(rowView.getChildCount() - 1);

            for (int i = 0; i < cells; i++) {
                final int index = start + i;
                FrameLayout cell;
                if (i < rowView.getChildCount()) {
                    cell = (FrameLayout) rowView.getChildAt(i);
                } else {
                    cell = new FrameLayout(getContext());
                    rowView.addView(cell);
                }
                cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                        spanOf(index)));

                int viewType = mItemAdapter.getItemViewType(index);
                View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                Object oldType = old == null ? null : cell.getTag();
                View reuse = old != null && oldType instanceof Integer && (Integer) oldType == viewType
                        && viewType != ITEM_VIEW_TYPE_IGNORE ? old : null;
                View itemView = mItemAdapter.getView(index, reuse, cell);
                if (itemView != old) {
                    cell.removeAllViews();
                    if (itemView.getParent() instanceof ViewGroup)
                        ((ViewGroup) itemView.getParent()).removeView(itemView);
                    cell.addView(itemView);
                }
                cell.setTag(viewType);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCellClick(v, index);
                    }
                });
                cell.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return onCellLongClick(v, index);
                    }
                });
            }
            return rowView;
        }
    }
}
