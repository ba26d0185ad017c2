/*
 * Stand-in for the push SDK's client (Xiaomi push SDK, com.xiaomi.mipush.sdk.MiPushClient), which no
 * registry serves. There is no push server: registration and aliases are kept in the
 * SharedPreferences file "mipush", and each command's result (code 0) is broadcast to the app's
 * own PushMessageReceiver, as the SDK reports it. awakeService is the static flag the project
 * clears by reflection before registering.
 */
package com.xiaomi.mipush.sdk;

import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MiPushClient {
    private static final String COMMAND_REGISTER = "register";
    private static final String COMMAND_SET_ALIAS = "set-alias";
    private static final String COMMAND_UNSET_ALIAS = "unset-alias";

    private static final String PREFS_NAME = "mipush";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_ALIASES = "aliases";

    private static boolean awakeService = true;

    public static void registerPush(Context context, String appId, String appKey) {
        prefs(context).edit().putString(KEY_APP_ID, appId).commit();
        Logger.info("register " + appId + (awakeService ? "" : " (service not awakened)"));
        sendResult(context, COMMAND_REGISTER);
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().clear().commit();
        Logger.info("unregister");
    }

    public static void setAlias(Context context, String alias, String category) {
        Set<String> aliases = new HashSet<String>(prefs(context).getStringSet(KEY_ALIASES, new HashSet<String>()));
        aliases.add(alias);
        prefs(context).edit().putStringSet(KEY_ALIASES, aliases).commit();
        Logger.info("set alias " + alias);
        sendResult(context, COMMAND_SET_ALIAS);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        Set<String> aliases = new HashSet<String>(prefs(context).getStringSet(KEY_ALIASES, new HashSet<String>()));
        aliases.remove(alias);
        prefs(context).edit().putStringSet(KEY_ALIASES, aliases).commit();
        Logger.info("unset alias " + alias);
        sendResult(context, COMMAND_UNSET_ALIAS);
    }

    private static void sendResult(Context context, String command) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, command);
        intent.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
