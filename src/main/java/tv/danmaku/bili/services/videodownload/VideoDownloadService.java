/*
 * Runs a background download service that clients reach through a Messenger: each request arrives
 * as a Message on ClientMessageHandler, which dispatches on msg.what to an onMsg method that calls
 * VideoDownloadManager. Messages that arrive before the manager reports started are queued. They
 * are replayed in order ahead of the first message handled after it has started. Broadcast
 * receivers registered in onCreate feed the same handler, turning app exit, metered networks,
 * storage mounts and folder changes into idle-stop, stop-all, reload and directory-switch
 * messages. While an entry is active the service runs in the foreground. It pushes entry snapshots
 * to every registered reply Messenger and stops itself only when the manager is idle and no client
 * answers.
 */
package tv.danmaku.bili.services.videodownload;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.preferences.binders.download.DownloadEnableNonWifi;
import tv.danmaku.bili.app.AppConfig;
import tv.danmaku.bili.broadcast.AppExitBroadcast;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadManager;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.ExternalStorageHelper;
import tv.danmaku.org.apache.commons.lang3.ObjectUtils;

public class VideoDownloadService extends Service {

    private static final String TAG = VideoDownloadService.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;

    /**
     * Codes in the 1000s are client requests, MSG_REPLY_* codes go back to a reply Messenger, and
     * the 10000s are pushed to every registered client; MSG_WAKEUP_DELAYED_MSG and MSG_HELLO do
     * nothing in doHandleMessage, so their only effect is to pass through handleMessage, which can
     * flush queued messages.
     */
    public static final int MSG_WAKEUP_DELAYED_MSG = 1;
    public static final int MSG_HELLO = 3;
    public static final int MSG_STOP_IDLE_SERVICE = 5;
    public final static int MSG_REGISTER_CLIENT = 1001;
    public final static int MSG_UNREGISTER_CLIENT = 1003;
    public final static int MSG_LOAD_TASKS = 1005;
    public final static int MSG_SWITCH_DIRECTORY = 1009;
    public final static int MSG_LIST_DOWNLOADING = 1007;
    public final static int MSG_START_DOWNLOADING = 1101;
    public final static int MSG_STOP_DOWNLOADING = 1103;
    public final static int MSG_REMOVE_DOWNLOADING = 1105;
    public final static int MSG_START_ALL = 1107;
    public final static int MSG_STOP_ALL = 1109;
    public final static int MSG_REMOVE_ALL = 1111;
    public final static int MSG_REPLY_LIST_DOWNLOADING = 1008;
    public final static int MSG_REPLY_IDLE = 8;
    public final static int MSG_NOTIFY_ENTRY_CHANGED = 10001;
    public final static int MSG_NOTIFY_ENTRY_ERROR = 10002;

    /**
     * Keys read from and written to Message data bundles; senders must use the same strings.
     */
    public final static String BUNDLE_ENTRY = "entry";
    public final static String BUNDLE_ENTRY_LIST = "entry_list";
    public final static String BUNDLE_AVID = "avid";
    public final static String BUNDLE_PAGE = "page";

    /**
     * Delay before an idle-stop check, restarted by app exit, by the last client unregistering,
     * and by a check that finds the manager busy.
     */
    private static final int MAX_IDLE_TIME_MILLI = AppConfig.DOWNLOAD_SERVICE_MAX_IDLE_TIME_MILLI;
    
    private VideoDownloadManager mDownloadManager;
    
    private Messenger mMessenger;
    private ClientMessageHandler mHandler;
    /**
     * Reply Messengers from MSG_REGISTER_CLIENT; add does not check for duplicates, so registering
     * twice adds two entries, and each unregister removes one equal entry.
     */
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    private BroadcastReceiver mBroadcastReceiver_AppExit = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.i(TAG, "receive AppExitBroadcast");
            // Removing first keeps at most one pending idle-stop, so repeated exit broadcasts only
            // push the countdown back.
            mHandler.removeMessages(MSG_STOP_IDLE_SERVICE);
            mHandler.sendEmptyMessageDelayed(
                    MSG_STOP_IDLE_SERVICE, MAX_IDLE_TIME_MILLI);
        }
    };
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.i(TAG, "receive network state changed");
            boolean enableNonWifi = DownloadEnableNonWifi.getPrefValueInService(context);
            // Only acts when the user has disallowed non-Wi-Fi downloads and the newly active
            // network is metered; any other change leaves tasks running.
            if (!enableNonWifi) {
                if (ConnectivityManagerHelper.isActiveNetworkMetered(VideoDownloadService.this)) {
                    DebugLog.w(TAG, "stop all tasks due to metered network");
                    // Collapses a burst of connectivity broadcasts into a single queued stop-all.
                    mHandler.removeMessages(MSG_STOP_ALL);
                    mHandler.sendEmptyMessage(MSG_STOP_ALL);
                }
            }
        }
    };
    private BroadcastReceiver mBroadcastReceiver_MediaMounted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.i(TAG, "receive MediaMountedBroadcast");
            // Each mount resets the 5000 ms timer, so several mounts in a row cause one reload 5 s
            // after the last; the message carries arg1 0, which onMsgLoadTasks passes on.
            mHandler.removeMessages(MSG_LOAD_TASKS);
            mHandler.sendEmptyMessageDelayed(MSG_LOAD_TASKS, 5000);
            ExternalStorageHelper.getStorageHelper(context).mountedStorage(intent);
        }
    };
    private BroadcastReceiver mBroadcastReceiver_DownloadFolderChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.i(TAG, "receive DownloadFolderChanged");
            // The whole intent rides in obj because onMsgSwitchDirectory reads the previous folder
            // from its data URI.
            Message msg = mHandler.obtainMessage(
                    MSG_SWITCH_DIRECTORY, intent);
            msg.sendToTarget();
        }
    };
    
    @Override
    public final void onCreate() {
        DebugLog.i(TAG, "onCreate");

        // Receivers are registered here and unregistered in onDestroy, so each is active for
        // exactly the service's lifetime.
        AppExitBroadcast.registerReceiver(this, mBroadcastReceiver_AppExit);
        
        IntentFilter networkStateFilter = new IntentFilter();
        networkStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, networkStateFilter);

        IntentFilter mediaMountedFilter = new IntentFilter();
        mediaMountedFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Only broadcasts with a file: data URI match, which guarantees intent.getData() is
        // non-null when onMsgSwitchDirectory reads its path.
        mediaMountedFilter.addDataScheme("file");
        registerReceiver(mBroadcastReceiver_MediaMounted, mediaMountedFilter);

        IntentFilter downloadFolderFilter = new IntentFilter();
        downloadFolderFilter.addAction("tv.danmaku.bili.action.DOWNLOAD_FOLDER_CHANGED");
        downloadFolderFilter.addDataScheme("file");
        registerReceiver(mBroadcastReceiver_DownloadFolderChanged, downloadFolderFilter);

        // The receivers above use mHandler, but their onReceive runs on the main thread, which is
        // busy in onCreate until this assignment.
        mHandler = new ClientMessageHandler();
        mMessenger = new Messenger(mHandler);
        
        mDownloadManager = new VideoDownloadManager(this);
        // Until the manager reports isStarted, ClientMessageHandler queues incoming messages
        // instead of handling them.
        mDownloadManager.start();
    }
    
    /** deprecated entry point, forwarded to handleCommand */
    @Override
    public final void onStart(Intent intent, int startId) {
        DebugLog.i(TAG, "onStart");
        
        handleCommand(intent);
    }
    
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // the intent passed here may be null.
        handleCommand(intent);
        return START_STICKY;
    }
    
    private final void handleCommand(Intent intent) {
        
    }
    
    @Override
    public final void onDestroy() {
        DebugLog.i(TAG, "onDestroy");
        
        // Passing true also removes the notification posted by notifyEntryChanged.
        stopForeground(true);
        
        unregisterReceiver(mBroadcastReceiver_AppExit);
        unregisterReceiver(mNetworkStateReceiver);
        unregisterReceiver(mBroadcastReceiver_MediaMounted);
        unregisterReceiver(mBroadcastReceiver_DownloadFolderChanged);
        
        mDownloadManager.close();
    }
    
    @Override
    public final IBinder onBind(Intent intent) {
        // Clients bind, then send MSG_REGISTER_CLIENT with replyTo set to receive replies and
        // pushes.
        return mMessenger.getBinder();
    }
    
    protected boolean isInProcess() {
        return false;
    }
    
    @SuppressLint("HandlerLeak")
    private class ClientMessageHandler extends Handler {
        /**
         * Cap on the wait queue: addLast runs before the size check, so the list holds at most 99
         * messages, and the oldest is dropped once the 100th arrives.
         */
        private static final int MAX_DELAYED_MESSAGE = 100;
        
        private LinkedList<Message> mDelayedMessages = new LinkedList<Message>();

        @Override
        public final void handleMessage(Message msg) {
            // Queued messages are handled first, oldest first, so requests keep their arrival
            // order relative to the current one.
            if (VideoDownloadService.this.mDownloadManager.isStarted()) {
                if (!mDelayedMessages.isEmpty()) {
                    Iterator<Message> iterator = mDelayedMessages.iterator();
                    while (iterator.hasNext()) {
                        Message delayedMsg = iterator.next();
                        // Removing before handling leaves the list correct even if a handler
                        // re-enters handleMessage on this thread.
                        iterator.remove();
                        doHandleMessage(delayedMsg);
                    }
                }

                doHandleMessage(msg);
            } else {
                // manager not ready yet: cache the message and retry later
                Message cachedMessage = obtainMessage();
                // The Looper recycles msg after handleMessage returns, so a copy of what, args,
                // obj, replyTo and data is kept instead.
                cachedMessage.copyFrom(msg);
                
                mDelayedMessages.addLast(cachedMessage);
                if (mDelayedMessages.size() >= MAX_DELAYED_MESSAGE) {
                    mDelayedMessages.removeFirst();
                }
                
                // The wakeup message itself goes through handleMessage: if the manager is still
                // not started it is queued and schedules another wakeup, so retries repeat every 3
                // s until a flush happens.
                sendEmptyMessageDelayed(MSG_WAKEUP_DELAYED_MSG, 3000);
            }
        }
        
        public final void doHandleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // An active client cancels any pending idle-stop.
                    VideoDownloadService.this.mHandler.removeMessages(MSG_STOP_IDLE_SERVICE);
                    if (msg.replyTo != null) {
                        VideoDownloadService.this.mClients.add(msg.replyTo);
                    }
                    break;
                    
                case MSG_UNREGISTER_CLIENT:
                    if (msg.replyTo != null) {
                        VideoDownloadService.this.mClients.remove(msg.replyTo);
                        // The idle countdown starts only when the last client leaves and no
                        // download is running; otherwise a later check or unregister must start
                        // it.
                        if (VideoDownloadService.this.mClients.isEmpty() 
                                && VideoDownloadService.this.mDownloadManager.isIdle()) {
                            VideoDownloadService.this.mHandler.removeMessages(MSG_STOP_IDLE_SERVICE);
                            VideoDownloadService.this.mHandler.sendEmptyMessageDelayed(
                                    MSG_STOP_IDLE_SERVICE, MAX_IDLE_TIME_MILLI);
                        }
                    }
                    break;
                
                case MSG_WAKEUP_DELAYED_MSG:
                    break;
                    
                case MSG_HELLO:
                    break;

                case MSG_STOP_IDLE_SERVICE:
                    VideoDownloadService.this.onMsgStopIdleService(msg);
                    break;
                    
                case MSG_LOAD_TASKS:
                    VideoDownloadService.this.onMsgLoadTasks(msg);
                    break;
                    
                case MSG_SWITCH_DIRECTORY:
                    VideoDownloadService.this.onMsgSwitchDirectory(msg);
                    break;

                case MSG_LIST_DOWNLOADING:
                    VideoDownloadService.this.onMsgListDownloading(msg);
                    break;
                    
                case MSG_START_DOWNLOADING:
                    VideoDownloadService.this.onMsgStartDownloading(msg);
                    break;
                    
                case MSG_STOP_DOWNLOADING:
                    VideoDownloadService.this.onMsgStopDownloading(msg);
                    break;
                    
                case MSG_REMOVE_DOWNLOADING:
                    VideoDownloadService.this.onMsgRemoveDownloading(msg);
                    break;

                case MSG_START_ALL:
                    VideoDownloadService.this.onMsgStartAll(msg);
                    break;

                case MSG_STOP_ALL:
                    VideoDownloadService.this.onMsgStopAll(msg);
                    break;

                case MSG_REMOVE_ALL:
                    VideoDownloadService.this.onMsgRemoveAll(msg);
                    break;
    
                default:
                    // Unknown codes fall through to the base Handler, which ignores them.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private final void onMsgStartAll(Message msg) {
        mDownloadManager.startAll();
    }

    private final void onMsgStopAll(Message msg) {
        mDownloadManager.stopAll();
    }

    private final void onMsgRemoveAll(Message msg) {
        mDownloadManager.removeAll();
    }

    /**
     * Sends MSG_REPLY_IDLE to each client, dropping those whose send throws; if any client remains
     * the service stays, otherwise it stops itself. When downloads are running it reschedules
     * itself for another MAX_IDLE_TIME_MILLI instead.
     */
    protected final void onMsgStopIdleService(Message msg) {
        if (mDownloadManager.isIdle()) {
            for (Iterator<Messenger> iterator = mClients.iterator(); iterator.hasNext();) {
                Messenger client = iterator.next();
                try {
                    final Message replyMsg = Message.obtain(null, MSG_REPLY_IDLE);
                    client.send(replyMsg);
                } catch (RemoteException e) {
                    DebugLog.w(TAG, "notifyEntryChanged: remove invalid client");
                    iterator.remove();
                }
            }
            if (!mClients.isEmpty()) {
                DebugLog.i(TAG, "onMsgStopIdleService: binding client exist, just stay");
                return;
            }
            
            DebugLog.i(TAG, "onMsgStopIdleService: time to stop self");
            this.stopSelf();
        } else {
            mHandler.removeMessages(MSG_STOP_IDLE_SERVICE);
            mHandler.sendEmptyMessageDelayed(MSG_STOP_IDLE_SERVICE, MAX_IDLE_TIME_MILLI);
            DebugLog.i(TAG, "onMsgStopIdleService: running task exist, try stop later");
        }
    }

    protected final void onMsgLoadTasks(Message msg) {
        // arg1 is forwarded unchanged; messages from the mount receiver carry 0.
        mDownloadManager.forceLoadTasks(msg.arg1);
    }

    protected final void onMsgSwitchDirectory(Message msg) {
        Intent intent = (Intent) msg.obj;
        // The data path is the folder being left; its tasks are dropped before tasks are reloaded
        // from the current folder.
        String oldFolder = intent.getData().getPath();

        mDownloadManager.removeTasksByDownloadDirChanged(oldFolder);
        mDownloadManager.forceLoadTasks();
    }

    protected final void onMsgListDownloading(Message msg) {
        // The list is sent only to the requester, so a request without replyTo is dropped.
        if (msg.replyTo == null) {
            DebugLog.w(TAG, "onMsgListDownloading: null replyTo");
            return;
        }

        // arg1 carries the avid whose downloading entries are listed.
        ArrayList<VideoDownloadEntry> entryList = mDownloadManager.listDownloadingByAvid(msg.arg1);
        if (entryList == null) {
            DebugLog.w(TAG, "onMsgListDownloading: null entryList");
            return;
        }

        Message notifyMsg = Message.obtain(null, MSG_REPLY_LIST_DOWNLOADING);
        // getData creates an empty bundle when the message has none, so this never returns null.
        Bundle bundle = notifyMsg.getData();
        bundle.putParcelableArrayList(BUNDLE_ENTRY_LIST, entryList);
        notifyMsg.setData(bundle);

        try {
            msg.replyTo.send(notifyMsg);
        } catch (RemoteException e) {
            DebugLog.printStackTrace(e);
        }
    }

    protected final void onMsgStartDownloading(Message msg) {
        // Records an analytics event for every request, including ones rejected below.
        UMeng.feedEvent(this, "vd_start_from_svr");

        boolean hasBundle = false;
        Bundle bundle = msg.peekData();
        if (bundle != null) {
            hasBundle = true;
            
            // The bundle may come from another process, so the class loader must be set before
            // getParcelable can rebuild a VideoDownloadEntry.
            bundle.setClassLoader(VideoDownloadEntry.class.getClassLoader());
        }
        
        if (!hasBundle) {
            DebugLog.w(TAG, "onMsgStartDownloading: null bundle");
            return;
        }
        
        VideoDownloadEntry entry = (VideoDownloadEntry) bundle.getParcelable(BUNDLE_ENTRY);
        
        // Starts only entries with a non-negative avid and valid page data; anything else is
        // logged and ignored.
        if (entry != null 
                && entry.mAvid >= 0 && entry.mPageData != null && entry.mPageData.isValid()) {
            this.mDownloadManager.startDownloading(entry, true);
        } else {
            DebugLog.wfmt(TAG, "onMsgStartDownloading: invalid entry");
        }
    }
    
    protected final void onMsgStopDownloading(Message msg) {
        boolean hasBundle = false;
        Bundle bundle = msg.peekData();
        if (bundle != null) {
            hasBundle = true;
        }
        
        if (!hasBundle) {
            DebugLog.w(TAG, "onMsgStopDownloading: null bundle");
            return;
        }

        // Missing keys default to -1 and are rejected, e.g. a bundle with BUNDLE_AVID but no
        // BUNDLE_PAGE gives page -1 and nothing is stopped.
        int avid = bundle.getInt(BUNDLE_AVID, -1);
        int page = bundle.getInt(BUNDLE_PAGE, -1);
        if (avid < 0 || page < 0) {
            DebugLog.wfmt(TAG, "onMsgStopDownloading: invalid param av%d", avid);
            return;
        }
        
        this.mDownloadManager.stopDownloading(avid, page);
    }

    protected final void onMsgRemoveDownloading(Message msg) {
        boolean hasBundle = false;
        Bundle bundle = msg.peekData();
        if (bundle != null) {
            hasBundle = true;
        }
        
        if (!hasBundle) {
            DebugLog.w(TAG, "onMsgRemoveDownloading: null bundle");
            return;
        }

        int avid = bundle.getInt(BUNDLE_AVID, -1);
        int page = bundle.getInt(BUNDLE_PAGE, -1);
        // Invalid avid or page is ignored here without a log entry.
        if (avid < 0 || page < 0) {
            return;
        }
        
        this.mDownloadManager.removeDownloading(avid, page);
    }

    /**
     * Tracks whether startForeground is in effect, so the notification is built once per active
     * period rather than on every update.
     */
    private boolean mIsForeground;
    public final void notifyEntryChanged(VideoDownloadEntry entry) {
        if (entry.isStopped() || entry.isRemovingOrRemoved()) {
            // A stopped or removed entry leaves the foreground state only when no other task is
            // running; otherwise the notification stays.
            if (mIsForeground && mDownloadManager.isIdle()) {
                stopForeground(true);
                mIsForeground = false;
            }
        } else {
            if (!mIsForeground) {
                Intent intent = new Intent();
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(), 0, intent, 0);

                // The title comes from whichever entry first made the service active and is not
                // refreshed for later entries.
                Notification notification = new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(entry.mPageData.mPageTitle)
                        .setContentText(getString(R.string.DownloadState_downloading))
                        .setSmallIcon(R.drawable.ic_action_bar).setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent).build();
                // The same id is used for each startForeground call here, so a later call would
                // replace this notification rather than add one.
                startForeground(69632, notification);
                mIsForeground = true;
            }
        }

        // One clone is shared by every outgoing message, giving clients a snapshot separate from
        // the entry the manager keeps changing.
        VideoDownloadEntry newEntry = ObjectUtils.clone(entry);
        for (Iterator<Messenger> iterator = mClients.iterator(); iterator.hasNext();) {
            Messenger client = iterator.next();
            try {
                final Message msg = Message.obtain(null, MSG_NOTIFY_ENTRY_CHANGED);
                msg.getData().putParcelable(BUNDLE_ENTRY, newEntry);
                client.send(msg);
            } catch (RemoteException e) {
                DebugLog.w(TAG, "notifyEntryChanged: remove invalid client");
                // Removing through the iterator prunes dead clients during the loop without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
    }
}
