/*
 * Runs a quiet upgrade through the default BLMD installer and brackets it with two UMeng reports
 * of the current version, tagged ",before" and ",after", so the two events together show whether
 * the version changed. Callers start it through MainService, which registers this handler, and a
 * force flag travels in the intent as a boolean extra.
 */
package tv.danmaku.bili.services.main.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import tv.danmaku.bili.api.mdata.BLMDException;
import tv.danmaku.bili.api.mdata.BLMDUpgrade;
import tv.danmaku.bili.api.mdata.BLMDUpgradeClient;
import tv.danmaku.bili.api.mdata.BLMDUpgradeInstaller;
import tv.danmaku.bili.services.main.AbstractIntentHandler;
import tv.danmaku.bili.services.main.MainService;
import tv.danmaku.bili.umeng.UMeng;

public class IntentUpgradeHandler extends AbstractIntentHandler {
    private static final String TAG = "IntentUpgradeHandler";
    private static final String ARGS_FORCE = "force";
    private static final String ACTION = IntentUpgradeHandler.class.getName();

    public IntentUpgradeHandler() {
        super(ACTION);
    }

    /**
     * The flag is stored under ARGS_FORCE and read back in onHandleIntent under the same key.
     */
    public static Intent createIntent(Context context, Class<?> serviceCls, boolean force) {
        Intent intent = new Intent(context, serviceCls);
        intent.setAction(ACTION);
        intent.putExtra(ARGS_FORCE, force);
        return intent;
    }

    public static void runOnMainService(Activity activity) {
        activity.startService(createIntent(activity, MainService.class, false));
    }

    public static void runOnMainService(Activity activity, boolean force) {
        activity.startService(createIntent(activity, MainService.class, force));
    }

    private void reportVersionToUmeng(Context context) {
        reportVersionToUmeng(context, ",before");
    }

    /**
     * The event text is the version followed by the suffix; for example, a version value of 12
     * with ",after" gives "12,after". Nothing is sent when there is no current info, and a
     * BLMDException only prints its stack trace.
     */
    private void reportVersionToUmeng(Context context, String suffix) {
        try {
            BLMDUpgrade info = BLMDUpgradeClient.defaultClient(context).getCurrent();
            if (info != null) {
                UMeng.feedEvent_UpgradeLua(context, new StringBuilder().append(info.mVersion).append(suffix).toString());
            }
        } catch (BLMDException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHandleIntent(Context context, Intent intent) {
        reportVersionToUmeng(context);

        // A missing extra counts as false, the same value that the one-argument runOnMainService
        // sends.
        boolean force = intent.getBooleanExtra(ARGS_FORCE, false);
        BLMDUpgradeInstaller.defaultInstaller(context).upgradeQuietly(force);

        reportVersionToUmeng(context, ",after");
    }
}
