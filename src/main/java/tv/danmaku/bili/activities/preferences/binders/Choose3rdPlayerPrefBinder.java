/*
 * Stores a chosen external player activity as two string preferences, a package name and a class
 * name, under keys made by adding fixed suffixes to one base key from resources. setPrefValue
 * writes both in one committed edit. getPrefValue reads them back and rebuilds a ComponentName
 * only when both are present. getPrefValueAsString turns that component into the activity's
 * display label.
 */
package tv.danmaku.bili.activities.preferences.binders;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import tv.danmaku.android.PackageManagerHelper;
import tv.danmaku.bili.R;

public class Choose3rdPlayerPrefBinder {
	private static final String POSTFIX_PACKAGENAME = "_packagename";
	private static final String POSTFIX_CLASSNAME = "_classname";

	public static void setPrefValue(Context context, SharedPreferences pref, ComponentName component) {
		final String packageName = component.getPackageName();
		final String className = component.getClassName();

		final SharedPreferences.Editor editor = pref.edit();
		editor.putString(getPrefKey_Choose3rdPlayer_PackageName(context), packageName);
		editor.putString(getPrefKey_Choose3rdPlayer_ClassName(context), className);
		// commit writes synchronously, so a getPrefValue straight after this call, as the
		// play-mode binder's refresh does, already sees both new values.
		editor.commit();
	}

	/**
	 * Returns null when either part is missing or empty, so a half-written pair never yields a
	 * component.
	 */
	public static ComponentName getPrefValue(Context context, SharedPreferences pref) {
		final String packageName = getPrefValue_Choose3rdPlayer_PackageName(context, pref);
		final String className = getPrefValue_Choose3rdPlayer_ClassName(context, pref);

		if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
			return new ComponentName(packageName, className);
		} else {
			return null;
		}
	}

	/**
	 * Returns null when no complete component is stored; otherwise the label is resolved through
	 * the package manager helper.
	 */
	public static String getPrefValueAsString(Context context, SharedPreferences pref) {
		final ComponentName component = getPrefValue(context, pref);

		if (component == null) {
			return null;
		} else {
			return PackageManagerHelper.getActivityLabel(context, component);
		}
	}

	public final static String getPrefKey(Context context) {
		return context.getString(R.string.pref_key_choose_3rd_player);
	}

	/**
	 * With a base key k, the two stored keys are k + "_packagename" and k + "_classname".
	 */
	private final static String getPrefKey_Choose3rdPlayer_PackageName(Context context) {
		return getPrefKey(context) + POSTFIX_PACKAGENAME;
	}

	private final static String getPrefValue_Choose3rdPlayer_PackageName(Context context, SharedPreferences pref) {
		return pref.getString(getPrefKey_Choose3rdPlayer_PackageName(context), null);
	}

	private final static String getPrefKey_Choose3rdPlayer_ClassName(Context context) {
		return getPrefKey(context) + POSTFIX_CLASSNAME;
	}

	private final static String getPrefValue_Choose3rdPlayer_ClassName(Context context, SharedPreferences pref) {
		return pref.getString(getPrefKey_Choose3rdPlayer_ClassName(context), null);
	}
}
