/*
 * Wraps the Umeng analytics and update agents in static helpers that take the caller's Context.
 * Most methods send one named event through MobclickAgent.onEvent, first turning numbers, booleans
 * or several fields into a single string value. Duration events instead go through a private
 * helper that sends the elapsed milliseconds as the event's numeric value, along with a map of
 * attributes. Two update entry points configure the shared static UmengUpdateAgent and start a
 * check: one lets the agent show its own popup, and the other handles the result itself with
 * toasts. The class also reads the UMENG_CHANNEL meta-data from the manifest to tell which
 * distribution channel the package was built for, and it keeps no state of its own.
 */
package tv.danmaku.bili.umeng;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.StringHelper;
import tv.danmaku.bili.R;

/**
 * Holds only static final event ids and static methods, so it is used without instances; each
 * event id sits next to the method that sends it.
 */
public class UMeng {

    /**
     * Leaves the result to the agent: auto popup is on and the listener is set to null, replacing
     * any listener that forceCheckUpdate installed earlier.
     */
    public static void autoCheckUpdate(Activity activity) {
        // The agent's settings are static and shared, so each check method sets all three itself
        // before calling update instead of relying on what the previous call left behind.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateAutoPopup(true);
        UmengUpdateAgent.setUpdateListener(null);

        UmengUpdateAgent.update(activity);
    }

    /**
     * Starts a check whose result this class handles itself, so the user gets feedback even when
     * there is no update. Auto popup is off here, so the listener is the only place where a found
     * update turns into a dialog.
     */
    public static void forceCheckUpdate(Activity activity) {
        // A final reference that the anonymous listener can capture. The listener holds this Activity
        // only weakly, so it does not keep a destroyed Activity alive.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);

        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateAutoPopup(false);

        // The listener stays on the static agent after this method returns, until a later
        // setUpdateListener call replaces it, such as the one in autoCheckUpdate.
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                // Resolved when the result arrives, not when the check starts; if the Activity has
                // been collected by then, the result is dropped without any UI.
                final Activity finalActivity = activityRef.get();
                if (finalActivity == null) {
                    return;
                }
                // A status other than 0 to 3 matches no case and is ignored, so nothing is shown
                // for it.
                switch (updateStatus) {
                case 0: // has update
                    // Hands the response to the agent's own dialog; with auto popup off, this is
                    // the only path that offers the update.
                    UmengUpdateAgent.showUpdateDialog(finalActivity, updateInfo);
                    break;
                case 1: // has no update
                    // The toast texts are app string resources, looked up through the Activity
                    // that is still live.
                    Toast.makeText(finalActivity, finalActivity.getString(R.string.update_no_update), Toast.LENGTH_SHORT).show();
                    break;
                case 2: // none wifi
                    Toast.makeText(finalActivity, finalActivity.getString(R.string.update_no_wifi), Toast.LENGTH_SHORT).show();
                    break;
                case 3: // time out
                    Toast.makeText(finalActivity, finalActivity.getString(R.string.update_time_out), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        });
        // The strong activity argument is used only for this call; afterwards the listener reaches
        // the Activity only through the weak reference.
        UmengUpdateAgent.update(activity);
    }

    /**
     * feed event record what user do
     * 
     * @param context
     * @param eventId
     */
    public static void feedEvent(final Context context, final String eventId) {
        // The generic path: any id can be sent with no value attached, while the typed feedEvent_
        // methods below fix the id and build the value.
        MobclickAgent.onEvent(context, eventId);
    }
    
    /**
     * Each EVENT_ string is the id that events are recorded under; changing a value records later
     * events under a new id, apart from those sent before.
     */
    public static final String EVENT_MEDIA_PLAYER_ERROR = "mp_err";

    /**
     * Negative numbers keep their sign in the value, so avNo -5 gives "a-5".
     */
    public static void feedEvent_MediaPlayerError(final Context context, final int avNo) {
        // Locale.US keeps the digits Latin, so avNo 123 gives "a123".
        MobclickAgent.onEvent(context, EVENT_MEDIA_PLAYER_ERROR, String.format(Locale.US, "a%d", avNo));
    }
    
    public static final String EVENT_VLC_PLAYER_LOAD_ERROR = "vlc_load_err";
    
    public static void feedEvent_VlcPlayerLoadError(final Context context, final String error) {
        MobclickAgent.onEvent(context, EVENT_VLC_PLAYER_LOAD_ERROR, error);
    }
    
    public static final String EVENT_MEDIA_NULL_PLAYER_PARAM = "null_play_param";
    
    public static void feedEvent_NullPlayParam(final Context context, final String from) {
        // String.format with "%s" writes a null from as the text "null", so a call with no origin
        // still sends a value; a non-null from comes out unchanged.
        MobclickAgent.onEvent(context, EVENT_MEDIA_NULL_PLAYER_PARAM, String.format("%s", from));
    }

    public static final String EVENT_CPU_ID_MIPS = "cpu_id_mips";
    public static final String EVENT_CPU_ID_ARM = "cpu_id_arm";
    public static final String EVENT_CPU_ID_X86 = "cpu_id_x86";

    /**
     * Picks one of three event ids from cpuId and sends the same value to whichever is chosen. The
     * value puts cpuId in lowercase hex before the model name, so cpuId 2 with model "X1" goes
     * under cpu_id_x86 as "2-X1", and cpuId 26 with "X1" goes under cpu_id_arm as "1a-X1".
     */
    public static void feedEvent_CpuId(final Context context, final int cpuId, final String modelName) {
        final String model = String.format(Locale.US, "%x-%s", cpuId, modelName);
        if (cpuId == 2) {
            MobclickAgent.onEvent(context, EVENT_CPU_ID_X86, model);
        } else if (cpuId == 3) {
            MobclickAgent.onEvent(context, EVENT_CPU_ID_MIPS, model);
        } else {
            MobclickAgent.onEvent(context, EVENT_CPU_ID_ARM, model);
        }
    }
    
    public static final String EVENT_CPU_ARMV7A_ID = "cpu_armv7a_id2";
    public static void feedEvent_CpuARMv7aId(final Context context, final String model) {
        MobclickAgent.onEvent(context, EVENT_CPU_ARMV7A_ID, model);
    }

    public static final String EVENT_UNSUPPORT_CPU = "unspt_cpu4";

    public static void feedEvent_UnsupportCpuId(final Context context, final String model) {
        MobclickAgent.onEvent(context, EVENT_UNSUPPORT_CPU, model);
    }

    public static final String EVENT_UNSUPPORT_FROM = "unspt_from2";

    /**
     * Example: avNo 42 with from "web" gives the value "42_web".
     */
    public static void feedEvent_UnsupportFrom(final Context context, final int avNo, final String from) {
        final String intro = String.format(Locale.US, "%d_%s", avNo, StringHelper.notNullString(from));
        MobclickAgent.onEvent(context, EVENT_UNSUPPORT_FROM, intro);
    }

    public static final String EVENT_YOUKU_TAG = "yk_tag";
    /**
     * Packs five fields into one underscore-joined value, replacing each null string with an empty
     * one so the value always has five fields. Example: avNo 7, folder null, index "2", tag "hd"
     * and hd 1 give "7__2_hd_1".
     */
    public static void feedEvent_YoukuTag(final Context context, final int avNo, final String folder, final String index, final String tag,
            final int hd) {

        final String intro = String.format(Locale.US, "%d_%s_%s_%s_%d", avNo,
                (folder == null ? "" : folder),
                (index == null ? "" : index),
                (tag == null ? "" : tag),
                hd
                );

        MobclickAgent.onEvent(context, EVENT_YOUKU_TAG, intro);
    }

    public static final String EVENT_VIDEO_BUFFER_QUALITY = "videobuffer_quality_v1_";

    /**
     * The seconds are part of the event id, so each buffering length is counted as its own event:
     * seconds 3 gives the id "videobuffer_quality_v1_3s", with quality as the value.
     */
    public static void feedEvent_VideoBufferingQualityReport(final Context context, final int seconds, final String quality) {
        MobclickAgent.onEvent(context, EVENT_VIDEO_BUFFER_QUALITY + seconds + "s", quality);
    }

    public static final String EVENT_VIDEO_RESOLVED_SUC_RATE = "video_resolved_suc_rate_v1";

    public static void feedEvent_VideoResolveSucc(final Context context, final boolean succ) {
        // Concatenating with "" turns the boolean into "true" or "false", so this event only ever
        // carries one of those two values.
        MobclickAgent.onEvent(context, EVENT_VIDEO_RESOLVED_SUC_RATE, "" + succ);
    }

    public static final String EVENT_API_ACCESS_SUC_RATE = "apiaccess_suc_rate";

    /**
     * Uses the same "true"/"false" value scheme as feedEvent_VideoResolveSucc, under its own id.
     */
    public static void feedEvent_ApiAccessSucc(final Context context, final boolean succ) {
        MobclickAgent.onEvent(context, EVENT_API_ACCESS_SUC_RATE, "" + succ);
    }

    public static final String EVENT_API_ACCESS_TIME = "apiaccess_time";

    public static void feedEvent_ApiAccessTime(final Context context, final int seconds) {
        // The time is sent as text in whole seconds, so 4 gives "4"; it is an attribute value, not
        // the numeric event value that feedEvent_Duration sends.
        MobclickAgent.onEvent(context, EVENT_API_ACCESS_TIME, "" + seconds);
    }

    public static final String EVENT_CATEGORY_ENTER = "cate_enter";

    public static void feedEvent_CategoryEnter(final Context context, final int tid) {
        MobclickAgent.onEvent(context, EVENT_CATEGORY_ENTER, String.valueOf(tid));
    }

    public static final String EVENT_OPEN_FROM_H5 = "open_from_h5";

    public static void feedEvent_OpenFromH5(final Context context, final String activityName) {
        MobclickAgent.onEvent(context, EVENT_OPEN_FROM_H5, activityName);
    }

    public static final String EVENT_LIVE_PLAY = "catepage_live_play";

    /**
     * Sent with no value, so each call adds only to the event's count.
     */
    public static void feedEvent_LivePlay(final Context context) {
        MobclickAgent.onEvent(context, EVENT_LIVE_PLAY);
    }

    public static final String EVENT_VIDEO_FROM_CATEGORY = "video_from_cate";

    public static void feedEvent_VideoFromCategory(final Context context, final int tid) {
        MobclickAgent.onEvent(context, EVENT_VIDEO_FROM_CATEGORY, String.valueOf(tid));
    }

    public static final String EVENT_GPU = "gpu";

    public static void feedEvent_GPU(final Context context, final String gpu) {
        MobclickAgent.onEvent(context, EVENT_GPU, gpu);
    }

    public static final String EVENT_DANMAKU_MODE_7 = "dmk_mode_7";
    public static void feedEvent_DanmakuMode7(final Context context, final int avNo) {
        MobclickAgent.onEvent(context, EVENT_DANMAKU_MODE_7, String.valueOf(avNo));
    }

    public static final String EVENT_DANMAKU_MODE_8 = "dmk_mode_8";
    public static void feedEvent_DanmakuMode8(final Context context, final int avNo) {
        MobclickAgent.onEvent(context, EVENT_DANMAKU_MODE_8, String.valueOf(avNo));
    }

    public static final String EVENT_DANMAKU_MODE_UNKNOWN = "dmk_mode_unknwn";
    public static void feedEvent_DanmakuModeUnknown(final Context context, final int avNo, final int mode) {
        // The order is the reverse of the parameters: mode comes first and avNo second, so mode 9
        // with avNo 100 gives "9_100".
        final String intro = String.format(Locale.US, "%d_%d", mode, avNo);
        MobclickAgent.onEvent(context, EVENT_DANMAKU_MODE_UNKNOWN, intro);
    }

    public static final String EVENT_DANMAKU_MODE_EXCEPTION = "dmk_mode_excp";
    public static void feedEvent_DanmakuException(final Context context, final int avNo) {
        MobclickAgent.onEvent(context, EVENT_DANMAKU_MODE_EXCEPTION, String.valueOf(avNo));
    }

    public static final String EVENT_UNKNOWN_BILI_API_ERRCODE = "unknwn_bili_api_err";
    public static void feedEvent_UnknownBiliApiErrorCode(final Context context, final int code, final String message) {
        // Example: code -404 with message "x" gives "-404_x".
        final String intro = String.format(Locale.US, "%d_%s", code, StringHelper.notNullString(message));
        MobclickAgent.onEvent(context, EVENT_UNKNOWN_BILI_API_ERRCODE, intro);
    }

    public static final String EVENT_BITMAP_TOO_LARGE = "bmp_too_large";

    /**
     * Converts the number and defers to the String overload, so both overloads report under the
     * same id with the same value shape: 123 becomes "123".
     */
    public static void feedEvent_BmpTooLarge(final Context context, final int avNo) {
        feedEvent_BmpTooLarge(context, String.valueOf(avNo));
    }

    public static void feedEvent_BmpTooLarge(final Context context, final String avNo) {
        MobclickAgent.onEvent(context, EVENT_BITMAP_TOO_LARGE, avNo);
    }
    
    public static final String EVENT_PROMO_CLICK = "promo_click";
    public static void feedEvent_PromoClick(final Context context, final String from, final String promoType, final String name) {
        // Joins three parts with hyphens and no null check, and Java's formatting writes a null
        // part as "null": from "home", promoType null and name "a" give "home-null-a".
        final String intro = String.format(Locale.US, "%s-%s-%s", from, promoType, name);
        MobclickAgent.onEvent(context, EVENT_PROMO_CLICK, intro);
    }

    public static final String EVENT_TIMELINE_CLICK = "timeline_click";
    public static void feedEvent_TimelineClick(final Context context, final String spName) {
        MobclickAgent.onEvent(context, EVENT_TIMELINE_CLICK, spName);
    }
    
    public static final String EVENT_CPU_MANUFACTURER = "cpu_manuf2";
    public static void feedEvent_CpuManufacturer(final Context context, final String manufacturer, final String model) {
        // Handles null the same way as feedEvent_PromoClick but joins with an underscore: "vendor"
        // and "m1" give "vendor_m1".
        final String name = String.format(Locale.US, "%s_%s", manufacturer, model);
        MobclickAgent.onEvent(context, EVENT_CPU_MANUFACTURER, name);
    }
    
    public static final String EVENT_FAKE_APK = "fake_apk";
    public static void feedEvent_FakeApk(final Context context, final String channel) {
        MobclickAgent.onEvent(context, EVENT_FAKE_APK, channel);
    }
    
    public static final String EVENT_AD_URL = "ad_url";
    public static void feedEvent_AdUrl(final Context context, final String channel) {
        MobclickAgent.onEvent(context, EVENT_AD_URL, channel);
    }
    
    public static final String EVENT_VLC_PLUG = "vlc_plug";
    public static void feedEvent_VlcPlug(final Context context, final String what) {
        MobclickAgent.onEvent(context, EVENT_VLC_PLUG, what);
    }
    
    public static final String EVENT_GAME_DOWN_START = "game_down_start";
    /**
     * Each game event below sends the same game string as its value, so one game can be followed
     * across start, failure, cancel, completion, install, install finished and open by matching
     * values.
     */
    public static void feedEvent_GameDownStart(final Context context, final String game) {
        MobclickAgent.onEvent(context, EVENT_GAME_DOWN_START, game);
    }
    
    
    public static final String EVENT_GAME_DOWN_FAILED = "game_down_failed";
    public static void feedEvent_GameDownFailed(final Context context, final String game) {
        MobclickAgent.onEvent(context, EVENT_GAME_DOWN_FAILED, game);
    }
    
    public static final String EVENT_GAME_DOWN_CANCEL = "game_down_cancel";
    public static void feedEvent_GameDownCancel(final Context context, final String game) {
        MobclickAgent.onEvent(context, EVENT_GAME_DOWN_CANCEL, game);
    }
    
    public static final String EVENT_GAME_DOWN_COMPLETE = "game_down_complete";
    public static void feedEvent_GameDownComplete(final Context context, final String game) {
        MobclickAgent.onEvent(context, EVENT_GAME_DOWN_COMPLETE, game);
    }
    
    public static final String EVENT_GAME_GET_GIFT  = "game_get_gift";
    public static void feedEvent_GameGetGift(final Context context, final String game) {
        MobclickAgent.onEvent(context, EVENT_GAME_GET_GIFT, game);
    }
    
    public static final String EVENT_GAME_INSTALL = "game_install";
    public static void feedEvent_GameInstall(final Context context, final String game) {
        MobclickAgent.onEvent(context, EVENT_GAME_INSTALL, game);
    }
    
    /**
     * Unlike its neighbours, this id does not begin with "game_"; the string here is what gets
     * sent, whatever the constant is called.
     */
    public static final String EVENT_GAME_INSTALLED = "apk2_install_finished";
    public static void feedEvent_GameInstalled(final Context context, final String game) {
        MobclickAgent.onEvent(context, EVENT_GAME_INSTALLED, game);
    }
    
    public static final String EVENT_GAME_OPEN = "game_open";
    public static void feedEvent_GameOpen(final Context context, final String game) {
        MobclickAgent.onEvent(context, EVENT_GAME_OPEN, game);
    }
    
    public static final String EVENT_LOGIN_TOKEN_ACTIVE = "login_active";
    /**
     * Token activity, login start and login success send no value; among the login events only
     * feedEvent_LoginFailed attaches one, the reason.
     */
    public static void feedEvent_LoginTokenActive(final Context context) {
        MobclickAgent.onEvent(context, EVENT_LOGIN_TOKEN_ACTIVE);
    }
    
    public static final String EVENT_LOGIN_START = "login_start";
    public static void feedEvent_LoginStart(final Context context) {
        MobclickAgent.onEvent(context, EVENT_LOGIN_START);
    }
    
    public static final String EVENT_LOGIN_OK = "login_ok";
    public static void feedEvent_LoginOK(final Context context) {
        MobclickAgent.onEvent(context, EVENT_LOGIN_OK);
    }
    
    public static final String EVENT_LOGIN_FAILED = "login_failed";
    public static void feedEvent_LoginFailed(final Context context, final String reason) {
        MobclickAgent.onEvent(context, EVENT_LOGIN_FAILED, reason);
    }
    
    public static final String EVENT_HWID = "hwid";
    public static void feedEvent_HwId(final Context context, final String hwid) {
        MobclickAgent.onEvent(context, EVENT_HWID, hwid);
    }
    
    public static final String EVENT_HWID_FAILED = "hwid_failed";
    public static void feedEvent_HwIdFailed(final Context context) {
        MobclickAgent.onEvent(context, EVENT_HWID_FAILED);
    }
    
    public static final String EVENT_NATIVE_CRASHED = "native_crashed";
    public static void feedEvent_NativeCrashed(final Context context) {
        MobclickAgent.onEvent(context, EVENT_NATIVE_CRASHED);
    }
    
    //////////////
    // 分区页统计情况 一共分为，分区标签点击次数，直播点击次数和排行榜点击次数。
    public static final String EVENT_COUNT_CAT_CATEGORY = "catepage_count_category";
    public static void feedEvent_Cat_Category_Count(Context context, int tid) {
        // tid + "" gives the same text as String.valueOf does elsewhere, so 13 gives "13".
        MobclickAgent.onEvent(context, EVENT_COUNT_CAT_CATEGORY, tid + "");
    }
    
    public static final String EVENT_COUNT_CAT_HOT = "catepage_count_hot";
    public static void feedEvent_Cat_Hot_Count(Context context) {
        MobclickAgent.onEvent(context, EVENT_COUNT_CAT_HOT);
    }
    
    public static final String EVENT_COUNT_CAT_RANK = "catepage_count_rank";
    public static void feedEvent_Cat_Rank_Count(Context context) {
        MobclickAgent.onEvent(context, EVENT_COUNT_CAT_RANK);
    }
    
    //////////////
    // 首页统计情况 一共分为，分区点击率和推荐视频简介点击次数，
    public static final String EVENT_COUNT_HOME_CATEGORY = "homepage_count_category";
    public static void feedEvent_Home_Category_Count(Context context, int tid) {
        MobclickAgent.onEvent(context, EVENT_COUNT_HOME_CATEGORY, tid + "");
    }
    public static final String EVENT_COUNT_HOME_VIDEO = "homepage_count_video";
    public static void feedEvent_Home_VideoBrief_Count(Context context) {
        MobclickAgent.onEvent(context, EVENT_COUNT_HOME_VIDEO);
    }
    
    
    /**
     * Event ID use for Home_Live_Content_Count
     */
    public static final String EVENT_COUNT_HOME_LIVE_CONTENT = "homepage_live_hot";
    public static void feedEvent_HomeLiveContentCount(Context context, int pos) {
        // pos is sent as text exactly as the caller passes it, with no range check here.
        MobclickAgent.onEvent(context, EVENT_COUNT_HOME_LIVE_CONTENT, pos + "");
    }
    

    public static final String EVENT_SYSHW_BLACK_SCREEN = "syshw_black_screen";
    public static void feedEvent_SyshwBlackScreen(final Context context, final String device) {
        MobclickAgent.onEvent(context, EVENT_SYSHW_BLACK_SCREEN, device);
    }
    
    public static final String EVENT_ABI_SIMULATED_BY_X86 = "abi_simulated_by_x86";
    public static void feedEvent_ABISimulatedByX86(final Context context, final String abi) {
        MobclickAgent.onEvent(context, EVENT_ABI_SIMULATED_BY_X86, abi);
    }

    /**
     * Sends the pending report data right away.
     * 
     * @param context
     */
    public static void flush(final Context context) {
        MobclickAgent.flush(context);
    }

    /**
     * 获取渠道，要使用它必须在AndroidManifest设置UMENG_CHANNEL项
     */
    public static String getPackageChannel(final Context cxt) {
        // Starts as null, so every path that fails to read the channel returns null.
        String s = null;

        try {
            // GET_META_DATA is needed, because without it the returned ApplicationInfo carries no
            // meta-data Bundle.
            ApplicationInfo appInfo = cxt.getPackageManager().getApplicationInfo(cxt.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data at all, metaData is null and the resulting NullPointerException is
            // caught below, giving null; when only the key is missing, getString itself returns
            // null.
            s = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }

        return s;
    }
    
    /**
     * Known values of UMENG_CHANNEL; of these, only CHANNEL_GFAN and CHANNEL_XIAOMI are checked by
     * methods in this class.
     */
    public final static String  CHANNEL_HIAPK = "hiapk";
    public final static String CHANNEL_EXTRA = "extra";
    public final static String CHANNEL_GFAN = "gfan";
    public final static String CHANNEL_XIAOMI = "xiaomi";
    public final static String CHANNEL_GOOGLE = "google";
    
    /**
     * Reads the channel again on every call, with no caching, so each check repeats the
     * PackageManager lookup.
     */
    public static boolean isPackage_gfan(final Context context) {
        /*
         * UMENG_CHANNEL标签是如下添加的，数据为gfan
         * <meta-data android:value="gfan"
         * android:name="UMENG_CHANNEL"></meta-data>
         */
        String value = getPackageChannel(context);
        // TextUtils.isEmpty covers both the null returned on failure and an empty value, and
        // either one means the package is not on this channel.
        if (TextUtils.isEmpty(value)) {
            return false;
        } else {
            // The match ignores case, so a meta-data value of "GFAN" or "Gfan" also counts.
            return value.equalsIgnoreCase(CHANNEL_GFAN);
        }
    }

    /**
     * Same logic as isPackage_gfan, matched against "xiaomi".
     */
    public static boolean isPackage_xiaomi(final Context context) {
        String value = getPackageChannel(context);
        if (TextUtils.isEmpty(value)) {
            return false;
        } else {
            return value.equalsIgnoreCase(CHANNEL_XIAOMI);
        }
    }

    
    /**
     * Sends the duration as the event's numeric value together with the attribute map, which is
     * the shape the play-begin, play-url, danmaku download and API test events share. The long is
     * narrowed to int, so only durations up to Integer.MAX_VALUE milliseconds, about 24.8 days,
     * pass through unchanged.
     */
    private static void feedEvent_Duration(Context context, String eventId, Map<String, String> properties, long durationMillis) {
        MobclickAgent.onEventValue(context, eventId, properties, (int)durationMillis);
    }
    
    /**
     * EVENT_VIDEO_PLAY_BEGIN and EVENT_VIDEO_PLAYURL_GET are used as prefixes below, with "_" and
     * the origin appended, rather than as whole ids.
     */
    public static final String EVENT_VIDEO_PLAY_ENTER = "vv3_enter";
    public static final String EVENT_VIDEO_PLAY_ENTER_MODE = "vv3_enter_mode";
    public static final String EVENT_VIDEO_PLAY_BEGIN = "vv4_play_begin";
    public static final String EVENT_VIDEO_PLAY_START = "vv3_start";
    public static final String EVENT_VIDEO_PLAY_ON = "vv3_on";
    public static final String EVENT_VIDEO_PLAY_DOWN = "vv3_down";
    public static final String EVENT_VIDEO_PLAYURL_GET = "vv5_playurl_get";
    public static final String EVENT_VIDEO_FOURCC = "video_fourcc";
    public static final String EVENT_AUDIO_FOURCC = "audio_fourcc";
    public static final String EVENT_MEDIA_CODEC_NAME = "media_codec_name";
    public static final String EVENT_MEDIA_CODEC_NAME_SELECTED = "media_codec_name_selected";
    public static final String EVENT_VD_COMPLETE = "vd_complete";
    public static final String EVENT_VD_DEQUEUE = "vd_dequeue";
    public static final String EVENT_VD_ENQUEUE = "vd_enqueue";
    public static final String EVENT_VD_START_FROM_CLI = "vd_start_from_cli";
    public static final String EVENT_VD_START_FROM_SVR = "vd_start_from_svr";

    public static void feedEvent_VideoPlayBegin(Context context, long durationMillis, String typeTag,
            String from, String avid, String page) {

        // A fresh map is built on each call; a null from still gets its key in the map, and the id
        // then becomes "vv4_play_begin_null".
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("typetag", typeTag);
        properties.put("from", from);
        // The event id is suffixed with the origin, so "sina" gives "vv4_play_begin_sina" and
        // each origin is counted separately.
        feedEvent_Duration(context, EVENT_VIDEO_PLAY_BEGIN + "_" + from, properties, durationMillis);
    }
    
    public static void feedEvent_PlayurlGet(Context context, long durationMillis, String typeTag, String from, String avid, String page) {
        // Builds the same two attributes as feedEvent_VideoPlayBegin, so the two events can be
        // split by the same typetag and from values.
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("typetag", typeTag);
        properties.put("from", from);
        // As in feedEvent_VideoPlayBegin, each origin gives its own event id, such as
        // "vv5_playurl_get_sina".
        feedEvent_Duration(context, EVENT_VIDEO_PLAYURL_GET + "_" + from, properties, durationMillis);
    }

    public static final String EVENT_VIDEO_DANMAKU_DOWNLOAD = "vv4_danmaku_download";
    public static void feedEvent_DanmakuDownload(Context context, long durationMillis, String aid, String page) {
        Map<String, String> properties = new HashMap<String, String>();
        // Joins aid, "P" and page, so aid "1001" with page "2" gives "1001P2"; a null part becomes
        // "null" in the string.
        properties.put("avid", aid + "P" + page);
        feedEvent_Duration(context, EVENT_VIDEO_DANMAKU_DOWNLOAD, properties, durationMillis);
    }
    
    public static final String EVENT_CROP_API_TEST = "crop_api_test_v1";
    public static void feedEvent_ApiTest(Context context, long durationMillis, String url, boolean result) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("url", url);
        // result is stored as "true" or "false", so passing and failing calls to the same url show
        // up as separate attribute values, each with its duration.
        properties.put("result", String.valueOf(result));
        feedEvent_Duration(context, EVENT_CROP_API_TEST, properties, durationMillis);
    }
    
    public static final String EVENT_TID_OF_AVCLICK = "tid_of_avclick";
    public static void feedEvent_TidOfAVClick(Context context, int tid) {
        MobclickAgent.onEvent(context, EVENT_TID_OF_AVCLICK, String.valueOf(tid));
    }
    
    public static final String EVENT_UPGRADE_LUA = "upgrade_lua";
    public static void feedEvent_UpgradeLua(final Context context, final String ver) {
        // A null or empty version sends nothing, so no upgrade event with a blank value is
        // recorded.
        if (!TextUtils.isEmpty(ver)) {
            MobclickAgent.onEvent(context, EVENT_UPGRADE_LUA, ver);
        }
    }
    
    public static final String EVENT_TV = "on_tv";
    public static void feedEvent_TV(final Context context) {
        // The value is the device model from Build.MODEL, so the events split by model.
        MobclickAgent.onEvent(context, EVENT_TV, Build.MODEL);
    }
    
    /*
     * 番剧应援event//////////////////////////////////////////////////////////////////////////
     */
    public static void feedEvent_BGMContract_show(final Context context) {
        // The ids in this group are string literals rather than EVENT_ constants, so any change to
        // them has to be made here directly.
        MobclickAgent.onEvent(context, "bangumi_detail_contract");
    }
    public static void feedEvent_BGMContract_clicked(final Context context, int additional) {
        // additional is turned into text with + "", so 3 gives "3".
        MobclickAgent.onEvent(context, "bangumi_detail_contract_enter", additional+"");
    }
    public static void feedEvent_BGMContract_success(final Context context, int additional) {
        MobclickAgent.onEvent(context, "bangumi_contract_true", additional+"");
    }
    public static void feedEvent_BGMContract_shareAfterSuccess(final Context context) {
        MobclickAgent.onEvent(context, "bangumi_contract_true_share");
    }
    public static void feedEvent_BGMContract_rankListShow(final Context context) {
        MobclickAgent.onEvent(context, "bangumi_contract_ranking");
    }
    /*
     * 番剧应援event//////////////////////////////////////////////////////////////////////////
     */
    
    /*
     * 会员购event//////////////////////////////////////////////////////////////////////////
     */
    public static void feedEvent_MYCENTER_consumption(final Context context) {
        MobclickAgent.onEvent(context, "mycenter_consumption");
    }
    public static void feedEvent_MYCENTER_consumptionDetail(final Context context) {
        MobclickAgent.onEvent(context, "mycenter_consumption_detail");
    }
    public static void feedEvent_PemGranted(final Context context,  HashMap<String, String> map) {
        // The whole map goes to the agent as the event's attributes; the caller builds it, and
        // this method adds nothing to it.
        MobclickAgent.onEvent(context, "pem_granted", map);
    }
    /*
     * 会员购event//////////////////////////////////////////////////////////////////////////
     */


    /*
     * 意见反馈 event//////////////////////////////////////////////////////////////////////////
     */
    public static void feedEvent_Feedback_view(final Context context) {
        // The feedback events also use literal ids and send no value, except
        // feedEvent_Feedback_send.
        MobclickAgent.onEvent(context, "feedback_view");
    }
    public static void feedEvent_Feedback_like(final Context context) {
        MobclickAgent.onEvent(context, "feedback_like_click");
    }
    public static void feedEvent_Feedback_send(final Context context, String srcPath) {
        // srcPath goes out as the value just as given.
        MobclickAgent.onEvent(context, "feedback_send_click", srcPath);
    }
    public static void feedEvent_Feedback_enterDetails(final Context context) {
        MobclickAgent.onEvent(context, "feedback_enter_click");
    }
    public static void feedEvent_Feedback_viewHot(final Context context) {
        MobclickAgent.onEvent(context, "feedback_hot_click");
    }
    public static void feedEvent_Feedback_failedNeedLogin(final Context context) {
        MobclickAgent.onEvent(context, "feedback_meet_login");
    }
    /*
     * 意见反馈 event//////////////////////////////////////////////////////////////////////////
     */

    public static void feedEvent_MediaCodecName(final Context context, final String mime) {
        // The mime string is the value; feedEvent_MediaCodecNameSelected sends the same shape
        // under media_codec_name_selected, so the two can be compared value by value.
        MobclickAgent.onEvent(context, EVENT_MEDIA_CODEC_NAME, mime);
    }
    
    public static void feedEvent_MediaCodecNameSelected(final Context context, final String mime) {
        MobclickAgent.onEvent(context, EVENT_MEDIA_CODEC_NAME_SELECTED, mime);
    }

    /*
     * 搜索相关event//////////////////////////////////////////////////////////////////////////
     */
    /*
     * 伴有一次请求，则需要log一下
     * 指搜索按钮，伴有一次搜索请求行为
     */
    public static void feedEvent_DoSearch(final Context context) {
        // Sent with no value, once for each search request.
        MobclickAgent.onEvent(context, "search");
    }
    /*
     * 有bv、p的情况下
     */
    public static void feedEvent_SearchAvid(final Context context) {
        MobclickAgent.onEvent(context, "search_with_avid");
    }
    /*
     * 无结果
     */
    public static void feedEvent_SearchNoResult(final Context context, String keyWord) {
        // The keyword goes out verbatim as the value, so each distinct query that finds nothing is
        // counted as its own value.
        MobclickAgent.onEvent(context, "search_no_result", keyWord);
    }
    /*
     * 排序方式
     */
    public static void feedEvent_SearchOrder(final Context context, String orderType) {
        // The order type string is the value, as the caller passes it.
        MobclickAgent.onEvent(context, "search_filter_click_type", orderType);
    }
    /*
     * 分区类别
     */
    public static void feedEvent_SearchCategory(final Context context, String categoryType) {
        MobclickAgent.onEvent(context, "search_category_click_type", categoryType);
    }
    /*
     * 点击推荐搜索词位置
     */
    public static void feedEvent_SearchSuggestPos(final Context context, int pos) {
        // The position is converted with String.valueOf, so 0 gives "0"; no range check is done
        // here.
        MobclickAgent.onEvent(context, "search_suggest_click_position", String.valueOf(pos));
    }
    /*
     * 搜索相关event//////////////////////////////////////////////////////////////////////////
     */

}
