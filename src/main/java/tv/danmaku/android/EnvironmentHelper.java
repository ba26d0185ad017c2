package tv.danmaku.android;

import java.io.File;

import android.content.Context;
import android.os.Environment;

public class EnvironmentHelper {

	/**
	 * The app's cache directory on external storage, or null when that storage is not mounted or
	 * the directory can't be created.
	 */
	public static File getExternalCacheDir(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		try {
			return context.getExternalCacheDir();
		} catch (SecurityException e) {
			return null;
		}
	}
}
