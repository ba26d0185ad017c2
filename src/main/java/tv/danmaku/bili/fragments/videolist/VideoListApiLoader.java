/*
 * Loads one page of a video list for a tid and order, first from the cache keyed by
 * VideoListApiCacheStorage and then from the remote API. Both paths fill the shared
 * VideoListLoaderContext with the parsed list and the more-page flag, mark played entries, and
 * call setSucceeded only when isValidResult passes. The remote path returns the raw response text
 * captured by HttpCacheSaver, or null when nothing valid was loaded.
 */
package tv.danmaku.bili.fragments.videolist;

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
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class VideoListApiLoader extends AbsCachedRemoteDataLoader<VideoListLoaderContext> {

    private static final String TAG = "VideoListApiLoader";
    private static final boolean ENABLE_VERBOSE = false;

    private int mTid;
    private BiliApi.ListOrder mOrder;
    private int mLevel;

    public VideoListApiLoader(Context context, Bundle loaderArgs, Object pageParam, int page, int pageSize, int tid, BiliApi.ListOrder order, String pageTitle, int level) {
        super(context, new VideoListLoaderContext(loaderArgs, pageParam, page, pageSize, pageTitle),
                VideoListApiCacheStorage.getCacheKey(tid, order, page, pageSize),
                20 * 60 * 1000L);
        mTid = tid;
        mOrder = order;
        mLevel = level;
    }

    @Override
    protected void onRestoreFromCache(Context context, VideoListLoaderContext loaderContext, KVTDBData cachedData) {
        try {
            // An absent or empty cache entry leaves the context untouched and not marked as
            // succeeded.
            if (cachedData != null && !cachedData.isEmptyValue()) {
                loaderContext.mData = BiliVideoDataListResolver.parseVideoDataList(context, cachedData.mData, loaderContext.mPage, loaderContext.mPageSize);
                loaderContext.mHasMorePage = loaderContext.mData.mHasMoreData;
                if (loaderContext.isValidResult()) {
                    VideoHistoryDBStorage.markIfPlayed(context, loaderContext.mData.mList);
                    // Clears any exception set earlier so that a valid cached list counts as a
                    // clean success.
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
    protected String onLoadFromRemote(Context context, VideoListLoaderContext loaderContext, KVTDBData cachedData) {
        String result = null;
        try {
            // Collects the raw response text while the resolver parses it, so a valid result can
            // be returned in its unparsed form.
            HttpCacheSaver cacheSaver = new HttpCacheSaver();
            // level 2 lists are fetched by tag name and tid
            if (mLevel == 2) {
                loaderContext.mData = BiliVideoDataListResolver.getVideoDataListByTagNameAndTid(
                        context, mTid, loaderContext.mPage, loaderContext.mPageSize, mOrder, cacheSaver);
            } else {
                loaderContext.mData = BiliVideoDataListResolver.getVideoDataListByTid(
                        context, mTid, loaderContext.mPage, loaderContext.mPageSize, mOrder, cacheSaver);
            }

            // Read before validation, so the more-page flag reflects the response even when the
            // result is then rejected.
            loaderContext.mHasMorePage = loaderContext.mData.mHasMoreData;
            if (loaderContext.isValidResult()) {
                VideoHistoryDBStorage.markIfPlayed(context, loaderContext.mData.mList);
                result = cacheSaver.mStringBuilder.toString();
                loaderContext.setSucceeded();
            } else {
                // A response that parses but fails validation aborts instead of retrying, while
                // thrown I/O, JSON, HTTP and API errors below set retry.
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
        return result;
    }

    @Override
    public KVTDBDataStorage onOpenStorage(Context context) {
        return new VideoListApiCacheStorage(context);
    }

    @Override
    protected boolean isEnableVerbose() {
        return ENABLE_VERBOSE;
    }

    protected boolean needCheckIfPlayed() {
        return true;
    }
}
