/*
 * Turns stored user preferences into a PlayerParams object, then decides which decoder backend and
 * codec flags to try first for a video or live stream and which to try after a failure. The choice
 * is driven by the params and by the PlayIndex of the resolved MediaResource. Callers can ask a
 * getFirst*Config method for an initial config and pass each failed config to the matching
 * getNext*Config, which returns a config whose player is NONE once the chain is used up. Several
 * of these methods write mCodecIJKMediaCodec back into the shared PlayerParams and change entries
 * of the play index's config list in place. The other helpers map quality settings to resolver
 * options, build the VLC option array for a chosen config, and size the video surface for an
 * aspect ratio.
 */
package tv.danmaku.bili.activities.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;

import java.lang.reflect.Method;
import java.util.ArrayList;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.WindowManagerHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.SystemEvaluation;
import tv.danmaku.bili.activities.preferences.BiliPref;
import tv.danmaku.bili.activities.preferences.BiliPrefHelper;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.activities.preferences.binders.ChoosePlayerModePrefBinder;
import tv.danmaku.bili.activities.preferences.binders.HideNavigationPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.KeepPlayerInBackgroundPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.ResolveBiliCdnPlayPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.SimplePrefBinder;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuBlockBottomPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuBlockTopPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuDisableDanmakuTtfPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuEnginePrefBinder;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuForceGpuRenderBinder;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuHideByDefaultPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuMaxOnScreenPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuTextStyleBoldPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuTextStylePrefBinder;
import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.MediaResourcesResolver;
import tv.danmaku.bili.api.mediaresource.factory.BaseResolverFactory;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.utils.device.CpuId;
import tv.danmaku.bili.utils.device.DeviceQuirks;
import tv.danmaku.bili.widget.CpuIdHelper;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.vlc.VlcMediaOptions;

/**
 * Has only static members and no instance state, so every call reads and writes through the
 * PlayerParams, PlayerContext or Context passed to it.
 */
public class PlayerStrategy {

    /**
     * Play-mode codes held in PlayerParams.mPlayMode. In getFirstPlayerConfig only USE_VLC_PLAYER
     * and USE_IJK_PLAYER override the player picked from the codec mode; every other code leaves
     * that choice alone.
     */
    public static final int USE_DEFAULT_PLAYER                  = 0;
    @Deprecated
    public static final int USE_3RD_PLAYER_HD                   = 1;
    public static final int USE_FLASH_PLAYER                    = 2;
    @Deprecated
    public static final int USE_3RD_PLAYER_LD                   = 3;
    public static final int USE_3RD_PLAYER                      = 5;
    public static final int USE_REDIRECT_TO_WEB                 = 6;
    public static final int USE_AUTO_PLAYER                     = 8;
    public static final int USE_ANDROID_PLAYER                  = 9;
    public static final int USE_VLC_PLAYER                      = 10   ;
    public static final int USE_IJK_PLAYER                      = 11   ;
    public static final int USE_AUTO_PLAYER_LIVE                = 30    ;
    public static final int USE_ANDROID_PLAYER_LIVE             = 31    ;
    public static final int USE_IJK_PLAYER_LIVE                 = 32    ;
    public static final int USE_OLDER_VERSION_PLAYER            = 233;

    /**
     * End-of-playback actions. applyParamsFromPreferences reads them from a string preference and
     * parses that text with Integer.valueOf, so the stored text must be the decimal form of one of
     * these numbers.
     */
    public static final int PLAYER_COMPLETION_ACTION_PAUSE          = 0;
    public static final int PLAYER_COMPLETION_ACTION_LOOP           = 1;
    public static final int PLAYER_COMPLETION_ACTION_PLAY_NEXT      = 2;
    public static final int PLAYER_COMPLETION_ACTION_QUIT           = 3;
    public static final int PLAYER_COMPLETION_ACTION_PLAY_NEXT_LOOP = 4;

    /**
     * Used as the fallback when the completion preference is missing; it is stored as the text
     * "2".
     */
    public static final int PLAYER_COMPLETION_ACTION_DEFAULT        = PLAYER_COMPLETION_ACTION_PLAY_NEXT;


    /**
     * -1 means an automatic choice, both for the on-screen limit and for the engine. The positive
     * limits are fixed counts of items on screen.
     */
    public static final int DANMAKU_MAX_ON_SCREEN_DEFAULT = -1;
    public static final int DANMAKU_ENGINE_AUTO = -1;
    public static final int DANMAKU_ENGINE_V1 = 1;
    public static final int DANMAKU_ENGINE_DFM = 2;
    public static final int DANMAKU_ENGINE_DEFAULT = DANMAKU_ENGINE_AUTO;
    public static final int DANMAKU_MAX_ON_SCREEN_AUTO = DANMAKU_MAX_ON_SCREEN_DEFAULT;
    public static final int DANMAKU_MAX_ON_SCREEN_NO_LIMIT = 150;
    public static final int DANMAKU_MAX_ON_SCREEN_MANY = 100;
    public static final int DANMAKU_MAX_ON_SCREEN_NORMAL = 40;
    public static final int DANMAKU_MAX_ON_SCREEN_FEW = 15;
    /**
     * Defaults used as the fallback values for the matching float preferences read in
     * applyParamsFromPreferences.
     */
    public static final float DANMAKU_TEXTSIZE_SCALE_FACTOR_DEFAULT = 0.9f;
    public static final float DANMAKU_TEXTSIZE_SCALE_FACTOR_MAX = 2.0f;
    public static final float DANMAKU_STROKE_WIDTH_SCALING_DEFAULT = 0.80f;
    public static final float DANMAKU_STROKE_WIDTH_SCALING_MAX = 2.5f;
    public static final float DANMAKU_DURATION_FACTOR_DEFAULT = 1.0f;
    public static final float DANMAKU_DURATION_FACTOR_MAX = 2.00f;
    public static final float DANMAKU_ALPHA_FACTOR_DEFAULT = 1.0f;
    public static final float DANMAKU_ALPHA_FACTOR_MAX = 1.0f;

    /**
     * -1 selects the style automatically. The other values are explicit styles chosen by the
     * text-style preference.
     */
    public static final int DANMAKU_TEXT_STYLE_AUTO = -1;
    public static final int DANMAKU_TEXT_STYLE_DEFAULT = DANMAKU_TEXT_STYLE_AUTO;
    public static final int DANMAKU_TEXT_STYLE_NONE = 0;
    public static final int DANMAKU_TEXT_STYLE_SHADOW = 1;
    public static final int DANMAKU_TEXT_STYLE_THICK_STROKE = 2;
    public static final int DANMAKU_TEXT_STYLE_PROJECTION = 3;

    /**
     * Values of the DFM rendering preference. They are stored as strings and parsed in
     * applyParamsFromPreferences, and HWACC is used when the preference is absent or empty.
     */
    public static final int DFM_RENDERING_TYPE_NORMAL = 0;
    public static final int DFM_RENDERING_TYPE_TEXTUREVIEW = 1;
    public static final int DFM_RENDERING_TYPE_HWACC = 2;


    /**
     * Builds a new PlayerParams and fills it from the default shared preferences by delegating to
     * applyParamsFromPreferences.
     */
    public static final PlayerParams createParamsFromPreferences(Context context) {
        PlayerParams params = new PlayerParams();
        applyParamsFromPreferences(context, params);

        return params;
    }

    /**
     * Overwrites the preference-backed fields of an existing PlayerParams in place; fields not
     * assigned here keep their current values. Quality and CDN choice are written into the object
     * returned by obtainResolveParams, so they end up inside params.
     */
    public static final void applyParamsFromPreferences(Context context, PlayerParams params) {
        SharedPreferences prefs = BiliPreferences.getDefaultSharedPreferences(context);
        BiliPrefHelper prefHelper = new BiliPrefHelper(context, prefs);

        //resolve params;
        ResolveParams resolveParams = params.obtainResolveParams();
        // The expected quality is later compared against the high-quality threshold by
        // isMediaSourceHighQuality and getResolverQuality.
        resolveParams.mExpectedQuality = prefHelper.getPref_Player_MediaSource();
        resolveParams.mResolveBiliCdnPlay = ResolveBiliCdnPlayPrefBinder.getPrefValue(context, prefs);

        
        //player codec
        params.mCodecMode = prefHelper.getPref_Player_CodecMode();
        // mCodecMode selects the branch taken in getFirstPlayerConfig. The per-backend flags read
        // next only shape the result in the Custom codec mode.
        params.mCodecAndroidMediaPlayer = prefHelper.getPref_Player_CodecAndroidMediaPlayer();
        params.mCodecVLCMediaCodecDirect = prefHelper.getPref_Player_CodecVLCMediaCodecDirect();
        params.mCodecVLCMediaCodec= prefHelper.getPref_Player_CodecVLCMediaCodec();
        params.mCodecVLCOpenMaxIL = prefHelper.getPref_Player_CodecVLCOpenMaxIL();
        params.mCodecIJKMediaCodec = prefHelper.getPref_Player_CodecIJKMediaCodec();
        
        params.mPlayMode = ChoosePlayerModePrefBinder.getPrefValue(context, prefs);
        params.mEnableOpenSLES = prefHelper.getPref_Player_AoutOpenSLES();
        // Forced to false whatever is stored in preferences.
        params.mAutoModeUseAndroidPlayerForM3U8 = false;
        params.mVlcEnableLog = prefHelper.getPref_Logcat();
        params.mVlcSurfaceFormat = prefHelper.getPref_Player_VoutSurfaceFormat();
        params.mCodecSkipLoopFilter = prefHelper.getPref_Player_FFmpegSkipLoopFilter();

        params.mHideNavigation = HideNavigationPrefBinder.getPrefValue(context, prefs);
        params.mKeepPlayerInBackground = KeepPlayerInBackgroundPrefBinder.getPrefValue(context, prefs);
        // When nothing is stored, the orientation is left unspecified.
        params.mPlayerOrientation = SimplePrefBinder.newBinder("player_orientation").getPrefValue(context, prefs, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        params.mDanmakuHideByDefault = DanmakuHideByDefaultPrefBinder.getPrefValue(context, prefs);
        params.mDanmakuBlockTop = DanmakuBlockTopPrefBinder.getPrefValue(context, prefs);
        params.mDanmakuBlockBottom = DanmakuBlockBottomPrefBinder.getPrefValue(context, prefs);
        // This value may be forced to true a few lines below by the DFM rendering type. It must
        // therefore be read before that step, or the override would be lost.
        params.mDanmakuForceGpuRender = DanmakuForceGpuRenderBinder.getPrefValue(context, prefs);
        params.mDanmakuDisableDanmakuTtf = DanmakuDisableDanmakuTtfPrefBinder.getPrefValue(context, prefs);
        params.mDanmakuTextStyle = DanmakuTextStylePrefBinder.getPrefValue(context, prefs);
        params.mDanmakuTextStyleBold = DanmakuTextStyleBoldPrefBinder.getPrefValue(context, prefs);
        params.mDanmakuMaxOnScreen = DanmakuMaxOnScreenPrefBinder.getPrefValue(context, prefs);
        params.mDanmakuEngine = DanmakuEnginePrefBinder.getPrefValue(context, prefs);


        // The rendering option is stored as text, with "2" (HWACC) as the fallback. Non-empty text
        // that is not a number makes Integer.parseInt throw NumberFormatException.
        String dfmRenderingType = SimplePrefBinder.newBinder(context, R.string.pref_key_danmaku_dfm_rendering_option).getPrefValue(context, prefs, String.valueOf(DFM_RENDERING_TYPE_HWACC));
        int type = DFM_RENDERING_TYPE_HWACC;
        // An empty stored string keeps the HWACC default instead of being parsed.
        if (!TextUtils.isEmpty(dfmRenderingType)) {
            type = Integer.parseInt(dfmRenderingType);
        }
        params.mDanmakuDFMRenderingType = type;
        params.mDanmakuDFMForceTextureView = type == DFM_RENDERING_TYPE_TEXTUREVIEW;
        // Below API 14 the TextureView flag is cleared even when the type is TEXTUREVIEW, while
        // mDanmakuDFMRenderingType still keeps 1.
        if (!BuildHelper.isApi14_IceCreamSandwichOrLater()) {
            params.mDanmakuDFMForceTextureView = false;
        }
        // Worked cases: type 1 on API 14+ forces GPU rendering; type 1 on an older device does
        // not, because the flag was just cleared; type 2 always forces it; type 0 keeps whatever
        // the binder returned.
        if (params.mDanmakuDFMForceTextureView || type == DFM_RENDERING_TYPE_HWACC) {
            params.mDanmakuForceGpuRender = true;
        }
        
        // Plain boolean keys with a false default. The same literal key names are accepted by
        // saveParamToPreferences, so the two places must stay in sync.
        params.mDanmakuBlockToLeft = SimplePrefBinder.newBinder("danmaku_block_to_left").getPrefValue(context, prefs, false);
        params.mDanmakuBlockToRight = SimplePrefBinder.newBinder("danmaku_block_to_right").getPrefValue(context, prefs, false);
        params.mDanmakuBlockGuest = SimplePrefBinder.newBinder("danmaku_block_guest").getPrefValue(context, prefs, false);
        params.mDanmakuBlockColorful = SimplePrefBinder.newBinder("danmaku_block_colorful").getPrefValue(context, prefs, false);
        params.mDanmakuDuplicateMerging = SimplePrefBinder.newBinder("danmaku_duplicate_merging").getPrefValue(context, prefs, false);
        // Float factors stored under literal keys, each falling back to its *_DEFAULT constant.
        // saveParamToPreferences writes these same keys.
        params.mDanmakuTextSizeScaleFactor = SimplePrefBinder.newBinder("danmaku_textsize_scale_factor").getPrefValue(context, prefs, DANMAKU_TEXTSIZE_SCALE_FACTOR_DEFAULT);
        params.mDanmakuStorkeWidthScaling = SimplePrefBinder.newBinder("danmaku_stroke_width_scaling").getPrefValue(context, prefs, DANMAKU_STROKE_WIDTH_SCALING_DEFAULT);
        params.mDanmakuDurationFactor = SimplePrefBinder.newBinder("danmaku_duration_factor").getPrefValue(context, prefs, DANMAKU_DURATION_FACTOR_DEFAULT);
        params.mDanmakuAlphaFactor = SimplePrefBinder.newBinder("danmaku_alpha_factor").getPrefValue(context, prefs, DANMAKU_ALPHA_FACTOR_DEFAULT);


        // The completion action is stored as a string and unboxed through Integer.valueOf. Text
        // that is not a number throws NumberFormatException.
        params.mPlayerCompletionAction = Integer.valueOf(SimplePrefBinder.newBinder("pref_player_completion_action_key").getPrefValue(context, prefs, String.valueOf(PLAYER_COMPLETION_ACTION_DEFAULT)));
        // Read straight from the preferences without a binder; gestures default to enabled.
        params.mEnableGesture = prefs.getBoolean("pref_player_enable_gesture",true);
        
        // When the live codec preference is missing, the fallback is the helper's own live codec
        // mode converted to text, so parsing it yields that same value.
        params.mLiveCodecMode = Integer.valueOf(SimplePrefBinder.newBinder(context, R.string.pref_player_liveCodecMode_key).getPrefValue(context, prefs, String.valueOf(prefHelper.getPref_Player_LiveCodecMode())));
    }

    //updates params and returns whether the value was written to the preferences;
    public static <T> boolean saveParamToPreferences(Context context, PlayerParams params, String paramName, T paramValue) {
        // Rejects a null context, params or value, and an empty name, by returning false before
        // params or storage are touched.
        if (context == null || params == null || TextUtils.isEmpty(paramName) || paramValue == null) {
            return false;
        }

        SharedPreferences pref = BiliPreferences.getDefaultSharedPreferences(context);

        // paramName is the literal key also used in applyParamsFromPreferences. For the top and
        // bottom blocks it is swapped for the binder's key, because those settings are read back
        // through the binders. The casts throw ClassCastException when paramValue is not the
        // field's type (Boolean, Float or Integer).
        if ("danmaku_block_top".equals(paramName)) {
            paramName = DanmakuBlockTopPrefBinder.getPrefKey(context);
            params.mDanmakuBlockTop = (Boolean)paramValue;
        } else if ("danmaku_block_bottom".equals(paramName)) {
            paramName = DanmakuBlockBottomPrefBinder.getPrefKey(context);
            params.mDanmakuBlockBottom = (Boolean)paramValue;
        } else if ("danmaku_block_to_left".equals(paramName)) {
            params.mDanmakuBlockToLeft = (Boolean)paramValue;
        } else if ("danmaku_block_to_right".equals(paramName)) {
            params.mDanmakuBlockToRight = (Boolean)paramValue;
        } else if ("danmaku_block_guest".equals(paramName)) {
            params.mDanmakuBlockGuest = (Boolean)paramValue;
        } else if ("danmaku_block_colorful".equals(paramName)) {
            params.mDanmakuBlockColorful = (Boolean)paramValue;
        } else if ("danmaku_textsize_scale_factor".equals(paramName)) {
            params.mDanmakuTextSizeScaleFactor = (Float)paramValue;
        } else if ("danmaku_stroke_width_scaling".equals(paramName)) {
            params.mDanmakuStorkeWidthScaling = (Float)paramValue;
        } else if ("danmaku_max_on_screen".equals(paramName)) {
            // The Integer is turned into its decimal text, so 40 is stored as "40", matching how
            // the binder reads it. The early return keeps the generic write below from storing the
            // raw Integer under the same key.
            paramName = DanmakuMaxOnScreenPrefBinder.getPrefKey(context);
            params.mDanmakuMaxOnScreen = (Integer)paramValue;
            // this preference is stored as a string
            return SimplePrefBinder.newBinder(paramName).setPrefValue(context, pref, paramValue.toString());
        } else if ("danmaku_duration_factor".equals(paramName)) {
            params.mDanmakuDurationFactor = (Float)paramValue;
        } else if ("danmaku_alpha_factor".equals(paramName)) {
            params.mDanmakuAlphaFactor = (Float)paramValue;
        }

        // Writes under the key, remapped or not, and returns the binder's result. A name matching
        // no branch is still written under that name, but no PlayerParams field changes.
        return SimplePrefBinder.newBinder(paramName).setPrefValue(context, pref, paramValue);
    }
    
    /**
     * Returns USE_AUTO_PLAYER (8); getDefaultLivePlayMode is the live counterpart.
     */
    public static int getDefaultPlayMode() {
        return USE_AUTO_PLAYER;
    }
    
    //视频播放器类型：
    public enum Player {
        NONE,
        ANDROID_PLAYER,
        ANDROID_LIST_PLAYER,
        VLC_PLAYER,
        VLC_PLAYER_SW,
        IJK_PLAYER,
        IJK_PLAYER_SW,
    };

    /**
     * Live params are sent to getFirstLivePlayerConfig; all other params go through the on-demand
     * selection below.
     */
    public static PlayerCodecConfig getFirstPlayerConfig(PlayerContext holder, Context context) {
        if (holder.mParams != null && holder.mParams.isLive()) {
            return getFirstLivePlayerConfig(holder.mParams, context);
        } else {
            return getFirstPlayerConfig(holder.mParams, context);
        }
    }
    
    /**
     * Reads the API level once and passes it on, so the three-argument overload can also be driven
     * with an explicit API flag.
     */
    public static PlayerCodecConfig getFirstPlayerConfig(PlayerParams params, Context context) {
        boolean isApi16OrLater = BuildHelper.isApi16_JellyBeanOrLater();
        return getFirstPlayerConfig(params, isApi16OrLater, context);
    }


    /**
     * Steps run in a fixed order: codec mode, then MRL type, then play mode, then device quirks.
     * Each later step may overwrite fields set by an earlier one.
     */
    public static PlayerCodecConfig getFirstPlayerConfig(PlayerParams params, boolean isApi16OrLater, Context context) {
        PlayerCodecConfig codecConfig;
        MediaResource mediaSource = params.mMediaResource;
        // Without a media resource there is nothing to match, so a freshly constructed config is
        // returned.
        if (mediaSource == null) {
            codecConfig = new PlayerCodecConfig();
        } else {
            PlayIndex playIndex = mediaSource.mPlayIndex;
            // Set only when the first entry of the play-index list is used. It keeps the
            // device-quirk step at the end from overwriting codec flags that came with that list
            // entry.
            boolean useConfigFromPlayeIndex = false;
            codecConfig = new PlayerCodecConfig();
            switch (params.mCodecMode) {
            // VLC software decoding: MediaCodec direct mode 2, with both MediaCodec and OpenMAX IL
            // off.
            case BiliPref.Pref_Player_CodecMode_VLCSW: //VLC软解
                codecConfig.mPlayer = PlayerCodecConfig.Player.VLC_PLAYER;
                codecConfig.mMediaCodecDirect = 2;
                codecConfig.mUseMediaCodec = false;
                codecConfig.mUseOpenMaxIL = false;
                break;
            // VLC hardware decoding uses MediaCodec with direct mode 0 on API 16+, and falls back
            // to OpenMAX IL with mode 2 on older releases.
            case BiliPref.Pref_Player_CodecMode_VLCHW: //VLC硬解
                codecConfig.mPlayer = PlayerCodecConfig.Player.VLC_PLAYER;
                if (isApi16OrLater) {
                    codecConfig.mMediaCodecDirect = 0;
                    codecConfig.mUseMediaCodec = true;
                    codecConfig.mUseOpenMaxIL = false;
                } else {
                    codecConfig.mMediaCodecDirect = 2;
                    codecConfig.mUseMediaCodec = false;
                    codecConfig.mUseOpenMaxIL = true;
                }
                break;
                
            // Android hardware decoding enables MediaCodec only on API 16+; older releases get
            // every hardware flag off.
            case BiliPref.Pref_Player_CodecMode_AndroidHW: //Android硬解
                codecConfig.mPlayer = PlayerCodecConfig.Player.ANDROID_PLAYER;
                if (isApi16OrLater) {
                    codecConfig.mMediaCodecDirect = 0;
                    codecConfig.mUseMediaCodec = true;
                    codecConfig.mUseOpenMaxIL = false;
                } else {
                    codecConfig.mMediaCodecDirect = 2;
                    codecConfig.mUseMediaCodec = false;
                    codecConfig.mUseOpenMaxIL = false;
                }
                break;


            // Also sets the params flag, so later reads of params see that IJK MediaCodec was
            // chosen.
            case BiliPref.Pref_Player_CodecMode_IJKHW: //IJK硬解
                codecConfig.mPlayer = PlayerCodecConfig.Player.IJK_PLAYER;
                codecConfig.mUseIJKMediaCodec = true;
                codecConfig.mMediaCodecDirect = 1;
                codecConfig.mUseMediaCodec = true;
                codecConfig.mUseOpenMaxIL = true; 
                params.mCodecIJKMediaCodec = true;
                break;


            // Custom mode copies each stored boolean one to one. The direct-render preference maps
            // to mode 1 when set and to mode 2 when not.
            case BiliPref.Pref_Player_CodecMode_Custom: //自定义
                if (params.mCodecAndroidMediaPlayer) {
                    codecConfig.mPlayer = PlayerCodecConfig.Player.ANDROID_PLAYER;
                } else {
                    codecConfig.mPlayer = PlayerCodecConfig.Player.VLC_PLAYER;
                }
                
                if (params.mCodecVLCMediaCodecDirect) {
                    codecConfig.mMediaCodecDirect = 1;
                } else {
                    codecConfig.mMediaCodecDirect = 2;
                }
                
                if (params.mCodecVLCMediaCodec) {
                    codecConfig.mUseMediaCodec = true;
                } else {
                    codecConfig.mUseMediaCodec = false;
                }
                
                if (params.mCodecVLCOpenMaxIL) {
                    codecConfig.mUseOpenMaxIL = true;
                } else {
                    codecConfig.mUseOpenMaxIL = false;
                }
                
                if (params.mCodecIJKMediaCodec) {
                    codecConfig.mUseIJKMediaCodec = true;
                } else {
                    codecConfig.mUseIJKMediaCodec = false;
                }
                break;
                
            // Covers Auto and any unrecognised mode value. With no list entries, the Android
            // player is picked with all hardware flags off on every API level; in exact Auto mode
            // the quirk step below then replaces those flags.
            default: //自动
                if (playIndex.mPlayerCodecConfigList == null || playIndex.mPlayerCodecConfigList.size() <= 0) {
                    codecConfig.mPlayer = PlayerCodecConfig.Player.ANDROID_PLAYER;
                    if (isApi16OrLater) {
                        codecConfig.mMediaCodecDirect = 2;
                        codecConfig.mUseMediaCodec = false;
                        codecConfig.mUseOpenMaxIL = false;
                    } else {
                        codecConfig.mMediaCodecDirect = 2;
                        codecConfig.mUseMediaCodec = false;
                        codecConfig.mUseOpenMaxIL = false;
                    }
                } else {
                    // get(0) hands back the list entry itself, not a copy, so the flag changes
                    // below also alter the entry stored in the play index.
                    codecConfig = playIndex.mPlayerCodecConfigList.get(0);
                    useConfigFromPlayeIndex = true;
                    
                    if (isApi16OrLater && codecConfig.mPlayer.equals(PlayerCodecConfig.Player.IJK_PLAYER)) {
                        // An IJK first choice is moved to the next entry on API 16 and 17 when
                        // CpuId.isMediaTek() is true and an alternative exists. For example, with
                        // the list [IJK, VLC] on API 17 such a device starts with VLC. Every other
                        // IJK first choice uses IJK MediaCodec.
                        if (CpuId.isMediaTek() && playIndex.mPlayerCodecConfigList.size() > 1 && !BuildHelper.isApi18_JellyBeanMr2OrLater()) {
                            codecConfig = getNextPlayerConfig(params, codecConfig);
                        } else {
                            codecConfig.mUseIJKMediaCodec = true;
                            params.mCodecIJKMediaCodec = true;
                        }
                    }
                }
                break;
            }

            // A normal MRL selects the single-source player and an index MRL selects the list
            // player. With neither, an Android player choice is replaced by VLC.
            if (playIndex.hasNormalMrl()) {
                codecConfig.mUseListPlayer = false;
            } else if (playIndex.hasIndexMrl()) {
                codecConfig.mUseListPlayer = true;
            } else {
                if (codecConfig.mPlayer == PlayerCodecConfig.Player.ANDROID_PLAYER) {
                    codecConfig.mPlayer = PlayerCodecConfig.Player.VLC_PLAYER;
                }
            }

            // The play mode is applied after the codec mode and replaces only the player. For
            // example, AndroidHW with USE_IJK_PLAYER ends as IJK but keeps the MediaCodec flags
            // from the AndroidHW branch.
            switch (params.mPlayMode) {
              case USE_VLC_PLAYER: {
                  codecConfig.mPlayer = PlayerCodecConfig.Player.VLC_PLAYER;
                  break;
              }
            
              case USE_IJK_PLAYER: {
                  codecConfig.mPlayer = PlayerCodecConfig.Player.IJK_PLAYER;
                  break;
              }

            default:
                break;
            }

            // Applies only in exact Auto mode when no list entry was used. On API 16+ with HW_MC
            // true and HW_OMXIL false this gives direct mode 1, MediaCodec on and OpenMAX IL off;
            // with HW_MC false it gives direct mode 0 and MediaCodec off.
            if (!useConfigFromPlayeIndex && params.mCodecMode == BiliPref.Pref_Player_CodecMode_Auto) {
                DeviceQuirks deviceInfo = DeviceQuirks.getMyDeviceQuirks(context);

                if (isApi16OrLater) {
                    codecConfig.mMediaCodecDirect = deviceInfo.HW_MC ? 1 : 0;
                    codecConfig.mUseMediaCodec = deviceInfo.HW_MC;
                    codecConfig.mUseOpenMaxIL = deviceInfo.HW_OMXIL;
                } else {
                    codecConfig.mMediaCodecDirect = 2;
                    codecConfig.mUseMediaCodec = false;
                    codecConfig.mUseOpenMaxIL = deviceInfo.HW_OMXIL;
                }
            }
        }
        return codecConfig;
    }

    /**
     * A null holder, null params or null media resource yields a fresh default config. Live params
     * follow the live chain at the current API level.
     */
    public static final PlayerCodecConfig getNextPlayerConfig(PlayerContext holder, PlayerCodecConfig currentConfig) {
        PlayerCodecConfig nextConfig;
        if (holder == null || holder.mParams == null || holder.mParams.mMediaResource == null) {
            nextConfig = new PlayerCodecConfig();
        } else if (holder.mParams != null && holder.mParams.isLive()) {
            nextConfig = getNextLivePlayerConfig(holder.mParams, currentConfig, BuildHelper.isApi16_JellyBeanOrLater());
        } else {
            nextConfig = getNextPlayerConfig(holder.mParams, currentConfig);
        }
        return nextConfig;
    }
    
    /**
     * A null current config or null params yields a fresh default config rather than a step in the
     * chain.
     */
    public static final PlayerCodecConfig getNextPlayerConfig(PlayerParams params, PlayerCodecConfig currentConfig) {
        PlayerCodecConfig nextConfig = null;
        if (currentConfig == null || params == null) {
            return new PlayerCodecConfig();
        }
        
        PlayIndex playIndex = params.mMediaResource.mPlayIndex;
        // In Auto mode with a non-empty list, the next config is the entry that follows the
        // current player in that list.
        if (params.mCodecMode == BiliPref.Pref_Player_CodecMode_Auto && playIndex != null && playIndex.mPlayerCodecConfigList != null && playIndex.mPlayerCodecConfigList.size() > 0) {
            ArrayList<PlayerCodecConfig> pccList = playIndex.mPlayerCodecConfigList;
            int index = 0;
            // Stops at the first entry whose player equals the current one. When no entry matches,
            // index ends equal to the list size.
            while (index < pccList.size()) {
                if (pccList.get(index).mPlayer.equals(currentConfig.mPlayer)) {
                    break;
                }
                index++;
            }
            
            // If the player is last or not found, the result is a copy of the current config with
            // player NONE. For example, with the list [ANDROID, IJK, VLC] and current IJK, index
            // is 1 and the VLC entry is returned; current VLC or NONE yields NONE.
            if (!(index + 1 < pccList.size())) {
                nextConfig = new PlayerCodecConfig(currentConfig);
                nextConfig.mPlayer = PlayerCodecConfig.Player.NONE;
            } else {
                nextConfig = pccList.get(index + 1);
            }
            
            // An IJK next step on hardware where CpuId.isMediaTek() is false gets IJK MediaCodec.
            // This changes the list entry in place and also sets the params flag.
            if (nextConfig.isIJKPlayer() && !CpuId.isMediaTek()) {
                nextConfig.mUseIJKMediaCodec = true;
                params.mCodecIJKMediaCodec = true;
            }
            return nextConfig;
        }
        
        // Fixed fallback chain. The copy keeps the current codec flags and changes only the
        // player.
        nextConfig = new PlayerCodecConfig(currentConfig);
        switch (currentConfig.mPlayer) {
        // ANDROID goes to IJK on API 16+ and to VLC below, but always to VLC when
        // CpuId.isMediaTek() is true. VLC goes to IJK, and IJK or anything else goes to NONE. So
        // on API 16+ without that CPU the chain is ANDROID, IJK, NONE and skips VLC.
        case ANDROID_PLAYER:
            nextConfig.mPlayer = BuildHelper.isApi16_JellyBeanOrLater() ? PlayerCodecConfig.Player.IJK_PLAYER : PlayerCodecConfig.Player.VLC_PLAYER;
            if (CpuId.isMediaTek()) {
                nextConfig.mPlayer = PlayerCodecConfig.Player.VLC_PLAYER;
            }
            break;
        case VLC_PLAYER:
            nextConfig.mPlayer = PlayerCodecConfig.Player.IJK_PLAYER;
            break;
        case IJK_PLAYER:
        default:
            nextConfig.mPlayer = PlayerCodecConfig.Player.NONE;
            break;
        }
        
        if (nextConfig != null) {
            // Same IJK MediaCodec rule as in the list branch, applied here to the copied config.
            if (nextConfig.isIJKPlayer() && !CpuId.isMediaTek()) {
                nextConfig.mUseIJKMediaCodec = true;
                params.mCodecIJKMediaCodec = true;
            }
        }
        return nextConfig;
    }
    
    //直播播放参数
    public static int getDefaultLivePlayMode() {
        // Returns USE_AUTO_PLAYER_LIVE (30).
        return USE_AUTO_PLAYER_LIVE;
    }

    /**
     * Reads the API level once and delegates to the three-argument overload.
     */
    public static PlayerCodecConfig getFirstLivePlayerConfig(PlayerParams params, Context context) {
        boolean isApi16OrLater = BuildHelper.isApi16_JellyBeanOrLater();
        return getFirstLivePlayerConfig(params, isApi16OrLater, context);
    }

    /**
     * Chooses only by mLiveCodecMode; unlike the on-demand path it ignores MRL type, play mode and
     * device quirks. The Auto, IJKHW and IJKSW cases share code by falling through.
     */
    public static PlayerCodecConfig getFirstLivePlayerConfig(PlayerParams params, boolean isApi16OrLater, Context context) {
    	PlayerCodecConfig codecConfig = new PlayerCodecConfig();
    	switch (params.mLiveCodecMode) {
    	
    	case BiliPref.Pref_Player_LiveCodecMode_Auto:
    		{
    		    // playIndex stays null when the params carry no media resource, which leads to the
    		    // fall-through below.
    		    PlayIndex playIndex = params.mMediaResource != null ? params.mMediaResource.mPlayIndex : null;
    		    
    		    if (playIndex != null && playIndex.mPlayerCodecConfigList != null && playIndex.mPlayerCodecConfigList.size() > 0) {
    		        // Takes the list entry itself, as the on-demand path does, and applies the
    		        // same CPU and API rule to it. Here the step to the next entry goes through
    		        // the live chain.
    		        codecConfig = playIndex.mPlayerCodecConfigList.get(0);
    		        
                    if (isApi16OrLater && codecConfig.mPlayer.equals(PlayerCodecConfig.Player.IJK_PLAYER)) {
                        if (CpuId.isMediaTek() && playIndex.mPlayerCodecConfigList.size() > 1 && !BuildHelper.isApi18_JellyBeanMr2OrLater()) {
                            codecConfig = getNextLivePlayerConfig(params, codecConfig, isApi16OrLater);
                        } else {
                            codecConfig.mUseIJKMediaCodec = true;
                            params.mCodecIJKMediaCodec = true;
                        }
                    }
                    // This break only runs when a list exists, so the empty-list case continues
                    // into the IJKHW case.
                    break;
    		    }
    		    // no codec config list: fall through to IJK with MediaCodec
    		}
    	// IJKHW sets the MediaCodec flags and then falls into IJKSW, which sets the player to IJK.
    	// IJKSW alone leaves mUseIJKMediaCodec unset.
    	case BiliPref.Pref_Player_LiveCodecMode_IJKHW: {
            codecConfig.mUseIJKMediaCodec = true;
            params.mCodecIJKMediaCodec = true;
    	} 
    	case BiliPref.Pref_Player_LiveCodecMode_IJKSW: {
    		codecConfig.mPlayer = PlayerCodecConfig.Player.IJK_PLAYER;
    		break;
    	}
    		
    	// Android hardware mode only chooses the player and leaves every codec flag as
    	// constructed.
    	case BiliPref.Pref_Player_LiveCodecMode_AndroidHW: {
    		codecConfig.mPlayer = PlayerCodecConfig.Player.ANDROID_PLAYER;
    		break;
    	}
    		
    	// Any other mode value selects VLC, using the same API-dependent hardware split as the
    	// on-demand VLC hardware branch.
    	default:
    		codecConfig.mPlayer = PlayerCodecConfig.Player.VLC_PLAYER;
    		
    		if (isApi16OrLater) {
    			codecConfig.mMediaCodecDirect = 0;
    			codecConfig.mUseMediaCodec = true;
    			codecConfig.mUseOpenMaxIL = false;
    		} else {
    			codecConfig.mMediaCodecDirect = 2;
    			codecConfig.mUseMediaCodec = false;
    			codecConfig.mUseOpenMaxIL = true;
    		}
    		break;
    	}

    	// Every IJK result, including a list entry taken in place, is given two retries.
    	if (codecConfig.isIJKPlayer()) {
    		codecConfig.mTotalRetryCount = 2;
    	}

    	return codecConfig;
    }
    

    /**
     * Unlike the on-demand overload, this one has no null checks, so holder and its params must be
     * non-null.
     */
    public static final PlayerCodecConfig getNextLivePlayerConfig(PlayerContext holder, PlayerCodecConfig currentConfig) {

        return getNextLivePlayerConfig(holder.mParams, currentConfig, BuildHelper.isApi16_JellyBeanOrLater());
    }

    /**
     * params.mMediaResource must be non-null because its play index is read straight away.
     */
    public static final PlayerCodecConfig getNextLivePlayerConfig(PlayerParams params, PlayerCodecConfig currentConfig, boolean isApi16OrLater) {
        PlayerCodecConfig nextConfig = null;
        PlayIndex playIndex = params.mMediaResource.mPlayIndex;
        
        // Walks the list the same way as the on-demand version, but does not adjust IJK MediaCodec
        // flags on the returned entry.
        if (params.mLiveCodecMode == BiliPref.Pref_Player_LiveCodecMode_Auto && playIndex != null && playIndex.mPlayerCodecConfigList != null && playIndex.mPlayerCodecConfigList.size() > 0) {
            ArrayList<PlayerCodecConfig> pccList = playIndex.mPlayerCodecConfigList;
            int index = 0;
            while (index < pccList.size()) {
                if (pccList.get(index).mPlayer.equals(currentConfig.mPlayer)) {
                    break;
                }
                index++;
            }
            
            // The last entry, or a player missing from the list, yields a copy of the current
            // config with player NONE.
            if (!(index + 1 < pccList.size())) {
                nextConfig = new PlayerCodecConfig(currentConfig);
                nextConfig.mPlayer = PlayerCodecConfig.Player.NONE;
            } else {
                nextConfig = pccList.get(index + 1);
            }
            
           return nextConfig;
        }

        // Fixed chain: ANDROID goes to VLC, VLC goes to IJK with two retries, and anything else
        // goes to NONE. Starting from ANDROID on API 16+ gives VLC with MediaCodec direct mode 0,
        // then IJK, then NONE.
        nextConfig = new PlayerCodecConfig(currentConfig);
        switch (currentConfig.mPlayer) {
        case ANDROID_PLAYER:
            nextConfig.mPlayer = PlayerCodecConfig.Player.VLC_PLAYER;
            if (isApi16OrLater) {
                nextConfig.mMediaCodecDirect = 0;
                nextConfig.mUseMediaCodec = true;
                nextConfig.mUseOpenMaxIL = false;
            } else {
                nextConfig.mMediaCodecDirect = 2;
                nextConfig.mUseMediaCodec = false;
                nextConfig.mUseOpenMaxIL = true;
            }
            break;
        case VLC_PLAYER:
            nextConfig.mPlayer = PlayerCodecConfig.Player.IJK_PLAYER;
            nextConfig.mTotalRetryCount = 2;
            break;
        default:
            nextConfig.mPlayer = PlayerCodecConfig.Player.NONE;
            break;
        }
        return nextConfig;
    }

    //---------------------------------------video-----------------------------------------------------------
    public static final boolean isFromYouku(PlayerParams params) {
        // Compares the resolve source tag case-insensitively with a fixed name; a null or empty
        // tag gives false.
        String source = params.obtainResolveParams().mFrom;
        return TextUtils.isEmpty(source) ? false : source.equalsIgnoreCase("youku");
    }
    
    public static final boolean isFromSina(PlayerParams params) {
        String source = params.obtainResolveParams().mFrom;
        return TextUtils.isEmpty(source) ? false : source.equalsIgnoreCase("sina");
    }
    
    /**
     * Any quality value at or above the high-quality preference constant counts as high.
     */
    public static final boolean isMediaSourceHighQuality(int videoQuality) {
        return videoQuality >= BiliPref.Pref_Player_MediaSource_HighQuality;
    }
    
    public static final boolean isMediaSourceHighQuality(ResolveParams params) {
        return isMediaSourceHighQuality(params.mExpectedQuality);
    }
    
    public static final boolean isMediaSourceHighQuality(PlayerParams params) {
        return isMediaSourceHighQuality(params.obtainResolveParams());
    }
    
    public static final boolean isMediaSourceHighQuality(PlayerContext holder) {
        return isMediaSourceHighQuality(holder.mParams);
    }
    
    /**
     * Yields only High or Low, never Middle.
     */
    public static final MediaOptions.Quality getResolverQuality(PlayerParams params) {
        return isMediaSourceHighQuality(params) ? MediaOptions.Quality.High : MediaOptions.Quality.Low;
    }
    
    public static final MediaOptions.Quality getResolverQuality(ResolveParams params) {
        return isMediaSourceHighQuality(params) ? MediaOptions.Quality.High : MediaOptions.Quality.Low;
    }

    /**
     * Reverse mapping: High becomes the high-quality constant, Middle and Low both become the
     * low-quality constant, and any other value becomes Auto.
     */
    public static final int getMediaSourceQuality(MediaOptions.Quality quality) {
        if (quality.equals(MediaOptions.Quality.High)) {
            return BiliPref.Pref_Player_MediaSource_HighQuality;
        } else if (quality.equals(MediaOptions.Quality.Middle) || quality.equals(MediaOptions.Quality.Low)) {
            return BiliPref.Pref_Player_MediaSource_LowQuality;
        }
        
        return BiliPref.Pref_Player_MediaSource_Auto;
    }
    
    public static final int getMediaSourceQuality(Context context) {
        // Reads the currently stored media-source preference through the default helper.
        BiliPrefHelper helper = BiliPrefHelper.getDefaultHelper(context);
        return helper.getPref_Player_MediaSource();
    }

    public static final boolean isMediaSourceHighQuality(Context context) {
        return isMediaSourceHighQuality(getMediaSourceQuality(context));
    }

    public static final MediaOptions.Quality getResolverQuality(Context context) {
        return isMediaSourceHighQuality(context) ? MediaOptions.Quality.High : MediaOptions.Quality.Low;
    }

    public static final String getResolverTypeTag(Context context, String from) {
        // Derives the quality from the stored preference before looking up the tag.
        return getResolverTypeTag(context, getResolverQuality(context), from);
    }

    public static final String getResolverTypeTag(Context context, int videoQuality, String from) {
        return getResolverTypeTag(context, isMediaSourceHighQuality(videoQuality) ? MediaOptions.Quality.High : MediaOptions.Quality.Low, from);
    }

    public static final String getResolverTypeTag(Context context, MediaOptions.Quality quality, String from) {
        // Returns null when no resolver factory is registered for the given source name.
        BaseResolverFactory factory = MediaResourcesResolver.getResolverFactory(context, from);
        return factory == null ? null : factory.getTypeTagByQuality(quality);
    }

    public static final int getMaxBitRateForYoukuLowQuality() {
        // Returns the larger cap for x86 or ARMv7-a builds and the smaller one for every other
        // architecture.
        if (BuildHelper.supportX86() || BuildHelper.supportARMv7a()) {
            return 749999;
        }
        return 499999;
    }

    public static boolean supportHighVideoQuality(Context context) {
        // Decided only by SystemEvaluation.isLowProfileDevice().
        return !SystemEvaluation.isLowProfileDevice();
    }

    public static final boolean seekOnlyBuffered(int playMode) {
        // Returns false for every play mode, so seeking is never limited to buffered data.
        return false;
    }

    public static final boolean seekOnlyBuffered(PlayerParams params) {
        return seekOnlyBuffered(params.mPlayMode);
    }

    public static final boolean seekOnlyBuffered(PlayerContext holder) {
        return seekOnlyBuffered(holder.mParams);
    }

    //--------------------------------------------AudioOut-----------------------------
    public static final boolean isEnableOpenSLES(PlayerParams params) {
        // Returns the flag loaded from preferences; getVlcPlayerOptions uses it to pick OpenSL ES
        // audio output.
        return params.mEnableOpenSLES;
    }

    public static final boolean isEnableOpenSLES(PlayerContext holder) {
        return isEnableOpenSLES(holder.mParams);
    }

    //--------------------------------------------VLC------------------------------------------
    public static final boolean needVlcEnableLog(PlayerParams params) {
        // Returns the value loaded from the logcat preference.
        return params.mVlcEnableLog;
    }

    public static final VlcMediaOptions.OptSurfaceChroma getVlcChroma(int chroma) {
        VlcMediaOptions.OptSurfaceChroma vlcChroma;
        // RGB565 maps to RV16 and YV12 maps to YV12; any other value falls back to RV32.
        switch (chroma) {
          case BiliPref.Pref_Player_VoutSurfaceFormat_RGB565:
              vlcChroma = VlcMediaOptions.OptSurfaceChroma.RV16;
              break;
          case BiliPref.Pref_Player_VoutSurfaceFormat_YV12:
              vlcChroma = VlcMediaOptions.OptSurfaceChroma.YV12;
              break;
          default:
              vlcChroma = VlcMediaOptions.OptSurfaceChroma.RV32;
              break;
        }

        return vlcChroma;
    }

    /**
     * Builds the VLC option array for one attempt from the params and the chosen config.
     * params.mMediaResource and its play index must be non-null, since both are read without
     * checks.
     */
    public static final String[] getVlcPlayerOptions(
            final PlayerContext paramsHolder, final PlayerCodecConfig codecConfig) {

        final PlayerParams params = paramsHolder.mParams;
        final PlayIndex playIndex = params.mMediaResource.mPlayIndex;
        boolean isLowProfileHardware = CpuIdHelper.isLowProfileHardware();

        VlcMediaOptions options = new VlcMediaOptions();
        // CommonOptions Options
        if (codecConfig.mMediaCodecDirect != 2) {
            options.setEnableMediaCodec(true);
        } else if (codecConfig.mUseMediaCodec) {
            options.setEnableMediaCodec(true);
        }
        options.setMediaCodecDirectRender(codecConfig.mMediaCodecDirect);

        // The OpenMAX IL flag is honoured only below API 16; on later releases this option is
        // never enabled.
        if (!BuildHelper.isApi16_JellyBeanOrLater() && codecConfig.mUseOpenMaxIL) {
            options.setEnableIomx(true);
        }
        options.setEnableFaad(playIndex.mNeedFaad);
        options.setSurfaceChroma(getVlcChroma(params.mVlcSurfaceFormat));
        // end

        //FFMpeg Options
        if (isLowProfileHardware) {
            // On low-profile hardware the user's loop-filter preference is ignored. High-quality
            // sources skip the most decoding work; others skip all loop filtering and
            // non-reference frames.
            if (isMediaSourceHighQuality(params)) {
                options.setAvcodecSkipMost();
            } else {
                options.setAvcodecSkipLoopFilter(VlcMediaOptions.OptAvcodecSkipLoopFilter.All);
                options.setAvcodecSkipFrame(VlcMediaOptions.OptAvcodecSkipFrame.NonRef);
            }
        } else {
            // Every choice except DiscardNone also skips non-reference frames. An unknown value is
            // handled the same as DiscardAll.
            switch (params.mCodecSkipLoopFilter) {
            case BiliPref.Pref_Player_FFmpegSkipLoopFilter_DiscardNone:
                options.setAvcodecSkipLoopFilter(VlcMediaOptions.OptAvcodecSkipLoopFilter.None);
                break;

            case BiliPref.Pref_Player_FFmpegSkipLoopFilter_DiscardNonRef:
                options.setAvcodecSkipLoopFilter(VlcMediaOptions.OptAvcodecSkipLoopFilter.NonRef);
                options.setAvcodecSkipFrame(VlcMediaOptions.OptAvcodecSkipFrame.NonRef);
                break;

            case BiliPref.Pref_Player_FFmpegSkipLoopFilter_DiscardBiDir:
                options.setAvcodecSkipLoopFilter(VlcMediaOptions.OptAvcodecSkipLoopFilter.BiDir);
                options.setAvcodecSkipFrame(VlcMediaOptions.OptAvcodecSkipFrame.NonRef);
                break;

            case BiliPref.Pref_Player_FFmpegSkipLoopFilter_DiscardNonKey:
                options.setAvcodecSkipLoopFilter(VlcMediaOptions.OptAvcodecSkipLoopFilter.NonKey);
                options.setAvcodecSkipFrame(VlcMediaOptions.OptAvcodecSkipFrame.NonRef);
                break;

            case BiliPref.Pref_Player_FFmpegSkipLoopFilter_DiscardAll:
                options.setAvcodecSkipLoopFilter(VlcMediaOptions.OptAvcodecSkipLoopFilter.All);
                options.setAvcodecSkipFrame(VlcMediaOptions.OptAvcodecSkipFrame.NonRef);
                break;

            default:
                options.setAvcodecSkipLoopFilter(VlcMediaOptions.OptAvcodecSkipLoopFilter.All);
                options.setAvcodecSkipFrame(VlcMediaOptions.OptAvcodecSkipFrame.NonRef);
                break;
            }
        }
        //--end

        //audio out options
        if (isEnableOpenSLES(params)) {
            // The OpenSL ES preference wins. Otherwise the Java AudioTrack is used on API 16+ and
            // the native AudioTrack on older releases.
            options.setAout(VlcMediaOptions.OptAout.OpenSLES);
        } else  if (BuildHelper.isApi16_JellyBeanOrLater()) {
            options.setAout(VlcMediaOptions.OptAout.AudioTrackJava);
        } else {
            options.setAout(VlcMediaOptions.OptAout.AudioTrackNative);
        }

        //Cache Options
        if (!TextUtils.isEmpty(playIndex.mIndexMrl)) {
            // Memory and ring buffers are configured only when the play index has an index MRL;
            // otherwise the library defaults stay.
            options.setEnableMembuf(playIndex.mNeedMembuf);
            options.setEnableRingbuf(playIndex.mNeedRingbuf);
        }
        //-----end

        String userAgent;
        // When the play index does not supply a user agent, a fixed default string is used.
        if (TextUtils.isEmpty(playIndex.mUserAgent)) {
            userAgent = "Mozilla/5.0 BiliDroid/3.3.0";
        } else {
            userAgent = playIndex.mUserAgent;
        }
        options.setUserAgent(userAgent);
        // end

        options.setEnableHttpReconnect(true);
        // HTTP reconnect is always enabled before the option array is built.
        return options.buildOptions();
    }

    /**
     * 获取画面比例，计算画面大小
     * 
     * 隐藏导航栏时，通过反射获取显示器的真实大小
     *      API 14 ~ 16 使用 getRawWidth & getRawHeight
     *      API 17 以上使用 getRealSize
     *      
     * 计算出来真实大小之后，按照 AspectRatio 的值 计算
     */
    @TargetApi(17)
    public static Point GetClippedDisplaySize(Context context, AspectRatio aspectRatio, boolean shouldHideNavBar) {
        // Returns null when no default display is available. Starts from the window size and, only
        // when the navigation bar is hidden, replaces it with the full display size obtained by
        // reflection; any reflection failure keeps the window size.
        Display display = WindowManagerHelper.getDefaultDisplay(context);

        if (display == null) {
            return null;
        }

        int displayWidth;
        int displayHeight;

        displayHeight = display.getHeight();
        displayWidth = display.getWidth();

        if (shouldHideNavBar) {
            // API 14 to 16 use the raw width and height, and API 17+ use getRealSize. Below API 14
            // the window size is always kept.
            if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <= 16) {
                //反射获取 rawWidth
                try {
                    Method getRawWidth = display.getClass().getMethod("getRawWidth");
                    Method getRawHeight = display.getClass().getMethod("getRawHeight");
                    displayWidth = (Integer)getRawWidth.invoke(display);
                    displayHeight = (Integer)getRawHeight.invoke(display);
                } catch (Exception e) {
                    // keep the window size
                }
            } else if (Build.VERSION.SDK_INT >= 17) {
                //反射获取 realSize
                try {
                    Point size = new Point();
    				Method getRealSize = display.getClass().getMethod("getRealSize", Point.class);
                    getRealSize.invoke(display, size);
                    displayWidth = size.x;
                    displayHeight = size.y;
                } catch (Exception e) {
                    // keep the window size
                }
            }
        }

        final double displayAspectRatio = (double)displayWidth / displayHeight;

        final boolean cropContent;
        final double playerAspectRatio;
        // Adjust-screen, adjust-content and any other value return the full display size. Only the
        // two inside ratios are fitted below.
        switch (aspectRatio) {
        case RATIO_16_9_INSIDE:  //adjust screen, inside=true
            cropContent = false;
            playerAspectRatio = 16.0 / 9.0;
            break;
        case RATIO_4_3_INSIDE:
            cropContent = false;
            playerAspectRatio = 4.0 / 3.0;
            break;
        case RATIO_ADJUST_SCREEN:  //adjust screen, inside=false
            return new Point(displayWidth, displayHeight);
        case RATIO_ADJUST_CONTENT:
            return new Point(displayWidth, displayHeight);
        default:
            return new Point(displayWidth, displayHeight);
        }

        // In crop mode the display is filled and the other side overflows it: the width is kept
        // when the display is wider than the ratio, otherwise the height.
        if (cropContent) {
            if (displayAspectRatio > playerAspectRatio) {
                return new Point(displayWidth, (int)Math.round((double)displayWidth / playerAspectRatio));
            } else {
                return new Point((int)Math.round(playerAspectRatio * displayHeight), displayHeight);
            }
        } else {
            // Fits the ratio inside the display. On a 1920x1080 display with 4:3, 1.778 > 1.333,
            // so the result is 1440x1080. On 1080x1920 with 16:9, 0.5625 < 1.778, so it is
            // 1080x608 (1080 / 1.778 = 607.5, rounded).
            if (displayAspectRatio > playerAspectRatio) {
                //黑边  
                return new Point(Math.min((int)Math.round(playerAspectRatio * displayHeight), displayWidth), displayHeight);
            } else {
                //黑框
                return new Point(displayWidth, Math.min((int)Math.round((double)displayWidth / playerAspectRatio), displayHeight));
            }
        }
    }

    @Deprecated
    public static Point GetClippedDisplaySize(Context context, AspectRatio aspectRatio) {
        // Same as the three-argument overload with the navigation bar not hidden, so the window
        // size is always used.
        return GetClippedDisplaySize(context, aspectRatio, false);
    }

    /**
     * Ratio codes 0 to 3 follow the declaration order, so each code equals its ordinal.
     */
    public static enum AspectRatio {
        RATIO_ADJUST_CONTENT(0),
        RATIO_ADJUST_SCREEN(1),
        RATIO_4_3_INSIDE(2),
        RATIO_16_9_INSIDE(3); //adjust screen, inside=true

        private final int mRatioCode;

        private AspectRatio(int ratioCode) {
            mRatioCode = ratioCode;
        }

        public final int getRatioCode() {
            return mRatioCode;
        }

        public final AspectRatio getNext() {
            AspectRatio[] values = AspectRatio.values();
            // Cycles through the declaration order and wraps around: ADJUST_CONTENT,
            // ADJUST_SCREEN, 4_3_INSIDE, 16_9_INSIDE, then back to ADJUST_CONTENT.
            return  (this.ordinal() + 1) >= values.length ?  values[0] : values[this.ordinal() + 1];
        }
    }

    public static String GetAspectRatioText(Context context, AspectRatio aspectRatio) {
        // A null context gives null, because the string resource cannot be resolved without it.
        if (context == null) {
            return null;
        }

        int textResId = R.string.PlayerController_toast_message_aspect_ratio_unknown;
        // Each ratio has its own message; the default case uses the adjust-content text, so the
        // "unknown" resource set above is never returned.
        switch (aspectRatio) {
        case RATIO_16_9_INSIDE:  //adjust screen, inside=true
            textResId = R.string.PlayerController_toast_message_aspect_ratio_16_9_inside;
            break;
        case RATIO_4_3_INSIDE:
            textResId = R.string.PlayerController_toast_message_aspect_ratio_4_3_inside;
            break;
        case RATIO_ADJUST_SCREEN:  //adjust screen, inside=false
            textResId = R.string.PlayerController_toast_message_aspect_ratio_adjust_screen;
            break;
        case RATIO_ADJUST_CONTENT:
            textResId = R.string.PlayerController_toast_message_aspect_ratio_adjust_content;
            break;
        default:
            textResId = R.string.PlayerController_toast_message_aspect_ratio_adjust_content;
            break;
        }
        return context.getResources().getString(textResId);
    }
}
