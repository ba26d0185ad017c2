/*
 * Shows short or long toasts from a resource id or from text, always calling Toast.makeText on the
 * main thread. It calls it directly when the caller is already on the main thread, and otherwise
 * posts it to a main-looper Handler. A null context makes every variant return without showing
 * anything.
 */
package tv.danmaku.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts; callable from any thread (the toast is shown on the main thread).
 */
public class ToastHelper {

	public static void showToastShort(Context context, int resId) {
		showToast(context, resId, Toast.LENGTH_SHORT);
	}

	public static void showToastShort(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToastLong(Context context, int resId) {
		showToast(context, resId, Toast.LENGTH_LONG);
	}

	public static void showToastLong(Context context, String text) {
		showToast(context, text, Toast.LENGTH_LONG);
	}

	public static void showToast(Context context, int resId, int duration) {
		if (context == null)
			return;
		// The resource string is resolved on the calling thread, before any posting.
		showToast(context, context.getString(resId), duration);
	}

	public static void showToast(final Context context, final String text, final int duration) {
		if (context == null)
			return;
		// Compares loopers to tell whether the current thread is the main thread; a thread without
		// a looper gets null here and takes the posting path.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			// The runnable captures the context, which stays reachable until the main thread runs
			// the toast.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}
}
