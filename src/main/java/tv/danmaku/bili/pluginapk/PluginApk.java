package tv.danmaku.bili.pluginapk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.org.apache.commons.io.IOUtils;

/**
 * The decoder plugin of one CPU variant: a separate APK holding the native libraries the players
 * load (ijkffmpeg, vlcjni, stlport_shared, iomx-*). A variant built with an asset of properties
 * has a plugin: "name", "package" (the plugin's package name), "url1" (its download page),
 * "min_version_code" and "latest_version_code". A variant without one loads its libraries from
 * the app itself.
 */
public abstract class PluginApk {
    private static final String TAG = "PluginApk";

    private static final String PROP_NAME = "name";
    private static final String PROP_PACKAGE = "package";
    private static final String PROP_URL1 = "url1";
    private static final String PROP_MIN_VERSION_CODE = "min_version_code";
    private static final String PROP_LATEST_VERSION_CODE = "latest_version_code";

    protected final Context mContext;
    private final Properties mProps = new Properties();

    protected PluginApk(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Reads the variant's properties from the asset; a missing asset leaves them empty.
     */
    protected PluginApk(Context context, String assetProps) {
        this(context);
        InputStream in = null;
        try {
            in = mContext.getAssets().open(assetProps);
            mProps.load(in);
        } catch (IOException e) {
            DebugLog.w(TAG, "no plugin properties " + assetProps, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public boolean hasPlugin() {
        return !TextUtils.isEmpty(getPackageName());
    }

    public String getName() {
        return mProps.getProperty(PROP_NAME, "");
    }

    public String getPackageName() {
        return mProps.getProperty(PROP_PACKAGE, "");
    }

    public String getUrl1() {
        return mProps.getProperty(PROP_URL1, "");
    }

    private int getIntProperty(String key) {
        try {
            return Integer.parseInt(mProps.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private PackageInfo getPluginPackageInfo() {
        if (!hasPlugin()) {
            return null;
        }
        try {
            return mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isPluginInstalled() {
        return getPluginPackageInfo() != null;
    }

    /**
     * -1 when the plugin is not installed.
     */
    private int getInstalledVersionCode() {
        PackageInfo info = getPluginPackageInfo();
        return info == null ? -1 : info.versionCode;
    }

    public boolean isLowerThanLatestVersionCode() {
        return hasPlugin() && getInstalledVersionCode() < getIntProperty(PROP_LATEST_VERSION_CODE);
    }

    public boolean isLowerThanMinVersionCode() {
        return hasPlugin() && getInstalledVersionCode() < getIntProperty(PROP_MIN_VERSION_CODE);
    }

    public String getPrefSummary(Context context) {
        if (!hasPlugin()) {
            return context.getString(R.string.PluginApk_summary_no_plugin);
        }
        int versionCode = getInstalledVersionCode();
        if (versionCode < 0) {
            return context.getString(R.string.PluginApk_summary_not_installed_fmt, getName());
        }
        return context.getString(R.string.PluginApk_summary_installed_fmt, getName(), versionCode);
    }

    private static String mapLibraryName(String libName) {
        return String.format(Locale.US, "lib%s.so", libName);
    }

    /**
     * The library in the installed plugin's native library directory; null when the plugin is not
     * installed.
     */
    public String getLibrayAbsPath(String libName) {
        PackageInfo info = getPluginPackageInfo();
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        return new File(info.applicationInfo.nativeLibraryDir, mapLibraryName(libName)).getAbsolutePath();
    }

    /**
     * Loads the library from the installed plugin. Without the plugin this fails with
     * UnsatisfiedLinkError, as a missing library does.
     */
    public void loadLibrary(String libName) {
        String path = getLibrayAbsPath(libName);
        if (path == null) {
            throw new UnsatisfiedLinkError(String.format(Locale.US, "plugin %s not installed: %s",
                    getName(), mapLibraryName(libName)));
        }
        DebugLog.i(TAG, "load " + path);
        System.load(path);
    }

    /**
     * The library "lib/<abi>/lib<name>.so" of the app's own APK, copied out to a private
     * directory (a library can not be loaded from inside the archive).
     */
    public String getLibraryAbsPathFromAPK(String abi, String libName) {
        String entryName = "lib/" + abi + "/" + mapLibraryName(libName);
        File out = new File(mContext.getDir("apklibs", Context.MODE_PRIVATE), abi + File.separator
                + mapLibraryName(libName));
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        File apk = new File(appInfo.sourceDir);
        if (out.isFile() && out.lastModified() >= apk.lastModified()) {
            return out.getAbsolutePath();
        }
        ZipFile zip = null;
        InputStream in = null;
        OutputStream os = null;
        try {
            zip = new ZipFile(apk);
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                throw new IllegalStateException(entryName + " not in " + apk);
            }
            out.getParentFile().mkdirs();
            in = zip.getInputStream(entry);
            os = new FileOutputStream(out);
            IOUtils.copy(in, os);
        } catch (IOException e) {
            out.delete();
            throw new IllegalStateException("can not extract " + entryName + " from " + apk, e);
        } finally {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(in);
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return out.getAbsolutePath();
    }

    /**
     * Throws IllegalStateException when the APK holds no such library.
     */
    public void loadLibraryFromAPK(String abi, String libName) {
        String path = getLibraryAbsPathFromAPK(abi, libName);
        DebugLog.i(TAG, "load " + path);
        System.load(path);
    }
}
