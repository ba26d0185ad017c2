/*
 * Recovers from playback errors by retrying the current player and then moving on to the next
 * player configuration. Each configuration is set with a retry count of 0 and a limit of
 * MAX_RETRY_COUNT. onError, while the activity is not paused, saves the position, logs the error
 * and posts mSwitchRunnable. switchPlayer raises the retry count and asks PlayerStrategy for the
 * next configuration once the limit is reached. Unless the result is Player.NONE, it rebuilds the
 * video view, plays, and seeks back to the saved position.
 */
package tv.danmaku.bili.activities.playernew;

import java.util.Locale;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.player.PlayerCodecConfig;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.player.SimplePlayerVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class SwitchablePlayerAdapter extends BasePlayerAdapter {
    private static final int            MAX_RETRY_COUNT            = 2;
    public static final int             ACTION_SWITCH_PLAYER       = 5000400;

    private static final String         TAG                        = SwitchablePlayerAdapter.class.getSimpleName();
    /**
     * Set by pause and cleared by resume; while it is true, errors go straight to the base adapter
     * with no switch.
     */
    private boolean                     mIsActivityPaused;

    /**
     * Last positive position seen at an error; it is kept across retries, so a retry that fails
     * before playing still returns to the earlier point.
     */
    private int                         mLastPosition;

    @Override
    protected void setPlayerCodecConfig(PlayerCodecConfig codecConfig) {
        // Every configuration set through here starts at retry 0 with the limit MAX_RETRY_COUNT,
        // including the next-player configuration set in switchPlayer.
        codecConfig.mRetryCount = 0;
        codecConfig.mTotalRetryCount = MAX_RETRY_COUNT;
        super.setPlayerCodecConfig(codecConfig);
    }

    @Override
    public void onActivityPause() {
        mIsActivityPaused = true;
        super.onActivityPause();
    }

    @Override
    public void onActivityResume() {
        mIsActivityPaused = false;
        super.onActivityResume();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        boolean ret;
        if (mIsActivityPaused) {
            ret = super.onError(mp, what, extra);
        } else {
            int currentPosition = getCurrentPosition();
            // A position of 0 or less, as in an error before playback starts, keeps the earlier
            // saved value.
            if (currentPosition > 0) {
                mLastPosition = currentPosition;
            }
            PlayerCodecConfig playerConf = getPlayerCodecConfig();
            PlayerLogger.getInstance().log(TAG,
                    new StringBuilder(playerConf.mPlayer.name()).append(" error:(")
                            .append(what).append(",").append(extra).append(")").toString());
            switchPlayerIfNeeded();
            ret = super.onError(mp, what, extra);
        }

        return ret;
    }

    private void switchPlayerIfNeeded() {
        PlayerCodecConfig playerCodecConfig = getPlayerCodecConfig();
        String log = String.format(Locale.US, "%s播放失败%d,尝试切换播放器", playerCodecConfig.mPlayer.name(), playerCodecConfig.mRetryCount);
        PlayerLogger.getInstance().log(TAG, log);
        // Player.NONE means no player is left to try, so no switch is scheduled.
        if(!playerCodecConfig.mPlayer.equals(PlayerCodecConfig.Player.NONE)){
            // Removing before posting merges several errors in one loop pass into a single switch,
            // which runs after onError has returned.
            removeCallbacks(mSwitchRunnable);
            postDelay(mSwitchRunnable, 0L);
        }  else {
            PlayerLogger.getInstance().log(TAG, "Player.NONE -> 播放器重试结束");
        }

    }

    private Runnable mSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            switchPlayer(getPlayerCodecConfig());
        }
    };

    /**
     * With a limit of 2, the first error raises the count to 1, which is below 2, so the same
     * player replays. The second error raises it to 2, so the next configuration from
     * PlayerStrategy replaces it.
     */
    private void switchPlayer(PlayerCodecConfig codecConfig) {
        //重试次数
        codecConfig.mRetryCount++;
        //如果重试次数超过阈值，切换第二播放器
        if (codecConfig.mRetryCount >= codecConfig.mTotalRetryCount) {
            PlayerCodecConfig configNew;
            configNew = PlayerStrategy.getNextPlayerConfig(getPlayerContext(), codecConfig);

            PlayerLogger.getInstance().log(TAG,  "try " + configNew.mPlayer.name());

            configNew.mRetryCount = 0;
            setPlayerCodecConfig(configNew);
        } else {
            PlayerLogger.getInstance().log(TAG,  "retry %s %d", codecConfig.mPlayer.name(), codecConfig.mRetryCount);
            DebugLog.efmt(TAG, "retry %s %d", codecConfig.mPlayer.name(), codecConfig.mRetryCount);
        }

        // This reads the configuration again because it may have been replaced above. Listeners
        // get CodecConfigChanged in both branches, even when no player is left.
        if (PlayerCodecConfig.Player.NONE.equals(getPlayerCodecConfig().mPlayer)) {
            sendEvent(IEventMonitor.EventType.CodecConfigChanged, getPlayerCodecConfig());
            String errorMsg = "player is None, try finish!";

            PlayerLogger.getInstance().log(TAG,  errorMsg);
            DebugLog.e(TAG, errorMsg);

        } else {
            sendEvent(IEventMonitor.EventType.CodecConfigChanged, getPlayerCodecConfig());
            // The current view is cleared before a fresh instance is attached and playback
            // restarts.
            setVideoView(null);

            final SimplePlayerVideoView videoView = getVideoViewInstance();
            setVideoView(videoView);
            play();

            //重试100ms之内的不进行seek
            if (mLastPosition > 100) {
                seek(mLastPosition);
            }
        }
    }

    @Override
    public int getType() {
        return 0;
    }

}
