/*
 * Defines a login-change notification as a bare broadcast: senders fire ACTION with no extras, and
 * listeners register a receiver for that action, then query login state themselves.
 */
package tv.danmaku.bili.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LoginChangedBroadcast {
	public static final String ACTION = "tv.danmaku.bili.broadcast.LoginChangedBroadcast";

	public static void sendBroadcast(Context context) {
		Intent intent = new Intent(ACTION);
		context.sendBroadcast(intent);
	}

	public static Intent registerReceiver(Context context,
			BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(ACTION);
		return context.registerReceiver(receiver, filter);
	}
}
