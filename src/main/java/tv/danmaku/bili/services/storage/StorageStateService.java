/*
 * Started service, with no binding, that forwards storage events to ExternalStorageHelper.
 * onCreate registers one receiver under two filters, one for media mount and eject and one for USB
 * attach and detach. The service stops itself when the app-exit broadcast arrives, and onDestroy
 * unregisters both receivers.
 */
package tv.danmaku.bili.services.storage;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.broadcast.AppExitBroadcast;
import tv.danmaku.bili.utils.ExternalStorageHelper;

/**
 * 通过监听系统事件, 在存储路径变化时更新{@link ExternalStorageHelper}
 */
public class StorageStateService extends Service {

    private BroadcastReceiver mAppExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
        
    };
    
    BroadcastReceiver mStorageStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.d("storage", "Receive intent : " + intent.getAction());
            ExternalStorageHelper helper = ExternalStorageHelper.getStorageHelper(context);
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                helper.mountedStorage(intent);
            } else if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
                helper.ejectStorage(intent);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) || UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                helper.reloadVolumeList();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @TargetApi(14)
    public void onCreate() {
        super.onCreate();
        ExternalStorageHelper.getStorageHelper(getApplicationContext()); //make sure existing
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // the media broadcasts carry the volume as a file: URI; the USB ones carry no data
        filter.addDataScheme("file");
        registerReceiver(mStorageStateReceiver, filter);
        // A second filter is needed because a filter with a data scheme does not match intents
        // that carry no data, which would reject the USB broadcasts.
        filter = new IntentFilter();
        // Below API 14 this filter holds no actions, so it matches no broadcast.
        if (BuildHelper.isApi14_IceCreamSandwichOrLater()) {
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        }
        registerReceiver(mStorageStateReceiver, filter);
        
        AppExitBroadcast.registerReceiver(this, mAppExitReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The storage receiver was registered under two filters; a single unregister call removes
        // both registrations.
        unregisterReceiver(mStorageStateReceiver);
        unregisterReceiver(mAppExitReceiver);
    }

}
