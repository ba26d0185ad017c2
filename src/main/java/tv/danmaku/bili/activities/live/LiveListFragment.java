/*
 * Paged grid of live rooms that requests pages through a loader launcher and feeds the results
 * into the adapter. The first page starts once the activity exists; later pages are requested as
 * scrolling nears the end or when the loading footer is tapped, and the refresh item reloads page
 * one. Launcher callbacks update the adapter, the loading footer and the refresh item, which shows
 * a spinner while the launcher is busy.
 */
package tv.danmaku.bili.activities.live;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliLiveVideoData;
import tv.danmaku.bili.api.BiliVideoDataList;
import tv.danmaku.bili.app.MenuHelper;
import tv.danmaku.bili.widget.ListLoadingViewHolder;
import tv.danmaku.bili.widget.fragments.AppGridFragment;

public class LiveListFragment extends AppGridFragment {
	private LiveListAdapter mAdapter;

	private LiveListLoaderLauncher mLoaderLauncher;

	public static Fragment newInstance() {
		return new LiveListFragment();
	}
	public static Fragment newInstance(String keyword) {
		Fragment fragment = new LiveListFragment();
		Bundle args = new Bundle();
		// An empty keyword is left out, so the arguments bundle then has no keyword entry at all.
		if (!TextUtils.isEmpty(keyword)) {
			args.putString("keyword", keyword);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before the scroll listener is installed, since scroll callbacks call the
		// launcher without a null check.
		initLoader();
		GridView gridView = getListView();
		int gridPerRow = getResources().getInteger(
				R.integer.config_item_per_category);
		gridView.setNumColumns(gridPerRow);
		final int spacing = getResources().getDimensionPixelSize(
				R.dimen.view_margin);
		gridView.setHorizontalSpacing(spacing);
		gridView.setVerticalSpacing(spacing);
		gridView.setPadding(spacing, spacing, spacing, 0);
		gridView.setDrawSelectorOnTop(true);
		gridView.setClipToPadding(false);

		gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
				// Prefetch threshold: from position 65 with 20 visible out of 95 items, 65 + 20 +
				// 10 = 95, so a load is asked for ten items before the real end; this runs on
				// every scroll callback.
				boolean isEnd = (firstVisibleItem + visibleItemCount + 10 >= totalItemCount);
				if (isEnd) {
					tryLoadNextPage();
				}
			}
		});
		gridView.setOnItemClickListener(mItemClicked);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item;

		item = menu.add(Menu.NONE, R.id.menu_refresh, Menu.NONE,
				R.string.menu_refresh);
		item.setIcon(R.drawable.ica_light_ic_action_refresh);
		MenuItemCompat.setShowAsAction(item,
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		// While a load is in flight the icon is replaced by an indeterminate progress view; the
		// callbacks invalidate the menu so this check runs again.
		if (null != mLoaderLauncher && mLoaderLauncher.isBusy()) {
			MenuItemCompat.setActionView(item,
					R.layout.bili_view_indeterminate_refresh);
		} else {
			MenuItemCompat.setActionView(item, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			mLoaderLauncher.clearError();

			startLoadFirstPage();
			// Rebuilding the menu right after starting the load lets the refresh item pick up the
			// launcher's new busy state.
			MenuHelper.invalidateOptionsMenu(getActivity());

			if (null != getListView()) {
				getListView().smoothScrollToPosition(0);
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void initLoader() {
		mLoaderLauncher = new LiveListLoaderLauncher(this,
				mLoaderLauncherListener, 1111);
		startLoadFirstPage();
	}

	private void startLoadFirstPage() {
		getLoadingViewHolder().setLoading();
		mLoaderLauncher.startLoadPage(1, getArguments());
	}

	/**
	 * The footer switches to loading only when the launcher reports that a request was started.
	 */
	private void tryLoadNextPage() {
		if (mLoaderLauncher.tryLoadNextPage(getArguments())) {
			getLoadingViewHolder().setLoading();
		}
	}

	private AdapterView.OnItemClickListener mItemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			BiliLiveVideoData v = mAdapter.getItem(position);
			if (null != v) {
				startActivity(LiveRoomActivity.createIntent(
						getApplicationContext(), v));
			}
		}
	};

	private View.OnClickListener mOnLoadingViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tryLoadNextPage();
			// Tapping the footer retries and turns off further taps until the next failure
			// callback enables them again.
			getLoadingViewHolder().getView().setClickable(false);
		}
	};

	private LiveListLoaderLauncher.LauncherListener mLoaderLauncherListener = new LiveListLoaderLauncher.LauncherListener() {
		@Override
		public boolean onRetry(final Context context,
				final Loader<LiveListLoaderContext> loader,
				final LiveListLoaderContext dataContext, final int tryCount) {
			// Always allows another retry, whatever the attempt count.
			return true;
		}

		@Override
		public void notifyFailedToLoadeData(final Context context,
				final Loader<LiveListLoaderContext> loader,
				final LiveListLoaderContext dataContext) {
			ListLoadingViewHolder loadingViewHolder = getLoadingViewHolder();
			// A failure with no context, or while more pages remain, shows a failure reason;
			// otherwise the end of the list is shown instead.
			if (dataContext == null || dataContext.mHasMorePage) {
				loadingViewHolder.setFailed_withReason();
			} else {
				loadingViewHolder.setNoMoreData();
			}
			View loadingView = loadingViewHolder.getView();
			loadingView.setClickable(true);
			loadingView.setOnClickListener(mOnLoadingViewClickListener);
			MenuHelper.invalidateOptionsMenu(getActivity());
		}

		@Override
		public void notifySucceededToLoadData(final Context context,
				final LiveListLoaderContext dataContext) {
			Assure.checkNotNull(dataContext);
			Assure.checkNotNull(dataContext.mArgs);
			Assure.checkNotNull(dataContext.mData);
			// The adapter is created on the first successful load, which is also when mAdapter is
			// set; the item click listener reads mAdapter, so it relies on this having happened.
			LiveListAdapter adapter = (LiveListAdapter) getListAdapter();
			if (null == adapter) {
				adapter = new LiveListAdapter();
				mAdapter = adapter;
				setListAdapter(adapter);
			}

			BiliVideoDataList data = dataContext.mData;
			// Page one replaces the contents, so a refresh does not append its rooms after the
			// older pages.
			if (dataContext.mPage == 1) {
				mAdapter.clear();
			}
			mAdapter.addAll(data.mList);
			// Skip the redraw when a later page added nothing.
			if (dataContext.mPage == 1 || !data.mList.isEmpty()) {
				mAdapter.notifyDataSetChanged();
			}
			// With no more pages the footer shows the end marker; otherwise it keeps its current
			// state.
			if (!dataContext.hasMorePage()) {
				getLoadingViewHolder().setNoMoreData();
			}
			MenuHelper.invalidateOptionsMenu(getActivity());
		}
	};
}
