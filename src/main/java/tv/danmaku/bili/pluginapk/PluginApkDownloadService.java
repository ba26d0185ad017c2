/*
 * Started service that runs at most one DownloadThread per service instance. startInstall builds
 * an intent with createIntent, which stores the install URL under BUNDLE_INSTALL_URL, and starts
 * the service. onStartCommand starts a fresh thread with a toast only when none is alive, and
 * onDestroy interrupts and drops it. The thread reaches the service through a WeakReference so
 * that a destroyed service can be collected while the thread runs.
 */
package tv.danmaku.bili.pluginapk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.ref.WeakReference;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.DebugLog;

public class PluginApkDownloadService extends Service {

    public static final String TAG = PluginApkDownloadService.class.getName();
    public static final String BUNDLE_INSTALL_URL = "install_url";

    private DownloadThread mDownloadThread;

    public static void startInstall(Context context, String installUrl) { //start自己作为插件安装服务
        DebugLog.v(TAG, "startInstall " + installUrl);
        Intent intentDownload = createIntent(context, installUrl);
        // If the service is already running, this only delivers another onStartCommand.
        context.startService(intentDownload);
    }
    
    public static Intent createIntent (Context context, String installUrl) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_INSTALL_URL, installUrl);

        Intent intent = new Intent(context, PluginApkDownloadService.class);
        intent.putExtras(bundle);
        return intent;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        DebugLog.v(TAG, "onStartCommand ");
        // A repeated start while the thread is alive skips both the toast and the new thread, so
        // repeated taps never run threads in parallel.
        if(mDownloadThread == null || !mDownloadThread.isAlive()) {
            ToastHelper.showToastShort(this, "开始下载解码包");
            mDownloadThread = new DownloadThread(this);
            mDownloadThread.start();

            Context context = getApplicationContext();
            Intent restartServiceIntent = new Intent(context, PluginApkDownloadService.class);
            restartServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again, possibly with a null intent.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mDownloadThread != null) {
            // Interrupting only signals the thread; it ends when its run method returns.
            mDownloadThread.stopDownload();
            mDownloadThread = null;
        }
    }

    public static class DownloadThread extends Thread {
        /**
         * Held weakly so the thread does not keep a destroyed service alive; getService returns
         * null once the service is collected.
         */
        private WeakReference<PluginApkDownloadService> mWeakService;

        public DownloadThread(PluginApkDownloadService service) {
            super();
            mWeakService = new WeakReference<PluginApkDownloadService>(service);
        }

        public void stopDownload() {
            interrupt();
        }

        private PluginApkDownloadService getService() {
            return mWeakService == null ? null : mWeakService.get();
        }
        
        @Override
        public void run() {
            super.run();
        }
    }
}
