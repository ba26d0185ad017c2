/*
 * Loads one page of ranked videos from the remote API into a VideoListLoaderContext, without
 * restoring anything from a cache. The page, page size, type and tid given to the paged
 * constructor are forwarded to BiliVideoDataListResolver with hot ordering. The outcome is
 * reported through the context's state, which is set to succeeded, retry or abort, with any caught
 * exception stored on the context.
 */
package tv.danmaku.bili.activities.rank;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.videohistory.VideoHistoryDBStorage;
import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.api.BiliVideoDataListResolver;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class RankListApiLoader extends AbsCachedRemoteDataLoader<VideoListLoaderContext> {

	private static final boolean ENABLE_VERBOSE = false;
	private static final String TAG = "RankListApiLoader";
	/**
	 * Stay 0 when the first constructor is used; only the paged constructor sets them.
	 */
	private int mType;
	private int mTid;

	public RankListApiLoader(Context context, final VideoListLoaderContext data, final String cacheKey, final long t) {
		super(context, data, cacheKey, t);
	}

	/**
	 * Passes a null cache key and 0 to the base class; type and tid select the ranking, e.g. type
	 * -1 together with a category's tid for a category page.
	 */
	public RankListApiLoader(Context context, Bundle bundle, Object intentObj, int page, int pageSize, int type, int tid) {
		super(context, new VideoListLoaderContext(bundle, intentObj, page, pageSize), null, 0);
		mType = type;
		mTid = tid;
	}

	/**
	 * Does nothing, so no cached list is restored before the remote load.
	 */
	@Override
	protected void onRestoreFromCache(Context context, VideoListLoaderContext loaderData, KVTDBData cacheData) {
		// disable

	}

	@Override
	protected String onLoadFromRemote(Context context, VideoListLoaderContext loaderData, KVTDBData cacheData) {
		String result = null;
		try {
			HttpCacheSaver cacheSaver = new HttpCacheSaver();
			loaderData.mData = BiliVideoDataListResolver
					.getHotVideoDataList(getContext(), 0, loaderData.mPage, loaderData.mPageSize, BiliApi.ListOrder.HOT,
							cacheSaver,mType,mTid);
			loaderData.mHasMorePage = loaderData.mData.mHasMoreData;
			// A valid result has its already-watched entries marked from the watch history before
			// success is set; an invalid one aborts without retrying.
			if (loaderData.isValidResult()) {
				VideoHistoryDBStorage.markIfPlayed(context, loaderData.mData.mList);
				loaderData.setSucceeded();
			} else {
				loaderData.setNeedAbort();
			}
		} catch (IOException e) {
			// Network, parsing and HTTP failures keep the exception and ask for a retry, while an
			// API error below aborts instead.
			loaderData.mException = e;
			DebugLog.printStackTrace(e);
			loaderData.setNeedRetry();
		} catch (JSONException e) {
			loaderData.mException = e;
			DebugLog.printStackTrace(e);
			loaderData.setNeedRetry();
		} catch (HttpException e) {
			loaderData.mException = e;
			DebugLog.printStackTrace(e);
			loaderData.setNeedRetry();
		} catch (BiliApiException e) {
			DebugLog.printStackTrace(e);
			loaderData.mException = e;
			loaderData.setNeedAbort();
		}

		return result;
	}

	@Override
	protected boolean isEnableVerbose() {
		return ENABLE_VERBOSE;
	}

	/**
	 * Returns null, so this loader opens no key-value storage.
	 */
	@Override
	public KVTDBDataStorage onOpenStorage(Context context) {
		return null;
	}

}
