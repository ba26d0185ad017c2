/*
 * Stand-in for the analytics / online-config SDK (Umeng analytics, com.umeng.analytics.MobclickAgent),
 * which no registry serves. Nothing is sent anywhere: sessions and events are written to the log.
 * Online config parameters live in the SharedPreferences file "umeng_online_config";
 * updateOnlineConfig takes new values from <files dir>/umeng_online_config.properties when that
 * file exists (put there by a test or the start harness), stores them and hands them to the
 * listener as JSON on the main thread. getConfigParams answers what is stored, "" when unset.
 */
package com.umeng.analytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static final String PREFS_NAME = "umeng_online_config";
    private static final String UPDATE_FILE = "umeng_online_config.properties";

    private static boolean sDebugMode;
    private static UmengOnlineConfigureListener sOnlineConfigureListener;

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void onResume(Context context) {
        log("session resume: " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        log("session pause: " + context.getClass().getName());
    }

    public static void onEvent(Context context, String eventId) {
        log("event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        log("event " + eventId + " label=" + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        log("event " + eventId + " " + attributes);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> attributes, int value) {
        log("event " + eventId + " " + attributes + " value=" + value);
    }

    /** Nothing is queued, so there is nothing to send early. */
    public static void flush(Context context) {
        log("flush");
    }

    public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
        sOnlineConfigureListener = listener;
    }

    public static String getConfigParams(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void updateOnlineConfig(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject received = readUpdate(appContext);
                if (received == null)
                    return;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        UmengOnlineConfigureListener listener = sOnlineConfigureListener;
                        if (listener != null)
                            listener.onDataReceived(received);
                    }
                });
            }
        }, "MobclickAgent-config").start();
    }

    private static JSONObject readUpdate(Context context) {
        File file = new File(context.getFilesDir(), UPDATE_FILE);
        if (!file.isFile())
            return null;
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException e) {
            Log.w(TAG, "online config unreadable", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        JSONObject json = new JSONObject();
        try {
            for (String name : properties.stringPropertyNames()) {
                String value = properties.getProperty(name);
                editor.putString(name, value);
                json.put(name, value);
            }
        } catch (JSONException e) {
            return null;
        }
        editor.commit();
        return json;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void log(String message) {
        // Debug mode only moves these lines from Log.d to Log.i, so every call is logged either
        // way. The SDK's setDebugMode instead turns its own log output on or off.
        if (sDebugMode)
            Log.i(TAG, message);
        else
            Log.d(TAG, message);
    }
}
