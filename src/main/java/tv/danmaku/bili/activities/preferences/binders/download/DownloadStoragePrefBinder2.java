/*
 * Links a PreferenceActivity's storage list preference to its custom folder preference. It
 * installs change listeners on both, keeps their summaries current, and holds the activity only
 * weakly. When the list is set to 3 and no folder is stored, the change is refused and a picker is
 * started with the given request code. The activity must forward its results to onActivityResult,
 * which stores both the choice and the folder. Folder edits and picker answers both end in
 * changeFolder, which stores the folder, reports a real change and refreshes the summaries.
 */
package tv.danmaku.bili.activities.preferences.binders.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.preferences.binders.PrefBinderEnv;
import tv.danmaku.bili.utils.ExternalStorageHelper;

/**
 * The download storage choice: 1 primary external storage (default), 2 secondary external
 * storage, 3 the custom folder of CustomFolderPrefBinder. Choosing 3 without a folder asks a
 * folder picker for one (result through onActivityResult); without a folder the choice is not
 * taken. A new custom folder is broadcast with CustomFolderPrefBinder.notifyDownloadFolderChanged.
 */
public class DownloadStoragePrefBinder2 {
	public static final int DOWNLOAD_STORAGE_PRIMARY_EXTERNAL = 1;
	public static final int DOWNLOAD_STORAGE_SECONDARY_EXTERNAL = 2;
	public static final int DOWNLOAD_STORAGE_CUSTOM_FOLDER = 3;
	public static final int DOWNLOAD_STORAGE_DEFAULT = DOWNLOAD_STORAGE_PRIMARY_EXTERNAL;

	/** the folder picker of the common file managers; answers with a file:// uri */
	public static final String ACTION_PICK_DIRECTORY = "org.openintents.action.PICK_DIRECTORY";

	private WeakReference<PreferenceActivity> mWeakActivity;
	private int mActivityRequestCode;
	private Preference mPreference;
	private Preference mFolderPreference;

	public static DownloadStoragePrefBinder2 setupPrefBinder(PrefBinderEnv binderEnv, int activityRequestCode) {
		return new DownloadStoragePrefBinder2(binderEnv, activityRequestCode);
	}

	protected DownloadStoragePrefBinder2(PrefBinderEnv binderEnv, int activityRequestCode) {
		// Weak, so a binder that outlives the activity does not keep it alive. Each listener and
		// onActivityResult return early once the activity has been collected.
		mWeakActivity = new WeakReference<PreferenceActivity>(binderEnv.mPrefActivity);
		mActivityRequestCode = activityRequestCode;

		mPreference = binderEnv.mPrefActivity.findPreference(getPrefKey(binderEnv.mPrefActivity));
		if (mPreference != null) {
			// The listener fields are already set here, because field initializers run before a
			// constructor's body even though these fields are declared below it.
			mPreference.setOnPreferenceChangeListener(mOnStorageChangeListener);
		}
		mFolderPreference = binderEnv.mPrefActivity.findPreference(CustomFolderPrefBinder.getPrefKey(binderEnv.mPrefActivity));
		if (mFolderPreference != null) {
			mFolderPreference.setOnPreferenceChangeListener(mOnFolderChangeListener);
		}
		// Fills both summaries from the stored values right away.
		refresh(binderEnv.mPrefActivity, binderEnv.mSharedPreferences);
	}

	private Preference.OnPreferenceChangeListener mOnStorageChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Activity activity = mWeakActivity.get();
			if (activity == null || !(newValue instanceof String))
				return true;
			int value = parsePrefValue((String) newValue);
			SharedPreferences pref = preference.getSharedPreferences();
			if (value == DOWNLOAD_STORAGE_CUSTOM_FOLDER
					&& TextUtils.isEmpty(CustomFolderPrefBinder.getPrefValue(activity, pref))) {
				// no folder yet: the choice is taken when the picker answers with one
				pickFolder(activity);
				// Returning false makes the preference drop the change, so the old choice stays
				// stored and shown.
				return false;
			}
			// The preference stores newValue only after this listener returns true, so the summary
			// is built from value instead of being read back from pref.
			refresh(activity, value, CustomFolderPrefBinder.getPrefValue(activity, pref));
			return true;
		}
	};

	private Preference.OnPreferenceChangeListener mOnFolderChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Activity activity = mWeakActivity.get();
			if (activity == null || !(newValue instanceof String))
				return true;
			SharedPreferences pref = preference.getSharedPreferences();
			String folder = ((String) newValue).trim();
			// Read before changeFolder writes, so the notification can name the folder being
			// replaced.
			String old = CustomFolderPrefBinder.getPrefValue(activity, pref);
			if (TextUtils.isEmpty(folder) && getPrefValue(activity, pref) == DOWNLOAD_STORAGE_CUSTOM_FOLDER) {
				// the custom storage needs its folder
				return false;
			}
			changeFolder(activity, pref, old, folder);
			// Always false, because changeFolder has already stored the trimmed text and set it on
			// the EditTextPreference, so the preference must not also store the raw text.
			return false;
		}
	};

	private void pickFolder(Activity activity) {
		Intent intent = new Intent(ACTION_PICK_DIRECTORY);
		// The picker starts at the primary volume's path when one is known; otherwise no start
		// folder is given.
		ExternalStorageHelper.StorageVolume primary = ExternalStorageHelper.getStorageHelper(activity).getPrimary();
		if (primary != null) {
			intent.setData(Uri.fromFile(new File(primary.getPath())));
		}
		intent.putExtra("org.openintents.extra.TITLE", activity.getString(R.string.pref_title_download_custom_folder));
		try {
			activity.startActivityForResult(intent, mActivityRequestCode);
		} catch (ActivityNotFoundException e) {
			ToastHelper.showToastShort(activity, R.string.pref_not_folder_picker_found);
		}
	}

	/**
	 * The picker's answer: a file:// uri of the folder. Without one (cancelled, data null) nothing
	 * changes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity activity = mWeakActivity.get();
		// Results with other request codes, cancelled picks and empty answers are ignored.
		if (activity == null || requestCode != mActivityRequestCode || resultCode != Activity.RESULT_OK
				|| data == null || data.getData() == null)
			return;
		String folder = data.getData().getPath();
		if (TextUtils.isEmpty(folder))
			return;
		// Uses the list preference's store when that preference was found; otherwise it uses the
		// store from BiliPreferences.getDefaultSharedPreferences.
		SharedPreferences pref = mPreference != null ? mPreference.getSharedPreferences()
				: tv.danmaku.bili.activities.preferences.BiliPreferences.getDefaultSharedPreferences(activity);
		String old = CustomFolderPrefBinder.getPrefValue(activity, pref);
		// The choice is written here because the listener refused it earlier. commit() writes it
		// before the folder change and the summary refresh.
		pref.edit().putString(getPrefKey(activity), String.valueOf(DOWNLOAD_STORAGE_CUSTOM_FOLDER)).commit();
		// Keeps the list's shown value in step with the stored 3.
		if (mPreference instanceof android.preference.ListPreference) {
			((android.preference.ListPreference) mPreference).setValue(String.valueOf(DOWNLOAD_STORAGE_CUSTOM_FOLDER));
		}
		changeFolder(activity, pref, old, folder);
	}

	private void changeFolder(Context context, SharedPreferences pref, String old, String folder) {
		CustomFolderPrefBinder.setPrefValue(context, pref, folder);
		if (mFolderPreference instanceof android.preference.EditTextPreference) {
			((android.preference.EditTextPreference) mFolderPreference).setText(folder);
		}
		// Reports only a real, non-empty change. With old empty and new /mnt/a, it sends (/mnt/a,
		// /mnt/a); old /mnt/a and new /mnt/b sends (/mnt/a, /mnt/b); the same folder sends
		// nothing.
		if (!TextUtils.isEmpty(folder) && !folder.equals(old)) {
			CustomFolderPrefBinder.notifyDownloadFolderChanged(context, TextUtils.isEmpty(old) ? folder : old, folder);
		}
		// Reads both values back from pref, so the summaries show what was just stored.
		refresh(context, pref);
	}

	private void refresh(Context context, SharedPreferences pref) {
		refresh(context, getPrefValue(context, pref), CustomFolderPrefBinder.getPrefValue(context, pref));
	}

	private void refresh(Context context, int value, String folder) {
		if (mPreference != null) {
			mPreference.setSummary(getPrefSummaryByValue(context, value, folder));
		}
		if (mFolderPreference != null) {
			// An empty folder shows the "none" text instead of a blank summary.
			mFolderPreference.setSummary(TextUtils.isEmpty(folder)
					? context.getString(R.string.pref_summary_download_custom_folder_none) : folder);
		}
	}

	public static int getPrefValue(Context context, SharedPreferences pref) {
		// A missing key reads as "1", the default.
		String value = pref.getString(getPrefKey(context), String.valueOf(DOWNLOAD_STORAGE_DEFAULT));
		return parsePrefValue(value);
	}

	public static final String getPrefKey(Context context) {
		return context.getString(R.string.pref_key_download_storage);
	}

	/**
	 * Values other than 1, 2 and 3 (also text that is no number) read as the default, 1.
	 */
	public static final int parsePrefValue(String value) {
		int intValue = DOWNLOAD_STORAGE_DEFAULT;
		try {
			intValue = Integer.valueOf(value);
		} catch (NumberFormatException e) {
			// not a number: keep the default
		}
		// For example, "3" gives 3, "7" or "abc" give 1, and null also gives 1 because parsing
		// null throws NumberFormatException.
		switch (intValue) {
		case DOWNLOAD_STORAGE_PRIMARY_EXTERNAL:
		case DOWNLOAD_STORAGE_SECONDARY_EXTERNAL:
		case DOWNLOAD_STORAGE_CUSTOM_FOLDER:
			return intValue;
		default:
			return DOWNLOAD_STORAGE_DEFAULT;
		}
	}

	public static final String getPrefSummaryByValue(Context context, int value, String folder) {
		StringBuilder sb = new StringBuilder();
		ExternalStorageHelper helper = ExternalStorageHelper.getStorageHelper(context);
		// Any value other than 2 or 3 is described as primary storage, matching parsePrefValue's
		// default. For 3 the folder is appended as given, so an empty folder leaves the summary
		// ending in ": ".
		switch (value) {
		case DOWNLOAD_STORAGE_SECONDARY_EXTERNAL:
			sb.append(context.getString(R.string.pref_summary_download_storage_secondary_external));
			DownloadStoragePrefBinder.formatSummary(context, sb, helper.getSecondary());
			break;
		case DOWNLOAD_STORAGE_CUSTOM_FOLDER:
			sb.append(context.getString(R.string.pref_summary_download_storage_custom_folder));
			sb.append(": ").append(folder);
			break;
		default:
			sb.append(context.getString(R.string.pref_summary_download_storage_primary_external));
			DownloadStoragePrefBinder.formatSummary(context, sb, helper.getPrimary());
			break;
		}
		return sb.toString();
	}
}
