/*
 * Typed holder for a StaggeredGridView that adds the builder's header and footer views to the grid
 * and removes footers by view, in the same way as the list holders.
 */
package tv.danmaku.bili.widget.fragments.builder;

import android.view.View;

import com.etsy.android.grid.StaggeredGridView;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.widget.ListLoadingViewHolder;

public class StaggeredGridViewHolder extends AbsListViewHolder {
	public StaggeredGridView mStaggeredGridView;
	public ListLoadingViewHolder mLoadingViewHolder;

	public StaggeredGridViewHolder(View root) {
		super(root);
		mStaggeredGridView = (StaggeredGridView) mAbsListView;
		Assure.checkNotNull(mStaggeredGridView);
	}

	@Override
	public final void attachHeaderFooter(boolean isHeaderFocusable) {
		if (mHeaderView != null) {
			mStaggeredGridView.addHeaderView(mHeaderView, null, isHeaderFocusable);
		}

		if (mFooterView != null) {
			// The footer, which is the loading view in the footer style, is added non-selectable
			// and with no data.
			mStaggeredGridView.addFooterView(mFooterView, null, false);
		}
	}

	@Override
	public final void removeFooterView(View view) {
		mStaggeredGridView.removeFooterView(view);
	}
}
