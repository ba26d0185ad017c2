/*
 * Integer and boolean codes for player, download and decoder preferences, plus the codes of one
 * retired preference, all held as compile-time constants. BiliPrefHelper passes them as defaults
 * when a key is missing, and uses the retired codes to move old settings into the newer
 * media-source and codec-mode keys.
 */
package tv.danmaku.bili.activities.preferences;

public class BiliPref {
    /**
     * The four values other than the default equal the like-named Android ActivityInfo
     * screen-orientation constants: landscape 0, portrait 1, reverse landscape 8 and reverse
     * portrait 9.
     */
    public static final int Pref_Player_Orientation_Default = -1;
    public static final int Pref_Player_Orientation_Landscape = 0;
    public static final int Pref_Player_Orientation_Portrait = 1;
    public static final int Pref_Player_Orientation_ReverseLandscape = 8;
    public static final int Pref_Player_Orientation_ReversePortrait = 9;

    public static final int Pref_Player_CodecMode_Auto = 0;
    public static final int Pref_Player_CodecMode_VLCSW = 1;
    public static final int Pref_Player_CodecMode_VLCHW = 2;
    public static final int Pref_Player_CodecMode_AndroidHW = 3;
    public static final int Pref_Player_CodecMode_IJKHW = 4;
    /**
     * Custom sits at 10000, far past the numbered modes, and the live codec modes below reuse 0, 3
     * and 10000 for Auto, AndroidHW and Custom.
     */
    public static final int Pref_Player_CodecMode_Custom = 10000;

    public static final int Pref_Player_LiveCodecMode_Auto = 0;
    public static final int Pref_Player_LiveCodecMode_IJKSW = 1;
    public static final int Pref_Player_LiveCodecMode_AndroidHW = 3;
    public static final int Pref_Player_LiveCodecMode_IJKHW = 6;
    public static final int Pref_Player_LiveCodecMode_Custom = 10000;

    public static final int Pref_Player_MediaSource_Auto = 0;
    /**
     * Quality levels rise in steps of 100, so a larger number means a higher tier, while Auto
     * stays at 0.
     */
    public static final int Pref_Player_MediaSource_LowQuality = 100;
    public static final int Pref_Player_MediaSource_HighQuality = 200;
    public static final int Pref_Player_MediaSource_SuperQuality = 300;
    public static final int Pref_Player_MediaSource_OriginQuality = 400;

    public static final int Pref_Common3ST_Auto = 0;
    public static final int Pref_Common3ST_ForceEnabled = 1;
    public static final int Pref_Common3ST_ForceDisabled = 2;

    public static final int Pref_Player_FFmpegSkipLoopFilter_DiscardNone = -1;
    public static final int Pref_Player_FFmpegSkipLoopFilter_DiscardAuto = 0;
    public static final int Pref_Player_FFmpegSkipLoopFilter_DiscardNonRef = 1;
    public static final int Pref_Player_FFmpegSkipLoopFilter_DiscardBiDir = 2;
    public static final int Pref_Player_FFmpegSkipLoopFilter_DiscardNonKey = 3;
    public static final int Pref_Player_FFmpegSkipLoopFilter_DiscardAll = 4;

    public static final int Pref_Player_VoutSurfaceFormat_Auto = 0;
    public static final int Pref_Player_VoutSurfaceFormat_RGB565 = 1;
    public static final int Pref_Player_VoutSurfaceFormat_RGBX8888 = 2;
    public static final int Pref_Player_VoutSurfaceFormat_YV12 = 3;

    /**
     * Of these five decoder switches, only CodecAndroidMediaPlayer and CodecVLCMediaCodecDirect
     * default to on.
     */
    public static final boolean Pref_Player_CodecAndroidMediaPlayer_Default = true;
    public static final boolean Pref_Player_CodecVLCMediaCodecDirect_Default = true;
    public static final boolean Pref_Player_CodecVLCMediaCodec_Default = false;
    public static final boolean Pref_Player_CodecVLCOpenMaxIL_Default = false;
    public static final boolean Pref_Player_CodecIJKMediaCodec_Default = false;

    /**
     * Key of the retired setting; BiliPrefHelper.updatePreference reads it and maps the values 1
     * to 4 below onto a media source and a codec mode.
     */
    public static final String DeprecatedKey_ChooseVideoQuality = "ChooseVideoQuality";

    public static final int DeprecatedPref_ChooseVideoQuality_LowAuto = 0;
    public static final int DeprecatedPref_ChooseVideoQuality_HighAuto = 1;
    public static final int DeprecatedPref_ChooseVideoQuality_HighV2HW = 2;
    public static final int DeprecatedPref_ChooseVideoQuality_SysHW = 3;
    public static final int DeprecatedPref_ChooseVideoQuality_LowSW = 4;
}
