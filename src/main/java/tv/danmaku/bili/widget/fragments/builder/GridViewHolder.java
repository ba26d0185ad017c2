/*
 * Holds a GridView. GridView offers no header or footer API, so attaching and removing footers do
 * nothing, and a header or footer loading view from the builder is never shown in the grid.
 */
package tv.danmaku.bili.widget.fragments.builder;

import android.view.View;
import android.widget.GridView;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.widget.ListLoadingViewHolder;

public class GridViewHolder extends AbsListViewHolder {
	public GridView mGridView;
	public ListLoadingViewHolder mLoadingViewHolder;

	public GridViewHolder(View root) {
		super(root);
		mGridView = (GridView) mAbsListView;
		Assure.checkNotNull(mGridView);
	}

	@Override
	public final void attachHeaderFooter(boolean isHeaderFocusable) {
	}

	@Override
	public final void removeFooterView(View view) {
	}
}
