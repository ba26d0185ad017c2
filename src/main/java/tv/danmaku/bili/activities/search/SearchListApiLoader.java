/*
 * Loads one page of search results for a keyword and order, first from cache storage keyed by
 * keyword, order, page and page size, and otherwise from the search API. Both paths fill the
 * shared VideoListLoaderContext with the parsed data, the more-pages flag and played marks. They
 * also signal success, retry or abort through that context. The remote path returns the raw
 * response text captured by an HttpCacheSaver, or null when the load does not succeed.
 */
package tv.danmaku.bili.activities.search;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.videohistory.VideoHistoryDBStorage;
import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.api.BiliSearchApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class SearchListApiLoader extends AbsCachedRemoteDataLoader<VideoListLoaderContext> {
    private static final boolean ENABLE_VERBOSE = false;
    private static final String TAG = "SearchListApiLoader";

    private String mKeyword;
    private BiliApi.SearchOrder mSearchOrder;

    public SearchListApiLoader(Context context, Bundle loaderArgs, Object currentTag,
            String keyword, int pageId, int pageSize, BiliApi.SearchOrder searchOrder) {
        // The cache key uses the same keyword, order, page and page size, so each page of each
        // query and order is cached separately.
        super(context,
                new VideoListLoaderContext(loaderArgs, currentTag, pageId, pageSize),
                SearchListApiCacheStorge.getCacheKey(keyword, searchOrder, pageId, pageSize),
                1800000L);
        mKeyword = keyword;
        mSearchOrder = searchOrder;
    }

    @Override
    protected void onRestoreFromCache(Context context, VideoListLoaderContext mlc,
            KVTDBData cacheData) {
        try {
            // An absent or empty cache entry leaves the context untouched.
            if (cacheData != null && !cacheData.isEmptyValue()) {
                mlc.mData = BiliSearchApi.parseSearchList(context, cacheData.mData, mlc.mPage,
                        mlc.mPageSize);
                mlc.mHasMorePage = mlc.mData.mHasMoreData;
                // Only a valid parse marks played videos, clears any earlier exception and signals
                // success. An invalid one signals nothing.
                if (mlc.isValidResult()) {
                    VideoHistoryDBStorage.markIfPlayed(context, mlc.mData.mList);
                    mlc.mException = null;
                    mlc.setSucceeded();
                }
            }
        } catch (JSONException e) {
            // Parse and API errors in the cached text are recorded in the context.
            mlc.mException = e;
            DebugLog.printStackTrace(e);
        } catch (BiliApiException e) {
            mlc.mException = e;
            DebugLog.printStackTrace(e);
        }
    }

    @Override
    protected boolean isEnableVerbose() {
        return ENABLE_VERBOSE;
    }

    @Override
    public KVTDBDataStorage onOpenStorage(Context context) {
        return new SearchListApiCacheStorge(context);
    }

    @Override
    protected String onLoadFromRemote(Context context, VideoListLoaderContext mlc,
            KVTDBData cacheData) {
        String cachedString = null;
        // Blocks until the search API reports ready, before any request is made.
        BiliSearchApi.waitSearchApiReady();
        try {
            // The saver collects the response text during the request. It is returned only for a
            // valid result and stays null otherwise.
            HttpCacheSaver cacheSaver = new HttpCacheSaver();
            mlc.mData = BiliSearchApi.getSearchList(getContext(), mKeyword, mSearchOrder,
                    mlc.mPage, mlc.mPageSize, cacheSaver);
            mlc.mHasMorePage = mlc.mData.mHasMoreData;
            if (mlc.isValidResult()) {
                VideoHistoryDBStorage.markIfPlayed(context, mlc.mData.mList);
                cachedString = cacheSaver.mStringBuilder.toString();
                mlc.setSucceeded();
            } else {
                // An invalid result aborts instead of retrying.
                mlc.setNeedAbort();
            }
        } catch (IOException e) {
            mlc.mException = e;
            DebugLog.printStackTrace(e);
            // Network, parse and HTTP errors all ask for an immediate retry.
            mlc.setNeedRetry();
        } catch (JSONException e) {
            mlc.mException = e;
            DebugLog.printStackTrace(e);
            mlc.setNeedRetry();
        } catch (HttpException e) {
            mlc.mException = e;
            DebugLog.printStackTrace(e);
            mlc.setNeedRetry();
        } catch (BiliApiException e) {
            DebugLog.printStackTrace(e);
            mlc.mException = e;
            // An API error with code -503 asks for a retry after the search API's failure delay;
            // any other code aborts.
            if (e.mCode == -503) {
                mlc.setNeedDelayedRetry(BiliSearchApi.DELAY_MILLI_AFTER_FAILED);
            } else {
                mlc.setNeedAbort();
            }
        }
        return cachedString;
    }
}
