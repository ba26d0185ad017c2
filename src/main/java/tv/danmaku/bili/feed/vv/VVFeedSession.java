/*
 * Sends playback analytics through MobclickAgent: entry events labelled with the source passed to
 * feedPlayEnter, and three timed spans for the play-url fetch, the video play start and the
 * danmaku download. Each span has a Begin that stamps the current time and an End that reports the
 * elapsed milliseconds through UMeng only when a stamp is present. The End then clears the stamp
 * back to -1.
 */
package tv.danmaku.bili.feed.vv;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import tv.danmaku.bili.umeng.UMeng;

public class VVFeedSession {
    private static final int VV_VERSION = 2;
    
    private Context mAppContext;
    
    // -1 means no measurement is in progress
    private long mLastPUGMsec = -1;
    private long mLastVPBMsec = -1;
    private long mLastDDMsec = -1;
    private String mFrom;
    
    // ----------------------------------------------------------------------
    
    public VVFeedSession(Context context) {
        mAppContext = context.getApplicationContext();
    }
    
    // ----------------------------------------------------------------------
    
    public void feedPlayEnter(String from) {
        mFrom = from;
        MobclickAgent.onEvent(mAppContext, "vv3_enter", mFrom);
    }
    
    public void feedPlayEnterMode(int mode, int quality, int codecMode) {
        // With mode 1, quality 2 and codecMode 0 the value is "2_1_2_0"; Locale.US keeps the
        // digits ASCII.
        String value = String.format(Locale.US, "%d_%d_%d_%d",
                VV_VERSION, mode, quality, codecMode);
        MobclickAgent.onEvent(mAppContext, "vv3_enter_mode", value);
    }
    
    public void feedPlayStart() {
        // Labelled with the source saved by the latest feedPlayEnter, as is feedPlayOn.
        MobclickAgent.onEvent(mAppContext, "vv3_start", mFrom);
    }
    
    public void feedPlayOn() {
        MobclickAgent.onEvent(mAppContext, "vv3_on", mFrom);
    }
    
    /**
     * Static and unlabelled, so it can be sent without a session.
     */
    public static void feedPlayDown(Context context) {
        MobclickAgent.onEvent(context, "vv3_down");
    }
    
    // ----------------------------------------------------------------------
    
    public void feedVidePlayBegin() {
        mLastVPBMsec = System.currentTimeMillis();
    }

    public void feedVideoPlayEnd(String typetag, String from, String avid, String page) {
        // An End without a Begin reports nothing, and a second End after one report finds -1 and
        // also reports nothing. A repeated Begin moves the start forward.
        if (mLastVPBMsec != -1) {
            long duration = System.currentTimeMillis() - mLastVPBMsec;
            mLastVPBMsec = -1;

            UMeng.feedEvent_VideoPlayBegin(mAppContext, duration, typetag, from, avid, page);
        }
    }

    public void feedPlayurlGetBegin() {
        mLastPUGMsec = System.currentTimeMillis();
    }

    public void feedPlayurlGetEnd(String typetag, String from, String avid, String page) {
        if (mLastPUGMsec != -1) {
            long duration = System.currentTimeMillis() - mLastPUGMsec;
            mLastPUGMsec = -1;

            UMeng.feedEvent_PlayurlGet(mAppContext, duration, typetag, from, avid, page);
        }
    }

    public void feedDanmakuDownloadBegin() {
        mLastDDMsec = System.currentTimeMillis();
    }
    
    public void feedDanmakuDownloadEnd(String avid, String page) {
        if (mLastDDMsec != -1) {
            long duration = System.currentTimeMillis() - mLastDDMsec;
            mLastDDMsec = -1;

            UMeng.feedEvent_DanmakuDownload(mAppContext, duration, avid, page);
        }
    }
}
