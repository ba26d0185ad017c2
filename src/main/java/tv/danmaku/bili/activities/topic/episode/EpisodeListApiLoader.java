/*
 * Loads one episode list for a spid, season and bangumi flag, either from a local key-value cache
 * or from the remote API. The base cached loader calls onOpenStorage to get the cache database,
 * onRestoreFromCache with the stored entry, and onLoadFromRemote for a fresh request. Both paths
 * write into the shared VideoListLoaderContext: its parsed data, the more-page flag, the exception
 * and a success, retry or abort state.
 */
package tv.danmaku.bili.activities.topic.episode;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.videohistory.VideoHistoryDBStorage;
import tv.danmaku.bili.api.BiliTopicEpisodeListResolver;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class EpisodeListApiLoader extends AbsCachedRemoteDataLoader<VideoListLoaderContext> {
    private static final String TAG = EpisodeListApiLoader.class.getSimpleName();
    private static boolean ENABLE_VERBOSE = false;

    /**
     * Request parameters kept for onLoadFromRemote; the same three values also form the cache key.
     */
    private int mSpid;
    private int mSeasonId;
    private int mBangumi;

    public EpisodeListApiLoader(Context context, Bundle args, Object tag, int spid, int seasonId, int bangumi) {
        // The key is built from the same spid, seasonId and bangumi that are later sent to the
        // server, so a cached entry only matches the request that produced it.
        super(context, new VideoListLoaderContext(args, tag), EpisodeListApiCacheStorage.getCacheKey(spid, seasonId, bangumi), 60 * 1000L);

        mSpid = spid;
        mSeasonId = seasonId;
        mBangumi = bangumi;
    }

    @Override
    protected void onRestoreFromCache(Context context, VideoListLoaderContext object, KVTDBData cacheDBData) {
        if (ENABLE_VERBOSE) DebugLog.d(TAG, "load from cache");
        try {
            if (cacheDBData != null && !cacheDBData.isEmptyValue()) {
                object.mData = BiliTopicEpisodeListResolver.parseEpisodeList(context, cacheDBData.mData);
                object.mHasMorePage = object.mData.mHasMoreData;
                if (object.isValidResult()) {
                    // Flags the items the history database already records as played, so cached
                    // lists show the same played state as fresh ones.
                    VideoHistoryDBStorage.markIfPlayed(context, object.mData.mList);
                    object.mException = null;
                    object.setSucceeded();
                }
            }
        } catch (IOException e) {
            object.mException = e;
            DebugLog.printStackTrace(e);
        } catch (JSONException e) {
            object.mException = e;
            DebugLog.printStackTrace(e);
        } catch (BiliApiException e) {
            object.mException = e;
            DebugLog.printStackTrace(e);
        }
    }

    @Override
    protected String onLoadFromRemote(Context context, VideoListLoaderContext object, KVTDBData cacheDBData) {
        if (ENABLE_VERBOSE) DebugLog.d(TAG, "load from remote");
        String cacheResult = null;

        try {
            // Collects the raw response text while the resolver parses it; that text is what
            // onRestoreFromCache later feeds to parseEpisodeList.
            HttpCacheSaver httpCacheSaver = new HttpCacheSaver();
            object.mData = BiliTopicEpisodeListResolver.getEpisodeList(context, mSpid, mSeasonId, mBangumi, httpCacheSaver);
            object.mHasMorePage = object.mData.mHasMoreData;
            if (object.isValidResult()) {
                cacheResult = httpCacheSaver.mStringBuilder.toString();
                object.setSucceeded();
            } else {
                // A response that parsed but failed isValidResult is aborted rather than retried.
                object.setNeedAbort();
            }
        } catch (IOException e) {
            object.setNeedRetry();
            object.mException = e;
            DebugLog.printStackTrace(e);
        } catch (JSONException e) {
            object.setNeedRetry();
            object.mException = e;
            DebugLog.printStackTrace(e);
        } catch (HttpException e) {
            object.setNeedRetry();
            object.mException = e;
            DebugLog.printStackTrace(e);
        } catch (BiliApiException e) {
            object.setNeedRetry();
            object.mException = e;
            DebugLog.printStackTrace(e);
        }

        return cacheResult;
    }

    @Override
    public KVTDBDataStorage onOpenStorage(Context context) {
        return new EpisodeListApiCacheStorage(context);
    }

    @Override
    protected boolean isEnableVerbose() {
        return ENABLE_VERBOSE;
    }
}
