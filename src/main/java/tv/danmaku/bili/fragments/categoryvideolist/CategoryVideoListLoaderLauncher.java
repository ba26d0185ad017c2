/*
 * Builds one API loader per page of a category's video list. With LOCAL_DEFAULT order, page 1 is a
 * short recommended section fetched in HOT order, and the following pages fetch DEFAULT order
 * shifted down one API page. The list therefore reads as recommended videos followed by the latest
 * videos. Any other order maps pages one to one, with a section title only on page 1. The
 * load-finished and load-failed overrides treat page 1 of the LOCAL_DEFAULT layout specially, so
 * the latest section is still reached.
 */
package tv.danmaku.bili.fragments.categoryvideolist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.categorypager2.ListOrderMeta;
import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.fragments.videolist.VideoListApiLoader;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class CategoryVideoListLoaderLauncher extends VideoListLoaderLauncher {
	
	private static final boolean ENABLE_VERBOSE = false;
	private static final String TAG = CategoryVideoListLoaderLauncher.class.getSimpleName();
	
	private static final int DEFAULT_PAGE_SIZE = 24;
	
	/**
	 * Used only for the recommended section; every other page uses DEFAULT_PAGE_SIZE.
	 */
	private static final int POP_PAGE_SIZE = 8;
	
	private int mTid;
	private BiliApi.ListOrder mListOrder;
	private int mLevel;
	
	public CategoryVideoListLoaderLauncher(
			VideoListFragment fragment,
			VideoListLoaderLauncher.LauncherListener listener,
			int startLoaderId,
			int tid,
			BiliApi.ListOrder listOrder,
			int level) {
		
		super(fragment, listener, startLoaderId);
		
		mTid = tid;
		// A null order falls back to LOCAL_DEFAULT, so the order checks below never see null.
		mListOrder = (listOrder != null ? listOrder : BiliApi.ListOrder.LOCAL_DEFAULT);
		mLevel = level;
	}

	@Override
	protected Loader<VideoListLoaderContext> onCreatePagedLoader(
			Context context, int id, Bundle args, Object tag, int page) {
		
		VideoListApiLoader loader = null;
		
		Assure.checkNotNull(context);
		Assure.checkTrue(id > 0);
		Assure.checkTrue(page >= 1);
		
		// When page is below 1 this branch is skipped and null is returned.
		if (page > 0) {	
			// Page >= 1
			if (mListOrder == BiliApi.ListOrder.LOCAL_DEFAULT) {
				if (page == 1) {
					loader = new VideoListApiLoader(context, args, tag,
							page,
							POP_PAGE_SIZE, 
							mTid,
							BiliApi.ListOrder.HOT,
							this.getString(R.string.SectionTitle_recommended_of_category),
							mLevel);
				} else if (page == 2) {
					// page - 1 is needed because launcher page 1 holds the recommended section:
					// launcher page 2 asks for API page 1, and page 3 asks for API page 2. Only
					// the first page of latest videos gets a section title.
					loader = new VideoListApiLoader(context, args, tag,
							page - 1,
							DEFAULT_PAGE_SIZE, 
							mTid,
							BiliApi.ListOrder.DEFAULT,
							this.getString(R.string.SectionTitle_latest_video),
							mLevel);
				} else {
					loader = new VideoListApiLoader(context, args, tag,
							page - 1,
							DEFAULT_PAGE_SIZE, 
							mTid,
							BiliApi.ListOrder.DEFAULT,
							null,
							mLevel);
				}
			} else {
				if (page == 1) {
					loader = new VideoListApiLoader(context, args, tag,
							page,
							DEFAULT_PAGE_SIZE, 
							mTid,
							mListOrder,
							ListOrderMeta.getOrderName(context, mListOrder, null),
							mLevel);
				} else {
					loader = new VideoListApiLoader(context, args, tag,
							page,
							DEFAULT_PAGE_SIZE,
							mTid,
							mListOrder,
							null,
							mLevel);
				}
			}
			
			// Once onFailedToLoadeData turns on cache continuing, every later page prefers cached
			// data.
			loader.setDoesPreferCacheToRemote(this.isCacheContinuing());
		}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<VideoListLoaderContext> loader,
			VideoListLoaderContext loaderContext) {
		// The recommended section holds only POP_PAGE_SIZE items, so the next page must be
		// requested whatever the server reported about further pages.
		if (mListOrder == BiliApi.ListOrder.LOCAL_DEFAULT 
				&& loaderContext.mPage == 1) {
		    // 强行修改 HasMorePage 字段为 true，是为了允许继续加载最新视频
		    loaderContext.mHasMorePage = true;
		}
		
		super.onLoadFinished(loader, loaderContext);
	}
	
	@Override
	protected void onFailedToLoadeData(Context context,
			Loader<VideoListLoaderContext> loader,
			VideoListLoaderContext loaderContext) {
		if (mListOrder == BiliApi.ListOrder.LOCAL_DEFAULT
				&& loaderContext.mPage == 1) {
			// A failed recommended section does not stop the list. The error is cleared, later
			// pages prefer cache, and loading moves on to the latest videos. All other failures go
			// to the base handling.
			this.clearError();
		    this.setCacheContinuing(true);
		    this.startLoadNextPage();
		    return;
		}
		
		super.onFailedToLoadeData(context, loader, loaderContext);
	}

	@Override
	public boolean getEnableVerbose() {
		return ENABLE_VERBOSE;
	}
}
