/*
 * Builds a GridView holder, inflating the default grid layout when no root view was set; the
 * divider and group-indicator flags are not applied here.
 */
package tv.danmaku.bili.widget.fragments.builder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;

public class GridViewBuilder extends AbsListViewBuilder {

	public GridViewBuilder(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super(inflater, container, savedInstanceState);
	}

	@Override
	protected AbsListViewHolder onCreateViewHolder(View rootView) {
		if (mRootView == null) {
			inflateView(R.layout.bili_fragment_grid_view);
		}

		Assure.checkNotNull(mRootView);
		// The holder constructor finds android.R.id.list in the root and needs it to be a
		// GridView.
		GridViewHolder viewHolder = new GridViewHolder(mRootView);
		return viewHolder;
	}

}
