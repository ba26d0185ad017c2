/*
 * Single cached PluginApk for ARM CPUs without ARMv7-A, built on the plugins/arm.properties asset.
 */
package tv.danmaku.bili.pluginapk;

import android.content.Context;

public class PluginApkCpuArm extends PluginApk {

    private static PluginApkCpuArm mInstance;

    public static PluginApkCpuArm create(Context context) {
        // The first caller's Context is kept, and later calls return that same instance.
        return mInstance != null ? mInstance : (mInstance = new PluginApkCpuArm(context));
    }

    private PluginApkCpuArm(Context context) {
        super(context, "plugins/arm.properties");
    }

}
