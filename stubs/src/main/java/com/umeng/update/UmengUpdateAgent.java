/*
 * Stand-in for the update SDK (Umeng update, com.umeng.update.UmengUpdateAgent), which no registry
 * serves. update() answers on the main thread, as the SDK does: status 2 (not on Wi-Fi) when
 * only-Wi-Fi is set and the active network isn't Wi-Fi; else it asks the update server (the API
 * stand-in's /app_update on update.example) for the latest app version and answers 0 with that
 * version's UpdateResponse when its version code is above the app's, 1 (no update) when not, and
 * 3 (time out) when the server can't be reached. With auto popup an update shows the dialog.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class UmengUpdateAgent {
    private static final int STATUS_UPDATE = 0;
    private static final int STATUS_NO_UPDATE = 1;
    private static final int STATUS_NONE_WIFI = 2;
    private static final int STATUS_TIME_OUT = 3;
    private static final String UPDATE_URL = "http://update.example/app_update";

    private static boolean sUpdateOnlyWifi = true;
    private static boolean sUpdateAutoPopup = true;
    private static UmengUpdateListener sUpdateListener;

    public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
        sUpdateOnlyWifi = updateOnlyWifi;
    }

    public static void setUpdateAutoPopup(boolean updateAutoPopup) {
        sUpdateAutoPopup = updateAutoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    public static void update(final Context context) {
        final boolean noneWifi = sUpdateOnlyWifi && !isWifi(context);
        final boolean autoPopup = sUpdateAutoPopup;
        final UmengUpdateListener listener = sUpdateListener;
        new Thread() {
            @Override
            public void run() {
                UpdateResponse response = null;
                int status = STATUS_NONE_WIFI;
                if (!noneWifi) {
                    try {
                        JSONObject latest = new JSONObject(fetch(UPDATE_URL + "?package=" + context.getPackageName()));
                        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        status = latest.optInt("version_code") > versionCode ? STATUS_UPDATE : STATUS_NO_UPDATE;
                        if (status == STATUS_UPDATE) {
                            response = new UpdateResponse();
                            response.version = latest.optString("version");
                            response.updateLog = latest.optString("update_log");
                        }
                    } catch (Exception e) {
                        status = STATUS_TIME_OUT;
                    }
                }
                final int finalStatus = status;
                final UpdateResponse finalResponse = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onUpdateReturned(finalStatus, finalResponse);
                        else if (autoPopup && finalStatus == STATUS_UPDATE)
                            showUpdateDialog(context, finalResponse);
                    }
                });
            }
        }.start();
    }

    private static String fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
        if (updateInfo == null)
            return;
        new AlertDialog.Builder(context)
                .setTitle(updateInfo.version)
                .setMessage(updateInfo.updateLog)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
