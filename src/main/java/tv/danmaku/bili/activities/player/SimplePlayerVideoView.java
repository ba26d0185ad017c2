/*
 * Draws a video on a SurfaceView and drives one IMediaPlayer at a time. openVideo releases any old
 * player, creates a new one from mCodecConfig, wires the internal listeners and starts preparing
 * it. mCurrentState holds what the player is actually doing, and mTargetState holds what the
 * caller asked for, so start and seekTo calls made while preparing are carried out in the prepared
 * callback. Errors pass through mErrorListener to dispatchError, which subclasses can override to
 * recover. The surface callbacks attach or detach the display as the surface comes and goes.
 * onMeasure fits the view to the video's shape or to a fixed ratio.
 */
package tv.danmaku.bili.activities.player;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.IOException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.player.event.StageEventEcho;
import tv.danmaku.bili.api.mediaresource.IjkPlayIndexResolverAdapter;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.media.MediaInfoHolder;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.android.AndroidMediaPlayer;
import tv.danmaku.media.android.list.AndroidMediaListPlayer;
import tv.danmaku.media.ijk.IjkMediaCodecSelector;
import tv.danmaku.media.ijk.IjkOptionsHelper;
import tv.danmaku.media.resource.FromUnknownException;
import tv.danmaku.media.resource.PlayIndex;

/**
 * The video surface of the player: it creates the decoder mCodecConfig names (the system player,
 * its list player for segmented media, or the IJK player), opens the path given to setVideoPath
 * at once and passes the decoder callbacks on. States: 0 idle, 1 preparing, 2 prepared, 3 playing,
 * 4 paused, 5 completed, -1 error.
 */
public class SimplePlayerVideoView extends SurfaceView implements MediaController.MediaPlayerControl {
    private static final String TAG = "SimplePlayerVideoView";

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Is read by openVideo for each new player; setCodecConfig replaces it before the next open.
     */
    public PlayerCodecConfig mCodecConfig = new PlayerCodecConfig();

    protected IMediaPlayer mMediaPlayer;
    protected PlayerContext mPlayerContext;
    protected StageEventEcho mStageEventEcho;
    protected String mPath;

    /**
     * Holds one of the STATE_* values, describing what the current player is doing.
     */
    private int mCurrentState = STATE_IDLE;
    /**
     * Holds the state the caller asked for; it survives release(false) so that a reopen still
     * honours an earlier start().
     */
    private int mTargetState = STATE_IDLE;
    /**
     * A seek position in milliseconds, stored while no player is ready and applied in onPrepared;
     * 0 means none.
     */
    private long mSeekWhenPrepared;
    private int mBufferPercentage;
    /**
     * Video size and sample aspect ratio, fed by the prepared and size-changed callbacks and used
     * by onMeasure.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;
    /**
     * Is null until the surface is created and again after it is destroyed.
     */
    private SurfaceHolder mSurfaceHolder;
    private PlayerStrategy.AspectRatio mAspectRatio = PlayerStrategy.AspectRatio.RATIO_ADJUST_CONTENT;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public SimplePlayerVideoView(Context context) {
        super(context);
        initVideoView();
    }

    public SimplePlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView();
    }

    public SimplePlayerVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoView();
    }

    private void initVideoView() {
        // The callback attaches the display once the surface exists; a player opened earlier gets
        // it then.
        getHolder().addCallback(mSHCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void setCodecConfig(PlayerCodecConfig codecConfig) {
        // Takes effect only at the next openVideo; a player already running keeps its decoder.
        mCodecConfig = codecConfig;
    }

    public void setPlayParams(PlayerContext playerContext) {
        mPlayerContext = playerContext;
    }

    public void setStageMessageHandler(StageEventEcho stageEventEcho) {
        mStageEventEcho = stageEventEcho;
    }

    public void setVideoPath(String path) {
        mPath = path;
        // A new path drops any seek stored for the previous one.
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * The decoder for the current config; null when the config names none this build can run.
     */
    protected IMediaPlayer createPlayer(PlayerCodecConfig config) {
        switch (config.mPlayer) {
            case ANDROID_PLAYER:
                // Segmented media needs a play index resolver; without one no player is returned
                // and openVideo reports an error.
                if (config.mUseListPlayer) {
                    PlayIndex.Resolver resolver = obtainPlayIndexResolver();
                    return resolver == null ? null : AndroidMediaListPlayer.create(getContext(), resolver);
                }
                return new AndroidMediaPlayer();
            case IJK_PLAYER: {
                IjkMediaPlayer ijkPlayer = new IjkMediaPlayer();
                if (mPlayerContext != null && mPlayerContext.mParams != null) {
                    // IJK options are applied only when play params exist; otherwise the player
                    // keeps its defaults.
                    IjkOptionsHelper.applyOptions(ijkPlayer, mPlayerContext, config);
                }
                ijkPlayer.setOnMediaCodecSelectListener(new IjkMediaCodecSelector(getContext()));
                if (config.mUseListPlayer) {
                    PlayIndex.Resolver resolver = obtainPlayIndexResolver();
                    if (resolver == null) {
                        // The IJK player is already created at this point, so it is released
                        // before null is returned.
                        ijkPlayer.release();
                        return null;
                    }
                    ijkPlayer.setOnControlMessageListener(new IjkPlayIndexResolverAdapter(getContext(), resolver));
                }
                return ijkPlayer;
            }
            default:
                // the VLC decoder library is not part of this build
                return null;
        }
    }

    private PlayIndex.Resolver obtainPlayIndexResolver() {
        // Any missing link in context, params or media resource gives null.
        if (mPlayerContext == null || mPlayerContext.mParams == null || mPlayerContext.mParams.mMediaResource == null) {
            return null;
        }
        MediaResource mediaResource = mPlayerContext.mParams.mMediaResource;
        try {
            return mediaResource.obtainPlayIndexResolver(getContext(),
                    mPlayerContext.mParams.obtainResolveParams(), mediaResource.mPlayIndex);
        } catch (FromUnknownException e) {
            DebugLog.printStackTrace(e);
            return null;
        }
    }

    protected void openVideo() {
        // Nothing is opened until setVideoPath has given a path.
        if (mPath == null) {
            return;
        }
        // release(false) frees the old player but keeps mTargetState, so a start() requested
        // before a reopen still applies.
        release(false);

        if (mStageEventEcho != null) {
            mStageEventEcho.notify_PlayerInit(mCodecConfig);
            mStageEventEcho.notify_PrepareMedia_Started();
        }

        IMediaPlayer player = createPlayer(mCodecConfig);
        // With no player, the error is posted rather than dispatched here, so it runs after
        // openVideo and its caller return. It goes to dispatchError directly, without passing
        // through mErrorListener or its notify_PlayerError event.
        if (player == null) {
            DebugLog.efmt(TAG, "no decoder for %s", mCodecConfig.mPlayer);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            post(new Runnable() {
                @Override
                public void run() {
                    dispatchError(null, 1, 0);
                }
            });
            return;
        }

        // The new player becomes current before any callback can fire, and mPreparedListener
        // compares against it to ignore a stale player.
        mMediaPlayer = player;
        mBufferPercentage = 0;
        player.setOnPreparedListener(mPreparedListener);
        player.setOnVideoSizeChangedListener(mSizeChangedListener);
        player.setOnCompletionListener(mCompletionListener);
        player.setOnErrorListener(mErrorListener);
        player.setOnInfoListener(mInfoListener);
        player.setOnBufferingUpdateListener(mBufferingUpdateListener);
        try {
            player.setDataSource(mPath);
            // If the surface does not exist yet, surfaceCreated attaches it later.
            if (mSurfaceHolder != null) {
                player.setDisplay(mSurfaceHolder);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);
            if (mPlayerContext != null && mPlayerContext.mParams != null) {
                player.setKeepInBackground(mPlayerContext.mParams.mKeepPlayerInBackground);
            }
            player.prepareAsync();
            // The state becomes PREPARING only when every setup call has succeeded.
            mCurrentState = STATE_PREPARING;
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
            failToOpen(player);
        } catch (IllegalArgumentException e) {
            DebugLog.printStackTrace(e);
            failToOpen(player);
        } catch (IllegalStateException e) {
            DebugLog.printStackTrace(e);
            failToOpen(player);
        }
    }

    /**
     * Unlike the null-player path, this goes through mErrorListener, so the error event is sent
     * and the states are set again. mMediaPlayer still refers to the failed player until the next
     * release.
     */
    private void failToOpen(final IMediaPlayer player) {
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
        post(new Runnable() {
            @Override
            public void run() {
                // Posted so the error handling, which may reopen, does not run inside openVideo.
                mErrorListener.onError(player, 1, 0);
            }
        });
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // A prepared callback from a player that has since been replaced is ignored.
            if (mp != mMediaPlayer) {
                return;
            }
            mCurrentState = STATE_PREPARED;
            if (mStageEventEcho != null) {
                mStageEventEcho.notify_PrepareMedia_Succeeded();
            }
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            mVideoSarNum = mp.getVideoSarNum();
            mVideoSarDen = mp.getVideoSarDen();
            // The state is already PREPARED here, so seekTo goes straight to the player and clears
            // the stored position.
            long seekToPosition = mSeekWhenPrepared;
            if (seekToPosition > 0) {
                // The long is cast to int because seekTo takes milliseconds as an int.
                seekTo((int) seekToPosition);
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // Starts playback only when the caller asked for it while the player was preparing.
            if (mTargetState == STATE_PLAYING && mCurrentState != STATE_PLAYING) {
                start();
            }
            // A layout pass lets onMeasure use the size read above.
            requestLayout();
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            mVideoWidth = width;
            mVideoHeight = height;
            mVideoSarNum = sarNum;
            mVideoSarDen = sarDen;
            // Asks for a new layout so that onMeasure reshapes the view to the new size.
            requestLayout();
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Both states move to completed, so a later reopen does not start playback on its own.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            DebugLog.efmt(TAG, "error %d,%d", what, extra);
            // Both states are set first, so isInPlaybackState is false while dispatchError decides
            // what to do.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mStageEventEcho != null) {
                mStageEventEcho.notify_PlayerError(mCodecConfig, what, extra);
            }
            // The result tells the player whether the error was handled.
            return dispatchError(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Returns false when no listener is set, leaving the info unhandled.
            return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            mBufferPercentage = percent;
        }
    };

    /**
     * Hands a decoder error to the listener; PlayerVideoView first tries the next decoder.
     */
    protected boolean dispatchError(IMediaPlayer mp, int what, int extra) {
        // Returns false when no listener is set, so the error counts as unhandled.
        return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                // A player created before the surface existed gets its display here.
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                // The player is detached so it does not keep drawing to a surface that is gone.
                mMediaPlayer.setDisplay(null);
            }
        }
    };

    public void stopPlayback() {
        // Unlike the release in openVideo, this also clears the target state, so nothing restarts
        // later.
        release(true);
    }

    private void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            IMediaPlayer player = mMediaPlayer;
            // The field is cleared before reset and release, so the old player no longer counts as
            // current.
            mMediaPlayer = null;
            try {
                // A reset that throws IllegalStateException is logged, and release still runs.
                player.reset();
            } catch (IllegalStateException e) {
                DebugLog.printStackTrace(e);
            }
            player.release();
            // The states change only when there was a player to release.
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    protected final boolean isInPlaybackState() {
        // Prepared, playing, paused and completed count as playback states; idle, preparing and
        // error do not.
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public boolean isPlayable() {
        return isInPlaybackState() && mMediaPlayer.isPlayable();
    }

    public int getState() {
        return mCurrentState;
    }

    @Override
    public void start() {
        // Before the player is ready only the target state is recorded, and onPrepared starts
        // playback later.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // Pausing a player that is not playing changes only the target state.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return (int) mMediaPlayer.getDuration();
        }
        // Returns -1 when no player is ready to report a duration.
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mMediaPlayer.getCurrentPosition();
        }
        // Returns 0 while no player is ready, including after an error.
        return 0;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // Example: seekTo(30000) while preparing stores 30000, and onPrepared seeks there once
            // the player is ready.
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // The last buffering percentage reported by the current player, reset to 0 by each
        // openVideo.
        return mMediaPlayer != null ? mBufferPercentage : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    public MediaInfoHolder getMediaInfo() {
        MediaInfoHolder holder = new MediaInfoHolder();
        if (mMediaPlayer != null) {
            // The media player name is copied only when the player returns media info.
            holder.mMediaInfo = mMediaPlayer.getMediaInfo();
            if (holder.mMediaInfo != null) {
                holder.mMediaPlayerName = holder.mMediaInfo.mMediaPlayerName;
            }
        }
        // The size fields are filled in even without a player, from the last known values.
        holder.mVideoWidth = mVideoWidth;
        holder.mVideoHeight = mVideoHeight;
        holder.mVideoSarNum = mVideoSarNum;
        holder.mVideoSarDen = mVideoSarDen;
        return holder;
    }

    public void setAspectRatio(PlayerStrategy.AspectRatio aspectRatio) {
        mAspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Starts from the size the parent offers, then shrinks one side so the view matches the
        // chosen ratio.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        double ratio;
        switch (mAspectRatio) {
            case RATIO_4_3_INSIDE:
                ratio = 4.0 / 3.0;
                break;
            case RATIO_16_9_INSIDE:
                ratio = 16.0 / 9.0;
                break;
            case RATIO_ADJUST_CONTENT:
                ratio = 0;
                if (mVideoWidth > 0 && mVideoHeight > 0) {
                    // Example: a 720x576 video with SAR 16:15 gives 1.25 * 16 / 15 = 1.333.
                    ratio = (double) mVideoWidth / mVideoHeight;
                    if (mVideoSarNum > 0 && mVideoSarDen > 0) {
                        ratio = ratio * mVideoSarNum / mVideoSarDen;
                    }
                }
                break;
            default:
                ratio = 0;
                break;
        }
        // A ratio of 0, such as before the video size is known, keeps the offered size.
        if (ratio > 0 && width > 0 && height > 0) {
            if ((double) width / height > ratio) {
                // Example: a 1920x1080 space with ratio 1.333 is wider than the video, so the
                // width becomes round(1080 * 1.333) = 1440 and the height stays 1080.
                width = (int) Math.round(height * ratio);
            } else {
                height = (int) Math.round(width / ratio);
            }
        }
        setMeasuredDimension(width, height);
    }
}
