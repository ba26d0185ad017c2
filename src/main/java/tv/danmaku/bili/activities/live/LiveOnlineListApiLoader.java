/*
 * Loads one page of the online live-room list through the cached-remote loader base class.
 * onLoadFromRemote fetches and parses a page with BiliLiveApi.getOnlineLiveList, and
 * onRestoreFromCache parses a stored entry from the LiveApiCacheStorage that onOpenStorage opens.
 * Both paths report their outcome by writing mData, mException and the result state into the
 * shared LiveListLoaderContext rather than by returning it.
 */
package tv.danmaku.bili.activities.live;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliLiveApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class LiveOnlineListApiLoader extends
        AbsCachedRemoteDataLoader<LiveListLoaderContext> {

    private static final boolean ENABLE_VERBOSE = true;
    private static final String TAG = "LiveOnlineListApiLoader";

    public LiveOnlineListApiLoader(Context context, Bundle args,
            Object extraData, int page) {
        // The context gets the requested page and 0 as its fourth argument. The base class
        // receives the key "json_list" and 2 * 60 * 1000L, which is 120000 milliseconds, or two
        // minutes.
        super(context, new LiveListLoaderContext(args, extraData, page, 0),
                "json_list", 2 * 60 * 1000L);
    }

    @Override
    public KVTDBDataStorage onOpenStorage(final Context context) {
        return new LiveApiCacheStorage(context);
    }

    @Override
    protected void onRestoreFromCache(Context context,
            LiveListLoaderContext dataContext, KVTDBData data) {
        DebugLog.d(TAG, "load from cache");
        try {
            // A missing or empty cache entry returns with the context untouched, so it is neither
            // marked succeeded nor given an exception.
            if (data == null || data.isEmptyValue()) {
                return;
            }
            // Cached text is parsed with 1 as the third argument whatever page the context holds.
            // The context is marked succeeded only if the parsed result passes isValidResult,
            // which also clears any earlier exception.
            dataContext.mData = BiliLiveApi.parseLiveList(context, data.mData, 1);
            if (dataContext.isValidResult()) {
                dataContext.mException = null;
                dataContext.setSucceeded();
            }
        } catch (IOException e) {
            dataContext.mException = e;
            DebugLog.printStackTrace(e);
        } catch (JSONException e) {
            dataContext.mException = e;
            DebugLog.printStackTrace(e);
        }catch (BiliApiException e) {
			dataContext.mException = e;
			DebugLog.printStackTrace(e);
		}
    }

    @Override
    protected String onLoadFromRemote(Context context,
            LiveListLoaderContext dataContext, KVTDBData dbData) {
        String newCacheData = null;
        String keyword=null;
        try {
        	// With a null args Bundle, keyword stays null and null is passed on to
        	// getOnlineLiveList.
        	if(dataContext.mArgs!=null) keyword = dataContext.mArgs.getString("keyword");
            HttpCacheSaver cacheRecorder = new HttpCacheSaver();
            dataContext.mData = BiliLiveApi.getOnlineLiveList(getContext(),
                    dataContext.mPage ,keyword, cacheRecorder);
            // This is set before the validity check, so it holds the server's answer even when the
            // result is then aborted.
            dataContext.mHasMorePage = dataContext.mData.mHasMoreData;

            // An invalid but parsed result aborts rather than retries, because the server answered
            // and trying again would not change its answer.
            if (dataContext.isValidResult()) {
                dataContext.setSucceeded();
            } else {
				dataContext.setNeedAbort();
			}
        } catch (IOException e) {
            dataContext.mException = e;
            DebugLog.printStackTrace(e);
            dataContext.setNeedRetry();
        } catch (JSONException e) {
            dataContext.mException = e;
            DebugLog.printStackTrace(e);
            dataContext.setNeedRetry();
        } catch (HttpException e) {
            dataContext.mException = e;
            DebugLog.printStackTrace(e);
            dataContext.setNeedRetry();
        }catch (BiliApiException e) {
			DebugLog.printStackTrace(e);
			dataContext.mException = e;
			dataContext.setNeedAbort();
		}
        return newCacheData;
    }

    @Override
    protected boolean isEnableVerbose() {
        return ENABLE_VERBOSE;
    }

}
