/*
 * Handler that forwards each message to a weakly held Callback, so queued messages do not keep the
 * callback alive.
 */
package tv.danmaku.android.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 以弱引用持有Handler.Callback的Handler
 */
public class WeakHandler extends Handler {

    private WeakReference<Handler.Callback> mWeakCallback;

    public WeakHandler(Handler.Callback callback) {
        mWeakCallback = new WeakReference<Handler.Callback>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Handler.Callback callback;
        // Once the callback is collected or released, messages are dropped; the callback's boolean
        // return value is ignored.
        if ((callback = mWeakCallback.get()) != null)
            callback.handleMessage(msg);
    }

    /**
     * 移除所有消息并清除回调引用
     */
    public void release() {
        // Passing null removes every pending callback and message for this handler.
        removeCallbacksAndMessages(null);
        mWeakCallback.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
