/*
 * Loads one page of an author's videos for the paged list. The loader keeps page and page size in
 * a VideoListLoaderContext. onLoadFromRemote fetches that page by author id and writes the list,
 * the has-more flag and an outcome state back into the same context. Storage and cache restore are
 * left empty and the returned string is always null, so this class keeps no local cache of its
 * own.
 */
package tv.danmaku.bili.activities.author;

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

public class AuthorVideoListApiLoader extends AbsCachedRemoteDataLoader<VideoListLoaderContext> {
	private static final String TAG = "AuthorVideoListApiLoader";
	private static final boolean ENABLE_VERBOSE = false;
	private int mMid;

	/**
	 * This constructor leaves mMid at 0, so a remote load through it requests author id 0.
	 */
	public AuthorVideoListApiLoader(Context context, VideoListLoaderContext data, String key, long forceRefreshInterval) {
		super(context, data, key, forceRefreshInterval);
	}

	public AuthorVideoListApiLoader(final Context context, final Bundle args, final Object tag, final int page, final int pageSize, final int mid) {
		// Passes a null key and a zero refresh interval to the base loader; the author id is kept
		// here rather than in the context.
		super(context, new VideoListLoaderContext(args, tag, page, pageSize), null, 0);
		mMid = mid;
	}

	@Override
	public KVTDBDataStorage onOpenStorage(Context context) {
		return null;
	}

	@Override
	protected void onRestoreFromCache(Context context, VideoListLoaderContext data, KVTDBData cache) {
	}

	@Override
	protected String onLoadFromRemote(Context context, VideoListLoaderContext data, KVTDBData cache) {
		String json = null;
		try {
			// Created fresh for each load and handed to the resolver; nothing in this method reads
			// it afterwards.
			final HttpCacheSaver saver = new HttpCacheSaver();

			data.mData = BiliVideoDataListResolver.getVideoDataListByMid(getContext(), mMid, data.mPage, data.mPageSize, BiliApi.ListOrder.DEFAULT, saver);
			// This is read before the validity check, so the has-more flag is set even when the
			// result is then aborted.
			data.mHasMorePage = data.mData.mHasMoreData;
			if (data.isValidResult()) {
				// Only a valid result has its items checked against watch history before success
				// is flagged.
				VideoHistoryDBStorage.markIfPlayed(context, data.mData.mList);
				data.setSucceeded();
			} else {
				data.setNeedAbort();
			}
		} catch (IOException e) {
			data.mException = e;
			DebugLog.printStackTrace(e);
			data.setNeedRetry();
		} catch (JSONException e) {
			data.mException = e;
			DebugLog.printStackTrace(e);
			data.setNeedRetry();
		} catch (HttpException e) {
			data.mException = e;
			DebugLog.printStackTrace(e);
			data.setNeedRetry();
		} catch (BiliApiException e) {
			DebugLog.printStackTrace(e);
			data.mException = e;
			data.setNeedAbort();
		}
		return json;
	}

	@Override
	protected boolean isEnableVerbose() {
		return false;
	}
}
