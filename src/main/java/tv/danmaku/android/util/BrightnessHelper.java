/*
 * Sets and reads an activity window's brightness as a fraction from 0 to 1.
 */
package tv.danmaku.android.util;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Brightness of an activity's window, 0..1.
 */
public class BrightnessHelper {

	public static void setBrightness(Activity activity, float brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Clamped to 0.01..1, e.g. 1.5 becomes 1.0 and 0 or a negative value becomes 0.01, so the
		// window always gets an explicit brightness.
		lp.screenBrightness = Math.max(0.01f, Math.min(brightness, 1.0f));
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * The window's own brightness if set, else the system setting.
	 */
	public static float getScreenBrightness(Activity activity) {
		float brightness = activity.getWindow().getAttributes().screenBrightness;
		// A negative window value means no override, so the system setting is read instead.
		if (brightness >= 0)
			return brightness;
		try {
			int value = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			// The system setting runs 0..255, e.g. 255 gives 1.0 and 128 gives about 0.5; when the
			// setting is missing, 0.5 is returned.
			return value / 255.0f;
		} catch (Settings.SettingNotFoundException e) {
			return 0.5f;
		}
	}
}
