/*
 * Loads one page of favorite videos through the AbsCachedRemoteDataLoader base, which has two
 * paths: restoring from a cached response and fetching from the remote API. Both paths parse into
 * the shared VideoListLoaderContext, copy its more-pages flag, and mark entries already in the
 * play history. They report the outcome through setSucceeded, setNeedRetry or setNeedAbort. The
 * remote path returns the raw response text to the base loader, and onOpenStorage supplies the
 * FavoriteListApiCacheStorage that cache data comes from.
 */
package tv.danmaku.bili.activities.favoritelist;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.videohistory.VideoHistoryDBStorage;
import tv.danmaku.bili.api.BiliFavoriteVideoApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class FavoriteListApiLoader extends AbsCachedRemoteDataLoader<VideoListLoaderContext> {
    private static final String TAG = "FavoriteListApiLoader";
    private static final boolean ENABLE_VERBOSE = false;

    @Override
    protected boolean isEnableVerbose() {
        return ENABLE_VERBOSE;
    }


    public FavoriteListApiLoader(Context context, Bundle args, Object tag, int page, int pageSize) {
        // The cache key combines page and page size, so each page with a given size has its own
        // entry; page 3 with size 20 uses "3-20".
        super(context, new VideoListLoaderContext(args, tag, page, pageSize), FavoriteListApiCacheStorage.getCacheKey(page, pageSize), 1L);
    }

    @Override
    protected void onRestoreFromCache(Context context, VideoListLoaderContext loaderContext, KVTDBData cacheData) {
        try {
            // A missing or empty cache entry leaves the context untouched and not marked
            // succeeded.
            if ((cacheData == null) || cacheData.isEmptyValue()) {
                return;
            }

            loaderContext.mData = BiliFavoriteVideoApi.parseFavoriteVideoList(context, cacheData.mData, loaderContext.mPage, loaderContext.mPageSize);
            loaderContext.mHasMorePage = loaderContext.mData.mHasMoreData;
            // Only a result the context judges valid is marked as played and succeeded; an invalid
            // parse is left unmarked, with no exception recorded.
            if (loaderContext.isValidResult()) {
                VideoHistoryDBStorage.markIfPlayed(context, loaderContext.mData.mList);
                // Clears any earlier exception so a successful restore does not carry a stale
                // error.
                loaderContext.mException = null;
                loaderContext.setSucceeded();
            }
        } catch (JSONException e) {
            loaderContext.mException = e;
            DebugLog.printStackTrace(e);
        } catch (BiliApiException e) {
            loaderContext.mException = e;
            DebugLog.printStackTrace(e);
        }
    }

    @Override
    protected String onLoadFromRemote(Context context, VideoListLoaderContext loaderContext, KVTDBData cacheData) {
        String resultData = null;

        try {
            // The saver collects the raw response text while the API call parses it, so the same
            // body can be handed back as cache data.
            final HttpCacheSaver cacheSaver = new HttpCacheSaver();
            loaderContext.mData = BiliFavoriteVideoApi.getFavoriteVideoList(getContext(), loaderContext.mPage, loaderContext.mPageSize, cacheSaver);
            loaderContext.mHasMorePage = loaderContext.mData.mHasMoreData;
            if (loaderContext.isValidResult()) {
                VideoHistoryDBStorage.markIfPlayed(context, loaderContext.mData.mList);
                // The raw text is returned only for a valid result; in every other case the method
                // returns null.
                resultData = cacheSaver.mStringBuilder.toString();
                loaderContext.setSucceeded();
            } else {
                // A response that parsed but is not a valid result is aborted rather than retried.
                loaderContext.setNeedAbort();
            }
        } catch (IOException e) {
            loaderContext.mException = e;
            DebugLog.printStackTrace(e);
            loaderContext.setNeedRetry();
        } catch (JSONException e) {
            loaderContext.mException = e;
            DebugLog.printStackTrace(e);
            loaderContext.setNeedRetry();
        } catch (HttpException e) {
            loaderContext.mException = e;
            DebugLog.printStackTrace(e);
            loaderContext.setNeedRetry();
        } catch (BiliApiException e) {
            DebugLog.printStackTrace(e);
            loaderContext.mException = e;
            loaderContext.setNeedAbort();
        }

        return resultData;
    }

    @Override
    public KVTDBDataStorage onOpenStorage(Context context) {
        return new FavoriteListApiCacheStorage(context);
    }
}
