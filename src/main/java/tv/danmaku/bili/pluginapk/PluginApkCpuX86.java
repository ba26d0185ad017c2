/*
 * Single cached package for x86 builds. Like the ARMv7-A one, it passes no properties asset,
 * reports no plugin and hands library names straight to System.loadLibrary.
 */
package tv.danmaku.bili.pluginapk;

import android.content.Context;

/**
 * X86版本，无需插件，库直接由系统加载
 *
 */
public class PluginApkCpuX86 extends PluginApk {

    private static PluginApkCpuX86 mInstance;

    public static PluginApkCpuX86 create(Context context) {
        // PluginApkManager returns this whenever BuildHelper.supportX86() is true, before any
        // other check.
        return mInstance != null ? mInstance : (mInstance = new PluginApkCpuX86(context));
    }

    private PluginApkCpuX86(Context context) {
        super(context);
    }

    @Override
    public boolean hasPlugin() {
        return false;
    }

    @Override
    public void loadLibrary(String libName) {
        System.loadLibrary(libName);
    }
}
