/*
 * Formats playback details into display strings: resolution with sample aspect ratio, the player
 * name, and the video and audio decoder descriptions. Callers fill the public fields directly, and
 * each getter returns "N/A" when its data is absent. Both decoder getters pass through
 * getDecoderInline. That method chooses a MediaCodec layout by player name, with separate
 * ijkplayer and other variants, or it builds a generic "decoder: impl" line.
 */
package tv.danmaku.media;

import android.text.TextUtils;

import java.util.Locale;

import tv.danmaku.ijk.media.player.MediaInfo;

public class MediaInfoHolder {
    private static final String N_A = "N/A";
    
    public String mMediaPlayerName;
    
    public MediaInfo mMediaInfo;
    
    public int mVideoWidth;
    public int mVideoHeight;
    public int mVideoSarNum;
    public int mVideoSarDen;

    public final String getResolution() {
        // e.g. 1280 by 720 with SAR 1:1 gives "1280x720 [SAR 1:1]". A zero or negative dimension
        // gives N/A, while the SAR values are printed as they are, even when 0.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            return String.format(Locale.US, "%dx%d [SAR %d:%d]", mVideoWidth, mVideoHeight, mVideoSarNum, mVideoSarDen);
        } else {
            return N_A;
        }
    }
    
    public final String getPlayerInline() {
        if (mMediaInfo != null && !TextUtils.isEmpty(mMediaInfo.mMediaPlayerName)) {
            // The comparison ignores case, so "IJKPlayer" also yields "V3: ijkplayer". Any other
            // name is returned unchanged.
            if (mMediaInfo.mMediaPlayerName.equalsIgnoreCase("ijkplayer"))
                return "V3: ijkplayer";
            else
                return mMediaInfo.mMediaPlayerName;
        }

        return N_A;
    }
    
    public final String getVideoDecoderInline() {
        if (mMediaInfo != null) {
            return getDecoderInline(mMediaInfo.mVideoDecoder, mMediaInfo.mVideoDecoderImpl);
        } else {
            return N_A;
        }
    }
    
    public final String getAudioDecoderInline() {
        if (mMediaInfo != null) {
            return getDecoderInline(mMediaInfo.mAudioDecoder, mMediaInfo.mAudioDecoderImpl);
        } else {
            return N_A;
        }
    }
    
    /**
     * Reads mMediaInfo directly, so both public callers check it for null before calling.
     */
    private final String getDecoderInline(String decoder, String decoderImpl) {
        if (!TextUtils.isEmpty(decoder)) {
            if (decoder.equalsIgnoreCase("mediacodec")) {
                // An empty player name takes the same layout as any player name other than
                // ijkplayer.
                if (TextUtils.isEmpty(mMediaInfo.mMediaPlayerName)) {
                    return getDecoderInline_VlcMediaCodec(decoderImpl);
                } else if (mMediaInfo.mMediaPlayerName.equalsIgnoreCase("ijkplayer")) {
                    return getDecoderInline_IjkMediaCodec(decoderImpl);
                } else {
                    return getDecoderInline_VlcMediaCodec(decoderImpl);
                }
            } else {
                // e.g. decoder "avcodec" with an empty impl gives "AVCodec: SW", and decoder
                // "ffmpeg" with impl "h264" gives "ffmpeg: h264". Only "avcodec", in any case, is
                // renamed.
                if (decoder.equalsIgnoreCase("avcodec")) {
                    decoder = "AVCodec";
                }
                StringBuilder decoderInline = new StringBuilder();
                decoderInline.append(decoder);
                decoderInline.append(": ");
                if (TextUtils.isEmpty(decoderImpl)) {
                    decoderInline.append("SW");
                } else {
                    decoderInline.append(decoderImpl);
                }
                return decoderInline.toString();
            }
        }

        return N_A;
    }
    
    @SuppressWarnings("SpellCheckingInspection")
    private final static String getDecoderInline_VlcMediaCodec(String decoderImpl) {
        boolean hasSurfaceRender = false;
        // A case-insensitive substring match, so "SurfaceRender" anywhere in the impl string
        // counts.
        if (!TextUtils.isEmpty(decoderImpl) && decoderImpl.toLowerCase(Locale.US).contains("surfacerender"))
            hasSurfaceRender = true;

        StringBuilder decoderInline = new StringBuilder();
        decoderInline.append("MediaCodec");

        if (hasSurfaceRender)
            decoderInline.append(": V2-HW++");
        else
            decoderInline.append(": V2-HW+");
        
        if (!TextUtils.isEmpty(decoderImpl)) {
            // Each comma-separated entry is trimmed and placed on its own indented line, and
            // entries left empty are skipped. e.g. "a, surfacerender,," gives "MediaCodec:
            // V2-HW++\n  + a\n  + surfacerender".
            for (String node : decoderImpl.split(",")) {
                node = node.trim();
                if (!TextUtils.isEmpty(node)) {
                    decoderInline.append("\n  + ");
                    decoderInline.append(node);
                }
            }
        }

        return decoderInline.toString();
    }
    
    /**
     * Lists entries the same way as the other MediaCodec variant, but always uses the "V3-HW" tag
     * and does no surface-render check.
     */
    private final static String getDecoderInline_IjkMediaCodec(String decoderImpl) {
        StringBuilder decoderInline = new StringBuilder();
        decoderInline.append("MediaCodec");
        decoderInline.append(": V3-HW");

        if (!TextUtils.isEmpty(decoderImpl)) {
            for (String node : decoderImpl.split(",")) {
                node = node.trim();
                if (!TextUtils.isEmpty(node)) {
                    decoderInline.append("\n  + ");
                    decoderInline.append(node);
                }
            }
        }

        return decoderInline.toString();
    }

}
