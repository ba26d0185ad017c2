/*
 * Deprecated ARMv5 package: one lazily created PluginApk instance built on the
 * plugins/armv5.properties asset.
 */
package tv.danmaku.bili.pluginapk;

import android.content.Context;

@Deprecated
public class PluginApkCpuArmv5 extends PluginApk {
    
    private static PluginApkCpuArmv5 mInstance;

    public static PluginApkCpuArmv5 create(Context context) {
        // Once cached, the instance is returned and the Context passed in is ignored.
        return mInstance != null ? mInstance : (mInstance = new PluginApkCpuArmv5(context));
    }

    private PluginApkCpuArmv5(Context context) {
        super(context, "plugins/armv5.properties");
    }

}
