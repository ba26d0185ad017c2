/*
 * Client side of a Messenger link to VideoDownloadService. bindService connects;
 * onServiceConnected then wraps the binder in a Messenger and registers this client, and each call
 * method sends one request whose replyTo is this object's own Messenger. Replies arrive on the
 * handler behind mReplyTo, and handleMessage routes them to two abstract callbacks that subclasses
 * implement. Requests made before the connection exists, or after unbinding, are dropped without
 * notice because each sender returns when no service Messenger is held.
 */
package tv.danmaku.bili.services.videodownload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.org.apache.commons.lang3.ObjectUtils;

public abstract class VideoDownloadClientHandler implements ServiceConnection, Handler.Callback {
    private static final String TAG = VideoDownloadClientHandler.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;
    /**
     * True only after bindService succeeded; it guards unbindService so the unbind runs once per
     * successful bind.
     */
    private boolean mIsBound;
    private Messenger mServiceMessenger = null;
    /**
     * new Handler(this) attaches to the Looper of the thread that constructs this object, so
     * construction needs a thread with a Looper, and replies are handled on that thread.
     */
    private Messenger mReplyTo = new Messenger(new Handler(this));

    private static Class<?> getServiceClass() {
        return VideoDownloadService.class;
    }

    /**
     * Starting the service, not just binding to it, keeps it running after every client has
     * unbound.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, getServiceClass());
        context.startService(intent);
    }

    public final void bindService(Context context) {
        Intent intent = new Intent(context, getServiceClass());
        // BIND_AUTO_CREATE creates the service if needed; a false return leaves mIsBound false, so
        // unbindService does nothing.
        mIsBound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!mIsBound) {
            DebugLog.d(TAG, "bindService failed");
        }
    }

    public final void unbindService(Context context) {
        if (mIsBound) {
            // Unregistering must come before the Messenger is cleared below, otherwise
            // callUnregisterClient would find null and send nothing.
            callUnregisterClient();
            context.unbindService(this);
            setServiceMessenger(null);
            mIsBound = false;
        }
    }

    private final void setServiceMessenger(Messenger messenger) {
        mServiceMessenger = messenger;
    }

    private final Messenger getServiceMessenger() {
        return mServiceMessenger;
    }

    /******************************
     * ServiceConnection
     ******************************/
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Registration is sent as soon as the connection is made, so replies start without a
        // separate call from the subclass.
        setServiceMessenger(new Messenger(service));
        callRegisterClient();
    }

    public void onServiceDisconnected(ComponentName className) {
        // Only the Messenger is cleared and mIsBound stays true, so unbindService still releases
        // the binding after the service process dies.
        setServiceMessenger(null);
    }

    /******************************
     * class method
     ******************************/
    protected final void callRegisterClient() {
        Messenger messenger = getServiceMessenger();
        if (messenger == null) {
            return;
        }
        
        try {
            Message msg = Message.obtain(null, VideoDownloadService.MSG_REGISTER_CLIENT);
            // replyTo carries this client's Messenger so the service can address messages back to
            // it.
            msg.replyTo = mReplyTo;
            messenger.send(msg);
        } catch (RemoteException e) {
            DebugLog.printStackTrace(e);
        }
    }

    protected final void callUnregisterClient() {
        Messenger messenger = getServiceMessenger();
        if (messenger == null) {
            return;
        }
        
        try {
            Message msg = Message.obtain(null, VideoDownloadService.MSG_UNREGISTER_CLIENT);
            msg.replyTo = mReplyTo;
            messenger.send(msg);
        } catch (RemoteException e) {
            DebugLog.printStackTrace(e);
        }
    }

    public final void callHello() {
        Messenger messenger = getServiceMessenger();
        if (messenger == null) {
            return;
        }
        
        try {
            Message msg = Message.obtain(null, VideoDownloadService.MSG_HELLO);
            msg.replyTo = mReplyTo;

            messenger.send(msg);
        } catch (RemoteException e) {
            DebugLog.printStackTrace(e);
        }
    }

    public final void callLoadTasks() {
        // Sends the same message as callLoadTasks(0), because obtain without arguments leaves arg1
        // at 0.
        callEmptyMessage(VideoDownloadService.MSG_LOAD_TASKS);
    }
    
    public final void callLoadTasks(int avid) {
        Messenger messenger = getServiceMessenger();
        if (messenger == null) {
            return;
        }

        try {
            // The avid travels in arg1; arg2 is unused and set to 0.
            Message msg = Message.obtain(null, VideoDownloadService.MSG_LOAD_TASKS, avid, 0);
            msg.replyTo = mReplyTo;
            messenger.send(msg);
        } catch (RemoteException e) {
            DebugLog.printStackTrace(e);
        }
    }
    
    public final void callListDownloading() {
        callListDownloadingByAvid(0);
    }

    public final void callListDownloadingByAvid(int avid) {
        Messenger messenger = getServiceMessenger();
        if (messenger == null) {
            return;
        }

        try {
            Message msg = Message.obtain(null, VideoDownloadService.MSG_LIST_DOWNLOADING, avid, 0);
            msg.replyTo = mReplyTo;
            messenger.send(msg);
        } catch (RemoteException e) {
            DebugLog.printStackTrace(e);
        }
    }

    public final void callStartDownloading(Context context, VideoDownloadEntry entry) {
        // The UMeng event is fed before the connection check, so it is counted even when no
        // message is sent.
        UMeng.feedEvent(context, "vd_start_from_cli");
        
        Messenger messenger = getServiceMessenger();
        if (messenger == null) {
            return;
        }
        
        try {
            Message msg = Message.obtain(null, VideoDownloadService.MSG_START_DOWNLOADING);
            msg.replyTo = mReplyTo;

            VideoDownloadEntry cloneEntry = ObjectUtils.clone(entry);
            // getData creates a Bundle when the message has none, so bundle is never null here.
            Bundle bundle = msg.getData();
            bundle.putParcelable("entry", cloneEntry);

            messenger.send(msg);
        } catch (RemoteException e) {
            DebugLog.printStackTrace(e);
        }
    }

    public final void callStopDownloading(int avid, int page) {
        Messenger messenger = getServiceMessenger();
        if (messenger == null) {
            return;
        }
        
        try {
            Message msg = Message.obtain(null, VideoDownloadService.MSG_STOP_DOWNLOADING);
            msg.replyTo = mReplyTo;

            Bundle data = msg.getData();
            // Stop and remove identify a task by avid and page in the Bundle, not in arg1 and
            // arg2.
            data.putInt("avid", avid);
            data.putInt("page", page);

            messenger.send(msg);
        } catch (RemoteException e) {
            DebugLog.printStackTrace(e);
        }
    }
    
    public final void callRemoveDownloading(int avid, int page) {
        Messenger messenger = getServiceMessenger();
        if (messenger == null) {
            return;
        }
        
        try {
            Message msg = Message.obtain(null, VideoDownloadService.MSG_REMOVE_DOWNLOADING);
            msg.replyTo = mReplyTo;

            Bundle data = msg.getData();
            data.putInt("avid", avid);
            data.putInt("page", page);

            messenger.send(msg);
        } catch (RemoteException e) {
            DebugLog.printStackTrace(e);
        }
    }

    public final void callStartAll() {
        callEmptyMessage(VideoDownloadService.MSG_START_ALL);
    }

    public final void callStopAll() {
        callEmptyMessage(VideoDownloadService.MSG_STOP_ALL);
    }
    
    public final void callRemoveAll() {
        callEmptyMessage(VideoDownloadService.MSG_REMOVE_ALL);
    }

    /**
     * Shared sender for requests without arguments, where what alone selects the request.
     */
    private final void callEmptyMessage(int what) {
        Messenger messenger = getServiceMessenger();
        if (messenger == null) {
            return;
        }

        try {
            Message msg = Message.obtain(null, what);
            msg.replyTo = mReplyTo;
            messenger.send(msg);
        } catch (RemoteException e) {
            DebugLog.printStackTrace(e);
        }
    }

    /******************************
     * Handler.Callback
     ******************************/
    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for other codes lets the Handler fall back to its own handleMessage,
        // while true marks the two known replies as consumed.
        switch (msg.what) {
        case VideoDownloadService.MSG_REPLY_LIST_DOWNLOADING:
            onMsgReplyListDownloading(msg);
            break;
        case VideoDownloadService.MSG_NOTIFY_ENTRY_CHANGED:
            onMsgNotifyEntryChanged(msg);
            break;
        default:
            return false;
        }

        return true;
    }

    private void onMsgNotifyEntryChanged(Message msg) {
        // peekData returns null when no Bundle was attached, whereas getData would create an empty
        // one.
        Bundle bundle = msg.peekData();
        if (bundle == null) {
            DebugLog.w(TAG, "onMsgNotifyEntryChanged: null bundle");
            return;
        }

        // Setting the entry class's loader lets getParcelable find VideoDownloadEntry when the
        // Bundle is unparceled.
        bundle.setClassLoader(VideoDownloadEntry.class.getClassLoader());

        VideoDownloadEntry entry = (VideoDownloadEntry)bundle.getParcelable("entry");
        if (entry == null) {
            DebugLog.w(TAG, "onMsgNotifyEntryChanged: null entry");
            return;
        }

        onMsgNotifyEntryChanged(entry);
    }

    private void onMsgReplyListDownloading(Message msg) {
        Bundle bundle = msg.peekData();
        if (bundle == null) {
            DebugLog.w(TAG, "onMsgReplyListDownloading: null bundle");
            return;
        }

        bundle.setClassLoader(VideoDownloadEntry.class.getClassLoader());

        // This reply uses the key "entry_list", not the "entry" key used for single-entry
        // notifications.
        ArrayList<VideoDownloadEntry> entryList = bundle.getParcelableArrayList("entry_list");
        if (entryList == null) {
            DebugLog.w(TAG, "onMsgReplyListDownloading: null entry list");
            return;
        }

        onMsgReplyListDownloading(entryList);
    }

    // VideoDownloadClientHandler.handleMessage()
    protected abstract void onMsgReplyListDownloading(ArrayList<VideoDownloadEntry> entryList);

    // VideoDownloadClientHandler.handleMessage()
    protected abstract void onMsgNotifyEntryChanged(VideoDownloadEntry entry);

}
