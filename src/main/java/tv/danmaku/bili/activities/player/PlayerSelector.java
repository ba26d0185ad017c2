/*
 * Routes a play request to the right player screen. intentToPlayer first lets a Lua hook rewrite
 * the PlayerParams and copies any rewritten values back into the caller's object. It then chooses
 * the target: a web resolve parameter forces MPlayerActivity; otherwise mPlayMode selects Flash,
 * the browser, a third-party player, or the default player chosen in preferences. The DirectUrl
 * methods open a raw URL in the preferred third-party app and fall back to a chooser when that app
 * cannot be found.
 */
package tv.danmaku.bili.activities.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.FlashPlayActivity;
import tv.danmaku.bili.activities.MPlayerActivity;
import tv.danmaku.bili.activities.player3rd.Player3rdChooseActivity;
import tv.danmaku.bili.activities.player3rd.Player3rdPreloadingActivity;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.activities.preferences.binders.ChoosePlayerModePrefBinder;
import tv.danmaku.bili.activities.videosegmentlist.VideoSegmentListActivity;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.utils.LuaHelper;

public class PlayerSelector {
    public static final int REQ_CODE_SELECT_PLAYER = 10001;

    public static void intentToPlayer(Activity activity, PlayerParams playerParams) {
        // p is a separate object; its JSON form is read back into playerParams so every holder of
        // playerParams sees the rewritten values. A JSON error is printed and routing goes on.
        PlayerParams p = resetPlayerParamsFromLua(activity, playerParams);
        if (p != null) {
            try {
                playerParams.readFromJSONString(p.toJSONString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A non-empty mWeb takes priority over mPlayMode, so such requests never reach the switch.
        if (playerParams.mResolveParams != null
                && !TextUtils.isEmpty(playerParams.mResolveParams.mWeb)) {
            MPlayerActivity.start(activity, playerParams);
        } else {
            switch (playerParams.mPlayMode) {
                case PlayerStrategy.USE_FLASH_PLAYER:
                    intentToFlashPlayer(activity, playerParams);
                    break;

                case PlayerStrategy.USE_REDIRECT_TO_WEB:
                    intentToWeb(activity, playerParams);
                    break;

                case PlayerStrategy.USE_3RD_PLAYER:
                    intentTo3rdPlayer(activity, playerParams);
                    break;

                // Any other play mode, including values not listed here, opens the default player.
                default:
                    intentToDefaultPlayer(activity, playerParams);
                    break;
            }
        }
    }

    /**
     * Returns null when playerParams is null, when the Lua call returns an empty string, or when
     * the JSON cannot be parsed; the caller treats null as no change.
     */
    private static PlayerParams resetPlayerParamsFromLua(Context context, PlayerParams playerParams) {
        if (playerParams != null) {
            try {
                String playerParamsJson = playerParams.toJSONString();
                String ret = LuaHelper.getResetedPlayerParamsJsonFromMiscApi(context, playerParamsJson);
                if (!TextUtils.isEmpty(ret)) {
                    JSONObject jo = new JSONObject(ret);
                    PlayerParams p = new PlayerParams();
                    p.readFromJSONObject(jo);
                    return p;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void intentToFlashPlayer(Activity fromActivity, PlayerParams params) {
        Intent intent = FlashPlayActivity.createIntent(fromActivity, params);
        fromActivity.startActivity(intent);
    }

    public static void intentToWeb(Activity fromActivity, PlayerParams params) {
        ResolveParams resolveParams = params.obtainResolveParams();
        Uri uriWeb = Uri.parse("http://www.bilibili.com");
        Uri.Builder builder = uriWeb.buildUpon();
        builder.appendPath("video");
        builder.appendPath(String.format(Locale.US, "av%d", resolveParams.mAvid));
        uriWeb = builder.build();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setData(uriWeb);
        fromActivity.startActivity(intent);
    }

    /**
     * USE_OLDER_VERSION_PLAYER opens the PlayerActivity in this package. Every other preference
     * value opens the one in the playernew package.
     */
    public static void intentToDefaultPlayer(Activity fromActivity, PlayerParams params) {
        final SharedPreferences prefs = BiliPreferences.getDefaultSharedPreferences(fromActivity);
        int playerMode = ChoosePlayerModePrefBinder.getPrefValue(fromActivity, prefs);
        Intent intent;
        if (playerMode == PlayerStrategy.USE_OLDER_VERSION_PLAYER) {
            intent = PlayerActivity.createIntent(fromActivity, params);
        } else {
            intent = tv.danmaku.bili.activities.playernew.PlayerActivity.createIntent(fromActivity, params);
        }
        fromActivity.startActivity(intent);
    }

    public static void intentTo3rdPlayer(Activity fromActivity, PlayerParams params) {
        final Intent intent;
        if (params.mMediaResource == null || params.mVodSegmentToPlay == -1) {
            // 尚未resolve或未选择分段 -> 分段列表
            intent = VideoSegmentListActivity.createIntent(fromActivity, params);
            fromActivity.startActivity(intent);
        } else {// 可以播放
            // Reached only when a resource has been resolved and mVodSegmentToPlay holds a segment
            // other than -1.
            intent = Player3rdPreloadingActivity.createIntent(fromActivity, params);
            fromActivity.startActivity(intent);
        }
    }

    public static void intentTo3rdPlayer_DirectUrl(Activity fromActivity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setDataAndType(Uri.parse(url), "video/*");

        final ComponentName comp = BiliPreferences.Helper.getPrefValue_Choose3rdPlayer(fromActivity);
        if (comp != null) {
            intent.setComponent(comp);
            try {
                fromActivity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                DebugLog.printStackTrace(e);
                intent.setComponent(null);
            }
        }

        intent = Player3rdChooseActivity.createPlayerChooser(fromActivity, intent);
        fromActivity.startActivity(intent);
    }

    /**
     * Same selection as intentTo3rdPlayer_DirectUrl, but both the direct launch and the chooser
     * deliver their result to the calling activity with requestCode.
     */
    public static void intentTo3rdPlayer_DirectUrl_forResult(Activity fromActivity, String url, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setDataAndType(Uri.parse(url), "video/*");

        final ComponentName comp = BiliPreferences.Helper.getPrefValue_Choose3rdPlayer(fromActivity);
        if (comp != null) {
            intent.setComponent(comp);
            try {
                fromActivity.startActivityForResult(intent, requestCode);
                return;
            } catch (ActivityNotFoundException e) {
                DebugLog.printStackTrace(e);
                intent.setComponent(null);
            }
        }

        intent = Player3rdChooseActivity.createPlayerChooser(fromActivity, intent);
        fromActivity.startActivityForResult(intent, requestCode);
    }
}
