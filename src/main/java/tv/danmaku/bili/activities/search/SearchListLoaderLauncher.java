/*
 * Drives paged loading for a keyword search. Each page comes from a SearchListApiLoader with the
 * keyword and order fixed at construction and 20 items per page. After each successful load it
 * records whether more pages exist, then schedules BiliSearchApi.setSearchApiReady to run one
 * second later.
 */
package tv.danmaku.bili.activities.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.api.BiliApi.SearchOrder;
import tv.danmaku.bili.api.BiliSearchApi;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class SearchListLoaderLauncher extends VideoListLoaderLauncher{
	private static final boolean ENABLE_VERBOSE = false;
	
	private static final String TAG = SearchListLoaderLauncher.class.getSimpleName();
	private static final int DEFAULT_PAGE_SIZE = 20;
	
	private String mKeyword;
	private SearchOrder mSearchOrder;
	/**
	 * new Handler() binds to the looper of the thread that builds the launcher; the delayed reset
	 * runs on that thread.
	 */
	private Handler mHandler = new Handler();

	public SearchListLoaderLauncher(SearchListFragment listFragment, LauncherListener listener, int loaderId, String keyword, SearchOrder searchOrder) {
		super(listFragment, listener, loaderId);
		this.mKeyword = keyword;
		this.mSearchOrder = searchOrder;
	}
	
	@Override
	public Loader<VideoListLoaderContext> onCreatePagedLoader(Context context, int id, Bundle args, Object loaderTag, int pageNumber) {
		// Page numbers start at 1.
		Assure.checkTrue(pageNumber >= 1);

		SearchListApiLoader loader = new SearchListApiLoader(context, args, loaderTag, mKeyword, pageNumber, DEFAULT_PAGE_SIZE, mSearchOrder);
		
		// 如果是在装载本地数据,就设置装载器为本地装载
		loader.setDoesPreferCacheToRemote(isCacheContinuing());
		
		return loader;
	}
	
	/**
	 * One static runnable, so removeCallbacks can find and drop an earlier posting of it.
	 */
	private static Runnable mResetBiliApiReady = new Runnable() {
		@Override
		public void run() {
			BiliSearchApi.setSearchApiReady();
		}
	};
	@Override
	protected void onSucceededToLoadData(Context context, VideoListLoaderContext loaderContext) {
		// Set before calling super so the base class sees the up-to-date page state.
		setHasMorePage(loaderContext.mHasMorePage);
		
		// 1000ms 后再将 Search API 重新置为可用
		mHandler.removeCallbacks(mResetBiliApiReady);
		mHandler.postDelayed(mResetBiliApiReady, 1000);
		
		super.onSucceededToLoadData(context, loaderContext);
	}
	
	@Override
	public boolean getEnableVerbose() {
		return ENABLE_VERBOSE;
	}

}
