/*
 * Fetches one page of the dynamic video list from the network and reports the outcome through the
 * shared VideoListLoaderContext rather than through the return value. The caching base class gets
 * no storage, a null tag and zero cache duration, and the restore hook does nothing, so each load
 * goes to the remote API. The context's page and page size choose what is fetched, and its state
 * flags tell the caller whether to use the data, retry or give up.
 */
package tv.danmaku.bili.activities.dynamic;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.videohistory.VideoHistoryDBStorage;
import tv.danmaku.bili.api.BiliDynamicApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class DynamicListApiLoader extends AbsCachedRemoteDataLoader<VideoListLoaderContext> {
	private static final boolean ENABLE_VERBOSE = false;

	public DynamicListApiLoader(Context context, VideoListLoaderContext loadCtx, String tag, long cacheDuration) {
		super(context, loadCtx, tag, cacheDuration);
	}

	/**
	 * Used by the launcher: the paging arguments are wrapped in a new context, with a null tag and
	 * zero duration passed to the base class.
	 */
	public DynamicListApiLoader(Context context, Bundle args, Object target, int page, int pageSize) {
		super(context, new VideoListLoaderContext(args, target, page, pageSize), null, 0);
	}

	@Override
	public KVTDBDataStorage onOpenStorage(Context context) {
		return null;
	}

	@Override
	protected void onRestoreFromCache(Context context, VideoListLoaderContext tsctx, KVTDBData cache) {
		// no cache
	}

	@Override
	protected String onLoadFromRemote(Context context, VideoListLoaderContext tsctx, KVTDBData cache) {
		String result = null;

		try {
			final HttpCacheSaver saver = new HttpCacheSaver();
			tsctx.mData = BiliDynamicApi.getDynamicList(getContext(), tsctx.mPage, tsctx.mPageSize, saver);
			tsctx.mHasMorePage = tsctx.mData.mHasMoreData;
			// Played marks are applied only to a valid result, and before success is flagged, so
			// the list is already marked when success is reported.
			if (tsctx.isValidResult()) {
				VideoHistoryDBStorage.markIfPlayed(context, tsctx.mData.mList);
				tsctx.setSucceeded();
			} else {
				tsctx.setNeedAbort();
			}
		} catch (IOException e) {
			tsctx.mException = e;
			DebugLog.printStackTrace(e);
			tsctx.setNeedRetry();
		} catch (JSONException e) {
			tsctx.mException = e;
			DebugLog.printStackTrace(e);
			tsctx.setNeedRetry();
		} catch (HttpException e) {
			tsctx.mException = e;
			DebugLog.printStackTrace(e);
			tsctx.setNeedRetry();
		} catch (BiliApiException e) {
			DebugLog.printStackTrace(e);
			tsctx.mException = e;
			tsctx.setNeedAbort();
		}

		return result;
	}

	@Override
	protected boolean isEnableVerbose() {
		return ENABLE_VERBOSE;
	}
}
