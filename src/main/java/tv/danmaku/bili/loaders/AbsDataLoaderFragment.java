/*
 * Fragment base that runs one loader, with id 0, through the LoaderManager and hands each finished
 * context to onLoadFinished(T). A start requested while the fragment is not resumed is remembered
 * with its arguments and replayed in onResume. A NeedRetry outcome is retried with a growing delay
 * until onLoaderRetry refuses. Only then, or on any other outcome, is the context stored and
 * delivered. mIsBusy stays set from a restart until delivery, including the waits between retries,
 * and it blocks startLoad during that time.
 */
package tv.danmaku.bili.loaders;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.widget.fragments.AppFragment;

public abstract class AbsDataLoaderFragment<T extends AbsDataLoaderContext<?>>
		extends AppFragment implements LoaderManager.LoaderCallbacks<T>,
		AbsDataLoaderResultCallback<T> {
	private static final int NETWORK_MAX_TRY = 3;
	private static final int NETWORK_RETRY_DELAY_MILLI = 2000;
	
	private static final int LOAD_ID_DEFAULT = 0;

	private boolean ENABLE_VERBOSE = true;
	private String TAG = "AbsDataLoaderFragment";
	private Handler mHandler = new Handler();
	private T mLoaderContext;
	private Context mAppContext;
	
	private boolean mIsBusy;
	private int mTryCounter;
	private boolean mStartOnResume;
	private Bundle mDelayedStartArgs;

	public final void initLoadDelayed(int delayedMilliseconds) {
		// Removing the pending runnable first keeps repeated calls from queueing several starts; a
		// delay of 0 starts synchronously.
		mHandler.removeCallbacks(mStartUpRunnable);
		if (delayedMilliseconds == 0) {
			startLoad();
		} else {
			mHandler.postDelayed(mStartUpRunnable, delayedMilliseconds);
		}
	}
	
	private final void startLoad() {
		startLoad(null);
	}

	private final void startLoad(Bundle args) {
		// A stored result is delivered again instead of loading again; restartLoader clears it to
		// force a new load.
		if (mLoaderContext != null) {
			DebugLog.w(TAG, "startLoad: onLoadFinished");
			onLoadFinished(mLoaderContext);
			return;
		}

		if (isBusy()) {
			DebugLog.w(TAG, "startLoad: isBusy");
			return;
		}

		DebugLog.w(TAG, "startLoad: restartLoader");
		restartLoader(args);
	}

	public final void restartLoader() {
		DebugLog.w(TAG, "restartLoader");
		restartLoader(null);
	}

	/**
	 * Returns false only when no LoaderManager is available; a start deferred because the fragment
	 * is not resumed still returns true. A null args becomes an empty Bundle.
	 */
	public final boolean restartLoader(Bundle args) {
		boolean result = true;
		mStartOnResume = false;
		mDelayedStartArgs = null;
		mLoaderContext = null;
		if (!isResumed()) {
			mStartOnResume = true;
			mDelayedStartArgs = args;
		} else {
			LoaderManager loaderManager = getLoaderManager();
			if (loaderManager == null) {
				result = false;
			} else {
				mIsBusy = true;
				loaderManager.restartLoader(LOAD_ID_DEFAULT, (args == null) ? new Bundle() : args, this);
			}
		}
		return result;
	}

	@Override
	public final Context getApplicationContext() {
		return mAppContext;
	}

	public final boolean isLoaded() {
		return mLoaderContext != null;
	}

	public final boolean isBusy() {
		return mIsBusy;
	}

	public final void setEnableVerbose(boolean enable) {
		ENABLE_VERBOSE = enable;
	}
	
	public final void setLogTag(String tag) {
		TAG = tag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mAppContext = activity.getApplicationContext();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mStartOnResume) {
			Bundle startArgs = mDelayedStartArgs;
			mStartOnResume = false;
			mDelayedStartArgs = null;
			restartLoader(startArgs);
		}
	}

	@Override
	public Loader<T> onCreateLoader(int id, Bundle args) {
		// Subclasses override this to create their loader.
		return null;
	}

	@Override
	public final void onLoadFinished(Loader<T> loader, T loaderContext) {
		Assure.checkNotNull(loaderContext);
		switch (loaderContext.mResult) {
		case NotStart:
			mIsBusy = false;
			Assure.throwMessage("onLoadFinished() LoadContext.mResult NotStart");
			mLoaderContext = loaderContext;
			onLoadFinished(mLoaderContext);
			break;

		case Succeeded:
			mTryCounter = 0;
			mIsBusy = false;
			mLoaderContext = loaderContext;
			onLoadFinished(mLoaderContext);
			break;

		case NeedRetry:
			// onLoaderRetry sees the count before this attempt. With the default limit of 3,
			// counts 0, 1 and 2 retry, and the fourth failure is delivered.
			if (onLoaderRetry(loader, loaderContext, mTryCounter)) {
				mTryCounter++;
				long delayMilli = getRetryDelay(loaderContext);
				if (ENABLE_VERBOSE) {
					DebugLog.wfmt(TAG,
							"onLoadFinished failed(%d), retry after %d ms",
							mTryCounter, delayMilli);
				}
				final Bundle args = loaderContext.mArgs;
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Without a LoaderManager no load will finish, so busy is cleared here to
						// let startLoad run again.
						if (!restartLoader(args)) {
							mIsBusy = false;
						}
					}
				}, delayMilli);
			} else {
				mIsBusy = false;
				mLoaderContext = loaderContext;
				onLoadFinished(mLoaderContext);
			}
			break;

		default:
			mIsBusy = false;
			mLoaderContext = loaderContext;
			onLoadFinished(mLoaderContext);
			break;
		}
	}

	@Override
	public abstract void onLoadFinished(T loaderContext);

	@Override
	public void onLoaderReset(Loader<T> loader) {
	}

	protected long getMaxTry(T loaderContext) {
		return NETWORK_MAX_TRY;
	}

	/**
	 * mTryCounter has already been incremented when this runs, so the default delays are 2000,
	 * 4000 and 6000 ms for the three retries. A context minimum above 2000, such as 5000, is used
	 * as it is instead.
	 */
	protected long getRetryDelay(T loaderContext) {
		return (loaderContext != null) ? 
				((loaderContext.mRetryMinimuDelayMilli > NETWORK_RETRY_DELAY_MILLI) ? 
						loaderContext.mRetryMinimuDelayMilli : 
							(Math.max(mTryCounter, 1) * NETWORK_RETRY_DELAY_MILLI)
						) : 
				NETWORK_RETRY_DELAY_MILLI;
	}

	protected boolean onLoaderRetry(Loader<T> loader, T loaderContext,
			int tryCounter) {
		return (tryCounter < NETWORK_MAX_TRY);
	}
	
	private Runnable mStartUpRunnable = new Runnable() {

		@Override
		public void run() {
			startLoad();			
		}
	};
}
