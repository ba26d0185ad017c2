package tv.danmaku.bili.api.mediaresource.resolver.qq;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import tv.danmaku.android.util.DebugLog;

/**
 * The QQ video hosts: the dispatch host serves a vid as "&lt;vid&gt;.mp4" when it has it, and the
 * vsrc store host serves the same path for the vhot2 channel.
 */
public class QQResolveApi {
    private static final String TAG = "QQResolveApi";
    private static final int TIMEOUT_MS = 10000;

    /**
     * Asks the dispatch host for the vid on a background thread; the task gives its URL when the
     * host serves it, else null.
     */
    public static FutureTask<String> executeResolveAsync(Context context, final String vid, final String userAgent) {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() {
                if (TextUtils.isEmpty(vid)) {
                    return null;
                }
                String url = Uri.parse("http://video.dispatch.tc.qq.com").buildUpon()
                        .appendEncodedPath(vid + ".mp4").build().toString();
                return isServed(url, userAgent) ? url : null;
            }
        });
        new Thread(task, TAG).start();
        return task;
    }

    public static String resolveAsVSrc(Context context, String vid) {
        if (TextUtils.isEmpty(vid)) {
            return null;
        }
        Uri.Builder builder = Uri.parse("http://vsrc.store.qq.com").buildUpon();
        builder.appendEncodedPath(vid + ".mp4");
        builder.appendQueryParameter("channel", "vhot2");
        builder.appendQueryParameter("sdtfrom", "2");
        return builder.toString();
    }

    private static boolean isServed(String url, String userAgent) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (!TextUtils.isEmpty(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL;
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
