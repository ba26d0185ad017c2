/*
 * Loads one page of the favorite video list through AbsCachedRemoteDataLoader, either by parsing a
 * cached response or by fetching it remotely. Each path writes the parsed data, the has-more flag
 * and any exception into the shared VideoListLoaderContext, and marks already-played videos. The
 * remote path sets succeeded, retry (I/O, JSON and HTTP errors) or abort (API error or invalid
 * result). It returns the raw response text only when the result is valid.
 */
package tv.danmaku.bili.activities.splist;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.videohistory.VideoHistoryDBStorage;
import tv.danmaku.bili.api.BiliSpVideoApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class SpListApiLoader extends AbsCachedRemoteDataLoader<VideoListLoaderContext> {
	private static final String TAG = "SpListApiLoader";
	private static final boolean ENABLE_VERBOSE = true;
	
	public SpListApiLoader(Context context, Bundle extras, Object launchTag, int page, int pageSize) {
		// The cache key comes from the same page and page size that the context holds.
		super(context, new VideoListLoaderContext(extras, launchTag, page, pageSize), SpListApiCacheStorage.getCacheKey(page, pageSize), 1L);
	}

	@Override
	protected void onRestoreFromCache(Context context, VideoListLoaderContext l, KVTDBData data) {
		DebugLog.d(TAG, "load from cache");
		if (data != null) {
			try {
				// An empty cached value leaves the context untouched, so it is not marked
				// succeeded.
				if (!data.isEmptyValue()) {
					l.mData = BiliSpVideoApi.parseFavoriteSpVideoList(context, data.mData, l.mPage, l.mPageSize);
					l.mHasMorePage = l.mData.mHasMoreData;
					// 标记已观看
					if (l.isValidResult()) {
						VideoHistoryDBStorage.markIfPlayed(context, l.mData.mList);
						// Clears any exception left from an earlier attempt once the cached data
						// proves valid.
						l.mException = null;
						l.setSucceeded();
					}
				}
			} catch (JSONException e) {
				// Parse failures on the cache path only record the exception and set no retry or
				// abort state.
				l.mException = e;
				DebugLog.printStackTrace(e);
			} catch (BiliApiException e) {
				l.mException = e;
				DebugLog.printStackTrace(e);
			}
		}
	}

	@Override
	protected String onLoadFromRemote(Context context, VideoListLoaderContext l, KVTDBData data) {
		DebugLog.d(TAG, "load from remote");
		String result = null;
		try {
			HttpCacheSaver cs = new HttpCacheSaver();
			l.mData = BiliSpVideoApi.getFavoriteSpVideoList(getContext(), l.mPage, l.mPageSize, cs);
			l.mHasMorePage = l.mData.mHasMoreData;
			// 标记已观看
			if (l.isValidResult()) {
				VideoHistoryDBStorage.markIfPlayed(context, l.mData.mList);
				// The raw text is what the HttpCacheSaver captured during the request; it is
				// returned only for a valid result, and null is returned otherwise.
				result = cs.mStringBuilder.toString();
				l.setSucceeded();
			} else {
				l.setNeedAbort();
			}
		} catch (IOException e) {
			l.mException = e;
			DebugLog.printStackTrace(e);
			l.setNeedRetry();
		} catch (JSONException e) {
			l.mException = e;
			DebugLog.printStackTrace(e);
			l.setNeedRetry();
		} catch (HttpException e) {
			l.mException = e;
			DebugLog.printStackTrace(e);
			l.setNeedRetry();
		} catch (BiliApiException e) {
			// An API-level error aborts instead of retrying, unlike the transport and parse errors
			// above.
			DebugLog.printStackTrace(e);
			l.mException = e;
			l.setNeedAbort();
		}

		return result;
	}

	@Override
	public KVTDBDataStorage onOpenStorage(Context context) {
		return new SpListApiCacheStorage(context);
	}
	
	@Override
	protected boolean isEnableVerbose() {
		return ENABLE_VERBOSE;
	}

}
