/*
 * Background loader that fills a loader context from a key-value cache, from the remote side, or
 * from both, and writes new remote text back to the cache. loadInBackground calls the subclass
 * hooks in a fixed order. When cache is preferred, a fresh cached entry is tried first. The remote
 * load runs only if that gave no result. If the remote load fails too, the cached entry is tried
 * again as a fallback. A result counts as obtained when the context's data is non-null.
 */
package tv.danmaku.bili.loaders;

import android.content.Context;
import android.text.TextUtils;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

public abstract class AbsCachedRemoteDataLoader<T extends AbsDataLoaderContext<?>>
		extends AbsDataLoader<T> implements KVTDBDataStorage.Factory {

	private boolean mIsCacheReadEnabled = true;
	private boolean mIsCacheWriteEnabled = true;
	private long mCacheDuration = 60L * 60 * 1000;
	private boolean mDoesPreferCacheToRemote = true;
	private CacheHelper mCacheHelper;

	public AbsCachedRemoteDataLoader(Context context, T loaderContext,
			String cacheKey, long cacheDuration) {
		super(context, loaderContext);

		mCacheDuration = cacheDuration;
		mCacheHelper = new CacheHelper(this, cacheKey);
	}

	protected CacheHelper getCacheHelper() {
		return mCacheHelper;
	}

	@Override
	public T loadInBackground() {
		T loaderContext = getLoaderContext();
		Assure.checkNotNull(loaderContext);
		// Starts as NeedAbort, so unless a hook records another outcome, the caller treats the
		// load as aborted.
		loaderContext.setNeedAbort();

		Context context = getContext();
		if (context != null) {
			KVTDBData cachedData = null;

			if (isCacheReadEnabled()) {
				cachedData = mCacheHelper.findCached(context);
			}

			if ((cachedData != null) && doesPreferCacheToRemote()
					&& onCheckCacheTime(context, loaderContext, cachedData)) {
				onRestoreFromCache(context, loaderContext, cachedData);
				if (loaderContext.isValidResult()) {
					loaderContext.mIsCachedResult = true;
				} else {
					// A cached entry that fails to restore is dropped, so the remote load receives
					// null and the fallback below does not try it again.
					cachedData = null;
				}
			}

			if (!loaderContext.isValidResult()) {
				String value = onLoadFromRemote(context, loaderContext,
						cachedData);
				if ((value != null) && isCacheWriteEnabled()) {
					loaderContext.mWriteToCache = value;
					loaderContext.mIsCachedResult = false;
				}
			}

			// Fallback after a failed remote load: a stale or non-preferred cached entry is still
			// restored rather than returning no result.
			if ((!loaderContext.isValidResult()) && (cachedData != null)) {
				onRestoreFromCache(context, loaderContext, cachedData);
				if (loaderContext.isValidResult()) {
					loaderContext.mIsCachedResult = true;
				}
			}

			// Writes only non-empty text, then clears the field so the same text is not written
			// again.
			if (!TextUtils.isEmpty(loaderContext.mWriteToCache)) {
				mCacheHelper.writeCache(context, loaderContext.mWriteToCache);
				loaderContext.mWriteToCache = null;
			}
		}

		return loaderContext;
	}

	public void setDoesPreferCacheToRemote(boolean prefer) {
		mDoesPreferCacheToRemote = prefer;
	}

	public boolean doesPreferCacheToRemote() {
		return mDoesPreferCacheToRemote;
	}

	public void setCacheReadEnabled(boolean enable) {
		mIsCacheReadEnabled = enable;
	}

	public boolean isCacheReadEnabled() {
		return mIsCacheReadEnabled;
	}

	public void setCacheWriteEnabled(boolean enable) {
		mIsCacheWriteEnabled = enable;
	}

	public boolean isCacheWriteEnabled() {
		return mIsCacheWriteEnabled;
	}

	protected boolean onCheckCacheTime(Context context, T loaderContext,
			KVTDBData cacheData) {
		return !cacheData.isExpired(mCacheDuration);
	}

	protected abstract String onLoadFromRemote(Context context,
			T loaderContext, KVTDBData cacheData);

	protected abstract void onRestoreFromCache(Context context,
			T loaderContext, KVTDBData cacheData);

}
