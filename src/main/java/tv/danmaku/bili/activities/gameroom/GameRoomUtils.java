package tv.danmaku.bili.activities.gameroom;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliPromo;

/**
 * Helpers of the game promos: the installed state of a promo's package, and the downloaded APK
 * files, kept in the external cache under "apk" and handed to the installer through a
 * FileProvider.
 */
public class GameRoomUtils {
    private static final String TAG = "GameRoomUtils";

    /** authority of the FileProvider in the manifest */
    public static final String FILE_PROVIDER_AUTHORITY = "tv.danmaku.bili.fileprovider";
    private static final String APK_DIR = "apk";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    /** downloaded files untouched this long are deleted */
    private static final long EXPIRE_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Returns null when the promo names no package or the package is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, BiliPromo promo, int flags) {
        if (promo == null || TextUtils.isEmpty(promo.mApkPkg)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(promo.mApkPkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isApkInstalled(Context context, BiliPromo promo) {
        return getPackageInfo(context, promo, 0) != null;
    }

    /**
     * Starts the launcher activity of the promo's package; does nothing when it has none.
     */
    public static void openGAME(Context context, BiliPromo promo) {
        if (promo == null || TextUtils.isEmpty(promo.mApkPkg)) {
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(promo.mApkPkg);
        if (intent == null) {
            DebugLog.wfmt(TAG, "no launcher in %s", promo.mApkPkg);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 1023 -> "1023B", 1536 -> "1.50KB", 5242880 -> "5.00MB".
     */
    public static String size(long size) {
        if (size < 1024) {
            return String.format(Locale.US, "%dB", size);
        } else if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }

    public static boolean isNetworkAvailabel(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSDCardPresent() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isSdCardWrittenable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The last path segment of the url, "http://h/d/game.apk?x=1" -> "game.apk"; a url without
     * one gets a name from its hash.
     */
    public static String getFileNameFromUrl(String url) {
        String name = null;
        if (!TextUtils.isEmpty(url)) {
            name = Uri.parse(url).getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = String.format(Locale.US, "%08x.apk", url == null ? 0 : url.hashCode());
        }
        return name;
    }

    /**
     * The directory of downloaded APKs, created if missing.
     */
    public static File getCacheDir(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, APK_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            DebugLog.wfmt(TAG, "can not create %s", dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Deletes downloaded files (and their .json records) not modified for a week.
     */
    public static Runnable getClearExpiredTask(final Context context) {
        final Context appContext = context.getApplicationContext();
        return new Runnable() {
            @Override
            public void run() {
                File[] files = getCacheDir(appContext).listFiles();
                if (files == null) {
                    return;
                }
                long now = System.currentTimeMillis();
                for (File file : files) {
                    if (file.isFile() && now - file.lastModified() > EXPIRE_MILLIS) {
                        DebugLog.dfmt(TAG, "delete expired %s", file.getName());
                        file.delete();
                    }
                }
            }
        };
    }

    /**
     * Opens the system installer on the file downloaded from url.
     */
    public static void installAPK(Context context, String url) {
        File file = new File(getCacheDir(context), getFileNameFromUrl(url));
        if (!file.isFile()) {
            DebugLog.wfmt(TAG, "no apk file %s", file.getAbsolutePath());
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.printStackTrace(e);
        }
    }
}
