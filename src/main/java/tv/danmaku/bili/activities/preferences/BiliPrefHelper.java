/*
 * Typed getters over the default preference file, each reading a key named by a string resource
 * and falling back to a BiliPref constant or a fixed value when the key is unset. getDefaultHelper
 * opens the file through BiliPreferences, so every helper it returns uses the same file name and
 * open mode. updatePreference is a one-way migration: when the retired ChooseVideoQuality key
 * holds a positive value, it seeds the player media-source and codec-mode keys, but only the ones
 * still absent.
 */
package tv.danmaku.bili.activities.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import tv.danmaku.bili.R;

public final class BiliPrefHelper extends SharedPreferencesHelper {

    public static BiliPrefHelper getDefaultHelper(Context context) {
        SharedPreferences pref = BiliPreferences.getDefaultSharedPreferences(context);
        return new BiliPrefHelper(context, pref);
    }

    public BiliPrefHelper(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);
    }

    public int getPref_Download_MediaSource() {
        // Downloads default to HighQuality (200), while playback below defaults to Auto (0).
        return optInteger(R.string.pref_download_mediaSource_key, BiliPref.Pref_Player_MediaSource_HighQuality);
    }

    public int getPref_Player_MediaSource() {
        return optInteger(R.string.pref_player_mediaSource_key, BiliPref.Pref_Player_MediaSource_Auto);
    }

    public int getPref_Player_CodecMode() {
        return optInteger(R.string.pref_player_codecMode_key, BiliPref.Pref_Player_CodecMode_Auto);
    }

    public int getPref_Player_LiveCodecMode() {
        // The default is the CodecMode constant rather than LiveCodecMode_Auto; both are 0, so the
        // result is the same.
        return optInteger(R.string.pref_player_liveCodecMode_key, BiliPref.Pref_Player_CodecMode_Auto);
    }

    public boolean getPref_Player_CodecAndroidMediaPlayer() {
        return optBoolean(R.string.pref_player_codecAndroidMediaPlayer_key, BiliPref.Pref_Player_CodecAndroidMediaPlayer_Default);
    }

    public boolean getPref_Player_CodecVLCMediaCodecDirect() {
        return optBoolean(R.string.pref_player_codecVLCMediaCodecDirect_key, BiliPref.Pref_Player_CodecVLCMediaCodecDirect_Default);
    }

    public boolean getPref_Player_CodecVLCMediaCodec() {
        return optBoolean(R.string.pref_player_codecVLCMediaCodec_key, BiliPref.Pref_Player_CodecVLCMediaCodec_Default);
    }

    public boolean getPref_Player_CodecVLCOpenMaxIL() {
        return optBoolean(R.string.pref_player_codecVLCOpenMaxIL_key, BiliPref.Pref_Player_CodecVLCOpenMaxIL_Default);
    }

    public boolean getPref_Player_CodecIJKMediaCodec() {
        return optBoolean(R.string.pref_player_codecIJKMediaCodec_key, BiliPref.Pref_Player_CodecIJKMediaCodec_Default);
    }

    public int getPref_Player_FFmpegSkipLoopFilter() {
        return optInteger(R.string.pref_player_ffmpegSkipLoopFilter_key, BiliPref.Pref_Player_FFmpegSkipLoopFilter_DiscardAuto);
    }

    public int getPref_Player_VoutSurfaceFormat() {
        return optInteger(R.string.pref_player_voutSurfaceFormat_key, BiliPref.Pref_Player_VoutSurfaceFormat_Auto);
    }

    public boolean getPref_Player_AoutOpenSLES() {
        return optBoolean(R.string.pref_player_aoutOpenSLES_key, false);
    }

    public boolean getPref_Logcat() {
        return optBoolean(R.string.pref_logcat_key, false);
    }

    public int getPref_ProxyType() {
        // The proxy settings default to type 0 and port 0, and the address, user and password
        // default to null.
        return optInteger(R.string.pref_key_proxy_type, 0);
    }

    public String getPref_ProxyAddr() {
        return optString(R.string.pref_key_proxy_addr, null);
    }

    public int getPref_ProxyPort() {
        return optInteger(R.string.pref_key_proxy_port, 0);
    }

    public String getPref_ProxyUser() {
        return optString(R.string.pref_key_proxy_user, null);
    }

    public String getPref_ProxyPass() {
        return optString(R.string.pref_key_proxy_pass, null);
    }

    /**
     * Can run on every start: the old key is never removed, yet once both new keys exist the
     * method writes nothing.
     */
    public void updatePreference() {
        final Context appContext = getApplicationContext();
        final SharedPreferences sp = getSharedPreferences();
        if (!sp.contains(BiliPref.DeprecatedKey_ChooseVideoQuality))
            return;

        int videoQuality = optInteger(BiliPref.DeprecatedKey_ChooseVideoQuality, -1);
        // A stored 0 (LowAuto) also stops here; its mapping would be Auto and Auto, the same as
        // the getters' defaults, so skipping it changes no result.
        if (videoQuality <= 0)
            return;


        final String prefMediaSourceKey = appContext.getString(R.string.pref_player_mediaSource_key);
        final String prefCodecModeKey = appContext.getString(R.string.pref_player_codecMode_key);
        // Both values start at Auto, so a positive value outside 1 to 4, such as 7, matches no
        // case and seeds Auto for both keys.
        int defaultMediaSource = BiliPref.Pref_Player_MediaSource_Auto;
        int defaultCodecMode = BiliPref.Pref_Player_CodecMode_Auto;
        switch (videoQuality) {
        case BiliPref.DeprecatedPref_ChooseVideoQuality_LowAuto:
            defaultMediaSource = BiliPref.Pref_Player_MediaSource_Auto;
            defaultCodecMode = BiliPref.Pref_Player_CodecMode_Auto;
            break;
        case BiliPref.DeprecatedPref_ChooseVideoQuality_HighAuto:
            defaultMediaSource = BiliPref.Pref_Player_MediaSource_HighQuality;
            defaultCodecMode = BiliPref.Pref_Player_CodecMode_Auto;
            break;
        case BiliPref.DeprecatedPref_ChooseVideoQuality_HighV2HW:
            defaultMediaSource = BiliPref.Pref_Player_MediaSource_HighQuality;
            defaultCodecMode = BiliPref.Pref_Player_CodecMode_VLCHW;
            break;
        case BiliPref.DeprecatedPref_ChooseVideoQuality_SysHW:
            defaultMediaSource = BiliPref.Pref_Player_MediaSource_HighQuality;
            defaultCodecMode = BiliPref.Pref_Player_CodecMode_AndroidHW;
            break;
        case BiliPref.DeprecatedPref_ChooseVideoQuality_LowSW:
            defaultMediaSource = BiliPref.Pref_Player_MediaSource_LowQuality;
            defaultCodecMode = BiliPref.Pref_Player_CodecMode_VLCSW;
            break;
        }

        // The editor is created only when a key is missing, and a key the user already set is
        // never overwritten.
        SharedPreferences.Editor edit = null;
        if (!sp.contains(prefMediaSourceKey)) {
            if (edit == null)
                edit = sp.edit();
            // Written as decimal text. For example, HighAuto gives "200" and "0".
            edit.putString(prefMediaSourceKey, String.valueOf(defaultMediaSource));
        }
        if (!sp.contains(prefCodecModeKey)) {
            if (edit == null)
                edit = sp.edit();
            // For example, a stored 4 (LowSW) with neither new key present writes "100" for the
            // media source and "1" for the codec mode.
            edit.putString(prefCodecModeKey, String.valueOf(defaultCodecMode));
        }

        // commit writes synchronously; when both keys were already present no editor exists and
        // the file is left untouched.
        if (edit != null)
            edit.commit();
    }
}
