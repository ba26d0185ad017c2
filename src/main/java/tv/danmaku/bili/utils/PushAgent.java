/*
 * Keeps one process-wide PushAgent that registers with or unregisters from MiPushClient and
 * records the result in mEnabled.
 */
package tv.danmaku.bili.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.channel.commonutils.logger.b_2;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Field;

public final class PushAgent {

    private static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    private static boolean DEBUG = false;
	private static PushAgent sInstance;
	private Context mContext;
	private boolean mEnabled;
	
	private PushAgent(Context context) {
		mContext = context;
	}

	/**
	 * The first context passed in is kept. Later contexts are used only if the stored one is null.
	 */
	public synchronized static PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent(context);
		}
		if (sInstance.mContext == null) {
			sInstance.mContext = context;
		}

		return sInstance;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * Registration runs before the flag is set, so if registerMiPush throws, mEnabled keeps its
	 * previous value.
	 */
	public synchronized void enable() {
		registerMiPush();
		mEnabled = true;
	}

	public synchronized void disable() {
		unregisterMiPush();
		mEnabled = false;
	}

	private void unregisterMiPush() {
		MiPushClient.unregisterPush(mContext);
	}

	private void registerMiPush() {
		try {
			// Clears MiPushClient's private static awakeService field through reflection. If that
			// fails, it instead stores the current time under "wake_up" in the "mipush_extra"
			// preferences.
			Field fAwake = MiPushClient.class.getDeclaredField("awakeService");
			fAwake.setAccessible(true);
			fAwake.set(null, false);
		} catch (Throwable t) {
			t.printStackTrace();

			SharedPreferences sp = mContext.getSharedPreferences("mipush_extra", 0);
			sp.edit().putLong("wake_up", System.currentTimeMillis()).commit();
		}

		MiPushClient.registerPush(mContext, APP_ID, APP_KEY);

		// Routes SDK log calls to logcat only while DEBUG is true. When DEBUG is false, the SDK's
		// file logging is also turned off below.
		Logger.setLogger(mContext, new LoggerInterface() {

			@Override
			public void setTag(String tag) {
				// ignore
			}

			@Override
			public void log(String tag, Throwable t) {
                if (DEBUG) {
                    Log.w("xiaomi", tag, t);
                }
			}

			@Override
			public void log(String tag) {
                if (DEBUG) {
                    Log.d("xiaomi", tag);
                }
			}
		});

		if (!DEBUG) {
			Logger.disablePushFileLog(mContext);
			b_2.a(Log.INFO);
		}
	}
}
