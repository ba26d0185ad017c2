/*
 * Reaches the default display through the window service and reports its rotation. It falls back
 * to Surface.ROTATION_0 when either the window manager or the display is unavailable.
 */
package tv.danmaku.android;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class WindowManagerHelper {
	public static final String TAG = WindowManagerHelper.class.getName();

	public static WindowManager getWindowManager(Context context) {
		Object obj = context.getSystemService(Context.WINDOW_SERVICE);
		WindowManager windowManager = obj == null ? null : (WindowManager) obj;
		return windowManager;
	}

	public static Display getDefaultDisplay(Context context) {
		WindowManager wm = getWindowManager(context);
		return wm == null ? null
				: wm.getDefaultDisplay();

	}

	/**
	 * The result is one of the Surface.ROTATION_* constants, for example ROTATION_90 after a
	 * quarter turn.
	 */
	public static int getRotation(Context context) {
		Display disp = getDefaultDisplay(context);
		return disp == null ? Surface.ROTATION_0
				: disp.getRotation();
	}
}
