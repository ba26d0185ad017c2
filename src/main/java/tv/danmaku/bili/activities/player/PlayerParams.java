/*
 * Holds every setting the player screen needs: the media resource, resolve parameters, codec
 * choices, danmaku display and filter options, orientation and completion behaviour. Most fields
 * carry a Bundle key annotation, and the Parcel constructor fills them with readFromBundle,
 * inherited from BLBundleObject. Beyond storage, the class tracks the video segment being played
 * through mVodSegmentToPlay, an index into the segment list of mMediaResource's play index.
 * Resolve parameters are created lazily, and the info-line, live and empty-cid queries all read
 * them.
 */
package tv.danmaku.bili.activities.player;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Locale;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleBoolField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleFloatField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleIntField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleLongField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObjectField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleStringField;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.Segment;

public class PlayerParams extends BLBundleObject {
    @BLBundleObjectField(name="media_resource")
    public MediaResource              mMediaResource;
    @BLBundleObjectField(name="resolve_params")
    public ResolveParams              mResolveParams;
    /**
     * Has no bundle annotation, unlike mResolveParams; it is created only by
     * obtainResolveParamsArray.
     */
    public ResolveParams[]            mResolveParamsArray;
    
    // the combination flags to fine control player behavior, common for vod and live
    @BLBundleIntField(name="play_mode", defValue=8)
    public int      mPlayMode   = PlayerStrategy.getDefaultPlayMode();      // vod mode
    @BLBundleIntField(name="live_play_mode", defValue=30)
    public int      mLivePlayMode   = PlayerStrategy.getDefaultLivePlayMode();  // live mode
    
    @BLBundleBoolField(name="codec_enable_android_media_player", defValue = true)
    public boolean  mCodecAndroidMediaPlayer= true;
    @BLBundleBoolField(name="codec_enable_media_codec_direct", defValue = true)
    public boolean  mCodecVLCMediaCodecDirect= true;
    @BLBundleBoolField(name="codec_enable_media_codec", defValue = false)
    public boolean  mCodecVLCMediaCodec     = false;
    @BLBundleBoolField(name="codec_enable_openmax_il", defValue = false)
    public boolean  mCodecVLCOpenMaxIL      = false;
    @BLBundleBoolField(name="codec_enable_ijk_media_codec", defValue = false)
    public boolean  mCodecIJKMediaCodec     = false;
    @BLBundleIntField(name="codec_mode", defValue=0)
    public int      mCodecMode      = 0;
    @BLBundleIntField(name="live_codec_mode", defValue=0)
    public int      mLiveCodecMode  = 0;  

    @BLBundleIntField(name="vlc_surface_format", defValue=0)
    public int      mVlcSurfaceFormat = 0; // stored as int
    @BLBundleBoolField(name="vlc_enable_log")
    public boolean  mVlcEnableLog;
    
    @BLBundleIntField(name="codec_skip_loop_filter", defValue=0)
    public int      mCodecSkipLoopFilter = 0;    

    @BLBundleIntField(name="vod_stream_to_play")
    public int      mVodStreamToPlay;
    /**
     * Index into the play index segment list, or SEGMENT_PLAY_ALL. The segment helpers below treat
     * it as a position that moveToNextSegment advances by one.
     */
    @BLBundleIntField(name="vod_segment_to_play", defValue=SEGMENT_PLAY_ALL)
    public int      mVodSegmentToPlay = SEGMENT_PLAY_ALL ; // 分段播放, -1不分段
    /**
     * Declared after its use in the annotation above; that is legal because it is a compile-time
     * constant.
     */
    public static final int SEGMENT_PLAY_ALL = -1;
    
    @BLBundleBoolField(name="enable_gesture", defValue = true)
    public boolean  mEnableGesture = true;

    @BLBundleLongField(name="resume_position", defValue=0)
    public long     mResumePosition;
    
    @BLBundleBoolField(name="local_only")
    public boolean  mLocalOnly;
    
    @BLBundleBoolField(name="enable_opensl_es")
    public boolean  mEnableOpenSLES;  
    
    @BLBundleBoolField(name="danmaku_block_guest")
    public boolean  mDanmakuBlockGuest;
    @BLBundleBoolField(name="danmaku_block_colorful")
    public boolean  mDanmakuBlockColorful;
    @BLBundleBoolField(name="danmaku_block_top")
    public boolean  mDanmakuBlockTop;
    @BLBundleBoolField(name="danmaku_block_bottom")
    public boolean  mDanmakuBlockBottom;
  
    @BLBundleBoolField(name="danmaku_block_to_right")
    public boolean  mDanmakuBlockToRight;
    @BLBundleBoolField(name="danmaku_block_to_left")
    public boolean  mDanmakuBlockToLeft;
    
    /**
     * Not annotated, so it is not among the keyed bundle fields; it starts empty.
     */
    public HashSet<String>  mDanmakuBlockUserIds      = new HashSet<String>();
    
    @BLBundleIntField(name="danmaku_text_style", defValue=-1)
    public int      mDanmakuTextStyle   = -1;
    @BLBundleBoolField(name="danmaku_text_style_bold")
    public boolean  mDanmakuTextStyleBold;
    
    @BLBundleBoolField(name="danmaku_force_gpu_render")
    public boolean  mDanmakuForceGpuRender;
    @BLBundleBoolField(name="danmaku_hide_by_default")
    public boolean  mDanmakuHideByDefault;
    @BLBundleBoolField(name="danmaku_disable_danmaku_ttf")
    public boolean  mDanmakuDisableDanmakuTtf; 
    @BLBundleBoolField(name="danmaku_duplicate_merging")
    public boolean  mDanmakuDuplicateMerging;    
    
    @BLBundleFloatField(name="danmaku_textsize_scale_factor", defValue=0.9f)
    public float    mDanmakuTextSizeScaleFactor = 0.9f;
    @BLBundleFloatField(name="danmaku_stroke_width_scaling", defValue=0.8f)
    public float    mDanmakuStorkeWidthScaling = 0.8f;
    @BLBundleFloatField(name="danmaku_duration_factor", defValue=1.0f)
    public float    mDanmakuDurationFactor = 1.0f;
    @BLBundleFloatField(name="danmaku_alpha_factor", defValue=1.0f)
    public float    mDanmakuAlphaFactor = 1.0f;
    
    @BLBundleIntField(name="danmaku_max_on_screen", defValue=-1)
    public int      mDanmakuMaxOnScreen = -1;

    @BLBundleIntField(name="danmaku_engine", defValue=-1)
    public int      mDanmakuEngine = -1;
    @BLBundleBoolField(name="danmaku_dfm_force_textureview", defValue=false)
    public boolean  mDanmakuDFMForceTextureView = false;
    @BLBundleIntField(name="danmaku_dfm_rendering_type", defValue=2)
    public int      mDanmakuDFMRenderingType = 2;
    
    @BLBundleStringField(name="title")
    public String  mTitle;

    @BLBundleIntField(name="player_orientation", defValue=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    public int  mPlayerOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    @BLBundleBoolField(name="hide_navigation")
    public boolean mHideNavigation;
    
    @BLBundleBoolField(name="auto_mode_use_player_for_m3u8")
    public boolean  mAutoModeUseAndroidPlayerForM3U8;
    @BLBundleBoolField(name="keep_player_in_background")
    public boolean  mKeepPlayerInBackground;
    
    /**
     * The annotation gives no defValue, while the field initializer starts it at 2.
     */
    @BLBundleIntField(name="player_completion_action")
    public int  mPlayerCompletionAction   = 2;
    
    /**
     * Not annotated; it is set only in code.
     */
    public boolean  mLoadLocalDanmakuOnly   = false;

    /**
     * Preference keys. Some equal the bundle field names (player_orientation, the danmaku_block_*
     * keys), but the completion-action and gesture keys differ from their bundle names, so the two
     * key sets must not be mixed up.
     */
    public static final String PREF_KEY_PLAYER_ORIENTATION              = "player_orientation";
    public static final String PREF_KEY_PLAYER_COMPLETION_ACTION        = "pref_player_completion_action_key";

    public static final String PREF_KEY_DANMAKU_BLOCK_GUEST             = "danmaku_block_guest";
    public static final String PREF_KEY_DANMAKU_BLOCK_COLORFUL          = "danmaku_block_colorful";
    public static final String PREF_KEY_DANMAKU_BLOCK_TOP               = "danmaku_block_top";
    public static final String PREF_KEY_DANMAKU_BLOCK_BOTTOM            = "danmaku_block_bottom";
    public static final String PREF_KEY_DANMAKU_BLOCK_TOLEFT            = "danmaku_block_to_left";
    public static final String PREF_KEY_DANMAKU_BLOCK_TORIGHT           = "danmaku_block_to_right";
    public static final String PREF_KEY_PLAYER_ENABLE_GESTURE           = "pref_player_enable_gesture";
    public static final String PREF_KEY_DANMAKU_DUPLICATE_MERGING       = "danmaku_duplicate_merging";
    public static final String PREF_KEY_DANMAKU_MAX_ON_SCREEN           = "danmaku_max_on_screen";
    public static final String PREF_KEY_DANMAKU_TEXTSIZE_SCALE_FACTOR   = "danmaku_textsize_scale_factor";
    public static final String PREF_KEY_DANMAKU_STROKE_WIDTH_SCALING    = "danmaku_stroke_width_scaling";
    public static final String PREF_KEY_DANMAKU_DURATION_FACTOR         = "danmaku_duration_factor";
    public static final String PREF_KEY_DANMAKU_ALPHA_FACTOR            = "danmaku_alpha_factor";
    
    /**
     * Rebuilds instances from a Parcel through the private Bundle-reading constructor.
     */
    public static final Parcelable.Creator<PlayerParams> CREATOR = new Parcelable.Creator<PlayerParams>() {
        public PlayerParams createFromParcel (Parcel in) {
            PlayerParams pp = new PlayerParams(in);
            return pp;
        }
        public PlayerParams[] newArray (int size) {
            return new PlayerParams[size];
        }
    };
    
    
    public PlayerParams() {
    }

    /**
     * The parcel holds a single Bundle. Passing this class's loader lets nested Parcelables such
     * as MediaResource be resolved when the bundle is read.
     */
    private PlayerParams(Parcel in) {
        Bundle bundle = in.readBundle(PlayerParams.class.getClassLoader());
        readFromBundle(bundle);
    }
    
    /**
     * Requires mMediaResource with a play index. The checks expect a concrete index, so
     * SEGMENT_PLAY_ALL (-1) does not pass the first one.
     */
    public final Segment getCurrentSegment() {
        PlayIndex playIndex = mMediaResource.mPlayIndex;
        Assure.checkTrue(mVodSegmentToPlay >= 0);
        Assure.checkTrue(mVodSegmentToPlay <= playIndex.mSegmentList.size());
        return(playIndex.mSegmentList.get(mVodSegmentToPlay));
    }
    
    public final String getCurrentSegmentUrl() {
        return(getCurrentSegment().mUrl);
    }
    
    /**
     * Dereferences mMediaResource directly, so it must be set before this is called.
     */
    public final int getSegmentCount() {
        PlayIndex playIndex = mMediaResource.mPlayIndex;
        return(playIndex.mSegmentList.size());
    }
    
    /**
     * Example with 3 segments: index 1 gives 2 < 3, true; index 2 gives 3 < 3, false. At
     * SEGMENT_PLAY_ALL (-1) the result is true whenever the list is non-empty.
     */
    public final boolean hasNextSegment() {
        PlayIndex playIndex = mMediaResource.mPlayIndex;
        return(mVodSegmentToPlay + 1 < playIndex.mSegmentList.size());
    }
    
    /**
     * Stops at the last index: with 3 segments, index 2 stays at 2. From SEGMENT_PLAY_ALL it moves
     * to 0, switching to per-segment playback.
     */
    public final void moveToNextSegment() {
        if (hasNextSegment())
            mVodSegmentToPlay += 1;
    }
    
    /**
     * moveToNextSegment never makes this true; only an index set directly to size or more does.
     */
    public final boolean isBeyondLastSegment() {
        PlayIndex playIndex = mMediaResource.mPlayIndex;
        return(mVodSegmentToPlay >= playIndex.mSegmentList.size());
    }
    
    /**
     * Calling this creates an empty ResolveParams if none exists yet.
     */
    public final boolean isEmptyCid() {
        ResolveParams resolveParams = obtainResolveParams();
        return(resolveParams.isEmptyCid());
    }
    
    // lazily creates the resolve params
    public final synchronized ResolveParams obtainResolveParams() {
        // The method is synchronized so that concurrent first calls share one instance instead of
        // each creating its own.
        if (mResolveParams == null)
            mResolveParams = new ResolveParams();
        return(mResolveParams);
    }


    /**
     * Builds a one-line summary for display or logging. A null mMediaResource gives an empty mrl,
     * for example "av=10, p=1, from=x, vid=y, cid=z, mrl=". A resource without a play index is not
     * handled.
     */
    public final String getMediaInfoLine() {
        ResolveParams resolveParams = obtainResolveParams();

        String mrl;
        if (mMediaResource == null) {
            mrl = "";
        } else {
            mrl = mMediaResource.mPlayIndex.mNormalMrl;
        }
        // Locale.US keeps the %d numbers in ASCII digits whatever the device locale.
        return(String.format(Locale.US, "av=%d, p=%d, from=%s, vid=%s, cid=%s, mrl=%s",
            resolveParams.mAvid, resolveParams.mPage, resolveParams.mFrom, resolveParams.mVid, resolveParams.mCid, mrl));
    }
    
    /**
     * Live status comes only from the resolve params, which are created empty if absent.
     */
    public final boolean isLive() {
        ResolveParams resolveParams = obtainResolveParams();
        return(resolveParams.isLive());
    }
    
    /**
     * resolverCount only sizes the array on the first call; later calls return the existing array
     * whatever count is passed. Its slots start null and callers fill them.
     */
    public ResolveParams[] obtainResolveParamsArray(int resolverCount) {
        if (mResolveParamsArray == null)
            mResolveParamsArray = new ResolveParams[resolverCount];
        return(mResolveParamsArray);
    }
}
