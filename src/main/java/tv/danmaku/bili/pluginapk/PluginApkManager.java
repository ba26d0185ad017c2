/*
 * Picks the native-library package for the running device and routes library loads and plugin
 * update checks through it. getSuitablePackage tests the build ABI and the CPU in a fixed order
 * and returns the cached singleton of one package class. The loadLibrary helpers resolve that
 * package on every call and delegate to it. checkPluginApkUpdate records the check time and
 * compares version codes. When an install is needed, it shows a dialog that opens the package URL;
 * when a manual check finds nothing to do, it shows a toast instead.
 */
package tv.danmaku.bili.pluginapk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.CpuInfo;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.device.CpuId;

public class PluginApkManager {
    
    public static final String TAG = PluginApkManager.class.getName();

    /**
     * Asset paths of the per-CPU properties files; the ARM, ARMv5, ARMv6 and ARMv6 VFP paths match
     * those the package constructors pass to PluginApk.
     */
    public static final String ASSET_ARM = "plugins/arm.properties";
    public static final String ASSET_ARMV5 = "plugins/armv5.properties";
    public static final String ASSET_ARMV6 = "plugins/armv6.properties";
    public static final String ASSET_ARMV6_VFP = "plugins/armv6_vfp.properties";
    public static final String ASSET_TEGRA2 = "plugins/tegra2.properties";
    public static final String ASSET_X86 = "plugins/x86.properties";

    /**
     * Order matters. An x86 build is chosen first, then an x86 CPU running a non-x86 build, then
     * ARMv7-A support, and every other device gets the generic ARM package. Example: an ARMv6
     * device with VFP fails the first three tests and gets PluginApkCpuArm on either branch of the
     * VFP check.
     */
    public static final PluginApk getSuitablePackage(Context context) {
        PluginApk ret;
        try {
            // Any exception from here through the checks, including a parse failure, jumps to the
            // catch below.
            CpuInfo info = CpuInfo.parseCpuInfo();
            if(BuildHelper.supportX86()) {
                ret = PluginApkCpuX86.create(context);
            } else if(CpuId.getMyCpuArch() == CpuId.ARCH.X86) {
                // 非X86构建运行在X86设备上
                UMeng.feedEvent_ABISimulatedByX86(context, BuildHelper.get_CPU_ABI());
                ret = PluginApkCpuX86Arm.create(context);
            } else if(BuildHelper.supportARMv7a()) {
                ret = PluginApkCpuArmv7a.create(context);
            } else if(info.hasArmv6()) {
                if (info.supportVfp()) {
                    ret = PluginApkCpuArm.create(context);
                } else {
                    ret = PluginApkCpuArm.create(context);
                }
            } else {
                ret = PluginApkCpuArm.create(context);
            }
        } catch (Exception e) {
            // When detection throws, falls back to the ARMv7-A package, which loads libraries with
            // System.loadLibrary and needs no plugin.
            ret = PluginApkCpuArmv7a.create(context);
        }
        return ret;
    }

    public static void loadLibrary(Context context, String libName) {
        // Resolved on every call, but create returns the cached instance after the first time.
        PluginApk pkg = getSuitablePackage(context);
        DebugLog.i(TAG, "loadLibrary " + libName);
        pkg.loadLibrary(libName);
    }
    
    public static void loadLibrary_vlcjni(Context context) {
        PluginApk pkg = getSuitablePackage(context);
        DebugLog.i(TAG, "loadLibrary vlcjni");
        // The bare name, with no lib prefix or .so suffix, is the form System.loadLibrary takes in
        // the packages that delegate to it.
        pkg.loadLibrary("vlcjni");
    }

    public static void loadLibrary_ffmpeg(Context context) {
        PluginApk pkg = getSuitablePackage(context);
        DebugLog.i(TAG, "loadLibrary ffmpeg");
        pkg.loadLibrary("ijkffmpeg");
    }

    public static void loadLibrary_stlport_shared(Context context) {
        PluginApk pkg = getSuitablePackage(context);
        DebugLog.i(TAG, "loadLibrary stlport_shared");
        pkg.loadLibrary("stlport_shared");
    }
    
    public static final void checkPluginApkUpdate(final Context context, boolean manualCheck) {
        boolean bNeedDownload = false;
        // Stamped before anything can fail, so the check time is recorded even when detection or
        // the dialog throws.
        PluginApkPreferences.Helper.setPluginApkCheckTime(context);

        PluginApk finalPluginApk = null;
        try {
            finalPluginApk = PluginApkManager.getSuitablePackage(context);
            // A prompt requires isLowerThanLatestVersionCode to be true. After that, a manual
            // check always prompts, while an automatic check also needs isLowerThanMinVersionCode.
            if(finalPluginApk.isLowerThanLatestVersionCode()) {
                if(manualCheck || finalPluginApk.isLowerThanMinVersionCode()) {
                    UMeng.feedEvent_VlcPlug(context, finalPluginApk.getName());
                    final String url1 = finalPluginApk.getUrl1();
                    Assure.checkNotEmptyString(url1);
                    // Marks that the prompt path was taken, which suppresses the no-need toast
                    // below.
                    bNeedDownload = true;
                    // context must be an Activity: the dialog needs a window, and the view intents
                    // below are started without FLAG_ACTIVITY_NEW_TASK.
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
                    dlgBuilder.setTitle(R.string.PluginApk_check);
                    dlgBuilder.setMessage(String.format(
                            context.getString(R.string.PluginApk_fmt1_need_install),
                            finalPluginApk.getName()));
                    // Both branches open url1 through ACTION_VIEW and differ only in the button
                    // label resource.
                    if (TextUtils.isEmpty(url1)) {
                        dlgBuilder.setPositiveButton(R.string.PluginApk_go_to_web,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url1));
                                        context.startActivity(intent);
                                    }
                                });
                    } else {
                        dlgBuilder.setPositiveButton(R.string.PluginApk_go_to_web1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url1));
                                        context.startActivity(intent);
                                    }
                                });
                    }
                    dlgBuilder.setNegativeButton(R.string.PluginApk_later,
                            null);
                    dlgBuilder.show();
                }
            }
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
            // Returning here also skips the manual-check toast, so a failure leaves only the
            // logged stack trace.
            return;
        }
        if(manualCheck && !bNeedDownload) { // not need download
            // finalPluginApk is non-null here, because any exception already returned through the
            // catch. hasPlugin picks the message: the ARMv7-A, x86 and PluginApkCpuX86Arm packages
            // return false and get PluginApk_no_need_to_install.
            if(finalPluginApk.hasPlugin()) {
                ToastHelper.showToastShort(context, R.string.PluginApk_no_need_to_upgrade);
            } else {
                ToastHelper.showToastShort(context, R.string.PluginApk_no_need_to_install);
            }
        }
    }
}
