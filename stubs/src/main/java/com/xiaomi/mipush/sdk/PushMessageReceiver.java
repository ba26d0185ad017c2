/*
 * Stand-in for the push SDK's app-side receiver (Xiaomi push SDK,
 * com.xiaomi.mipush.sdk.PushMessageReceiver), which no registry serves. The app declares its
 * subclass in the manifest for ACTION_RECEIVE_MESSAGE. A broadcast carrying EXTRA_COMMAND (and
 * EXTRA_RESULT_CODE) is a command result, as MiPushClient sends them; one carrying EXTRA_CONTENT is
 * a pushed message (there is no push server: a test or the harness sends it).
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_COMMAND = "mipush_command";
    public static final String EXTRA_RESULT_CODE = "mipush_result_code";
    public static final String EXTRA_CONTENT = "mipush_content";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_RECEIVE_MESSAGE.equals(intent.getAction()))
            return;
        if (intent.hasExtra(EXTRA_COMMAND)) {
            onCommandResult(context, new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND),
                    intent.getLongExtra(EXTRA_RESULT_CODE, 0L)));
        } else if (intent.hasExtra(EXTRA_CONTENT)) {
            onReceiveMessage(context, new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
        }
    }

    /** Subclasses override what they handle; by default a result is dropped. */
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }
}
