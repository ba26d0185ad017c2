/*
 * Connects a live room's danmaku socket client and a traffic uploader, and relays server commands
 * and online counts to a registered listener. A subclass calls startLiveSocketClientIfNeeded or
 * connectSocket to create the client, uploader and a fresh stats holder together, and pause,
 * resume and release to manage them. feedTrafficStats reads the shared stats holder and pushes
 * filtered byte and time totals to the uploader. The isSocketConnected flag gates that reporting:
 * it is set when a client is created or resumed and cleared on release.
 */
package tv.danmaku.bili.view.danmaku;

import java.io.IOException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.trafficstats.TrafficSocketClient;
import tv.danmaku.bili.trafficstats.TrafficStatsHolder;
import tv.danmaku.bili.trafficstats.TrafficUploader;
import tv.danmaku.bili.view.danmaku.socket.DanmakuSocketClient;
import tv.danmaku.org.apache.http.util.TextUtils;

/**
 * 负责和socketClient交互的控制层
 *
 */
public abstract class AbsLiveDanmakuPlayer implements DanmakuSocketClient.OnPacketDataArriveListener{

    public static final String PLAYER_COMMAND_PREPARING  = "[\"PREPARING\"]";
    public static final String PLAYER_COMMAND_LIVE       = "[\"LIVE\"]";
    public static final String PLAYER_COMMAND_BLOCK      = "[\"BLOCK\"]";
    public static final String PLAYER_COMMAND_END        = "[\"END\"]";

    private static final String TAG = "AbsLiveDanmakuPlayer";
    /**
     * Upper bound for the byte total in feedTrafficStats; it also fits in an int, so the int cast
     * there cannot overflow.
     */
    private static final long MAX_BYTES_PER_30_SECONDS = 157286400L;
    private static final int SECONDS = 1000;

    protected TrafficSocketClient   mDanmakuSocketClient;
    private DanmakuSocketClient.OnPacketDataArriveListener mOnDanmakuArriveListener;
    private TrafficUploader         mTrafficUploader;
    private TrafficStatsHolder      mTrafficStatsHolder;
    private OnLiveServerCommandListener mOnLiveServerDataReceiveListener;

    /**
     * Once set there is no path in this class that clears it, so every later feedTrafficStats call
     * returns at once.
     */
    private boolean notUploadTrafficStats;

    /**
     * Always stores the listener, even when not live, so a later connectSocket attaches it to the
     * new client.
     */
    protected void startLiveSocketClientIfNeeded(PlayerParams playerParams, DanmakuSocketClient.OnPacketDataArriveListener listener, int streamId) {
        mOnDanmakuArriveListener = listener;
        if (mDanmakuSocketClient != null) {
            mDanmakuSocketClient.setOnDanmakuArriveListener(listener);
        }
        // A socket is only made for live playback with a cid; otherwise the method ends after
        // updating the listener.
        if (playerParams.isLive() && playerParams.isEmptyCid() == false) {
            if (mDanmakuSocketClient == null) {
                try {
                    ResolveParams resolveParams = playerParams.obtainResolveParams();
                    // A non-numeric cid throws NumberFormatException; it and IOException are only
                    // logged, leaving the connected flag unchanged.
                    int ccid = Integer.valueOf(resolveParams.mCid);
                    mDanmakuSocketClient = new TrafficSocketClient(ccid, streamId);
                    mDanmakuSocketClient.setOnDanmakuArriveListener(listener);
                    mTrafficUploader = new TrafficUploader(mDanmakuSocketClient);
                    mTrafficStatsHolder = TrafficStatsHolder.newInstance();
                    mTrafficUploader.start();
                    setSocketConnected(true);
                } catch (NumberFormatException e) {
                    DebugLog.printStackTrace(e);
                } catch (IOException e) {
                    DebugLog.printStackTrace(e);
                }
            } else {
                // An existing client is reused: it is resumed instead of being rebuilt, and a new
                // stats holder is not made.
                mDanmakuSocketClient.resumeSocket();
                setSocketConnected(true);
            }
        }
    }

    /**
     * Does nothing if a client already exists; it uses the listener kept from
     * startLiveSocketClientIfNeeded, which is null if that was never called.
     */
    public void connectSocket(String ccidString, String midString) {
        if (mDanmakuSocketClient == null) {
            try {
                int ccid = Integer.valueOf(ccidString);
                int mid = Integer.valueOf(midString);
                mDanmakuSocketClient = new TrafficSocketClient(ccid, mid);
                mDanmakuSocketClient.setOnDanmakuArriveListener(mOnDanmakuArriveListener);
                mTrafficUploader = new TrafficUploader(mDanmakuSocketClient);
                mTrafficStatsHolder = TrafficStatsHolder.newInstance();
                mTrafficUploader.start();
                setSocketConnected(true);
            } catch (NumberFormatException e) {
                DebugLog.printStackTrace(e);
            } catch (IOException e) {
                DebugLog.printStackTrace(e);
            }
        }
    }

    public void disableTrafficStatsUpload() {
        notUploadTrafficStats = true;
    }

    /**
     * Pausing keeps the client object and the connected flag, so resume can restart it.
     */
    protected void pauseLiveSocketClient() {
        if (mDanmakuSocketClient != null) {
            mDanmakuSocketClient.pauseSocket();
        }
    }

    protected void releaseLiveSocketClient() {
        // The flag is cleared first, so feedTrafficStats stops reporting before the client is torn
        // down.
        setSocketConnected(false);
        if (mDanmakuSocketClient != null) {
            // Paused before close; the field is then nulled so the next start builds a new client.
            // The stats holder is left as it is.
            mDanmakuSocketClient.pauseSocket();
            mDanmakuSocketClient.close();
            mDanmakuSocketClient = null;
        }
        if (mTrafficUploader != null) {
            mTrafficUploader.stop();
            mTrafficUploader = null;
        }
    }

    protected void resumeLiveSocketClient() {
        if (mDanmakuSocketClient != null) {
            mDanmakuSocketClient.resumeSocket();
        }
    }

    private boolean isSocketConnected;

    public void feedTrafficStats(String cid, int duration, String realUrl, boolean isEnded) {

        if (notUploadTrafficStats) return;

        if (!isSocketConnected() || TextUtils.isEmpty(realUrl) || !realUrl.startsWith("http://")) {
            return;
        }
        long totalBytes = mTrafficStatsHolder.getBytes();
        // Totals of 10 bytes or less, or at or above the cap, are dropped.
        if (totalBytes <= 10 || totalBytes >= MAX_BYTES_PER_30_SECONDS) {
            //过滤10字节以下以及过大的统计
            return;
        }

        int bufsize = (int)totalBytes;
        // The int cast happens before dividing by 1000, e.g. 45500 ms gives 45 seconds; times
        // above 200000 s or below 0 are dropped.
        int time = ((int)(mTrafficStatsHolder.getTime())/SECONDS);
        if (bufsize < 100 || time < 0 || time > 200000) {
            return;
        }

        // Stays 0 for track reports; only the ended case fills it from the holder's total time.
        int buftime = 0;
        if (isEnded) {
            int filesize = (int)mTrafficStatsHolder.getTotalBytes();
            buftime = ((int)(mTrafficStatsHolder.getTotalTime())/SECONDS);
            mTrafficUploader.feedVBuf(cid, time, filesize, duration,  bufsize, buftime, realUrl, 0, 0);
            DebugLog.ifmt(TAG, "VBuf:vb-cid:%s,time:%s,filesize:%d,duration:%d,bufsize:%d,buftime:%d,url:%s",
                    cid, time, filesize, duration, bufsize, buftime,  realUrl);
        } else {
            mTrafficUploader.feedVTtrack(cid, time, 0, duration, bufsize, buftime, realUrl, 0, 0);
            DebugLog.ifmt(TAG, "VTrack:vb-cid:%s,time:%s,duration:%d,bufsize:%d,buftime:%d,url:%s",
                    cid, time, duration, bufsize, buftime,  realUrl);
        }
    }

    /**
     * Swaps in a new holder, so the totals start again from that holder's initial state.
     */
    public void resetTrafficStats() {
        mTrafficStatsHolder = TrafficStatsHolder.newInstance();
    }

    public boolean isSocketConnected() {
        return isSocketConnected;
    }

    public void setSocketConnected(boolean isSocketConnected) {
        this.isSocketConnected = isSocketConnected;
    }

    @Override
    public void onCommandData(String message) {
        if (mOnLiveServerDataReceiveListener != null) {
            mOnLiveServerDataReceiveListener.onCommandReceived(message);
        }
    }

    @Override
    public void onOnlineStateUpdate(int number) {
        if (mOnLiveServerDataReceiveListener != null) {
            mOnLiveServerDataReceiveListener.onOnlineStateUpdate(number);
        }
    }

    public void setOnLiveServerCommandListener(OnLiveServerCommandListener listener) {
        mOnLiveServerDataReceiveListener = listener;
    }

    public OnLiveServerCommandListener getOnLiveServerCommandListener() {
        return mOnLiveServerDataReceiveListener;
    }

    public static interface OnLiveServerCommandListener {

        public void onCommandReceived(String command);

        public void onOnlineStateUpdate(int number);
    }

}
