/*
 * Builds a holder for the library's StaggeredGridView, inflating the default staggered-grid layout
 * when no root view was set; no display flags are applied.
 */
package tv.danmaku.bili.widget.fragments.builder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;

public class StaggeredGridViewBuilder extends AbsListViewBuilder {

	public StaggeredGridViewBuilder(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super(inflater, container, savedInstanceState);
	}

	@Deprecated
	@Override
	protected AbsListViewHolder onCreateViewHolder(View rootView) {
		if (mRootView == null) {
			inflateView(R.layout.bili_fragment_staggered_grid_view);
		}

		// The root must carry a StaggeredGridView under android.R.id.list, or the holder's cast
		// fails.
		Assure.checkNotNull(mRootView);
		StaggeredGridViewHolder viewHolder = new StaggeredGridViewHolder(
				mRootView);
		return viewHolder;
	}

}
