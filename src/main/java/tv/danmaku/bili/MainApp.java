/*
 * Static helpers shared by activities: routing options-menu item ids to actions, a default
 * placeholder image, opening search, and a toast warning when the active network is metered. The
 * MenuItem overload only extracts the id and delegates to the int overload. That overload launches
 * a target activity, finishes the current one, or triggers update checks and feedback, and returns
 * false for any id it does not match so the caller can handle it. warnIfNetworkMeteredShort and
 * warnIfNetworkMeteredLong both pass a toast duration into warnIfNetworkMetered.
 */
package tv.danmaku.bili;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.android.ResourcesHelper;
import tv.danmaku.android.ToastHelper;
import tv.danmaku.bili.activities.HelpActivity;
import tv.danmaku.bili.activities.dynamic.DynamicListActivity;
import tv.danmaku.bili.activities.favoritelist.FavoriteListActivity;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.activities.myfollowlist.FollowListActivity;
import tv.danmaku.bili.activities.pay.BPOrderListActivity;
import tv.danmaku.bili.activities.preferences.BiliPreferencesActivity;
import tv.danmaku.bili.activities.qrcode.CaptureActivity;
import tv.danmaku.bili.activities.search.SearchActivity;
import tv.danmaku.bili.activities.videodownload.VideoDownloadListActivity;
import tv.danmaku.bili.activities.videohistory.VideoHistoryActivity;
import tv.danmaku.bili.pluginapk.PluginApkManager;
import tv.danmaku.bili.services.main.handlers.IntentUpgradeHandler;
import tv.danmaku.bili.umeng.UMeng;

public class MainApp {
    
    public static final boolean DEBUG_ON = false;  
    public static final boolean DEBUG_OFF = false;  
    
    /**
     * Both logging flags copy DEBUG_ON, which is the compile-time constant false, so any code
     * guarded by them is disabled.
     */
    public static final boolean PROGMA_LOG_DANMAKU_FIRE_RANGE = DEBUG_ON;
    public static final boolean PROGMA_LOG_DANMAKU_FIRE_DELAY = DEBUG_ON;

    public static boolean onAppOptionsItemSelected(Activity activity, MenuItem item) {
        int itemId = item.getItemId();
        return onAppOptionsItemSelected(activity, itemId);
    }
    
    public static boolean onAppOptionsItemSelected(Activity activity, int itemId) {
        // Starts as true and is cleared only by the final else, so every recognised id reports
        // itself as handled.
        boolean handled = true;
        
        // The home (up) button simply closes the current activity instead of building a parent
        // intent.
        if (itemId == android.R.id.home) {
            activity.finish();
            
        } else if (itemId == R.id.menu_login_logout) {
            // The three login-related ids all open the same LoginActivity; that screen does not
            // get told which one was chosen.
            activity.startActivity(LoginActivity.createIntent(activity));
            
        } else if (itemId == R.id.menu_login) {
            activity.startActivity(LoginActivity.createIntent(activity));
            
        } else if (itemId == R.id.menu_logout) {
            activity.startActivity(LoginActivity.createIntent(activity));
            
        } else if (itemId == R.id.menu_preferences) {
            activity.startActivity(BiliPreferencesActivity.createIntent(activity));
            
        } else if (itemId == R.id.menu_app_settings) {
            activity.startActivity(BiliPreferencesActivity.createIntent(activity));
            
        } else if (itemId == R.id.menu_check_update) {
            // A manual update check runs two paths in turn: the UMeng forced check, then the
            // upgrade handler on the main service.
            UMeng.forceCheckUpdate(activity);
            IntentUpgradeHandler.runOnMainService(activity, true);
            
        } else if (itemId == R.id.menu_check_plugin_apk) {
            PluginApkManager.checkPluginApkUpdate(activity, true);
            
        } else if (itemId == R.id.menu_feed_back) {
            FeedbackAgent agent = new FeedbackAgent(activity);
            // A fresh UserInfo is installed and then read back; the channel remark is attached
            // only if the agent returns a non-null one.
            agent.setUserInfo(new UserInfo());
            UserInfo userInfo = agent.getUserInfo();
            if (null != userInfo) {
                Map<String, String> remark = new HashMap<String, String>();
                userInfo.setRemark(remark);
                // Falls back to "unknow" only when the package lookup throws
                // NameNotFoundException; if the meta-data lacks UMENG_CHANNEL, Bundle.getString
                // returns null and null is stored.
                String channel = "unknow";   
                try {
                    PackageManager pm = activity.getPackageManager();
                    ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle metaData = appInfo.metaData;
                    channel = metaData.getString("UMENG_CHANNEL");
                } catch (PackageManager.NameNotFoundException e) {
                }
                remark.put("channel", channel);
            }
            agent.startFeedbackActivity();
                  
        } else if (itemId == R.id.menu_favorite_list) {
            Intent intent = FavoriteListActivity.createIntent(activity);
            activity.startActivity(intent);
               
        } else if (itemId == R.id.menu_video_history_list) {
            Intent intent = VideoHistoryActivity.createIntent(activity);
            activity.startActivity(intent);
            
        } else if (itemId == R.id.menu_download_manager) {
            Intent intent = VideoDownloadListActivity.createIntent(activity);
            activity.startActivity(intent);
            
        } else if (itemId == R.id.menu_help) {
            Intent intent = HelpActivity.createIntent(activity);
            activity.startActivity(intent);
            
        } else if (itemId == R.id.menu_exit) {
            // Exit is routed through a LauncherActivity intent instead of finishing this activity.
            Intent intent = LauncherActivity.createIntentForExitApp(activity);
            activity.startActivity(intent);
            
            
        } else if (itemId == R.id.menu_myfollow) {
            Intent intent = FollowListActivity.createIntent(activity);
            activity.startActivity(intent);
            
        } else if (itemId == R.id.menu_dynamic) {
            Intent intent = DynamicListActivity.createIntent(activity);
            activity.startActivity(intent);
            
        } else if (itemId == R.id.menu_scan) {
            Intent intent = CaptureActivity.createIntent(activity);
            // Started for a result with request code 17, so the scan result comes back to this
            // activity's onActivityResult under that code.
            activity.startActivityForResult(intent, 17);
            
        } else if (itemId == R.id.menu_orders) {
            Intent intent = BPOrderListActivity.createIntent(activity);
            activity.startActivity(intent);
            
        } else {
            handled = false;
            
        }
        
        return handled;
    }

    public static Drawable getDefauleImageDrawable(Context context) {
        return ResourcesHelper.getDrawable(context, R.drawable.bili_default_image_tv_with_bg);
    }
    
    public static void openSearch(Activity fromActivity) {
        SearchActivity.intentTo(fromActivity);
    }
    
    public static void warnIfNetworkMeteredShort(Context context) {
        int duration = Toast.LENGTH_SHORT;
        warnIfNetworkMetered(context, duration);
    }
    
    public static void warnIfNetworkMeteredLong(Context context) {
        int duration = Toast.LENGTH_LONG;
        warnIfNetworkMetered(context, duration);
    }
    
    /**
     * Warns only when the active network is metered and has a non-empty name; the readable name
     * from Common.getMobileName is used when non-empty, otherwise the raw name is formatted into
     * the message as is.
     */
    public static void warnIfNetworkMetered(Context context, int duration) {
        if (ConnectivityManagerHelper.isActiveNetworkMetered(context)) {
            String networkName = ConnectivityManagerHelper.getActiveNetworkName(context);
            if (!TextUtils.isEmpty(networkName)) {
                String networkReadableName = Common.getMobileName(context, networkName);
                if (TextUtils.isEmpty(networkReadableName)) {
                    networkReadableName = networkName;
                }
                String msg = String.format(context.getString(R.string.fmt_p1_warn_network_metered), networkReadableName);
                ToastHelper.showToast(context, msg, duration);
            }
        }
    }
}
