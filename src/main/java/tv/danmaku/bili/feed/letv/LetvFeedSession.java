/*
 * Reports a playback session's stages as "ac" feed records and periodic watch-time records, plus a
 * separate environment record from feedEnv. Callers set the video fields, then call gslb, cload
 * and play in turn. Each no-argument variant measures its used time from the previous stage's
 * timestamp, so the three stamps form a chain. startFeedAcTime arms a handler that sends "time"
 * records while the PlayerTimer reports playing, and endFeedAcTime sends "end" and stops it. Every
 * ac record carries the random session id made once in the constructor.
 */
package tv.danmaku.bili.feed.letv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.UUID;

public class LetvFeedSession {
    private static final int MSG_AC_TIME = 1;
    
    private Context mAppContext;
    
    private String mUuid;
    private String mLetvVideoTypeText = "-";
    private String mLetvVid;
    private String mLetvVideoUrl;
    private long mVideoSeconds;
    
    /**
     * All three stamps start at construction time, so a no-argument feedAcCload without an earlier
     * gslb measures from when the session was created.
     */
    private long mTimeAcGslb = System.currentTimeMillis();
    private long mTimeAcCload = System.currentTimeMillis();
    private long mTimeAcTime = System.currentTimeMillis();
    
    // 15s -> (after 1m) -> 1m -> (after 3m) -> 3m -> ... -> 3m
    private int mNextDelay = 15000;
    
    /**
     * The handler binds to the Looper of the thread that builds the session, so that thread needs
     * one, and every tick runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mFeedHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            switch (msg.what) {
            case MSG_AC_TIME:
                // When the timer is absent or paused, nothing is reposted, so ticking stops until
                // startFeedAcTime is called again.
                if (mPlayerTimer != null && mPlayerTimer.isPlaying()) {
                    // Steps the delay from 15000 to 60000 to 180000 and then keeps 180000. With a
                    // start at t=0 and continuous play, time records go out at 15 s, 75 s, 255 s,
                    // 435 s and so on. The delay is never reset, so a later restart continues from
                    // the current step.
                    if (mNextDelay <= 15000) {
                        mNextDelay = 60000;
                    } else if (mNextDelay <= 60000) {
                        mNextDelay = 180000;
                    }
                    feedAcTime();
                    
                    // Removing before posting keeps at most one tick pending.
                    mFeedHandler.removeMessages(MSG_AC_TIME);
                    mFeedHandler.sendEmptyMessageDelayed(MSG_AC_TIME, mNextDelay);
                }
                break;
            }
        }
    };
    
    // ----------------------------------------------------------------------
    
    public LetvFeedSession(Context context) {
        mAppContext = context.getApplicationContext();
        // Gives 32 hex characters with the dashes stripped.
        mUuid = UUID.randomUUID().toString().replace("-", "");
    }
    
    // ----------------------------------------------------------------------
    // Setting
    
    public void setLetvVideoTypeText(String letvVideoTypeText) {
        this.mLetvVideoTypeText = letvVideoTypeText;
    }

    public void setLetvVid(String letvVid) {
        this.mLetvVid = letvVid;
    }

    public void setLetvVideoUrl(String letvVideoUrl) {
        this.mLetvVideoUrl = letvVideoUrl;
    }

    public void setLetvVideoMilliSeconds(long videoMilliSeconds) {
        // Integer division truncates, so 90500 ms becomes 90 s.
        this.mVideoSeconds = videoMilliSeconds / 1000;
    }
    
    // ----------------------------------------------------------------------
    // Common
    
    private LetvFeedAcBuilder createAcBuilder(String action) {
        // Passes the field values current at this call, so setters must run before a feed call for
        // their values to appear in it.
        return new LetvFeedAcBuilder(mAppContext, action, mUuid, mLetvVid, 
                mLetvVideoTypeText, mVideoSeconds, mLetvVideoUrl);
    }
    
    // ----------------------------------------------------------------------
    // Api Builder
    
    public LetvFeedEnvBuilder feedEnv() {
        return new LetvFeedEnvBuilder(mAppContext).asyncFeed();
    }
    
    public LetvFeedAcBuilder feedAcInit() {
        return createAcBuilder("init").asyncFeed();
    }
    
    public LetvFeedAcBuilder feedAcGslb(long usedTimeMilli) {
        mTimeAcGslb = System.currentTimeMillis();
        return createAcBuilder("gslb")
                .setUsedTimeMilli(usedTimeMilli).asyncFeed();
    }
    
    public LetvFeedAcBuilder feedAcCload() {
        long timeAcCload = System.currentTimeMillis();
        // For example, gslb at 1000 ms and cload at 1800 ms reports 800 ms used.
        return feedAcCload(timeAcCload - mTimeAcGslb);
    }
    
    public LetvFeedAcBuilder feedAcCload(long usedTimeMilli) {
        mTimeAcCload = System.currentTimeMillis();
        return createAcBuilder("cload")
                .setUsedTimeMilli(usedTimeMilli).asyncFeed();
    }
    
    public LetvFeedAcBuilder feedAcPlay() {
        long timeAcPlay = System.currentTimeMillis();
        return feedAcPlay(timeAcPlay - mTimeAcCload);
    }
    
    public LetvFeedAcBuilder feedAcPlay(long usedTimeMilli) {
        // Restarts the watch-time clock so the first time record counts from play.
        mTimeAcTime = System.currentTimeMillis();
        return createAcBuilder("play")
                .setUsedTimeMilli(usedTimeMilli).asyncFeed();
    }
    
    public LetvFeedAcBuilder feedAcTime() {
        long prevTime = mTimeAcTime;
        mTimeAcTime = System.currentTimeMillis();
        
        // This is wall-clock time since the previous play, time or end record, and any pause in
        // between is included.
        long timeDiff = mTimeAcTime - prevTime;
        return createAcBuilder("time")
                .setPlayTimeMilli(timeDiff).asyncFeed();
    }
    
    public LetvFeedAcBuilder feedAcEnd() {
        long prevTime = mTimeAcTime;
        mTimeAcTime = System.currentTimeMillis();
        
        long timeDiff = mTimeAcTime - prevTime;
        return createAcBuilder("end")
                .setPlayTimeMilli(timeDiff).asyncFeed();
    }
    
    // ----------------------------------------------------------------------
    // Time
    
    public interface PlayerTimer {
        public int getCurrentPosition();
        
        public boolean isPlaying();
    }
    
    private PlayerTimer mPlayerTimer;
    
    public void startFeedAcTime(PlayerTimer playerTimer) {
        mPlayerTimer = playerTimer;
        
        mFeedHandler.removeMessages(MSG_AC_TIME);
        mFeedHandler.sendEmptyMessageDelayed(MSG_AC_TIME, mNextDelay);
    }
    
    public void endFeedAcTime(PlayerTimer playerTimer) {
        // Only the first call after a start sends "end"; a repeat call finds the timer already
        // cleared and does nothing.
        if (mPlayerTimer != null) {
            mPlayerTimer = null;
            feedAcEnd();
            
            mFeedHandler.removeMessages(MSG_AC_TIME);
        }
    }
}
