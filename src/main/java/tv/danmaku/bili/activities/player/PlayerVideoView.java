/*
 * Wraps SimplePlayerVideoView with decoder selection and fallback. setPlayParams keeps the player
 * context here as well as in the parent. setVideoPath sets the first codec config for those params
 * before the parent opens the path. When a decoder error comes in, dispatchError works through the
 * retries of the current config and then the next configs, reopening each time. Only when none is
 * left does the error go on to the listener.
 */
package tv.danmaku.bili.activities.player;

import android.content.Context;
import android.util.AttributeSet;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.feed.letv.LetvFeedSession;
import tv.danmaku.bili.feed.vv.VVFeedSession;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The video surface of the older player. Unlike SimplePlayerVideoView it picks the decoder itself
 * (PlayerStrategy's first config for the params) and, on a decoder error, retries the same decoder
 * mTotalRetryCount times and then the next config, before the error reaches the listener.
 */
public class PlayerVideoView extends SimplePlayerVideoView implements LetvFeedSession.PlayerTimer {
    private static final String TAG = "PlayerVideoView";

    public VVFeedSession mVVFeedSession;
    public int mAvid;
    /**
     * This is the same object the parent keeps as mPlayerContext, so both see the same params.
     */
    public PlayerContext mParamsHolder;

    public PlayerVideoView(Context context) {
        super(context);
    }

    public PlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPlayParams(PlayerContext playerContext) {
        // Stored before the parent call, so the strategy lookups in setVideoPath and dispatchError
        // can use it.
        mParamsHolder = playerContext;
        super.setPlayParams(playerContext);
    }

    @Override
    public void setVideoPath(String path) {
        // Without params, the config already set in mCodecConfig is kept as it is.
        if (mParamsHolder != null && mParamsHolder.mParams != null) {
            setCodecConfig(PlayerStrategy.getFirstPlayerConfig(mParamsHolder, getContext()));
        }
        super.setVideoPath(path);
    }

    @Override
    protected boolean dispatchError(IMediaPlayer mp, int what, int extra) {
        // Errors without a path or params skip the fallback and go straight to the listener.
        if (mPath != null && mParamsHolder != null && mParamsHolder.mParams != null) {
            int position = getCurrentPosition();
            // Example: with mTotalRetryCount 2 the same decoder is reopened twice; the third error
            // moves on to the next config.
            if (mCodecConfig.mRetryCount < mCodecConfig.mTotalRetryCount) {
                mCodecConfig.mRetryCount++;
                DebugLog.ifmt(TAG, "retry %s (%d)", mCodecConfig.mPlayer, mCodecConfig.mRetryCount);
                if (mStageEventEcho != null) {
                    mStageEventEcho.notify_PlayerRetryPlaying(mCodecConfig);
                }
                reopen(position);
                return true;
            }
            PlayerCodecConfig next = PlayerStrategy.getNextPlayerConfig(mParamsHolder, mCodecConfig);
            // A null config, or one naming Player.NONE, ends the chain, and the error falls
            // through to the listener.
            if (next != null && !PlayerCodecConfig.Player.NONE.equals(next.mPlayer)) {
                DebugLog.ifmt(TAG, "next player %s", next.mPlayer);
                // The new config takes effect because openVideo in reopen creates its player from
                // mCodecConfig.
                setCodecConfig(next);
                if (mStageEventEcho != null) {
                    mStageEventEcho.notify_PlayerRetryInit(next);
                }
                reopen(position);
                return true;
            }
        }
        return super.dispatchError(mp, what, extra);
    }

    /**
     * openVideo releases the failed player and starts preparing a new one. Before it is prepared,
     * seekTo only stores the position and start only sets the target state, so both are applied in
     * the parent's onPrepared.
     */
    private void reopen(int position) {
        openVideo();
        if (position > 0) {
            seekTo(position);
        }
        start();
    }
}
