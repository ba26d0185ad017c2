/*
 * Deprecated ARMv6 package: one lazily created PluginApk instance built on the
 * plugins/armv6.properties asset.
 */
package tv.danmaku.bili.pluginapk;

import android.content.Context;

@Deprecated
public class PluginApkCpuArmv6 extends PluginApk {
    
    private static PluginApkCpuArmv6 mInstance;

    public static PluginApkCpuArmv6 create(Context context) {
        // Once cached, the instance is returned and the Context passed in is ignored.
        return mInstance != null ? mInstance : (mInstance = new PluginApkCpuArmv6(context));
    }

    private PluginApkCpuArmv6(Context context) {
        super(context, "plugins/armv6.properties");
    }

}
