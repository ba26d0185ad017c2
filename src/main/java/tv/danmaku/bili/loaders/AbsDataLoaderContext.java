/*
 * Mutable state passed between a loader and its fragment: start arguments, the outcome, the loaded
 * data or exception, and cache bookkeeping.
 */
package tv.danmaku.bili.loaders;

import android.os.Bundle;

import tv.danmaku.android.util.Assure;

public abstract class AbsDataLoaderContext<T> {
	public static enum LoaderResult {
		NotStart, Succeeded, NeedRetry, NeedAbort
	}

	public LoaderResult mResult = LoaderResult.NotStart;
	public long mRetryMinimuDelayMilli = 0;
	public Bundle mArgs;
	public Object mTag;

	public T mData;
	public Exception mException;
	public long mCacheTimeStamp;
	public boolean mIsCachedResult;
	public String mWriteToCache;

	public AbsDataLoaderContext(Bundle args, Object tag) {
		mArgs = args;
		mTag = tag;
	}

	public boolean isSucceeded() {
		return mResult == LoaderResult.Succeeded;
	}

	public static boolean isValidResult(AbsDataLoaderContext<?> loaderContext) {
		return (loaderContext == null) ? false : loaderContext.isValidResult();
	}

	/**
	 * Validity depends only on mData being non-null, not on mResult, so a context can be valid and
	 * still be marked NeedAbort.
	 */
	public boolean isValidResult() {
		return (mData != null);
	}

	public void assureValidResult() {
		Assure.checkTrue(isValidResult());
	}

	public void assureCanRestart() {
		Assure.checkNotNull(mArgs);
	}

	public final void setSucceeded() {
		mResult = LoaderResult.Succeeded;
	}

	public final void setNeedRetry() {
		mResult = LoaderResult.NeedRetry;
	}

	public final void setNeedAbort() {
		mResult = LoaderResult.NeedAbort;
	}

	/**
	 * The fragment uses this delay only when it is above its own 2000 ms step; smaller values fall
	 * back to the growing default.
	 */
	public final void setNeedDelayedRetry(long minimuDelayMilli) {
		mResult = LoaderResult.NeedRetry;
		mRetryMinimuDelayMilli = minimuDelayMilli;
	}
}
