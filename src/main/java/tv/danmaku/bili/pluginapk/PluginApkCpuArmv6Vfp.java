/*
 * Deprecated ARMv6-with-VFP package: one lazily created PluginApk instance built on the
 * plugins/armv6_vfp.properties asset.
 */
package tv.danmaku.bili.pluginapk;

import android.content.Context;

@Deprecated
public class PluginApkCpuArmv6Vfp extends PluginApk {
    
    private static PluginApkCpuArmv6Vfp mInstance;

    public static PluginApkCpuArmv6Vfp create(Context context) {
        // Once cached, the instance is returned and the Context passed in is ignored.
        return mInstance != null ? mInstance : (mInstance = new PluginApkCpuArmv6Vfp(context));
    }

    private PluginApkCpuArmv6Vfp(Context context) {
        super(context, "plugins/armv6_vfp.properties");
    }

}
