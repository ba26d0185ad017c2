/*
 * Loads one video's data on a background thread and reports the outcome to a handler held only
 * weakly, so the running thread does not keep a discarded handler alive.
 */
package tv.danmaku.bili.activities.search;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoDataResolver;

/**
 * Fetches video data for one av id off the main thread. On success it sends message SEARCH_VIDEO_BY_AVID__SUCCEEDED carrying
 * the BiliVideoData. Otherwise it sends SEARCH_VIDEO_BY_AVID__FAILED carrying the last exception, which is null when the
 * lookup returned nothing.
 */
public class SearchAvIdThread extends Thread {
    /**
     * Application context, so the thread holds no reference to an activity.
     */
    private final Context mAppContext;
    private WeakReference<Handler> mWeakHandler;
    private int mAvid = 0;

    public SearchAvIdThread(final Context context, final Handler handler, int avid) {
        mAppContext = context.getApplicationContext();
        mWeakHandler = new WeakReference<Handler>(handler);
        mAvid = avid;
    }

    @Override
    public void run() {
        // The handler is read once. If it has already been collected, the lookup is skipped and no
        // message is sent.
        final Handler handler = mWeakHandler.get();
        Message msg = null;
        Exception lastException = null;
        if (handler != null) {
            try {
                BiliVideoData videoData = BiliVideoDataResolver.getVideoDataByAvid(mAppContext,
                        mAvid, 1);
                // A null result falls through to the failure message with a null exception.
                if (videoData != null) {
                    if (handler != null) {
                        msg = handler.obtainMessage(SearchMessages.SEARCH_VIDEO_BY_AVID__SUCCEEDED,
                                videoData);
                        handler.sendMessage(msg);
                    }
                    return;
                }
            } catch (IOException e) {
                // Each caught failure is kept so the failure message can carry the most recent
                // one.
                lastException = e;
                DebugLog.printStackTrace(e);
            } catch (HttpException e) {
                lastException = e;
                DebugLog.printStackTrace(e);
            } catch (JSONException e) {
                lastException = e;
                DebugLog.printStackTrace(e);
            }
        }
        if (handler != null) {
            msg = handler.obtainMessage(SearchMessages.SEARCH_VIDEO_BY_AVID__FAILED, lastException);
            handler.sendMessage(msg);
        }
    }
}
