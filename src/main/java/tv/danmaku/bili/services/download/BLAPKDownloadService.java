/*
 * Runs APK downloads for promoted games as a bound service. Clients send command messages through
 * a Messenger; this service's handler dispatches them to a DownloadManager, and
 * mDownloadTaskListener turns download events into messages to every registered client plus status
 * notifications. The promo recorded per URL at start is later used to title notifications and to
 * start installation on completion. Its package name is then held in mInstallingApks until the
 * system reports that package added. The service stops itself only when no client is registered
 * and no task is running, and otherwise re-checks every three seconds.
 */
package tv.danmaku.bili.services.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.AssureException;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.gameroom.GameDownloadNotificationHelper;
import tv.danmaku.bili.activities.gameroom.GameRoomActivity;
import tv.danmaku.bili.activities.gameroom.GameRoomUtils;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.broadcast.AppExitBroadcast;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadAbortException;
import tv.danmaku.bili.umeng.UMeng;

public class BLAPKDownloadService extends Service implements Handler.Callback {

    private static final String TAG = "BLDownload";

    /**
     * Internal message code handled in the same switch as the Messages codes, so its value must
     * differ from each of them or the switch would not compile.
     */
    static final int MSG_STOP_SERVICE_IF_IDLE = 10;

    /**
     * Delay in milliseconds between idle checks, so with no clients the service lingers at least
     * three seconds before stopping.
     */
    static final int STOP_MAX_TIME = 3000;

    /**
     * Added to the URL's hashCode to form one notification id per download, so later events for
     * the same URL replace its notification.
     */
    static final int DOWNLOAD_NOTIFICATION_ID = 200;

    /**
     * Reply messengers of registered clients; a client whose send throws RemoteException is
     * dropped during a broadcast.
     */
    private List<Messenger> mClients = Collections.synchronizedList(new ArrayList<Messenger>());

    private Messenger mMessenger;

    private Handler mHandler;

    private DownloadManager mDownloadManager;

    private GameDownloadNotificationHelper mNotificationHelper;

    /**
     * URL to promo, filled by each start command and read by every notification method and by
     * installation.
     */
    private Map<String, BiliPromo> mPromoMaps = new HashMap<String, BiliPromo>();

    /**
     * Package name to promo for APKs handed to the installer, consumed by the package-added
     * receiver.
     */
    private Map<String, BiliPromo> mInstallingApks = new HashMap<String, BiliPromo>();

    /**
     * Minimum gap in milliseconds between forwarded progress updates.
     */
    private static final int UPATE_INTERVAL = 500;

    /**
     * Wall-clock time of the last forwarded update; it starts at 0, so the first update always
     * passes.
     */
    private long mLastUpdateTime;

    /**
     * On app exit, drop any pending idle check and run one now, so the service stops at once if
     * nothing keeps it alive.
     */
    private BroadcastReceiver mReceiverAppExit = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            DebugLog.i(TAG, "Receive AppExitBroadcast");
            mHandler.removeMessages(MSG_STOP_SERVICE_IF_IDLE);
            mHandler.sendEmptyMessage(MSG_STOP_SERVICE_IF_IDLE);
        }
    };

    /**
     * Receives every package added on the device; only packages this service sent to the installer
     * match, and removing them means a repeat event for the same package shows nothing.
     */
    private BroadcastReceiver mReceiverAppInstalled = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // For a package URI the scheme-specific part is the package name, the same key
            // installAPK stored.
            String pkg = intent.getData().getSchemeSpecificPart();
            BiliPromo promo = mInstallingApks.remove(pkg);
            if (promo != null) {
                Intent apkIntent = getDetailsActivityIntentFor(promo);
                // Same id as this URL's download notifications, so the install notice replaces the
                // completed-download notice.
                showNotification(promo.mApkurl.hashCode() + DOWNLOAD_NOTIFICATION_ID,
                        Notification.FLAG_AUTO_CANCEL,
                        R.drawable.ic_notify_msg, promo.mTitle, "安装完毕",
                        apkIntent);

                UMeng.feedEvent_GameInstalled(getApplicationContext(), promo.mApkPkg);
            }
        }

    };


    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Messages.MSG_CMD_REGISTER_CLIENT: { // register client
                // Without a reply messenger the client could never receive events, so the command
                // is ignored.
                if (msg.replyTo == null) {
                    return true;
                }
                mClients.add(msg.replyTo);
                // Sent to all clients, including the new one, as confirmation.
                sendEmptyMsgToClient(Messages.MSG_CLIENT_REGISTER);
                // A client is attached, so any pending stop check is cancelled.
                mHandler.removeMessages(MSG_STOP_SERVICE_IF_IDLE);
                return true;
            }
            case Messages.MSG_CMD_UNREGISTER_CLIENT: { // unregister client
                if (msg.replyTo == null) {
                    return true;
                }
                mClients.remove(msg.replyTo);
                // The last client has left: schedule an idle check instead of stopping at once,
                // which leaves time for running downloads and quick rebinds.
                if (mClients.isEmpty()) {
                    mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE_IF_IDLE, STOP_MAX_TIME);
                }
                return true;
            }
            case Messages.MSG_CMD_REFRESH_STATE: { // refresh state
                // Ignored without replyTo, even though the state report goes through the shared
                // listener to every client.
                if (msg.replyTo == null) {
                    return true;
                }
                BiliPromo promo = (BiliPromo) msg.obj;
                DebugLog.d(TAG, "on msg refresh state:" + promo.mApkurl);
                mDownloadManager.refreshState(promo.mApkurl, mDownloadTaskListener);
                return true;
            }
            case Messages.MSG_CMD_START_DOWNLOAD: { // start download
                // A malformed start command throws on the handler thread instead of being ignored.
                Assure.checkNotNull(msg.obj);
                if (!BiliPromo.class.isInstance(msg.obj)) {
                    throw new AssureException("not instance of bilipromo");
                }
                BiliPromo promo = (BiliPromo) msg.obj;
                // With no network the request ends here: only the requesting client gets the
                // error, and no promo is recorded.
                if (!GameRoomUtils.isNetworkAvailabel(this)) {
                    Toast.makeText(this, getString(R.string.game_network_not_availabel),
                            Toast.LENGTH_SHORT).show();
                    // Same shape as listener errors: the error code in arg1 and the URL in obj.
                    sendMsgToClient(msg.replyTo,
                            Messages.MSG_DOWNLOAD_ERROR,
                            DownloadTask.ERROR_BLOCK_INTERNET,
                            promo.mApkurl);
                    return true;
                }
                // Recorded before starting, so notifications raised by the start callbacks can
                // find the promo.
                mPromoMaps.put(promo.mApkurl, promo);
                startDownload(new DownloadEntry(promo));
                return true;
            }
            case Messages.MSG_CMD_PAUSE_DOWNLOAD: { // pause download by url
                // obj must be the same URL string that was used to start the download.
                String url = (String) msg.obj;
                pauseDownload(url);
                return true;
            }
            case Messages.MSG_CMD_STOP_ALL: { // stop all downloads
                mDownloadManager.stopAll();
                return true;
            }
            case MSG_STOP_SERVICE_IF_IDLE: {
                // Both conditions are required; otherwise this message reschedules itself every
                // STOP_MAX_TIME ms until the service can stop.
                if (mClients.isEmpty() && mDownloadManager.isNoTaskRunning()) {
                    DebugLog.i(TAG, "Stoping self!");
                    stopSelf();
                } else {
                    DebugLog.i(TAG, "Cannot stop self,try later...");
                    mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE_IF_IDLE, STOP_MAX_TIME);
                }
                return true;
            }
            // Posted by onErrorDownload, so the error notification is built on this handler's
            // thread.
            case Messages.MSG_DOWNLOAD_ERROR: { // download error
                showNotificationError(msg);
                return true;
            }
        }
        return false;
    }

    private Intent getDetailsActivityIntentFor(BiliPromo promo) {
        return GameRoomActivity.createIntent(getApplicationContext(), promo);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.i(TAG, "oncreate");
        mHandler = new Handler(this);
        mMessenger = new Messenger(mHandler);
        mDownloadManager = DownloadManager.newInstance();
        mDownloadManager.removeExpiredFiles(getApplicationContext());
        AppExitBroadcast.registerReceiver(this, mReceiverAppExit);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(mReceiverAppInstalled, filter);
    }

    @Override
    public void onDestroy() {
        mDownloadManager.closeExecutor();
        super.onDestroy();
        unregisterReceiver(mReceiverAppExit);
        unregisterReceiver(mReceiverAppInstalled);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void sendMsgToClient(int what, int arg) {
        sendMsgToClient(what, arg, null);
    }

    /**
     * Broadcasts to every registered client, putting arg into both arg1 and arg2; a client whose
     * send fails is removed through the iterator. A new Message is obtained for each client
     * because a sent Message cannot be reused.
     */
    private void sendMsgToClient(int what, int arg, Object obj) {
        if (mClients.isEmpty()) {
            return;
        }
        Iterator<Messenger> iterator = mClients.iterator();
        Messenger messenger;
        while (iterator.hasNext()) {
            messenger = iterator.next();
            try {
                Message replyMsg = Message.obtain(null, what, arg, arg, obj);
                messenger.send(replyMsg);
            } catch (RemoteException e) {
                iterator.remove();
            }
        }
    }

    /**
     * Replies to one client only; a failed send is ignored and the client stays registered.
     */
    private void sendMsgToClient(Messenger client, int what, int arg, Object obj) {
        Assure.checkNotNull(client);
        try {
            Message replyMsg = Message.obtain(null, what, arg, arg, obj);
            client.send(replyMsg);
        } catch (RemoteException e) {
        }
    }

    private void sendEmptyMsgToClient(int what) {
        sendMsgToClient(what, 0);
    }

    /**
     * Throttles progress: with a 500 ms interval, updates at 1000, 1200 and 1600 ms forward only
     * the first and the third (1600 >= 1000 + 500).
     */
    public void updateDownload(DownloadTask task) {
        if (mLastUpdateTime + UPATE_INTERVAL <= System.currentTimeMillis()) {
            mLastUpdateTime = System.currentTimeMillis();
            sendMsgToClient(Messages.MSG_PROGRESS_UPDATE, 0, task);
            showNotificationDownloading(task.getUrl(), task.getDownloadPercent());
        }
    }

    /**
     * Analytics are reported before the installer starts; the package is recorded so the
     * package-added receiver can match it.
     */
    private void installAPK(BiliPromo promo) {
        DebugLog.d(TAG, "Report starting install");
        UMeng.feedEvent_GameInstall(getApplicationContext(), promo.mTitle);
        GameRoomUtils.installAPK(this, promo.mApkurl);
        mInstallingApks.put(promo.mApkPkg, promo);
    }

    public void startDownload(DownloadEntry entry) {
        // Counts a start in analytics only when the manager has no task for the URL, so resuming
        // an existing task is not counted again.
        if (!mDownloadManager.hasTask(entry.mApkUrl)) {
            DebugLog.d(TAG, "Report download_start");
            UMeng.feedEvent_GameDownStart(getApplicationContext(), entry.mTitle);
        }

        // With missing or read-only storage only a toast appears; clients get no error message.
        if (!GameRoomUtils.isSDCardPresent()) {
            Toast.makeText(this, getString(R.string.game_download_not_found_sdcard),
                    Toast.LENGTH_SHORT).show();
        } else if (!GameRoomUtils.isSdCardWrittenable()) {
            Toast.makeText(this, getString(R.string.game_downloa_sdcard_writtenable),
                    Toast.LENGTH_SHORT).show();
        } else {
            try {
                mDownloadManager.startDownloading(this, entry, mDownloadTaskListener);
            } catch (DownloadAbortException e) {
                DebugLog.printStackTrace(e);
                UMeng.feedEvent_GameDownFailed(getApplicationContext(), entry.mTitle);
            }
        }
    }

    /**
     * Pausing means cancelling the manager's download for this URL.
     */
    public void pauseDownload(String url) {
        mDownloadManager.cancelDownloading(url);
    }

    private void showNotificationError(Message msg) {
        // obj is the URL and arg1 the error code posted by onErrorDownload; DownloadManager turns
        // the code into text.
        String url = msg.obj.toString();
        BiliPromo promo = mPromoMaps.get(url);
        Intent intent = GameRoomActivity.createIntent(this, promo);
        showNotification(url.hashCode() + DOWNLOAD_NOTIFICATION_ID,
                Notification.FLAG_AUTO_CANCEL,
                android.R.drawable.stat_notify_error,
                promo.mTitle,
                getString(R.string.game_downloading_error,
                        DownloadManager.getErrorMessage(msg.arg1)),
                intent);
    }

    private void showNotificationDone(String url) {
        BiliPromo promo = mPromoMaps.get(url);
        Intent intent = GameRoomActivity.createIntentForFilter(getApplicationContext(), promo);
        showNotification(url.hashCode() + DOWNLOAD_NOTIFICATION_ID,
                Notification.FLAG_AUTO_CANCEL,
                R.drawable.ic_notify_msg, promo.mTitle,
                getString(R.string.DownloadState_completed), intent);
    }

    private void showNotificationDownloading(String url) {
        showNotificationDownloading(url, 0);
    }

    private void showNotificationDownloading(String url, int percent) {
        BiliPromo promo = mPromoMaps.get(url);
        Intent intent = GameRoomActivity.createIntentForFilter(getApplicationContext(), promo);
        // FLAG_NO_CLEAR keeps the in-progress notice in place, and the shared id lets the done,
        // paused and error notices replace it.
        showNotification(url.hashCode() + DOWNLOAD_NOTIFICATION_ID, Notification.FLAG_NO_CLEAR,
                R.drawable.ic_notify_msg, promo.mTitle,
                getString(R.string.DownloadState_downloading), intent, percent);
    }

    private void showNotificationPaused(String url) {
        BiliPromo promo = mPromoMaps.get(url);
        Intent intent = GameRoomActivity.createIntentForFilter(getApplicationContext(), promo);
        showNotification(url.hashCode() + DOWNLOAD_NOTIFICATION_ID,
                Notification.FLAG_AUTO_CANCEL,
                R.drawable.ic_notify_msg, promo.mTitle,
                getString(R.string.DownloadState_stopped), intent);
    }

    private void showNotification(int id, int flag, int icon, String title, String contentText,
            Intent intent, int percent) {
        // The notification helper is created on first use.
        if (mNotificationHelper == null) {
            mNotificationHelper = GameDownloadNotificationHelper
                    .initHelper(getApplicationContext());
        }
        // Flags are added to the caller's intent object itself before it is wrapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // The parent stack of GameRoomActivity is placed under the target intent, so Back leads
        // through the app. With request code 0 and FLAG_UPDATE_CURRENT, a matching existing
        // PendingIntent has its extras replaced.
        PendingIntent contentIntent = TaskStackBuilder.create(getApplicationContext())
                .addParentStack(GameRoomActivity.class)
                .addNextIntent(intent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Only the AUTO_CANCEL bit of flag is used. The helper gets whether percent is positive, a
        // max of 0 when percent is 0 and 100 otherwise, and the percent itself; for example,
        // percent 40 gives true, 100, 40.
        mNotificationHelper.notify(id,
                (flag & Notification.FLAG_AUTO_CANCEL) == Notification.FLAG_AUTO_CANCEL,
                percent > 0, title,
                contentText, percent == 0 ? percent : 100, percent, false, contentIntent);
    }

    private void showNotification(int id, int flag, int icon, String title, String contentText,
            Intent intent) {
        showNotification(id, flag, icon, title, contentText, intent, 0);
    }

    /**
     * Listener passed to every DownloadManager call; it turns task events into client messages,
     * notifications and analytics.
     */
    private DownloadTaskListener mDownloadTaskListener = new DownloadTaskListener() {

        @Override
        public void onUpdateProgress(DownloadTask task) {
            updateDownload(task);
        }

        @Override
        public void onFinishDownload(DownloadTask task) {
            String url = task.getUrl();
            showNotificationDone(url);
            // Built inline rather than through sendMsgToClient because this message carries only
            // the task in obj, with no args.
            Iterator<Messenger> iterator = mClients.iterator();
            Messenger messenger;
            while (iterator.hasNext()) {
                messenger = iterator.next();
                try {
                    Message replyMsg = Message.obtain(null, Messages.MSG_DOWNLOAD_FINISH, task);
                    messenger.send(replyMsg);
                } catch (RemoteException e) {
                    DebugLog.w(TAG, "finishDownload: remove invalid client");
                    iterator.remove();
                }
            }
            DebugLog.d(TAG, "Report download complete");
            UMeng.feedEvent_GameDownComplete(getApplicationContext(), task.getTitle());
            // The task is removed before installing, so a later start for the same URL counts as
            // new in startDownload.
            mDownloadManager.removeTask(url);

            // Installs using the promo recorded when the download was started.
            BLAPKDownloadService.this.installAPK(mPromoMaps.get(url));
        }

        @Override
        public void onStartDownload(DownloadTask task) {
            DebugLog.i(TAG, "[Download listener] on onstart:" + task.getUrl());
            sendMsgToClient(Messages.MSG_DOWNLOAD_START, 0, task);
            showNotificationDownloading(task.getUrl());

        }

        // Clients get the error code in arg1 and the URL in obj, as for the no-network error. A
        // second copy goes to this service's handler to build the error notice. Removing the task
        // makes a later start count as new.
        @Override
        public void onErrorDownload(DownloadTask task, int error) {
            sendMsgToClient(Messages.MSG_DOWNLOAD_ERROR, error, task.getUrl());
            mHandler.obtainMessage(Messages.MSG_DOWNLOAD_ERROR, error, 0, task.getUrl()).sendToTarget();
            DebugLog.d(TAG, "Report download error:" + error);
            UMeng.feedEvent_GameDownFailed(getApplicationContext(), task.getTitle());
            mDownloadManager.removeTask(task.getUrl());
        }

        @Override
        public void onPausedDownload(DownloadTask task) {
            DebugLog.i(TAG, "[Download listener] on pause:" + task.getUrl());
            sendMsgToClient(Messages.MSG_DOWNLOAD_PAUSED, 0, task);
            showNotificationPaused(task.getUrl());
        }

        @Override
        public void onCancelling(DownloadTask task) {
            DebugLog.i(TAG, "[Download listener] on cancelling");
            // Cancelling is only broadcast; no notification is shown.
            sendMsgToClient(Messages.MSG_DOWNLOAD_CANCELLING, 0, task);
        }
    };

    public static Intent createIntent(Context context, BiliPromo promo) {
        Intent intent = new Intent(context, BLAPKDownloadService.class);
        // The promo is stored under the extra key "promo", so BiliPromo must be Parcelable or
        // Serializable for putExtra to accept it.
        intent.putExtra("promo", promo);
        return intent;
    }
}
