/*
 * Runs start-up chores when its intent is handled. It refreshes the UMeng online configuration and
 * installs its listener, reports the native CPU id to UMeng when no name is known for it, and then
 * dumps the current online-config variables. A TimeCounter started at entry times the steps for
 * the logs.
 */
package tv.danmaku.bili.services.main.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.TimeCounter;
import tv.danmaku.bili.api.LibBili;
import tv.danmaku.bili.services.main.AbstractIntentHandler;
import tv.danmaku.bili.services.main.MainService;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.umeng.UMengListener;
import tv.danmaku.bili.umeng.UMengVar;
import tv.danmaku.bili.widget.CpuIdHelper;

/**
 * 程序启动, 往往需要做一些杂七杂八的事情.
 * umeng 配置开关
 * umeng 字段定义
 * e.t.c
 */
@Deprecated
public class IntentAppStartHandler extends AbstractIntentHandler {
    /**
     * The fully qualified class name serves as the action, so it differs from the action of any
     * handler built the same way in another class.
     */
    private static final String ACTION = IntentAppStartHandler.class.getName();
    private static final String TAG = "IntentAppStartHandler";

    public IntentAppStartHandler() {
        super(ACTION);
    }

    /**
     * serviceCls lets callers target any service class; only the action is set and no extras are
     * added.
     */
    public static Intent createIntent(Context context, Class<?> serviceCls) {
        Intent intent = new Intent(context, serviceCls);
        intent.setAction(ACTION);
        return intent;
    }

    public static void runOnMainService(Activity activity) {
        activity.startService(createIntent(activity, MainService.class));
    }

    @Override
    public void onHandleIntent(Context context, Intent intent) {
        TimeCounter tc = new TimeCounter();
        tc.start();

        // 更新umeng在线配置
        DebugLog.vfmt(TAG, "umeng channel:%s", UMeng.getPackageChannel(context));

        MobclickAgent.updateOnlineConfig(context);
        MobclickAgent.setOnlineConfigureListener(UMengListener.sUmengOnlineConfigureListener);

        // count() measures from tc.start(), so this log and the next two show running totals since
        // entry, not the cost of each step.
        DebugLog.wfmt(TAG, "updateOnlineConfig %d ms since start", tc.count());

        // 上报cpu id
        feedCpuInfo(context);
        DebugLog.wfmt(TAG, "feedCpuInfo %d ms since start", tc.count());

        DebugLog.efmt(TAG, "onHandleIntent %d ms since start", tc.count());

        // 当前 onlineConfig 环境
        UMengVar.dumpVars(context);
    }

    // 上报CPU id
    private void feedCpuInfo(Context context) {
        // Any exception from the id lookup, the name lookup or the report is caught and ignored,
        // so the dumpVars step after this call still runs.
        try {
            int cpuid = LibBili.getCpuId();
            String cpuName = CpuIdHelper.getCpuName(cpuid, null);
            // A null or empty name marks the id as unknown; only unknown ids are fed to UMeng,
            // together with the device model.
            if (TextUtils.isEmpty(cpuName)) {
                DebugLog.efmt(TAG, "unknown cpuid: 0x%x", cpuid);
                UMeng.feedEvent_CpuId(context, cpuid, Build.MODEL);
            } else {
                DebugLog.ifmt(TAG, "known cpuid[%s]: 0x%x", cpuName, cpuid);
            }
        } catch (Exception ignore) {

        }
    }
}
