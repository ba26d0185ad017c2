/*
 * Defines one app-wide broadcast that carries no extras: sendBroadcast fires an Intent with
 * ACTION, and registerReceiver subscribes a receiver to that same action through a matching
 * filter.
 */
package tv.danmaku.bili.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AppExitBroadcast {
	public static final String ACTION = "tv.danmaku.bili.broadcast.AppExitBroadcast";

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
