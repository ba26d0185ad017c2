/*
 * Collects playback statistics in two ways: buffer events go to a player that has a socket
 * connection, and a play report can be sent to the interface host. The player is kept in a static
 * field set by setTrafficSocketUploader. vbufBegin resets its counters and vbuf feeds it, but only
 * while its socket is connected. player_async runs the HTTP report on an AsyncTask and logs any
 * failure instead of throwing.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.view.danmaku.AbsLiveDanmakuPlayer;

public class BiliStatResolver {
    
    public static void vbuf(Context context, String cid, int order, String url, long bufTime, long duration) {
        if (sTrafficSocketUplaoder != null && sTrafficSocketUplaoder.isSocketConnected()) {
            // Only cid, duration and url are passed on; duration is cast to int, so values above
            // Integer.MAX_VALUE wrap.
            sTrafficSocketUplaoder.feedTrafficStats(cid, (int) duration, url, true);
        }
    }
    
    public static void vbufBegin() {
        // Reset does not need a connected socket, only a registered player.
        if (sTrafficSocketUplaoder != null) {
            sTrafficSocketUplaoder.resetTrafficStats();
        }
    }

    /** check socket uploader for player, to support traffic statistic */
    private static AbsLiveDanmakuPlayer sTrafficSocketUplaoder = null;

    public static void setTrafficSocketUploader(AbsLiveDanmakuPlayer player) {
        // Passing null unregisters the player, and later vbuf and vbufBegin calls do nothing.
        sTrafficSocketUplaoder = player;
    }
    
    @Deprecated
    public static void player(Context context, String cid)
            throws ClientProtocolException, IOException, HttpException {

        BLAUriBuilder builder = BLAUriBuilder.parse("http://interface.bilibili.com");

        builder.path("player");
        builder.setCurrentToken(context);
        builder.appendQueryParameter("cid", cid);
        HttpGet httpGet = builder.buildHttpGet();

        // The response is discarded; only network or HTTP errors reach the caller.
        HttpManager.executeForNothing(context, httpGet);
    }

    public static void player_async(Context context, String cid) {
        new AsyncTask_player(context, cid).execute();
    }


    private static class AsyncTask_player extends AsyncTask<Void, Void, Void> {
        private final Context mAppContext;
        private final String mCid;

        public AsyncTask_player(Context context, String cid) {
            // The application context is kept so the background task does not hold the caller's
            // context.
            mAppContext = context.getApplicationContext();
            mCid = cid;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Each exception type is caught and logged, so a failed report is silent to
                // callers.
                BiliStatResolver.player(mAppContext, mCid);
            } catch (ClientProtocolException e) {
                DebugLog.printStackTrace(e);
            } catch (IOException e) {
                DebugLog.printStackTrace(e);
            } catch (HttpException e) {
                DebugLog.printStackTrace(e);
            }
            return null;
        }
    }
}
