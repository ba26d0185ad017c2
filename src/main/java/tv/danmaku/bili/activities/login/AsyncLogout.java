/*
 * Background thread that logs the user out: it unregisters the push alias and calls the logout
 * API, then broadcasts a login change and posts LOGOUT__SUCCEEDED to the weakly held handler.
 * Failures in either call are only logged, so the broadcast and the message are sent whether or
 * not the server logout succeeded.
 */
package tv.danmaku.bili.activities.login;

import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;

import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.broadcast.LoginChangedBroadcast;
import tv.danmaku.ijk.media.player.pragma.DebugLog;

public class AsyncLogout extends Thread {

    private Context mAppContext;
    private WeakReference<Handler> mWeakHandler;

    public AsyncLogout(Context context, Handler handler) {
        mAppContext = context.getApplicationContext();
        mWeakHandler = new WeakReference<Handler>(handler);
    }

    @Override
    public void run() {
        final Handler handler = mWeakHandler.get();
        if (handler != null) {
            try {
                // Unregister PushAgent alias
                PushAgentAlias.unregister(mAppContext);
                // Logout
                BLAClient.defaultClient(mAppContext).callLogout();
            } catch (BiliApiException e) {
                DebugLog.printStackTrace(e);
            } catch (Exception e) {
                DebugLog.printStackTrace(e);
            }
            // Send Login Changed Broadcast
            LoginChangedBroadcast.sendBroadcast(mAppContext);
            // Notify logout finished
            if (handler != null) {
                handler.sendEmptyMessage(LoginMessages.LOGOUT__SUCCEEDED);
            }
        }
    }

}
