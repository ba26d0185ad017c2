/*
 * Shows the video list of one category, using the id, list order, level and reserved loader id
 * range packed into the argument bundle by obtainArgs. onActivityCreated copies those arguments
 * into fields before the base class runs. onCreateLoaderLauncher then builds a
 * CategoryVideoListLoaderLauncher for the chosen subcategory, or for the root category until
 * changeCategory picks another. changeCategory records the new id and asks the base class to reset
 * its launcher. A nested factory lets a pager create one such fragment per category, with a tag
 * and page title taken from the category id.
 */
package tv.danmaku.bili.fragments.categoryvideolist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Locale;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.activities.categorypager2.CategoryPager2FragmentFactory;
import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.api.category.CategoryManager;
import tv.danmaku.bili.app.AppLoaderId;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;
import tv.danmaku.bili.fragments.videolist.VideoListOrderMeta;

public class CategoryVideoListFragment extends VideoListFragment {
	
	private static final String TAG = "CategoryVideoListFragment";
	private static final boolean ENABLE_VERBOSE = false;
	
	public static final String BUNDLE_TID = "tid";
    private static final String BUNDLE_LOADER_ID_BEGIN = "loader_id_begin";
    private static final String BUNDLE_LOADER_ID_END = "loader_id_end";
    public static final String BUNDLE_LIST_ORDER = "list_order";
    public static final String BUNDLE_TID_LEVEL = "tid_level";
    
	private CategoryVideoListLoaderLauncher mLoaderLauncher;
	private int mRootTid;
	/**
	 * 0 means no subcategory has been chosen yet; onCreateLoaderLauncher then falls back to
	 * mRootTid.
	 */
	private int mCurrentTid;
	private int mLoaderIdBegin;
	private int mLoaderIdEnd;
	private BiliApi.ListOrder mListOrder = BiliApi.ListOrder.LOCAL_DEFAULT;
	private int mTidLevel;
	private VideoListItemVideo.ShowMode mShowMode = VideoListItemVideo.ShowMode.PLAYED;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeping the instance across configuration changes preserves mCurrentTid and the other
		// fields instead of rereading only the root category.
		this.setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		final Bundle args = this.getArguments();
		Assure.checkNotNull(args);
		mRootTid = args.getInt(BUNDLE_TID, 0);
		mLoaderIdBegin = args.getInt(BUNDLE_LOADER_ID_BEGIN);
		mLoaderIdEnd = args.getInt(BUNDLE_LOADER_ID_END);
		// The order is stored as text by obtainArgs and parsed back here, falling back to
		// LOCAL_DEFAULT when it is missing or unknown.
		mListOrder = BiliApi.ListOrder.getValueOf(args.getString(BUNDLE_LIST_ORDER), BiliApi.ListOrder.LOCAL_DEFAULT);
		mTidLevel = args.getInt(BUNDLE_TID_LEVEL, 1);
		// The current mode, PLAYED on first use, is passed as the fallback in case the order
		// yields none.
		mShowMode = VideoListOrderMeta.getShowMode(mListOrder, mShowMode);
		
		// 注意，此处必须重新调用 setReservedLoaderIdRange，
		// 因为参数范围在参数读取的时候才被传入
		setReservedLoaderIdRange(mLoaderIdBegin, mLoaderIdEnd);
		
		// The base call comes last so that the fields and the loader id range are in place before
		// it runs.
		super.onActivityCreated(savedInstanceState);
	}
	
	protected final void changeCategory(int tid) {
		// Picking the category already shown does nothing, so the list is not reloaded.
		if (mCurrentTid != tid) {
			mCurrentTid = tid;
			super.resetVideoListLoaderLauncher();
		}
	}
	
	@Override
	protected VideoListLoaderLauncher onCreateLoaderLauncher(
			Bundle savedInstanceState, VideoListLoaderLauncher.LauncherListener listener, int startId) {
		// Example: with root 1 and nothing picked, the launcher loads category 1; after
		// changeCategory(24) it loads 24.
		int tid = (mCurrentTid == 0 ? mRootTid : mCurrentTid);
		mLoaderLauncher = new CategoryVideoListLoaderLauncher(
				this, 
				listener,
				startId,
				tid,
				mListOrder,
				mTidLevel);
		return mLoaderLauncher;
	}
	
	public int getTid() {
		// Reads the root id straight from the arguments, so it still returns the root after
		// changeCategory and can be called before onActivityCreated.
		return this.getArguments().getInt(BUNDLE_TID, 0);
	}
	
	@Override
	protected VideoListItemVideo.ShowMode getItemShowMode() {
		return mShowMode;
	}
	
	@Override
	public boolean getEnableVerbose() {
		// ENABLE_VERBOSE is false, so this always returns false whatever the base class says.
		return ENABLE_VERBOSE && super.getEnableVerbose();
	}
	
	public static Bundle obtainArgs(int loaderIdBegin, int loaderIdEnd, int tid, BiliApi.ListOrder listOrder, int level) {
		final Bundle args = new Bundle();
		args.putInt(BUNDLE_LOADER_ID_BEGIN, loaderIdBegin);
		args.putInt(BUNDLE_LOADER_ID_END, loaderIdEnd);
		args.putInt(BUNDLE_TID, tid);
		args.putString(BUNDLE_LIST_ORDER, listOrder.getText());
		args.putInt(BUNDLE_TID_LEVEL, level);
		return args;
	}
	
	public static CategoryVideoListFragment newInstance(
			int tid, BiliApi.ListOrder listOrder, int level) {
		Assure.checkTrue(tid >= 0);
		// Each category gets its own block of reserved loader ids, so fragments for different
		// categories do not share loader ids. Example: tid 3 spans BEGIN + 3 × RESERVED up to
		// BEGIN + 4 × RESERVED. The check on tid keeps the block from starting below BEGIN.
		int loaderIdBegin = AppLoaderId.CATEGORY_VIDEO_LIST_FRAGMENT_LOADER_ID_BEGIN + tid * AppLoaderId.CAGEGORY_VIDEO_LIST_FRAGMENT_RESERVED_IDS;
		int loaderIdEnd = loaderIdBegin + AppLoaderId.CAGEGORY_VIDEO_LIST_FRAGMENT_RESERVED_IDS;
		CategoryVideoListFragment result = new CategoryVideoListFragment();
		result.setArguments(obtainArgs(loaderIdBegin, loaderIdEnd, tid, listOrder, level));
		return result;
	}
	
	/**
	 * The caller supplies the range here, and the tid is not checked.
	 */
	public static CategoryVideoListFragment newInstance(
			int loaderIdBegin, int loaderIdEnd, int tid, BiliApi.ListOrder listOrder, int level) {
		CategoryVideoListFragment result = new CategoryVideoListFragment();
		result.setArguments(obtainArgs(loaderIdBegin, loaderIdEnd, tid, listOrder, level));
		return result;
	}
	
	public static AppPagerFragmentFactory getPagerFragmentFactory(int tid, BiliApi.ListOrder listOrder, int level) {
		return new MyAppPagerFragmentFactory(tid, listOrder, level);
	}
	
	private static class MyAppPagerFragmentFactory implements CategoryPager2FragmentFactory {
		
		public MyAppPagerFragmentFactory(int tid, BiliApi.ListOrder listOrder, int level) {
			mTid = tid;
			mListOrder = listOrder;
			mLevel = level;
			// With Locale.US the number is always written the same way. Example: tid 33 gives
			// "CategoryVideoListFragment.33".
			mFragmentTag = String.format(Locale.US, "%s.%d", TAG, tid);
		}
		
		@Override
		public String getTag(Context context) {
			return mFragmentTag;
		}

		@Override
		public String getPageTitle(Context context) {
			return CategoryManager.getStringByTid(context, mTid);
		}

		@Override
		public Fragment newInstance(Context context, Bundle param) {
			// The bundle passed in is ignored; each call builds a new fragment with the same tid,
			// order and level.
			return CategoryVideoListFragment.newInstance(mTid, mListOrder, mLevel);
		}
		
		@Override
		public int getTid() {
			return mTid;
		}
		
		private final int mTid;
		private final BiliApi.ListOrder mListOrder;
		private int mLevel;
		private final String mFragmentTag;
	}
}
