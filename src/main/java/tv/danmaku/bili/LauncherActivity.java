/*
 * The entry activity: it builds the home pager and, unless it was started to exit, sets up the
 * startup fragment. An exit intent, arriving either as the launch intent or through onNewIntent,
 * sends the app-exit broadcast and finishes the activity. createIntentForExitApp adds CLEAR_TOP
 * and SINGLE_TOP, so an existing instance receives the intent in onNewIntent and the activities
 * above it in the task are finished.
 */
package tv.danmaku.bili;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.mainpager.MainPagerActivity;
import tv.danmaku.bili.broadcast.AppExitBroadcast;
import tv.danmaku.bili.fragments.startup.StartupFragment;

/**
 * The launcher: the home pager. Started with {@link AppIntent#ACTION_EXIT_APP} it tells the app's
 * services to stop and finishes instead.
 */
public class LauncherActivity extends MainPagerActivity {
    private static final String TAG = "LauncherActivity";

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, LauncherActivity.class);
        return intent;
    }

    public static Intent createIntentForExitApp(Context context) {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.setAction(AppIntent.ACTION_EXIT_APP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isIntentToExitApp()) {
            // finished here, before onResume would touch the pager that was never built
            exitApp();
        } else {
            // Skipped on the exit path, so no startup fragment is added to an activity that is
            // finishing.
            StartupFragment.initFragment(getSupportFragmentManager());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() still returns the launch intent after onNewIntent unless setIntent is
        // called, so the new intent is checked directly.
        if (isIntentToExitApp(intent)) {
            DebugLog.i(TAG, "exit from onNewIntent");
            exitApp();
        }
    }

    private void exitApp() {
        // The broadcast goes out before finish so the app's services are told to stop even as this
        // last screen closes.
        AppExitBroadcast.sendBroadcast(this);
        finish();
    }

    @Override
    protected boolean isIntentToExitApp(Intent intent) {
        return intent != null && AppIntent.ACTION_EXIT_APP.equals(intent.getAction());
    }

    @Override
    protected boolean isIntentToExitApp() {
        // Used on the launch path in onCreate, where getIntent() is the intent that started this
        // instance.
        return isIntentToExitApp(getIntent());
    }
}
