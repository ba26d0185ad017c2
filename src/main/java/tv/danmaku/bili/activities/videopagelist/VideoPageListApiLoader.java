/*
 * Loads the page list of one video, chosen by `mAvid`, either from a stored string kept under a
 * key built from that id or from the network. On the network path an `HttpCacheSaver` collects the
 * raw response, which becomes the method's return value. Both paths parse into
 * `loaderContext.mData`, set up page status and mark played pages from history. Success is set
 * only when `isValidResult()` holds. Failures are recorded in `mException`; only the remote path
 * asks for a retry or an abort.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliVideoPageDataListResolver;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class VideoPageListApiLoader extends AbsCachedRemoteDataLoader<VideoPageListLoaderContext> {
	private static final String TAG = VideoPageListApiLoader.class.getSimpleName();
	
	private static boolean ENABLE_VERBOSE = false;
	
	private int mAvid;
	
	public VideoPageListApiLoader(Context context, Bundle args, Object tag, int avid) {
		// The cache key comes from the video id, so each video has its own entry; the last
		// argument is 20 minutes in milliseconds (20 × 60 × 1000 = 1,200,000).
		super(context, new VideoPageListLoaderContext(args, tag), VideoPageListApiCacheStorage.getCacheKey(avid), 20L * 60L * 1000L);
		mAvid = avid;
	}

	@Override
	protected void onRestoreFromCache(Context context, VideoPageListLoaderContext loaderContext, KVTDBData dbData) {
		if (ENABLE_VERBOSE) DebugLog.d(TAG, "load from cache");
		
		try {
            // With no cached row or an empty value, nothing is parsed and the context is left as
            // it was: not succeeded and with no exception set.
            if (dbData != null && !dbData.isEmptyValue()) {
    			loaderContext.mData = BiliVideoPageDataListResolver.parseVideoPageList(context, dbData.mData, mAvid);
                VideoPageStatusManger.initPagesData(context, loaderContext.mData);

    			if (loaderContext.isValidResult()) {
                    VideoPageHistoryDBStorage.markPlayedPages(context, mAvid, loaderContext.mData);
    				// Clears any exception left from an earlier attempt, so a valid cached result
    				// counts as a clean success.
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
	protected String onLoadFromRemote(Context context, VideoPageListLoaderContext loaderContext, KVTDBData cacheData) {
		if (ENABLE_VERBOSE) DebugLog.d(TAG, "load from remote");
		
		String resultData = null;
		try {
			HttpCacheSaver cacheSaver = new HttpCacheSaver();
			// The resolver is given `cacheSaver`; its `mStringBuilder` is read afterwards as the
			// raw payload to return.
			loaderContext.mData = BiliVideoPageDataListResolver.getVideoPageListByAvid(context, mAvid, cacheSaver);
			VideoPageStatusManger.initPagesData(context, loaderContext.mData);
			
			if (loaderContext.isValidResult()) {
                VideoPageHistoryDBStorage.markPlayedPages(context, mAvid, loaderContext.mData);
				// `resultData` is only filled here, so invalid data and every exception path
				// return null.
				resultData = cacheSaver.mStringBuilder.toString();
				loaderContext.setSucceeded();
			} else {
				// The data was fetched and parsed but is not valid, so this is an abort rather
				// than a retry.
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
			// API errors request a retry only when the exception allows it; otherwise neither
			// retry nor abort is set, only the exception.
			if (e.canRetry()) {
				loaderContext.setNeedRetry();
			}
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		}
		return resultData;
	}

	@Override
	public KVTDBDataStorage onOpenStorage(Context context) {
		return new VideoPageListApiCacheStorage(context);
	}

	@Override
	protected boolean isEnableVerbose() {
		return ENABLE_VERBOSE;
	}
}
