/*
 * Client side of the download service's messenger protocol. It binds to a service class chosen by
 * the subclass, registers its own reply messenger once connected, and turns the service's event
 * messages into overridable callbacks. Commands are sent only while a service messenger is held,
 * so before connection or after unbind they are silently dropped. Subclasses must supply the
 * service class and the finish and progress handlers; other events default to no-ops, and unknown
 * codes go to onHandleMessage.
 */
package tv.danmaku.bili.services.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliPromo;

public abstract class DownloadClientHandler implements ServiceConnection, Handler.Callback {

    private static final boolean ENABLE_VERBOSE = true;

    private static final String TAG = DownloadClientHandler.class.getSimpleName();

    private boolean mIsBound;

    /**
     * The Handler takes the Looper of the thread that builds this object, so construction needs a
     * thread with a Looper, and callbacks run on that thread.
     */
    private Messenger mReplyTo = new Messenger(new Handler(this));

    /**
     * Null until onServiceConnected, and again after an unbind or disconnect.
     */
    private Messenger mServiceMessenger;

    /**
     * Every command carries mReplyTo so the service can answer; send failures are only logged.
     */
    protected final void sendEmptyMessageToService(int what) {
        Messenger service = getServiceMessenger();
        if (service != null) {
            try {
                Message msg = Message.obtain(null, what);
                msg.replyTo = mReplyTo;
                service.send(msg);
            } catch (RemoteException e) {
                DebugLog.printStackTrace(e);
            }
        }
    }

    /**
     * Posts to this client's own handler rather than to the service, so the message is dispatched
     * through handleMessage like a service event.
     */
    public void sendMessage(Message msg) {
      try {
        mReplyTo.send(msg);
      } catch (RemoteException e) {
        DebugLog.printStackTrace(e);
      }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Messages.MSG_PROGRESS_UPDATE: { // progress
                onProgressUpdate(msg);
                return true;
            }
            case Messages.MSG_CLIENT_REGISTER: { // client registered
                onClientRegister(msg);
                return true;
            }
            case Messages.MSG_DOWNLOAD_CANCELLING: { // cancelling
                onDownloadCancelling(msg);
                return true;
            }
            case Messages.MSG_DOWNLOAD_ERROR: { // error
                onDownloadError(msg);
                return true;
            }
            case Messages.MSG_DOWNLOAD_FINISH: { // finished
                onDownloadFinish(msg);
                return true;
            }
            case Messages.MSG_DOWNLOAD_PAUSED: { // paused
                onDownloadPause(msg);
                return true;
            }
            case Messages.MSG_DOWNLOAD_START: { // started
                onDownloadStart(msg);
                return true;
            }
        }
        // Codes not matched above go to the subclass hook; its false result lets the Handler fall
        // back to its default handling.
        return onHandleMessage(msg);
    }

    protected abstract void onDownloadFinish(Message message);

    protected abstract void onProgressUpdate(Message message);

    protected void onClientRegister(Message message) {

    }

    protected void onDownloadCancelling(Message message) {

    }

    protected void onDownloadError(Message message) {

    }

    protected void onDownloadPause(Message message) {

    }

    protected void onDownloadStart(Message message) {

    }

    protected boolean onHandleMessage(Message message) {
        return false;
    }

    protected abstract Class<?> getServiceClass();

    public final void bindService(Context context) {
        DebugLog.d(TAG, "bindService");
        // BIND_AUTO_CREATE creates the service if needed; registration happens later, in
        // onServiceConnected.
        mIsBound = context.bindService(new Intent(context, getServiceClass()), this,
                Context.BIND_AUTO_CREATE);
        if (!mIsBound) {
            DebugLog.d(TAG, "bindService failed");
        }
    }

    public final void unbindService(Context context) {
        DebugLog.d(TAG, "unbindService");
        if (mIsBound) {
            // Unregister is sent while the messenger is still set, since clearing it first would
            // drop the message; the service then schedules an idle stop once its client list is
            // empty.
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

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        DebugLog.d(TAG, "onServiceConnected");
        // Registering here means each reconnection registers again.
        setServiceMessenger(new Messenger(service));
        callRegisterClient();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        DebugLog.d(TAG, "onServiceDisconnected");
        // mIsBound stays true, so unbindService still unbinds; commands are dropped until the
        // service reconnects.
        setServiceMessenger(null);
    }

    protected final void callRegisterClient() {
        sendEmptyMessageToService(Messages.MSG_CMD_REGISTER_CLIENT);
    }

    protected final void callUnregisterClient() {
        sendEmptyMessageToService(Messages.MSG_CMD_UNREGISTER_CLIENT);
    }

    protected final void callRefreshDownloadingState(BiliPromo promo) {
        // The service ignores this command without replyTo, which is why it is set here.
        Messenger service = getServiceMessenger();
        if (service != null) {
            try {
                Message msg = Message.obtain(null, Messages.MSG_CMD_REFRESH_STATE, promo);
                msg.replyTo = mReplyTo;
                service.send(msg);
            } catch (RemoteException e) {
                DebugLog.printStackTrace(e);
            }
        }
    }

    public final void callStartDownload(BiliPromo promo) {
        Messenger service = getServiceMessenger();
        if (service != null) {
            try {
                Message msg = Message.obtain(null, Messages.MSG_CMD_START_DOWNLOAD, promo);
                msg.replyTo = mReplyTo;
                service.send(msg);
            } catch (RemoteException e) {
                DebugLog.printStackTrace(e);
            }
        }
    }

    /**
     * downloadUrl must match the APK URL the download was started with.
     */
    public final void callPauseDownload(String downloadUrl) {
        Messenger service = getServiceMessenger();
        if (service != null) {
            try {
                Message msg = Message.obtain(null, Messages.MSG_CMD_PAUSE_DOWNLOAD, downloadUrl);
                msg.replyTo = mReplyTo;
                service.send(msg);
            } catch (RemoteException e) {
                DebugLog.printStackTrace(e);
            }
        }
    }
}
