/*
 * Starts paged loads of the feedback list for one video and builds the loader for each page.
 * tryLoadPage packs the request flags into a Bundle and passes it to the base launcher's
 * startLoadPage. onCreatePagedLoader reads the from-beyond-start flag back from its extras and
 * creates a FeedbackListApiLoader of 20 items per page, passing the extras along.
 */
package tv.danmaku.bili.fragments.feedback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.loaders.AbsDataLoaderLauncher;
import tv.danmaku.bili.loaders.AbsPagedDataLoaderLauncher;

public class FeedbackListLoaderLauncher extends AbsPagedDataLoaderLauncher<FeedbackListLoaderContext> {
	
	public interface LauncherListener extends AbsDataLoaderLauncher.BaseLauncherListener<FeedbackListLoaderContext> {}
	
	private static final boolean ENABLE_VERBOSE = false;
	private static final int DEFAULT_PAGE_SIZE = 20;
	private static final String BUNDLE_FROM_BEYOND_START = "from_beyond_start";
	static final String BUNDLE_REQUEST_ORDERED = "request_ordered";
	static final String BUNDLE_FBID = "fbid";
	private static final String TAG = FeedbackListLoaderLauncher.class.getSimpleName();

	private int mAvid;
	private boolean mRequestOrdered;
	private long mFbid;

	/**
	 * Used for the ordered or unordered list; mFbid stays 0.
	 */
	public FeedbackListLoaderLauncher(Fragment fragment, 
			AbsDataLoaderLauncher.BaseLauncherListener<FeedbackListLoaderContext> listener, int loaderId, int avid, boolean requestOrdered) {
		super(fragment, listener, loaderId);
		mAvid = avid;
		mRequestOrdered = requestOrdered;
	}
	
	/**
	 * Used with a feedback id; mRequestOrdered stays false.
	 */
	public FeedbackListLoaderLauncher(Fragment fragment, 
			AbsDataLoaderLauncher.BaseLauncherListener<FeedbackListLoaderContext> listener, int loaderId, int avid, long fbid) {
		super(fragment, listener, loaderId);
		mAvid = avid;
		mFbid = fbid;
	}
	
	/**
	 * Returns false without loading while the launcher is in error or busy. Otherwise it clamps
	 * the page to at least 1 (0 or -3 both become 1) and returns true.
	 */
	public final boolean tryLoadPage(int page, boolean fromBeyondStart) {
		if (isError() || isBusy()) {
			// 已出错或并载入进，不响应刷新请求
			return false;
		}
		
		if (getEnableVerbose()) {
			DebugLog.vfmt(TAG, "load page %d", page);
		}
		
		Bundle askParams = new Bundle();
		askParams.putBoolean(BUNDLE_FROM_BEYOND_START, fromBeyondStart);
		askParams.putBoolean(BUNDLE_REQUEST_ORDERED, mRequestOrdered);
		askParams.putLong(BUNDLE_FBID, mFbid);
		startLoadPage(Math.max(page, 1), askParams);
		return true;
	}
	
	@Override
	public Loader<FeedbackListLoaderContext> onCreatePagedLoader(
			Context context, int loaderId, Bundle extras, Object tag,
			int page) {
		// This holds for requests from tryLoadPage, because it clamps the page to at least 1.
		Assure.checkTrue(page >= 1);
		
		boolean fromBeyondStart = false;
		if (extras != null) {
			fromBeyondStart = extras.getBoolean(BUNDLE_FROM_BEYOND_START, false);
		}
		
		FeedbackListApiLoader loader = new FeedbackListApiLoader(
				context, extras, tag, page, DEFAULT_PAGE_SIZE, fromBeyondStart, mAvid);
		// Whether the loader prefers cached data follows isCacheContinuing from the base launcher.
		loader.setDoesPreferCacheToRemote(isCacheContinuing());
		return loader;
	}
	
	@Override
	protected boolean getEnableVerbose() {
		return ENABLE_VERBOSE;
	}
}
