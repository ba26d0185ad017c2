/*
 * Shows the category index: a banner header above a list in which each category has a header row
 * and a row of video entries. onActivityCreated builds the category items, the adapter and the
 * loader fragments, and onResume starts loaders with this fragment's event bus. Their results
 * reach the subscriber methods, which match them to categories by tid and copy them into each
 * item's sub-entries before its images are refreshed. Scrolling pauses the shared image loader
 * until the list is idle. Navigation to a category or a video is counted before the target
 * activity starts.
 */
package tv.danmaku.bili.fragments.categorylist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.widget.AbsListView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.categorypager2.CategoryPager2Activity;
import tv.danmaku.bili.activities.live.LiveListLoaderContext;
import tv.danmaku.bili.activities.live.LiveListLoaderFragment;
import tv.danmaku.bili.activities.live.LiveRoomActivity;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.api.BiliCategory;
import tv.danmaku.bili.api.BiliLiveVideoData;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.category.CategoryManager;
import tv.danmaku.bili.app.AppLoaderId;
import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.fragments.banner.BannerAdapter;
import tv.danmaku.bili.fragments.banner.BannerViewHolder;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.umeng.UMengVar;
import tv.danmaku.bili.widget.fragments.AppListFragment;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;

public class CategoryListFragment extends AppListFragment implements
		AbsListView.OnScrollListener {

	private static final String TAG = "CategoryListFragment";
	private static final boolean ENABLE_VERBOSE = false;

	/**
	 * Bounds that the per-row count read from resources is clamped into.
	 */
	public static final int MIN_SUBITEM_PER_ROW = 2;
	public static final int MAX_SUBITEM_PER_ROW = 6;

	private CategoryListAdapter mAdapter;

	private BannerAdapter mBannerAdapter;
	private BannerViewHolder mHeaderViewHolder;
	private CategoryListItem[] mItemList;
	private int mItemPerRow;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The per-row count is read again because the resource may differ with the new
		// configuration. It is clamped to 2..6, so 8 becomes 6. This relies on mAdapter having
		// been created in onActivityCreated.
		mItemPerRow = this.getResources().getInteger(
				R.integer.config_item_per_category);
		mItemPerRow = Math.max(mItemPerRow, MIN_SUBITEM_PER_ROW);
		mItemPerRow = Math.min(mItemPerRow, MAX_SUBITEM_PER_ROW);
		mAdapter.nofityItemsPerRowChanged(mItemPerRow);
	}

	@Override
	protected void onBuildListView(AbsListViewBuilder builder) {
		super.onBuildListView(builder);

		// The banner view holder is inflated here, while the list is built, and onActivityCreated
		// later hands it to the BannerAdapter.
		mHeaderViewHolder = BannerViewHolder.inflateViewHolder(builder
				.getLayoutInflater());
		builder.setHeaderView(mHeaderViewHolder.getView());
	}

	@Override
	final public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mBannerAdapter = new BannerAdapter(
				this,
				mHeaderViewHolder,
				AppLoaderId.CATEGORY_BANNER_LIST_LOADER_ID,
				AppLoaderId.CATEGORY_BANNER_IMAGE_LOADER_ID_BEGIN,
				AppLoaderId.CATEGORY_BANNER_IMAGE_LOADER_ID_END);

		final Activity activity = this.getActivity();
		// Banner clicks go to the hosting activity only if it implements the listener interface.
		if (activity instanceof BannerAdapter.OnBannerClickListener) {
			mBannerAdapter
					.setListener((BannerAdapter.OnBannerClickListener) activity);
		}
		mBannerAdapter.startLoad();

		mItemPerRow = this.getResources().getInteger(
				R.integer.config_item_per_category);
		mItemPerRow = Math.max(mItemPerRow, MIN_SUBITEM_PER_ROW);
		mItemPerRow = Math.min(mItemPerRow, MAX_SUBITEM_PER_ROW);
		
		// The same flag both drops the live category from the item list and skips creating the
		// live loader fragment below.
		final boolean disableLive = UMengVar.getVar_DisableLiveAtHome(activity);
		mItemList = CategoryListItem.getCategoryList(this.getActivity(),
				mItemPerRow, !disableLive);

		// Detaches any previous adapter before a new one is built from the fresh item list.
		this.setListAdapter(null);
		mAdapter = new CategoryListAdapter(this,
				R.layout.bili_app_category_item_2, mItemList);
		// The new adapter's own count starts at 0, so passing the clamped value (at least 2)
		// always triggers notifyDataSetChanged.
		mAdapter.nofityItemsPerRowChanged(mItemPerRow);

		this.setListAdapter(mAdapter);

		final ListView listView = this.getListView();
		// Focus goes to views inside the rows, not to the list itself.
		listView.setItemsCanFocus(true);
		listView.setFocusable(false);
		listView.setFocusableInTouchMode(false);
		listView.setOnScrollListener(this);
		// Bottom padding with clipping turned off lets the last row scroll fully into view above
		// the margin.
		listView.setPadding(0, 0, 0, listView.getResources()
				.getDimensionPixelSize(R.dimen.view_margin));
		listView.setClipToPadding(false);

		final FragmentManager fm = this.getFragmentManager();
		// Loader fragments are created here, and onResume then starts their loaders.
		CategoryListLoaderFragment.initFragment(fm);

		if (!disableLive) {
			LiveListLoaderFragment.initFragment(fm);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		final EventBusClient eventBus = this.getEventBusClient();
		// Runs on every resume with this fragment's event bus, whose results reach the subscriber
		// methods below.
		CategoryListLoaderFragment.initLoader(eventBus);
		LiveListLoaderFragment.initLoader(eventBus);
	}

	@Override
	final public void onDestroyView() {
		super.onDestroyView();
		
		// Releases the adapter, the banner listener and the view holder along with the view.
		// mAdapter and mItemList are kept.
		this.setListAdapter(null);
		mBannerAdapter.setListener(null);
		mBannerAdapter = null;
		mHeaderViewHolder = null;
	}

	public final CategoryListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * index is a row index in the adapter (the item's odd mPosition), and that row must be a
	 * CategoryListItem. At most 12 entries are copied, into slots 0..11. Extra data is ignored,
	 * and old slots past the new list's length are left as they were.
	 */
	public final void notifyVideoListLoaded(int index,
			ArrayList<BiliVideoData> dataList) {
		final CategoryListItem item = (CategoryListItem) mAdapter.getItem(index);
		Assure.checkNotNull(item);
		
		int i = 0;
		for (BiliVideoData data : dataList) {
			if (i >= 12) {
				break;
			}
			final CategoryListItemSub sub = new CategoryListItemSub(i, data);
			// A slot keeps its image-loaded flag only when the same video is placed in it again.
			// Live entries compare room id, other entries compare avid, and the sub index must
			// match. For example, the same avid arriving again at slot 2 keeps a true flag.
			final CategoryListItemSub oldSub = item.mSubArray.get(i);
			if (oldSub != null) {
				boolean theSame;
				if (sub.mData instanceof BiliLiveVideoData) {
					theSame = oldSub.mData instanceof BiliLiveVideoData && ((BiliLiveVideoData) sub.mData).mRoomId == ((BiliLiveVideoData) oldSub.mData).mRoomId;
				} else {
					theSame = sub.mData.mAvid == oldSub.mData.mAvid;
				}
				sub.mImageLoaded = theSame && sub.mSubIndex == oldSub.mSubIndex
						&& oldSub.mImageLoaded;
			}
			item.mSubArray.set(i, sub);
			++i;
		}

		// Images are refreshed once, after every slot has been updated.
		item.refreshAllImages(mItemPerRow);
	}

	@Subscribe
	public void onLiveListLoadFinished(LiveListLoaderContext loaderContext) {
		// Missing or failed results are dropped, and the rows keep whatever they already show.
		if (loaderContext == null || !loaderContext.isSucceeded()) {
			return;
		}

		Assure.checkNotNull(loaderContext.mData);
		Assure.checkNotNull(loaderContext.mData.mList);

		// Only the first item with the live category tid receives the live list.
		for (CategoryListItem item : mItemList) {
			if (item.mTid == CategoryManager.T1_LIVE) {
				this.notifyVideoListLoaded(item.mPosition,
						loaderContext.mData.mList);
				break;
			}
		}
	}

	@Subscribe
	public void onCategoryListIndexLoadFinished(
			CategoryListIndexLoaderContext loaderContext) {
		if (loaderContext == null || !loaderContext.isSucceeded()) {
			return;
		}

		Assure.checkNotNull(loaderContext.mData);
		Assure.checkNotNull(loaderContext.mData.mList);

		final SparseArray<BiliCategory> loadedDataSet = new SparseArray<BiliCategory>();
		for (BiliCategory cat : loaderContext.mData.mList) {
			// A category is used only if it fills at least one row. With 4 per row, a category
			// with 3 videos is skipped, and its item keeps its old entries.
			if (cat.mList.size() >= mItemPerRow) {
				loadedDataSet.put(cat.mTid, cat);
			}
		}

		for (CategoryListItem item : mItemList) {
			// Items with no qualifying category in the result stay unchanged.
			final BiliCategory cateData = loadedDataSet.get(item.mTid);

			if (cateData != null) {
				this.notifyVideoListLoaded(item.mPosition, cateData.mList);
			}
		}
	}

	void countClickHomeCategory(int categoryTid) {
		UMeng.feedEvent_Home_Category_Count(this.getApplicationContext(),
				categoryTid);
	}
	
	void countClickVideoBrief() {
		UMeng.feedEvent_Home_VideoBrief_Count(this.getApplicationContext());
	}

	public final void intentToCategory(int tid) {
		final Activity activity = this.getActivity();

		UMeng.feedEvent_CategoryEnter(activity, tid);
		this.countClickHomeCategory(tid);

		this.startActivity(CategoryPager2Activity.createIntent(activity, tid));
	}

	public final void intentToVideoBrief(BiliVideoData item) {
		Intent intent;
		// Live entries open the live room using the application context; other entries open the
		// video page using the activity.
		if (item instanceof BiliLiveVideoData) {
			intent = LiveRoomActivity.createIntent(this.getApplicationContext(), (BiliLiveVideoData) item);
		} else {
			intent = VideoPageListActivity.createIntent(this.getActivity(), item);
		}
		this.countClickVideoBrief();
		this.startActivity(intent);
	}

	public static CategoryListFragment newInstance() {
		final CategoryListFragment f = new CategoryListFragment();
		return f;
	}

	/**
	 * Lets a pager create this page from a fixed tag and a localized title. Each call returns a
	 * new fragment.
	 */
	public static AppPagerFragmentFactory getPagerFragmentFactory() {
		return new AppPagerFragmentFactory() {
			@Override
			public String getTag(Context context) {
				return "CategoryListFragment";
			}

			@Override
			public String getPageTitle(Context context) {
				return context.getString(R.string.category_index);
			}

			@Override
			public Fragment newInstance(Context context, Bundle args) {
				return CategoryListFragment.newInstance();
			}
		};
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image loading pauses during touch scrolling and flinging and resumes only once the list
		// stops.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			ImageLoader.getInstance().resume();
			break;
		default:
			ImageLoader.getInstance().pause();
			break;
		}
	}
}
