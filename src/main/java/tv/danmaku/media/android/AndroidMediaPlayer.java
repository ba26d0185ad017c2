/*
 * Adapts one platform MediaPlayer to the SimpleMediaPlayer base; the MediaPlayer is created in the
 * constructor and kept for the object's life. attachListeners routes the platform's callbacks into
 * the base's notify methods, and the control calls go straight through. The mIsPrepared flag is
 * set only by the prepared callback; prepareAsync, stop, reset, release and errors clear it, and
 * the position and duration queries read it. Calls follow the platform order: setDataSource, then
 * prepareAsync, then start once prepared. release and setDisplay share mInitLock and the
 * mIsReleased flag, so a display handed over after release is dropped.
 */
package tv.danmaku.media.android;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.ijk.media.player.MediaInfo;
import tv.danmaku.ijk.media.player.SimpleMediaPlayer;

/**
 * The system decoder (android.media.MediaPlayer) behind the IMediaPlayer interface. Its callbacks
 * are passed on as the IMediaPlayer ones; getCurrentPosition and getDuration give -1 while the
 * player is not prepared.
 */
public class AndroidMediaPlayer extends SimpleMediaPlayer {
    private static final String TAG = AndroidMediaPlayer.class.getName();

    /**
     * The single decoder. reset reuses it rather than creating another, so after release this
     * object has no player to play with.
     */
    private final MediaPlayer mInternalMediaPlayer;
    private final Object mInitLock = new Object();
    private String mDataSource;
    private boolean mIsPrepared;
    private boolean mIsReleased;
    private boolean mKeepInBackground;

    /**
     * Shared by all instances and built on the first getMediaInfo call, so every player returns
     * the same object.
     */
    private static MediaInfo sMediaInfo;

    public AndroidMediaPlayer() {
        // Created under the same lock that release and setDisplay take.
        synchronized (mInitLock) {
            mInternalMediaPlayer = new MediaPlayer();
        }
        // The listeners are attached before any data source is set, so the callbacks of the first
        // preparation are already forwarded.
        attachListeners();
    }

    private void attachListeners() {
        mInternalMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before notifying, so a listener that calls getDuration or getCurrentPosition
                // from inside onPrepared gets real values instead of -1.
                mIsPrepared = true;
                notifyOnPrepared();
            }
        });
        mInternalMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyOnCompletion();
            }
        });
        mInternalMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                notifyOnBufferingUpdate(percent);
            }
        });
        mInternalMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                notifyOnSeekComplete();
            }
        });
        mInternalMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // The platform reports no sample aspect ratio, so 1:1 is passed, matching
                // getVideoSarNum and getVideoSarDen.
                notifyOnVideoSizeChanged(width, height, 1, 1);
            }
        });
        mInternalMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Cleared first, so position and duration read -1 while the error is handled. The
                // returned value goes back to the platform, where false makes it call the
                // completion listener as well.
                mIsPrepared = false;
                return notifyOnError(what, extra);
            }
        });
        mInternalMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return notifyOnInfo(what, extra);
            }
        });
    }

    public boolean isPrepared() {
        return mIsPrepared;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        synchronized (mInitLock) {
            // Skipped once release has run. Because the lock is held here, a release already in
            // progress finishes first.
            if (!mIsReleased) {
                mInternalMediaPlayer.setDisplay(sh);
            }
        }
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        // Recorded before the platform call, so getDataSource returns this path even when
        // setDataSource throws.
        mDataSource = path;
        mInternalMediaPlayer.setDataSource(path);
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // Cleared before preparing, so queries made during preparation return -1 until the
        // prepared callback arrives.
        mIsPrepared = false;
        mInternalMediaPlayer.prepareAsync();
    }

    @Override
    public void start() throws IllegalStateException {
        mInternalMediaPlayer.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        mInternalMediaPlayer.stop();
        // A stopped platform player must be prepared again before it can play, so the flag drops.
        mIsPrepared = false;
    }

    @Override
    public void pause() throws IllegalStateException {
        mInternalMediaPlayer.pause();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mInternalMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int getVideoWidth() {
        return mInternalMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mInternalMediaPlayer.getVideoHeight();
    }

    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public boolean isPlaying() {
        // The platform throws IllegalStateException in states where playback can't be queried,
        // such as after release. That case is logged and reported as not playing.
        try {
            return mInternalMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            DebugLog.printStackTrace(e);
            return false;
        }
    }

    @Override
    public boolean isPlayable() {
        return mIsPrepared;
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        // Narrowed to int milliseconds, so values past Integer.MAX_VALUE (about 24.8 days) wrap
        // around.
        mInternalMediaPlayer.seekTo((int) msec);
    }

    @Override
    public long getCurrentPosition() {
        // -1 stands for unknown. It is returned until the player is prepared, and also when the
        // platform rejects the call.
        if (!mIsPrepared) {
            return -1;
        }
        try {
            return mInternalMediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            DebugLog.printStackTrace(e);
            return -1;
        }
    }

    @Override
    public long getDuration() {
        if (!mIsPrepared) {
            return -1;
        }
        try {
            return mInternalMediaPlayer.getDuration();
        } catch (IllegalStateException e) {
            DebugLog.printStackTrace(e);
            return -1;
        }
    }

    @Override
    public void release() {
        synchronized (mInitLock) {
            // Both flags change under the lock before the platform release, so a setDisplay that
            // was waiting sees mIsReleased and does nothing.
            mIsReleased = true;
            mIsPrepared = false;
            mInternalMediaPlayer.release();
        }
    }

    @Override
    public void reset() {
        mIsPrepared = false;
        mInternalMediaPlayer.reset();
        // The listeners are set again on the reset player, so callbacks keep reaching the notify
        // methods.
        attachListeners();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mInternalMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        mInternalMediaPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {
        mKeepInBackground = keepInBackground;
    }

    @Override
    public MediaInfo getMediaInfo() {
        if (sMediaInfo == null) {
            MediaInfo mi = new MediaInfo();
            mi.mMediaPlayerName = "android";
            mi.mVideoDecoder = "android";
            mi.mVideoDecoderImpl = "SYS-HW";
            mi.mAudioDecoder = "android";
            mi.mAudioDecoderImpl = "SYS-HW";
            sMediaInfo = mi;
        }
        return sMediaInfo;
    }
}
