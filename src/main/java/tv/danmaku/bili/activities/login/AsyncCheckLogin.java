/*
 * Background thread that checks whether the user is logged in by asking the API client for the
 * current user's info. A successful call posts CHECK_LOGIN__SUCCEEDED with the BLAMyInfo to the
 * handler, and a BiliApiException posts CHECK_LOGIN__FAILED with the exception. The handler is
 * held weakly and read once at the start, so if it is already gone no request is made.
 */
package tv.danmaku.bili.activities.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAMyInfo;

public class AsyncCheckLogin extends Thread {

    private Context mAppContext;
    private WeakReference<Handler> mWeakHandler;

    public AsyncCheckLogin(Context context, Handler handler) {
        mAppContext = context.getApplicationContext();
        mWeakHandler = new WeakReference<Handler>(handler);
    }

    @Override
    public void run() {
        final Handler handler = mWeakHandler.get();
        if (handler != null) {
            try {
                final BLAMyInfo myInfo = BLAClient.defaultClient(mAppContext).callMyInfo();
                // logged in
                final Message msg = handler.obtainMessage(LoginMessages.CHECK_LOGIN__SUCCEEDED, myInfo);
                handler.sendMessage(msg);
            } catch (BiliApiException e) {
                DebugLog.printStackTrace(e);
                // logged out
                final Message msg = handler.obtainMessage(LoginMessages.CHECK_LOGIN__FAILED, e);
                handler.sendMessage(msg);
            }
        }
    }

}
