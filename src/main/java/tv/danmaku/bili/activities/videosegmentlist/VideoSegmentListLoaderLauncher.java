/*
 * Drives the loader that resolves the segment list for a VideoSegmentListFragment and retries on
 * failure. startLoad restarts loader LOADER_ID through the fragment's LoaderManager, and
 * onCreateLoader builds a VideoResolverLoader from the shared PlayerParams. onLoadFinished either
 * passes the resolved resource to the fragment or, when the result is empty, schedules another
 * restart on a Handler with a growing delay. mTryCounter carries state across these rounds: it
 * counts retries and is reset only after a success. The fragment is held weakly, and each step
 * does nothing once the fragment is gone, detached or no longer added.
 */
package tv.danmaku.bili.activities.videosegmentlist;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.lang.ref.WeakReference;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.VerboseConfig;
import tv.danmaku.bili.activities.player.PlayerParams;

public class VideoSegmentListLoaderLauncher implements
		LoaderManager.LoaderCallbacks<VideoResolverLoaderContext>,
		VerboseConfig {

	private static final String TAG = VideoSegmentListLoaderLauncher.class.getSimpleName();
	private static final boolean ENABLE_VERBOSE = false;

	/**
	 * With 2 retries, at most three loads run per streak of failures: the first load, then one
	 * after 2000 ms, then one after 4000 ms.
	 */
	private static final int NETWORK_MAX_RETRY = 2;
	private static final int NETWORK_RETRY_DELAY_UNIT = 2000;
	protected static final String BUNDLE_SECTION_TITLE = "section_title";
	protected static final String BUNDLE_PAGE = "page";

	private Handler mHandler;
	private WeakReference<VideoSegmentListFragment> mWeakFragment;
	private PlayerParams mParams;
	/**
	 * Counts retries in the current failure streak. It is zero after construction and after each
	 * successful load.
	 */
	private int mTryCounter;
	
	public VideoSegmentListLoaderLauncher(VideoSegmentListFragment fragment, PlayerParams playerParams) {
		// Bound to the constructing thread's looper, so delayed retries run on that thread.
		mHandler = new Handler();
		mWeakFragment = new WeakReference<VideoSegmentListFragment>(fragment);
		mParams = playerParams;
	}
	
	//
	// load launcher
	//

	public void startLoad() {
		launchLoader();
	}

	private boolean launchLoader() {
		boolean started = false;
		LoaderManager loaderManager = getLoaderManager();

		if (loaderManager != null) {
			// This Bundle is empty but non-null, and it becomes the context's mArgs. That makes
			// canRestart true, so needRetry depends only on whether a result arrived.
			Bundle args = obtainArgs();
			// restartLoader discards any previous loader with this id and creates a fresh
			// VideoResolverLoader through onCreateLoader. Each retry therefore resolves from
			// scratch instead of reusing a cached context.
			loaderManager.restartLoader(LOADER_ID, args, this);
			started = true;
		}

		return started;
	}

	//
	// LoadManager
	//

	private static final int LOADER_ID = 1;

	@Override
	public Loader<VideoResolverLoaderContext> onCreateLoader(int id, Bundle args) {
		Loader<VideoResolverLoaderContext> loader = null;
		Context context = getContext();
		if (context != null) {
			// Returns null when the fragment has no activity.
			VideoResolverLoader mediaResourceLoader = new VideoResolverLoader(context, args, mParams);
			mediaResourceLoader.setEnableVerbose(ENABLE_VERBOSE);
			loader = mediaResourceLoader;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<VideoResolverLoaderContext> loader, VideoResolverLoaderContext loaderContext) {
		Assure.checkNotNull(loaderContext);
		Bundle args = loaderContext.mArgs;
		Assure.checkNotNull(args);

		final VideoSegmentListFragment fragment = getFragment();
		if (fragment != null) {
			Context context = fragment.getActivity();
			if (context != null) {
				int loaderId = loader.getId();
				// Example: the first failure raises mTryCounter from 0 to 1 and retries after 2000
				// ms. The second raises it to 2 and waits 4000 ms. A third failure finds 2, which
				// is not below 2, so no further retry is scheduled.
				if (loaderContext.needRetry()) {
					if (mTryCounter < NETWORK_MAX_RETRY) {
						++mTryCounter;
						DebugLog.wfmt(TAG, "onLoadFinished %d failed(%d), retry after %d ms",
								loaderId, mTryCounter, mTryCounter*NETWORK_RETRY_DELAY_UNIT);
						// The retry goes through launchLoader, so it silently does nothing if the
						// fragment has been detached in the meantime.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								launchLoader();
							}
						}, (mTryCounter * NETWORK_RETRY_DELAY_UNIT));
					}
					// Called on every failed round, including the last one after the retries run
					// out.
					fragment.notifyFailedToLoadSegmentList();
				} else {
					fragment.notifySegmentLoaded(loaderContext.mResult);
					// Reset so that a later failure streak again gets the full retry budget and
					// starts with the short delay.
					mTryCounter = 0;
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<VideoResolverLoaderContext> loader) {
	}

	//
	// Fragment
	//

	private final VideoSegmentListFragment getFragment() {
		return mWeakFragment.get();
	}
	
	protected final Context getContext() {
		Context context = null;
		VideoSegmentListFragment fragment = getFragment();
		if (fragment != null) {
			context = fragment.getActivity();
		}
		return context;
	}

	private LoaderManager getLoaderManager() {
		LoaderManager loaderManager = null;
		
		Fragment fragment = mWeakFragment.get();
		// The LoaderManager is requested only from an added, attached fragment. An
		// IllegalStateException from it leaves the result null, so launchLoader reports false and
		// no load starts.
		if (fragment != null && fragment.isAdded() && !fragment.isDetached()) {
			try {
				loaderManager = fragment.getLoaderManager();
			} catch (IllegalStateException e) {}
		}
		
		return loaderManager;
	}

	protected String getString(int res) {
		String text = null;
		Context context = getContext();
		if (context != null) {
			text = context.getString(res);
		}
		return text;
	}

	//
	// Args
	//
	
	private Bundle obtainArgs() {
		Bundle args = new Bundle();
		return args;
	}

	//
	// Debug
	//

	@Override
	public boolean getEnableVerbose() {
		return ENABLE_VERBOSE;
	}
}
