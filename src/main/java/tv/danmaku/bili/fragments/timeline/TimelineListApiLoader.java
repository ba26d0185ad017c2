/*
 * Loads the bangumi timeline for the timeline screen through the base cached loader, from a local
 * key-value database cache and from the remote API. The two hooks fill the shared
 * TimelineListLoaderContext with parsed data and set its status: a valid cache entry marks it
 * succeeded, while a remote load marks success, abort or retry. The remote hook returns the raw
 * JSON text to the base class, which is given the single cache key defined by the nested storage
 * class.
 */
package tv.danmaku.bili.fragments.timeline;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliTimelineBangumiListResolver;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class TimelineListApiLoader extends AbsCachedRemoteDataLoader<TimelineListLoaderContext> {
    private static final String TAG = TimelineListApiLoader.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;

    @Override
    protected boolean isEnableVerbose() {
        return ENABLE_VERBOSE;
    }

    public TimelineListApiLoader(Context context, Bundle args, Object tag) {
        // Passes one fixed cache key and an interval of 20 minutes, 1,200,000 ms, to the base
        // loader.
        super(context, new TimelineListLoaderContext(args, tag),
                TimelineListApiCacheStorage.getCacheKey(),
                20 * DateUtils.MINUTE_IN_MILLIS);
    }

    @Override
    public KVTDBDataStorage onOpenStorage(Context context) {
        return new TimelineListApiCacheStorage(context);
    }

    @Override
    protected void onRestoreFromCache(Context context, TimelineListLoaderContext loaderContext,
            KVTDBData dbCache) {
        try {
            // A missing or empty cache entry leaves the context untouched, so its status stays as
            // it was.
            if (dbCache != null && !dbCache.isEmptyValue()) {
                final String json = dbCache.mData;
                loaderContext.mData = BiliTimelineBangumiListResolver.parseBangumiList(context, json);
                // Parsed cache data counts only if the context judges it valid; otherwise mData
                // keeps the parsed value but no success is set.
                if (loaderContext.isValidResult()) {
                    loaderContext.mException = null;
                    loaderContext.setSucceeded();
                }
            }
        } catch (IOException e) {
            // Cache errors are only recorded in mException; no retry or abort flag is set.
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
    protected String onLoadFromRemote(Context context, TimelineListLoaderContext loaderContext,
            KVTDBData dbCache) {
        try {
            // The saver captures the response body while it is parsed, so the exact JSON text can
            // be returned for caching.
            final HttpCacheSaver saver = new HttpCacheSaver();
            loaderContext.mData = BiliTimelineBangumiListResolver.getBangumiList(context, saver);
            if (loaderContext.isValidResult()) {
                String json = saver.mStringBuilder.toString();
                loaderContext.setSucceeded();
                return json;
            } else {
                // A response that parses but is not valid aborts instead of retrying, and the
                // method returns null.
                loaderContext.setNeedAbort();
            }
        } catch (IOException e) {
            // Network, parse, HTTP and API errors all ask for a retry and keep the exception for
            // the caller.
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
        return null;
    }

    private static final class TimelineListApiCacheStorage extends KVTDBDataStorage {
        /**
         * Entries are written and read under this one key in the database named below.
         */
        private static final String CACHE_KEY = "json_v1";
        private static final String DATABASE_NAME = "kvtdb_timeline_list_api";

        public static String getCacheKey() {
            return CACHE_KEY;
        }

        public TimelineListApiCacheStorage(Context context) {
            super(context, DATABASE_NAME);
        }
    }
}
