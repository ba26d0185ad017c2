/*
 * Stores and reads the custom download folder path in shared preferences, and broadcasts when that
 * folder changes. getPrefValue and setPrefValue both look up their key through getPrefKey, so they
 * always use the same string-resource key. notifyDownloadFolderChanged touches no preferences; it
 * only sends an intent carrying the old and new paths.
 */
package tv.danmaku.bili.activities.preferences.binders.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;

public class CustomFolderPrefBinder {
	public static final String DOWNLOAD = "download";
	public static final String BILI = "tv.danmaku.bili";
	public static final String BILI_DOWNLOAD = BILI + "/" + "download";
	
	public static final String ACTION_DOWNLOAD_FOLDER_CHANGED = "tv.danmaku.bili.action.DOWNLOAD_FOLDER_CHANGED";
	public static final String EXTRA_OLD_FOLDER = "extra_old_folder";
	public static final String EXTRA_NEW_FOLDER = "extra_new_folder";
	
	public static String getPrefValue(Context context, SharedPreferences sharedPreferences) {
		String key = CustomFolderPrefBinder.getPrefKey(context);
		String defValue = "";
		// If no folder has been stored, the empty string is returned.
		String dir = sharedPreferences.getString(key, defValue);
		return dir;
	}

	public static void setPrefValue(Context context, SharedPreferences sharedPreferences, String dir) {
		String key = CustomFolderPrefBinder.getPrefKey(context);
		// commit writes synchronously, so a read that follows sees the new path; its boolean
		// result is ignored.
		sharedPreferences.edit().putString(key, dir).commit();
	}

	public static void notifyDownloadFolderChanged(Context context, String oldFolder, String newFolder) {
		DebugLog.d("CustomFolderPrefBinder", "notifyDownloadFolderChanged" + ", o=" + oldFolder + ",n=" + newFolder);
		
		Intent it = new Intent(ACTION_DOWNLOAD_FOLDER_CHANGED);
		// The intent's data URI is built from the old folder, so oldFolder must not be null, since
		// new File(null) throws NullPointerException.
		it.setData(Uri.fromFile(new File(oldFolder)));
		it.putExtra(EXTRA_OLD_FOLDER, oldFolder);
		it.putExtra(EXTRA_NEW_FOLDER, newFolder);
		context.sendBroadcast(it);
	}
	
	public static final String getPrefKey(Context context) {
		int resId = R.string.pref_key_download_custom_folder;
		return context.getString(resId);
	}
}
