/*
 * Loads the category index through the cached remote-loader base, which is given the cache key and
 * DateUtils.DAY_IN_MILLIS. Cached text is parsed into the loader context. A remote fetch parses
 * the response and returns its text for storing. A remote result that fails validation aborts the
 * load, while network, HTTP, parse and API errors mark the context for retry.
 */
package tv.danmaku.bili.fragments.categorylist;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliCategoryListResolver;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class CategoryListIndexApiLoader extends
		AbsCachedRemoteDataLoader<CategoryListIndexLoaderContext> {
	private static final boolean ENABLE_VERBOSE = false;
	private static final String TAG = CategoryListIndexApiLoader.class
			.getSimpleName();

	public CategoryListIndexApiLoader(Context context, Bundle args,
			Object jobDataContext) {
		super(context, new CategoryListIndexLoaderContext(args, jobDataContext),
				CategoryListIndexApiCacheStorage.getCacheKey(),
				DateUtils.DAY_IN_MILLIS);
	}

	@Override
	protected boolean isEnableVerbose() {
		return ENABLE_VERBOSE;
	}

	@Override
	protected void onRestoreFromCache(Context context,
			CategoryListIndexLoaderContext loaderContext, KVTDBData cacheData) {
		try {
			// A missing or empty cache entry leaves the context untouched, so it is not marked
			// succeeded.
			if (cacheData == null || cacheData.isEmptyValue()) {
				return;
			}

			loaderContext.mData = BiliCategoryListResolver
					.parseCategoryList(context, cacheData.mData);

			// Only a valid parse marks success and clears an earlier exception. Cache parse errors
			// are recorded but never request a retry, unlike remote failures.
			if (loaderContext.isValidResult()) {
				loaderContext.mException = null;
				loaderContext.setSucceeded();
			}
		} catch (IOException e) {
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		} catch (JSONException e) {
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		} catch (BiliApiException e) {
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		}
	}

	@Override
	protected String onLoadFromRemote(Context context,
			CategoryListIndexLoaderContext loaderContext, KVTDBData cacheData) {
		// Stays null unless the result is valid, so failed or invalid fetches return null.
		String newCacheJsonData = null;
		try {
			// Collects the response text during the request; that text is returned for caching
			// once the result validates.
			final HttpCacheSaver cacheSaver = new HttpCacheSaver();
			loaderContext.mData = BiliCategoryListResolver.getCategoryList(
					context, cacheSaver);

			if (loaderContext.isValidResult()) {
				newCacheJsonData = cacheSaver.mStringBuilder.toString();
				loaderContext.setSucceeded();
			} else {
				// A response that parses but fails validation aborts rather than retrying.
				loaderContext.setNeedAbort();
			}
		} catch (IOException e) {
			// Network, HTTP, parse and API errors all request a retry and record the exception on
			// the context.
			loaderContext.setNeedRetry();
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		} catch (JSONException e) {
			loaderContext.setNeedRetry();
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		} catch (HttpException e) {
			loaderContext.setNeedRetry();
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		} catch (BiliApiException e) {
			loaderContext.setNeedRetry();
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		}

		return newCacheJsonData;
	}

	@Override
	public KVTDBDataStorage onOpenStorage(Context context) {
		return new CategoryListIndexApiCacheStorage(context);
	}

}
