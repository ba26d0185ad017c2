/*
 * Binds the download-storage preference on a preference screen. It turns the stored string into
 * one of three storage codes and shows a summary built from the chosen volume's size and path.
 * setupPrefBinder sets the static storage helper before the constructor runs. This order matters
 * because the constructor calls refresh, which calls getPrefSummaryByValue; while the helper is
 * null, the summary shows only the label. The change listener rebuilds the summary from the
 * incoming value before that value is saved.
 */
package tv.danmaku.bili.activities.preferences.binders.download;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.lang.ref.WeakReference;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.preferences.binders.PrefBinderEnv;
import tv.danmaku.bili.utils.ExternalStorageHelper;

public class DownloadStoragePrefBinder {
	public static final int DOWNLOAD_STORAGE_AUTO = 0;
	public static final int DOWNLOAD_STORAGE_PRIMARY_EXTERNAL = 1;
	public static final int DOWNLOAD_STORAGE_SECONDARY_EXTERNAL = 2;
	/**
	 * AUTO is the default, but getPrefSummaryByValue sends it to its default branch, which
	 * describes the primary volume.
	 */
	public static final int DOWNLOAD_STORAGE_DEFAULT = DOWNLOAD_STORAGE_AUTO;

	/**
	 * The listener reaches the activity through a weak reference, so the binder does not keep a
	 * finished activity in memory.
	 */
	private WeakReference<PreferenceActivity> mWeakActivity;
	private Preference mPreference;
	/**
	 * This field is static, so every instance and the static summary methods share one helper, and
	 * each setupPrefBinder call replaces it.
	 */
	public static ExternalStorageHelper mExternalStorageHelper;

	public static DownloadStoragePrefBinder setupPrefBinder(PrefBinderEnv binderEnv) {
		mExternalStorageHelper = ExternalStorageHelper.getStorageHelper(binderEnv.mPrefActivity.getApplicationContext());
		return new DownloadStoragePrefBinder(binderEnv);
	}

	protected DownloadStoragePrefBinder(PrefBinderEnv binderEnv) {
		mWeakActivity = new WeakReference<PreferenceActivity>(binderEnv.mPrefActivity);

		mPreference = binderEnv.mPrefActivity.findPreference(getPrefKey(binderEnv.mPrefActivity));

		// The key may be missing from the screen; in that case no listener is attached and no
		// summary is set.
		if (mPreference != null) {
			mPreference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
			refresh(binderEnv.mPrefActivity, binderEnv.mSharedPreferences);
		}
	}

	private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Activity activity = mWeakActivity.get();
			// Only string values, as the list entries provide, are parsed; anything else leaves
			// the summary unchanged. The instanceof check already rules out null.
			if (activity != null && newValue != null && newValue instanceof String) {
				String strVal = (String) newValue;
				int intVal = parsePrefValue(strVal);
				refresh(activity, intVal);
			}
			// Returning true lets the new value be saved even when the summary was not refreshed.
			return true;
		}
	};
	
	private void refresh(Context context, SharedPreferences sharedPreferences) {
		int value = getPrefValue(context, sharedPreferences);
		refresh(context, value);
	}
	
	

	private void refresh(Context context, int valueInt) {
		final String summarString = getPrefSummaryByValue(context, valueInt);
		if (mPreference != null) {
			mPreference.setSummary(summarString);
		}
	}

	public static int getPrefValue(Context context, SharedPreferences sharedPreferences) {
		final String key = getPrefKey(context);
		final String defVal = String.valueOf(DOWNLOAD_STORAGE_DEFAULT);
		// The code is stored as a string, for example "1", and defaults to "0".
		final String storageValue = sharedPreferences.getString(key, defVal);

		int valueInt = parsePrefValue(storageValue);

		return valueInt;
	}

	public static final String getPrefKey(Context context) {
		int resId = R.string.pref_key_download_storage;
		return context.getString(resId);
	}

	/**
	 * Always returns one of the three codes. For example, "2" gives 2; "7" parses to 7, which
	 * toValidPrefValue turns into 0; "abc" or null throws NumberFormatException and keeps 0.
	 */
	public static final int parsePrefValue(String storageValue) {
		int valueInt = DOWNLOAD_STORAGE_DEFAULT;
		try {
			valueInt = Integer.valueOf(storageValue);
		} catch (NumberFormatException e) {
			// not a number: keep the default
		}

		valueInt = toValidPrefValue(valueInt);
		return valueInt;
	}

	public static final int toValidPrefValue(int valueInt) {
		switch (valueInt) {
		case DOWNLOAD_STORAGE_AUTO:
		case DOWNLOAD_STORAGE_PRIMARY_EXTERNAL:
		case DOWNLOAD_STORAGE_SECONDARY_EXTERNAL:
			break;
		default:
			valueInt = DOWNLOAD_STORAGE_DEFAULT;
			break;
		}
		return valueInt;
	}

	/**
	 * Appends ": (size) path". If the volume reports zero total space, it appends ": (not
	 * available) path" instead. If there is no volume, it appends only ": (not available) ".
	 */
	public static void formatSummary(Context context, StringBuilder sb, ExternalStorageHelper.StorageVolume volume) {
		if (volume != null) {
			if (volume.getTotalSpace() > 0) {
				sb.append(": (").append(volume.getDisplaySize()).append(") ");
			} else {
				sb.append(": (").append(context.getString(R.string.not_available_simple)).append(") ");
			}
			sb.append(volume.getPath());
		} else {
			sb.append(": (").append(context.getString(R.string.not_available_simple)).append(") ");
		}
	}

	public static final String getPrefSummaryByValue(Context context, int valueInt) {
		StringBuilder sb = new StringBuilder();
		String strVal = null;

		// The value is normalised first, so an out-of-range code such as 5 is treated as AUTO and
		// falls to the default branch.
		switch (toValidPrefValue(valueInt)) {
		case DOWNLOAD_STORAGE_PRIMARY_EXTERNAL:
			sb.append(context.getString(R.string.pref_summary_download_storage_primary_external));
			if (mExternalStorageHelper != null) {
				formatSummary(context, sb, mExternalStorageHelper.getPrimary());
			}
			break;
		case DOWNLOAD_STORAGE_SECONDARY_EXTERNAL:
			sb.append(context.getString(R.string.pref_summary_download_storage_secondary_external));
			if (mExternalStorageHelper != null) {
				formatSummary(context, sb, mExternalStorageHelper.getSecondary());
			}
			break;
		default:
			sb.append(context.getString(R.string.pref_summary_download_storage_primary_external));
			if (mExternalStorageHelper != null) {
				formatSummary(context, sb, mExternalStorageHelper.getPrimary());
			}
			break;
		}

		strVal = sb.toString();
		return strVal;
	}

}
