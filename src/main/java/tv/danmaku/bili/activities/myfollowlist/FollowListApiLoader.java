/*
 * Loads one page of the follow list from the friend API into a VideoListLoaderContext. The context
 * carries the page index, page size, args and tag in. It carries the fetched data, the more-page
 * flag, any exception and a status out, and the base loader and launcher act on these. The status
 * is succeeded, retry or abort. On a valid result, entries are checked against local play history
 * before success is set.
 */
package tv.danmaku.bili.activities.myfollowlist;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.videohistory.VideoHistoryDBStorage;
import tv.danmaku.bili.api.BiliFriendApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class FollowListApiLoader extends
        AbsCachedRemoteDataLoader<VideoListLoaderContext> {
    private static final String TAG = FollowListApiLoader.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;
    
    public FollowListApiLoader(Context context,
            VideoListLoaderContext loaderContext,
            String cacheKey, long cacheDuration) {
        super(context, loaderContext, cacheKey, cacheDuration);
    }
    
    /**
     * Packs the args, tag, page and page size into a new loader context, with a null cache key and
     * zero cache duration.
     */
    public FollowListApiLoader(Context context, Bundle args, Object tag, int page, int size) {
        super(context, new VideoListLoaderContext(args, tag, page, size), null, 0L);
    }

    @Override
    public KVTDBDataStorage onOpenStorage(Context context) {
        return null;
    }

    @Override
    protected void onRestoreFromCache(Context context,
            VideoListLoaderContext loadContext, KVTDBData data) {
        
    }

    @Override
    protected String onLoadFromRemote(Context context,
            VideoListLoaderContext loadContext, KVTDBData data) {
        try {
            HttpCacheSaver cacheSaver = new HttpCacheSaver();
            loadContext.mData = BiliFriendApi.getFollowList(getContext(), loadContext.mPage, loadContext.mPageSize, cacheSaver);
            // This is copied before the validity check, so the more-page flag follows the response
            // even when the result is then aborted.
            loadContext.mHasMorePage = loadContext.mData.mHasMoreData;
            if (loadContext.isValidResult()) {
                // Runs only on a valid result and before setSucceeded, so entries already carry
                // their played marks when success is reported.
                VideoHistoryDBStorage.markIfPlayed(context,
                        loadContext.mData.mList);
                loadContext.setSucceeded();
            } else {
                loadContext.setNeedAbort();
            }
        } catch (IOException e) {
            loadContext.mException = e;
            DebugLog.printStackTrace(e);
            loadContext.setNeedRetry();
        } catch (JSONException e) {
            loadContext.mException = e;
            DebugLog.printStackTrace(e);
            loadContext.setNeedRetry();
        } catch (HttpException e) {
            loadContext.mException = e;
            DebugLog.printStackTrace(e);
            loadContext.setNeedRetry();
        } catch (BiliApiException e) {
            DebugLog.printStackTrace(e);
            loadContext.mException = e;
            loadContext.setNeedAbort();
        }
        // Results travel back through loadContext, so every path returns null.
        return null;
    }

    @Override
    protected boolean isEnableVerbose() {
        return ENABLE_VERBOSE;
    }

}
