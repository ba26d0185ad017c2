/*
 * Stand-in for the player library's FFmpeg-based player (ijkplayer-java, old API of
 * tv.danmaku.ijk.media.player.IjkMediaPlayer), which no registry serves. Nothing is decoded: the
 * stand-in reads the clip's container header (ContainerProbe) to learn its duration and size and
 * then drives the listeners in a decoder's order on the looper that created it:
 * setDataSource -> prepareAsync -> onPrepared, onVideoSizeChanged, onBufferingUpdate(100) ->
 * start -> position advancing with SystemClock.uptimeMillis -> onCompletion at the duration;
 * seekTo -> onSeekComplete; an unreadable source -> onError(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO).
 * With an OnControlMessageListener the clip is the list of segments it reports.
 */
package tv.danmaku.ijk.media.player;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import android.media.MediaCodecInfo;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceHolder;

public final class IjkMediaPlayer extends SimpleMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";

    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_COMPLETED = 6;
    private static final int STATE_STOPPED = 7;
    private static final int STATE_ERROR = 8;
    private static final int STATE_END = 9;

    private static volatile boolean sLibrariesLoaded;

    /**
     * The stand-in decodes nothing, so it needs no native libraries: the loader is not asked for
     * any; later calls are no-ops as with the library.
     */
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
        synchronized (IjkMediaPlayer.class) {
            sLibrariesLoaded = true;
        }
    }

    /** The CodecCapabilities COLOR_* constant named by the value, without the prefix, or null. */
    public static String getColorFormatName(int colorFormat) {
        for (Field field : MediaCodecInfo.CodecCapabilities.class.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || field.getType() != int.class || !field.getName().startsWith("COLOR_"))
                continue;
            try {
                if (field.getInt(null) == colorFormat)
                    return field.getName().substring("COLOR_".length());
            } catch (IllegalAccessException e) {
                // not readable: skip
            }
        }
        return null;
    }

    public interface OnControlMessageListener {
        int onControlResolveSegmentCount();

        String onControlResolveSegmentUrl(int segment);

        String onControlResolveSegmentOfflineMrl(int segment);

        int onControlResolveSegmentDuration(int segment);
    }

    public interface OnMediaCodecSelectListener {
        String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level);
    }

    private final Handler mHandler;
    private int mState = STATE_IDLE;
    private int mGeneration;

    private String mDataSource;
    private SurfaceHolder mSurfaceHolder;
    private boolean mScreenOnWhilePlaying;
    private boolean mKeepInBackground;

    private boolean mMediaCodecEnabled;
    private boolean mOpenSLESEnabled;
    private int mOverlayFormat;
    private String mUserAgent;

    private OnControlMessageListener mOnControlMessageListener;
    private OnMediaCodecSelectListener mOnMediaCodecSelectListener;

    private long mDuration;
    private int mVideoWidth;
    private int mVideoHeight;
    private MediaInfo mMediaInfo;

    private long mBasePosition;
    private long mStartUptime;

    private final Runnable mCompletionRunnable = new Runnable() {
        @Override
        public void run() {
            if (mState != STATE_STARTED)
                return;
            mBasePosition = mDuration;
            mState = STATE_COMPLETED;
            stayAwake(false);
            notifyOnCompletion();
        }
    };

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    // ---- options ----

    public void setMediaCodecEnabled(boolean enabled) {
        // The stub only stores this flag, and it only decides whether buildMediaInfo asks the
        // codec-select listener; the library's player really decodes with MediaCodec when the flag
        // is set.
        mMediaCodecEnabled = enabled;
    }

    /**
     * This and setOverlayFormat only store a value that nothing here reads, while the library
     * passes both to its native player.
     */
    public void setOpenSLESEnabled(boolean enabled) {
        mOpenSLESEnabled = enabled;
    }

    public void setOverlayFormat(int chromaFourCC) {
        mOverlayFormat = chromaFourCC;
    }

    /** Decoder options have nothing to act on here; they are accepted and ignored. */
    public void setAvCodecOption(String name, String value) {
    }

    /** Only "user_agent" matters to the stand-in: it is sent when reading the clip's header. */
    public void setAvFormatOption(String name, String value) {
        if ("user_agent".equals(name))
            mUserAgent = value;
    }

    public void setOnControlMessageListener(OnControlMessageListener listener) {
        mOnControlMessageListener = listener;
    }

    public void setOnMediaCodecSelectListener(OnMediaCodecSelectListener listener) {
        mOnMediaCodecSelectListener = listener;
    }

    // ---- IMediaPlayer ----

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mSurfaceHolder = sh;
        updateSurfaceScreenOn();
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        if (mState != STATE_IDLE)
            throw new IllegalStateException("setDataSource in state " + mState);
        if (TextUtils.isEmpty(path))
            throw new IllegalArgumentException("empty data source");
        mDataSource = path;
        mState = STATE_INITIALIZED;
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (mState != STATE_INITIALIZED && mState != STATE_STOPPED)
            throw new IllegalStateException("prepareAsync in state " + mState);
        mState = STATE_PREPARING;
        final int generation = ++mGeneration;
        final String source = mDataSource;
        final OnControlMessageListener control = mOnControlMessageListener;
        final String userAgent = mUserAgent;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContainerProbe probe = null;
                long duration = 0;
                try {
                    String probeSource = source;
                    if (control != null) {
                        int count = control.onControlResolveSegmentCount();
                        for (int i = 0; i < count; i++)
                            duration += Math.max(0, control.onControlResolveSegmentDuration(i));
                        if (count > 0)
                            probeSource = control.onControlResolveSegmentUrl(0);
                    }
                    probe = ContainerProbe.probe(probeSource, userAgent);
                    if (duration <= 0)
                        duration = probe.mDurationMs;
                } catch (IOException e) {
                    android.util.Log.w(TAG, "prepare failed: " + e);
                } catch (RuntimeException e) {
                    android.util.Log.w(TAG, "prepare failed", e);
                }
                final ContainerProbe result = probe;
                final long resultDuration = duration;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onProbed(generation, result, resultDuration);
                    }
                });
            }
        }, "IjkMediaPlayer-prepare");
        thread.setDaemon(true);
        thread.start();
    }

    private void onProbed(int generation, ContainerProbe probe, long duration) {
        if (generation != mGeneration || mState != STATE_PREPARING)
            return;
        if (probe == null) {
            mState = STATE_ERROR;
            if (!notifyOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO))
                notifyOnCompletion();
            return;
        }

        mDuration = duration;
        mVideoWidth = probe.mWidth;
        mVideoHeight = probe.mHeight;
        mMediaInfo = buildMediaInfo(probe, duration);
        mBasePosition = 0;
        mState = STATE_PREPARED;

        notifyOnPrepared();
        if (generation != mGeneration)
            return;
        if (mVideoWidth > 0 && mVideoHeight > 0)
            notifyOnVideoSizeChanged(mVideoWidth, mVideoHeight, 1, 1);
        if (generation != mGeneration)
            return;
        notifyOnBufferingUpdate(100);
    }

    private MediaInfo buildMediaInfo(ContainerProbe probe, long duration) {
        MediaInfo info = new MediaInfo();
        info.mMediaPlayerName = "ijkplayer";

        String videoCodec = null;
        String mime = probe.getVideoMime();
        if (mMediaCodecEnabled && mime != null && mOnMediaCodecSelectListener != null)
            videoCodec = mOnMediaCodecSelectListener.onMediaCodecSelect(this, mime, 0, 0);
        if (!TextUtils.isEmpty(videoCodec)) {
            info.mVideoDecoder = "MediaCodec";
            info.mVideoDecoderImpl = videoCodec;
        } else {
            info.mVideoDecoder = "avcodec";
            info.mVideoDecoderImpl = ContainerProbe.codecShortName(probe.mVideoCodec);
        }
        info.mAudioDecoder = "avcodec";
        info.mAudioDecoderImpl = ContainerProbe.codecShortName(probe.mAudioCodec);

        IjkMediaMeta meta = new IjkMediaMeta();
        meta.mDurationUS = duration * 1000;
        int index = 0;
        if (probe.mVideoCodec != null || probe.mWidth > 0) {
            IjkMediaMeta.IjkStreamMeta video = new IjkMediaMeta.IjkStreamMeta(index++);
            video.mCodecLongName = ContainerProbe.codecLongName(probe.mVideoCodec);
            video.mWidth = probe.mWidth;
            video.mHeight = probe.mHeight;
            video.mFpsNum = probe.mFpsNum;
            video.mFpsDen = probe.mFpsDen;
            video.mBitrate = probe.mVideoBitrate;
            meta.mVideoStream = video;
        }
        if (probe.mAudioCodec != null || probe.mSampleRate > 0) {
            IjkMediaMeta.IjkStreamMeta audio = new IjkMediaMeta.IjkStreamMeta(index);
            audio.mCodecLongName = ContainerProbe.codecLongName(probe.mAudioCodec);
            audio.mSampleRate = probe.mSampleRate;
            audio.mChannelLayout = probe.mChannels == 1 ? 0x4L : probe.mChannels == 2 ? 0x3L : 0;
            audio.mBitrate = probe.mAudioBitrate;
            meta.mAudioStream = audio;
        }
        info.mMeta = meta;
        return info;
    }

    @Override
    public void start() throws IllegalStateException {
        switch (mState) {
        case STATE_STARTED:
            return;
        case STATE_COMPLETED:
            mBasePosition = 0;
            // fall through: playing again from the start
        case STATE_PREPARED:
        case STATE_PAUSED:
            mState = STATE_STARTED;
            mStartUptime = SystemClock.uptimeMillis();
            scheduleCompletion();
            stayAwake(true);
            return;
        default:
            throw new IllegalStateException("start in state " + mState);
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        if (mState == STATE_STARTED) {
            mBasePosition = getCurrentPosition();
            mState = STATE_PAUSED;
            mHandler.removeCallbacks(mCompletionRunnable);
            stayAwake(false);
        } else if (mState != STATE_PAUSED && mState != STATE_PREPARED && mState != STATE_COMPLETED) {
            throw new IllegalStateException("pause in state " + mState);
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        if (mState == STATE_IDLE || mState == STATE_END)
            throw new IllegalStateException("stop in state " + mState);
        mGeneration++;
        mHandler.removeCallbacks(mCompletionRunnable);
        mBasePosition = 0;
        mState = STATE_STOPPED;
        stayAwake(false);
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        if (mState != STATE_PREPARED && mState != STATE_STARTED && mState != STATE_PAUSED
                && mState != STATE_COMPLETED)
            throw new IllegalStateException("seekTo in state " + mState);
        long target = Math.max(0, Math.min(msec, mDuration));
        mBasePosition = target;
        if (mState == STATE_COMPLETED)
            mState = STATE_PAUSED;
        if (mState == STATE_STARTED) {
            mStartUptime = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
        final int generation = mGeneration;
        // onSeekComplete is posted at once with no real seek behind it, and it is dropped if stop,
        // reset, release or a new prepareAsync comes first.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == mGeneration && mState != STATE_ERROR && mState != STATE_END)
                    notifyOnSeekComplete();
            }
        });
    }

    @Override
    public long getCurrentPosition() {
        if (mState == STATE_STARTED)
            return Math.min(mDuration, mBasePosition + SystemClock.uptimeMillis() - mStartUptime);
        if (mState == STATE_PAUSED || mState == STATE_PREPARED || mState == STATE_COMPLETED)
            return mBasePosition;
        return 0;
    }

    @Override
    public long getDuration() {
        return isPlayable() ? mDuration : 0;
    }

    @Override
    public boolean isPlaying() {
        return mState == STATE_STARTED;
    }

    @Override
    public boolean isPlayable() {
        return mState == STATE_PREPARED || mState == STATE_STARTED || mState == STATE_PAUSED
                || mState == STATE_COMPLETED;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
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
    public void release() {
        mGeneration++;
        // The listeners stay set here, unlike the library's release, which clears them.
        mHandler.removeCallbacksAndMessages(null);
        stayAwake(false);
        mSurfaceHolder = null;
        mState = STATE_END;
    }

    @Override
    public void reset() {
        mGeneration++;
        mHandler.removeCallbacksAndMessages(null);
        stayAwake(false);
        mDataSource = null;
        mDuration = 0;
        mVideoWidth = 0;
        mVideoHeight = 0;
        mMediaInfo = null;
        mBasePosition = 0;
        mState = STATE_IDLE;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mScreenOnWhilePlaying = screenOn;
        updateSurfaceScreenOn();
    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {
        mKeepInBackground = keepInBackground;
    }

    @Override
    public MediaInfo getMediaInfo() {
        if (mMediaInfo != null)
            return mMediaInfo;
        MediaInfo info = new MediaInfo();
        info.mMediaPlayerName = "ijkplayer";
        return info;
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletionRunnable);
        // Completion comes from a timer, not from the end of the stream: with mDuration 10000 and
        // mBasePosition 4000 it is posted 6000 ms ahead.
        mHandler.postDelayed(mCompletionRunnable, Math.max(0, mDuration - mBasePosition));
    }

    /**
     * Unlike the library, no wake lock is taken; staying awake only keeps the surface's screen on,
     * and only after setScreenOnWhilePlaying(true).
     */
    private void stayAwake(boolean awake) {
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private boolean mStayAwake;

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null)
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
    }
}
