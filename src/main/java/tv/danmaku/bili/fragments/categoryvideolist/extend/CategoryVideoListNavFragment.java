/*
 * Adds a spinner header above the category video list that lists the root category's subcategories
 * and switches the list to whichever one is picked. onBuildListView inflates the header and keeps
 * the spinner. onActivityCreated needs that to have run first: it builds the adapter, attaches it
 * with a selection listener, and only then hands over to the parent, which reads the arguments and
 * starts loading. Selecting an entry calls changeCategory with that entry's id.
 */
package tv.danmaku.bili.fragments.categoryvideolist.extend;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.fragments.categoryvideolist.CategoryNavAdapter;
import tv.danmaku.bili.fragments.categoryvideolist.CategoryNavItem;
import tv.danmaku.bili.fragments.categoryvideolist.CategoryVideoListFragment;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;

public class CategoryVideoListNavFragment extends CategoryVideoListFragment {
	
	private Spinner mNavSpinner;
	private CategoryNavAdapter mNavSpinnerAdapter;
	
	@Override
	protected void onBuildListView(AbsListViewBuilder builder) {
		super.onBuildListView(builder);
		
		View header = builder.getLayoutInflater().inflate(
				R.layout.bili_app_video_list_header_category_nav, null);
		mNavSpinner = (Spinner) header.findViewById(R.id.spinner);
		
		builder.setHeaderView(header);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter is built only once. Since the retained fragment keeps it, setRootTid, which
		// appends, does not fill it a second time when the view is rebuilt.
		if (mNavSpinnerAdapter == null) {
			mNavSpinnerAdapter = new CategoryNavAdapter(
					this.getActivity(), 
					R.layout.bili_app_video_list_header_category_nav_item);
			// getTid reads the arguments directly, so the root id is available here even though
			// the parent has not yet copied it into fields.
			mNavSpinnerAdapter.setRootTid(this.getTid());
		}
		mNavSpinner.setAdapter(mNavSpinnerAdapter);
		mNavSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				CategoryNavItem item = (CategoryNavItem) parent.getItemAtPosition(position);
				if (item != null) {
					CategoryVideoListNavFragment.this.changeCategory(item.mTid);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		super.onActivityCreated(savedInstanceState);
	}
	
	public static CategoryVideoListNavFragment newInstance(int tid, BiliApi.ListOrder order) {
		CategoryVideoListNavFragment result = new CategoryVideoListNavFragment();
		// Every fragment created this way gets the same loader id range, 0 to 1000, and level 1.
		result.setArguments(obtainArgs(0, 1000, tid, order, 1));
		return result;
	}
	
	public static CategoryVideoListNavFragment newInstance(
			int loaderIdBegin, int loaderIdEnd, int tid, BiliApi.ListOrder order) {
		CategoryVideoListNavFragment result = new CategoryVideoListNavFragment();
		result.setArguments(obtainArgs(loaderIdBegin, loaderIdEnd, tid, order, 1));
		return result;
	}
}
