/*
 * Background service that sends each incoming intent to the handler registered for its action
 * string, with intents processed one at a time on the IntentService worker thread. Only the
 * upgrade handler is registered in the constructor. An intent with an empty action, or with an
 * action that has no handler, is dropped, and the unmatched action is logged.
 */
package tv.danmaku.bili.services.main;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.services.main.handlers.IntentUpgradeHandler;

public final class MainService extends IntentService {
    private static final String TAG = "MainService";
    private HashMap<String, IntentHandler> mIntentHandlerMap = new HashMap<String, IntentHandler>();

    public MainService() {
        super("MainActivityService");
        setIntentRedelivery(false);
        register(new IntentUpgradeHandler());
    }

    private void register(IntentHandler handler) {
        // Keyed by action, so a later handler with the same action replaces the earlier one.
        mIntentHandlerMap.put(handler.getAction(), handler);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        IntentHandler handler = mIntentHandlerMap.get(action);
        if (handler == null) {
            DebugLog.wfmt(TAG, "unhandled intent %s", action);
            return;
        }

        handler.onHandleIntent(this, intent);
    }
}
