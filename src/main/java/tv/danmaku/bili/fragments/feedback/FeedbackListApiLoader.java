/*
 * Loads one page of a video's feedback list through AbsCachedRemoteDataLoader, from the KVT cache
 * and from the network. Both paths parse into loaderContext.mData, copy its more-data flag and
 * mark success only when isValidResult holds. The remote path returns the raw response text
 * captured by HttpCacheSaver, the same form onRestoreFromCache parses. The args bundle's
 * request_ordered and fbid select the list variant, and both the cache key and the remote request
 * read them from it, so they always agree.
 */
package tv.danmaku.bili.fragments.feedback;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliFeedbackListResolver;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class FeedbackListApiLoader extends AbsCachedRemoteDataLoader<FeedbackListLoaderContext> {

	private static final String TAG = FeedbackListApiLoader.class.getSimpleName();
	private static final boolean ENABLE_VERBOSE = false;

	@Override
	protected boolean isEnableVerbose() {
		return ENABLE_VERBOSE;
	}
	
	private int mAvid;
	
	/**
	 * The key includes request_ordered and fbid from args, so ordered, reply and plain lists of
	 * the same page are cached apart; the last base argument differs only between page 1 and later
	 * pages.
	 */
	public FeedbackListApiLoader(Context context, Bundle args, Object extraLoaderId, int page, int pageSize, boolean append, int avid) {
		super(context,
				new FeedbackListLoaderContext(args, extraLoaderId, page, pageSize, append),
				FeedbackListApiCacheStorage.getCacheKey(
						avid, page, pageSize, 
						args.getBoolean("request_ordered"), 
						args.getLong("fbid")), 
				page == 1 ? 1L : 300000L);
		
		mAvid = avid;
	}

	@Override
	protected void onRestoreFromCache(Context context, FeedbackListLoaderContext loaderContext, KVTDBData dbData) {
		try {
			// A missing or empty entry leaves the context untouched; a parse failure stores the
			// exception but marks neither success nor retry.
			if (dbData != null && !dbData.isEmptyValue()) {
				loaderContext.mData = BiliFeedbackListResolver.parseFeedbackList(
						context, dbData.mData, 
						loaderContext.mPage, loaderContext.mPageSize);
				loaderContext.mHasMorePage = loaderContext.mData.mHasMoreData;
				
				if (loaderContext.isValidResult()) {
					loaderContext.mException = null;
					loaderContext.setSucceeded();
				}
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
	protected String onLoadFromRemote(Context context, FeedbackListLoaderContext loaderContext, KVTDBData oldData) {
		try {
			HttpCacheSaver cacheSaver = new HttpCacheSaver();
			
			// Only the first page bypasses the resolver's cache.
			boolean bypassCache = getLoaderContext().mPage == 1;
			boolean requestOrdered = loaderContext.mArgs.getBoolean("request_ordered");
			
			if (requestOrdered) {
				DebugLog.d(TAG, "order by good");
				loaderContext.mData = BiliFeedbackListResolver.getFeedbackListOrderByGood(
						context, mAvid, bypassCache, loaderContext.mPage, loaderContext.mPageSize, cacheSaver);
			} else {				
				long fbid = loaderContext.mArgs.getLong("fbid");
				loaderContext.mData = BiliFeedbackListResolver.getFeedbackList(context, mAvid, bypassCache, null, fbid, loaderContext.mPage, loaderContext.mPageSize, cacheSaver);
			}
			
			loaderContext.mHasMorePage = loaderContext.mData.mHasMoreData;
			
			// A response that parsed but is not valid aborts without retry and returns nothing to
			// cache; every caught exception asks for a retry and keeps the exception.
			if (loaderContext.isValidResult()) {
				loaderContext.setSucceeded();
				return cacheSaver.mStringBuilder.toString();
			} else {
				loaderContext.setNeedAbort();
			}
		} catch (IOException e) {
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

		return null;
	}

	@Override
	public KVTDBDataStorage onOpenStorage(Context context) {
		return new FeedbackListApiCacheStorage(context);
	}
}
