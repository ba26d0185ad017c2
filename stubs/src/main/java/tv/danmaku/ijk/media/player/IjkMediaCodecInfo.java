/*
 * Stand-in for the player library's MediaCodec candidate (ijkplayer-java,
 * tv.danmaku.ijk.media.player.IjkMediaCodecInfo), which no registry serves. setupCandidate ranks a
 * device decoder by its name: hardware decoders are acceptable, software and secure-only ones
 * rank below RANK_LAST_CHANCE so the selector refuses them.
 */
package tv.danmaku.ijk.media.player;

import java.util.Locale;

import android.media.MediaCodecInfo;
import android.text.TextUtils;
import android.util.Log;

public class IjkMediaCodecInfo {
    private static final String TAG = "IjkMediaCodecInfo";

    private static final int RANK_ACCEPTABLE = 700;
    public static final int RANK_LAST_CHANCE = 600;
    private static final int RANK_SECURE = 300;
    private static final int RANK_SOFTWARE = 200;

    public MediaCodecInfo mCodecInfo;
    public int mRank;

    /**
     * This stub ignores mimeType and ranks by name alone, so a hardware decoder gets
     * RANK_ACCEPTABLE without any check that it supports the type, whereas the library also
     * consults the codec's capabilities for it.
     */
    public static IjkMediaCodecInfo setupCandidate(MediaCodecInfo codecInfo, String mimeType) {
        if (codecInfo == null)
            return null;

        String name = codecInfo.getName();
        if (TextUtils.isEmpty(name))
            return null;

        String lowerName = name.toLowerCase(Locale.US);
        int rank;
        if (lowerName.startsWith("omx.google.") || lowerName.startsWith("c2.android.")
                || lowerName.startsWith("omx.ffmpeg.") || lowerName.startsWith("omx.pv")
                || !(lowerName.startsWith("omx.") || lowerName.startsWith("c2."))) {
            rank = RANK_SOFTWARE;
        } else if (lowerName.endsWith(".secure")) {
            rank = RANK_SECURE;
        } else {
            rank = RANK_ACCEPTABLE;
        }

        IjkMediaCodecInfo candidate = new IjkMediaCodecInfo();
        candidate.mCodecInfo = codecInfo;
        candidate.mRank = rank;
        return candidate;
    }

    public void dumpProfileLevels(String mimeType) {
        try {
            MediaCodecInfo.CodecCapabilities caps = mCodecInfo.getCapabilitiesForType(mimeType);
            if (caps == null || caps.profileLevels == null)
                return;
            for (MediaCodecInfo.CodecProfileLevel profileLevel : caps.profileLevels) {
                if (profileLevel == null)
                    continue;
                Log.i(TAG, String.format(Locale.US, "  %s: profile 0x%x level 0x%x", mCodecInfo.getName(),
                        profileLevel.profile, profileLevel.level));
            }
        } catch (Throwable e) {
            Log.i(TAG, "profile-level: exception", e);
        }
    }
}
