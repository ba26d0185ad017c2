/*
 * Single cached package chosen when a non-x86 build runs on an x86 CPU. It reports no plugin, and
 * it resolves and loads libraries from the APK's x86 directory through PluginApk helpers, using
 * the system loader as a fallback.
 */
package tv.danmaku.bili.pluginapk;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * X86设备上的非X86构建，从APK中的x86目录加载库
 *
 */
public class PluginApkCpuX86Arm extends PluginApk {

    private static PluginApkCpuX86Arm mInstance;

    public static PluginApkCpuX86Arm create(Context context) {
        return mInstance != null ? mInstance : (mInstance = new PluginApkCpuX86Arm(context));
    }

    private PluginApkCpuX86Arm(Context context) {
        super(context);
    }

    @Override
    public boolean hasPlugin() {
        return false;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String getLibrayAbsPath(String libName) {
        // The directory is always x86, whatever ABI the build reports.
        return getLibraryAbsPathFromAPK("x86", libName);
    }

    @Override
    public void loadLibrary(String libName) {
        try {
            // Only Exception subclasses trigger the System.loadLibrary fallback; an Error thrown
            // by the APK load propagates to the caller.
            loadLibraryFromAPK("x86", libName);
        } catch (Exception e) {
            //也许系统也能正确加载呢
            System.loadLibrary(libName);
        }
    }
}
