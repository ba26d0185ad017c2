/*
 * Holds system UI utilities: reapplying window insets to a view, turning a system UI visibility
 * bitmask into readable flag names, and judging whether the device shows an on-screen navigation
 * bar.
 */
package tv.danmaku.android.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SystemUIHelper {

	/**
	 * Lets the view take the system windows (status and navigation bar) into account again.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void requestFitSysWindow(View view) {
		if (view == null)
			return;
		view.setFitsSystemWindows(true);
		// requestApplyInsets exists from API 20; below that the older requestFitSystemWindows does
		// the same job.
		if (Build.VERSION.SDK_INT >= 20) {
			view.requestApplyInsets();
		} else {
			view.requestFitSystemWindows();
		}
	}

	/**
	 * The names of the system UI visibility flags set, e.g. "LOW_PROFILE|HIDE_NAVIGATION".
	 */
	public static String getVisibilityVerbose(int visibility) {
		// SYSTEM_UI_FLAG_VISIBLE is zero, so this catches only an empty mask; any set bit goes on
		// to the name list.
		if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
			return "VISIBLE";
		StringBuilder sb = new StringBuilder();
		appendFlag(sb, visibility, View.SYSTEM_UI_FLAG_LOW_PROFILE, "LOW_PROFILE");
		appendFlag(sb, visibility, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, "HIDE_NAVIGATION");
		appendFlag(sb, visibility, View.SYSTEM_UI_FLAG_FULLSCREEN, "FULLSCREEN");
		appendFlag(sb, visibility, View.SYSTEM_UI_FLAG_LAYOUT_STABLE, "LAYOUT_STABLE");
		appendFlag(sb, visibility, View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, "LAYOUT_HIDE_NAVIGATION");
		appendFlag(sb, visibility, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, "LAYOUT_FULLSCREEN");
		appendFlag(sb, visibility, View.SYSTEM_UI_FLAG_IMMERSIVE, "IMMERSIVE");
		appendFlag(sb, visibility, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, "IMMERSIVE_STICKY");
		int known = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Bits outside the named flags are appended as one hex number so none is silently dropped,
		// e.g. LOW_PROFILE plus an unnamed bit gives "LOW_PROFILE|0x" followed by that bit.
		if ((visibility & ~known) != 0) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append("0x").append(Integer.toHexString(visibility & ~known));
		}
		return sb.toString();
	}

	private static void appendFlag(StringBuilder sb, int visibility, int flag, String name) {
		if ((visibility & flag) != 0) {
			// The separator goes only between names, never in front of the first one.
			if (sb.length() > 0)
				sb.append('|');
			sb.append(name);
		}
	}

	/**
	 * Whether the device shows an on-screen navigation bar.
	 */
	public static boolean hasNavigationBar(Context context) {
		Resources res = context.getResources();
		// Looks up the framework's boolean resource by name; getIdentifier returns 0 when there is
		// none, which skips to the key check.
		int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0) {
			try {
				return res.getBoolean(id);
			} catch (Resources.NotFoundException e) {
				// fall through to the key check
			}
		}
		// Fallback: assume on-screen buttons when the device has neither a permanent menu key nor
		// a hardware back key.
		return !ViewConfiguration.get(context).hasPermanentMenuKey()
				&& !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	}
}
