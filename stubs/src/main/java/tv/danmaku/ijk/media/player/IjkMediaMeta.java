/*
 * Stand-in for the player library's stream metadata (ijkplayer-java, old API of
 * tv.danmaku.ijk.media.player.IjkMediaMeta), which no registry serves. IjkMediaPlayer fills it from
 * the container header it reads; the *Inline getters format it for the media info dialog and give
 * "N/A" for what is unknown.
 */
package tv.danmaku.ijk.media.player;

import java.util.Locale;

public class IjkMediaMeta {
    private static final String N_A = "N/A";

    public long mDurationUS;

    public IjkStreamMeta mVideoStream;
    public IjkStreamMeta mAudioStream;

    /**
     * In this stub, a duration of zero or less gives "N/A", and the hours field is left out when
     * it is zero. The ijkplayer version always prints "%02d:%02d:%02d". So 90 s gives "01:30" here
     * but "00:01:30" there, and 3725 s gives "1:02:05" here but "01:02:05" there.
     */
    public String getDurationInline() {
        if (mDurationUS <= 0)
            return N_A;
        long totalSeconds = (mDurationUS + 5000) / 1000000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds % 3600 / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static class IjkStreamMeta {
        public int mIndex;
        public String mCodecLongName;
        public int mWidth;
        public int mHeight;
        public int mFpsNum;
        public int mFpsDen;
        public long mBitrate;
        public int mSampleRate;
        public long mChannelLayout;

        public IjkStreamMeta(int index) {
            mIndex = index;
        }

        public String getCodecLongNameInline() {
            return mCodecLongName == null || mCodecLongName.length() == 0 ? N_A : mCodecLongName;
        }

        public String getResolutionInline() {
            if (mWidth <= 0 || mHeight <= 0)
                return N_A;
            return String.format(Locale.US, "%d x %d", mWidth, mHeight);
        }

        public String getFpsInline() {
            if (mFpsNum <= 0 || mFpsDen <= 0)
                return N_A;
            return String.format(Locale.US, "%.2f", ((float) mFpsNum) / mFpsDen);
        }

        public String getBitrateInline() {
            if (mBitrate <= 0)
                return N_A;
            if (mBitrate < 1000)
                return String.format(Locale.US, "%d bit/s", mBitrate);
            return String.format(Locale.US, "%d kb/s", mBitrate / 1000);
        }

        public String getSampleRateInline() {
            if (mSampleRate <= 0)
                return N_A;
            return String.format(Locale.US, "%d Hz", mSampleRate);
        }
    }
}
