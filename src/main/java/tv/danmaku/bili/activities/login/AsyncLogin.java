/*
 * Background thread that logs in with an account and password and reports the outcome to a weakly
 * held handler. It calls the login API, and when a token comes back it fetches the user's info
 * with that token and registers the push alias if push is enabled. It then posts LOGIN__SUCCEEDED
 * carrying the token. A BiliApiException from any of these steps posts LOGIN__EXCEPTION instead,
 * and analytics events record the start, the success or the failure code.
 */
package tv.danmaku.bili.activities.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.PushAgent;

public class AsyncLogin extends Thread {

    private Context mAppContext;
    private WeakReference<Handler> mWeakHandler;

    private String        mAccount;
    private String        mPassword;

    public AsyncLogin(Context context, Handler handler, String account, String password) {
        mAppContext = context.getApplicationContext();
        mWeakHandler = new WeakReference<Handler>(handler);
        mAccount = account;
        mPassword = password;
    }

    @Override
    public void run() {
        final Handler handler = mWeakHandler.get();
        if (handler != null) {
            try {
                UMeng.feedEvent_LoginStart(mAppContext);
                final BLAToken token = BLAClient.defaultClient(mAppContext).callLogin(mAccount, mPassword);
                // A null token still reaches the success message below, with null as its payload;
                // only the follow-up calls depend on having a token.
                if (token != null) {
                    // Retrieve my info with the new token
                    BLAClient.defaultClient(mAppContext).callMyInfo(token);
                    // Register PushAgent alias
                    if (PushAgent.getInstance(mAppContext).isEnabled()) {
                        PushAgentAlias.register(mAppContext);
                    }
                }
                // login ok
                final Message msg = handler.obtainMessage(LoginMessages.LOGIN__SUCCEEDED, token);
                handler.sendMessage(msg);
                UMeng.feedEvent_LoginOK(mAppContext);
            } catch (BiliApiException e) {
                DebugLog.printCause(e);
                UMeng.feedEvent_LoginFailed(mAppContext, String.valueOf(e.mCode));
                // login error
                final Message msg = handler.obtainMessage(LoginMessages.LOGIN__EXCEPTION, e);
                handler.sendMessage(msg);
            }
        }
    }

}
