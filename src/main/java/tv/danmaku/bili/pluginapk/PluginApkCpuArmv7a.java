/*
 * ARMv7-A package that needs no plugin. hasPlugin reports false, and libraries load through
 * System.loadLibrary from the app's own native library directory.
 */
package tv.danmaku.bili.pluginapk;

import android.content.Context;

public class PluginApkCpuArmv7a extends PluginApk {

    private static PluginApkCpuArmv7a mInstance;


    public static PluginApkCpuArmv7a create(Context context) {
        return mInstance != null ? mInstance : (mInstance = new PluginApkCpuArmv7a(context));
    }

    private PluginApkCpuArmv7a(Context context) {
        // Uses the PluginApk constructor that takes no properties asset.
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
