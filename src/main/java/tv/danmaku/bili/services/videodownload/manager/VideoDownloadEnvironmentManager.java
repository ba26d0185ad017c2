/*
 * Works out where downloaded videos are stored and wraps each location in a
 * VideoDownloadEnvironment. There are three candidate roots: primary external storage, secondary
 * storage, and a user-chosen custom folder. Each root is turned into a concrete download directory
 * by the File helpers at the bottom, which create the directory only when forceMakeDirectory is
 * set. The environment getters above them wrap each directory and return null when it is
 * unavailable. The preference-driven methods pick one environment, or order all of them, with the
 * user's chosen storage first. loadExistingEntryQuietly searches them in that order.
 */
package tv.danmaku.bili.services.videodownload.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.activities.preferences.binders.download.CustomFolderPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.download.DownloadStoragePrefBinder2;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.utils.ExternalStorageHelper;
import tv.danmaku.org.apache.http.util.TextUtils;

public class VideoDownloadEnvironmentManager {
	/**
	 * forceMakeDirectory is not read here; callers resolve and create the directory before
	 * calling. avid and page are copied onto the environment so it addresses a single video part.
	 */
	public static VideoDownloadEnvironment getDownloadEnvironment(boolean forceMakeDirectory, File downloadRootDirectory, boolean isPrimary, int avid, int page) throws IOException {
		VideoDownloadEnvironment env = new VideoDownloadEnvironment(downloadRootDirectory, isPrimary);
		env.mAvid = avid;
		env.mPage = page;
		return env;
	}

	/******************************************************************/
	public static VideoDownloadEnvironment getPrimaryDownloadEnvironment(Context context, boolean forceMakeDirectory) throws IOException {
		File downloadDirectory = getExternalDownloadDir(context, forceMakeDirectory);
		// The resulting directory is <external storage>/Android/data/<package>/download, and the
		// environment is flagged as primary.
		return downloadDirectory == null ? null : getDownloadEnvironment(forceMakeDirectory, downloadDirectory, true, 0, 0);
	}

	public static VideoDownloadEnvironment getSecondaryDownloadEnvironment(Context context, boolean forceMakeDirectory) throws IOException {
		File downloadDirectory = getSecondaryDownloadStorageDirectory(context, forceMakeDirectory);
		// A null directory means the secondary storage could not be resolved or is not writable.
		// In that case the caller gets null rather than an exception.
		return downloadDirectory == null ? null : getDownloadEnvironment(forceMakeDirectory, downloadDirectory, false, 0, 0);
	}

	public static VideoDownloadEnvironment getCustomDownloadEnvironment(Context context, boolean forceMakeDirectory) throws IOException {
		File downloadDirectory = getCustomDownloadDirectory(context, forceMakeDirectory);
		if (downloadDirectory == null) {
			return null;
		} else {
			ExternalStorageHelper helper = ExternalStorageHelper.getStorageHelper(context);
			// Whether a custom folder counts as primary is decided from its absolute path by the
			// storage helper. This is because a custom folder may sit on either volume.
			boolean isPrimary = helper.isPrimay(downloadDirectory.getAbsolutePath());
			return getDownloadEnvironment(forceMakeDirectory, downloadDirectory, isPrimary, 0, 0);
		}
	}
	
	/**
	 * Only an IOException from the custom-folder lookup is caught. An IOException from the primary
	 * lookup, including a primary fallback, propagates to the caller.
	 */
	public static VideoDownloadEnvironment getCurrentDownloadEnvironment(Context context, boolean forceMakeDirectory) throws IOException {
		SharedPreferences pref = BiliPreferences.getDefaultSharedPreferences(context);
		VideoDownloadEnvironment env = null;
		// Values other than 2 and 3 select primary storage. Secondary (2) and custom (3) fall back
		// to primary when unusable or no folder is set.
		switch (DownloadStoragePrefBinder2.getPrefValue(context, pref)) {
		default:
			env = VideoDownloadEnvironmentManager.getPrimaryDownloadEnvironment(context, forceMakeDirectory);
			break;
		case DownloadStoragePrefBinder2.DOWNLOAD_STORAGE_SECONDARY_EXTERNAL: // secondary storage, falls back to primary
			env = VideoDownloadEnvironmentManager.getSecondaryDownloadEnvironment(context, forceMakeDirectory);
			if (env == null) {
				env = VideoDownloadEnvironmentManager.getPrimaryDownloadEnvironment(context, forceMakeDirectory);
			}
			break;
		case DownloadStoragePrefBinder2.DOWNLOAD_STORAGE_CUSTOM_FOLDER: // custom folder
			try {
				env = VideoDownloadEnvironmentManager.getCustomDownloadEnvironment(context, forceMakeDirectory);
			} catch (IOException e) {
				DebugLog.printStackTrace(e);
			}
			if (env == null) {
				env = VideoDownloadEnvironmentManager.getPrimaryDownloadEnvironment(context, forceMakeDirectory);
			}
			break;
		}
		return env;
	}
	
	/**
	 * Each lookup sits in its own try block, so a failure in one storage is logged and leaves the
	 * others usable. Unavailable (null) environments are left out of the result. For example, with
	 * the custom folder selected and no secondary storage, the result is [custom, primary].
	 */
	public static VideoDownloadEnvironment[] getCurrentSortedDownloadEnvironments(Context context, boolean forceMakeDirectory) {
		SharedPreferences pref = BiliPreferences.getDefaultSharedPreferences(context);
		int downloadStorage = DownloadStoragePrefBinder2.getPrefValue(context, pref);
		
		VideoDownloadEnvironment p = null, s = null, c = null;
		ArrayList<VideoDownloadEnvironment> envArray = new ArrayList<VideoDownloadEnvironment>();
		try {
			p = VideoDownloadEnvironmentManager.getPrimaryDownloadEnvironment(context, forceMakeDirectory);
		} catch (IOException e) {
			DebugLog.printStackTrace(e);
		}	
		
		try {
			s = VideoDownloadEnvironmentManager.getSecondaryDownloadEnvironment(context, forceMakeDirectory);
		} catch (IOException e) {
			DebugLog.printStackTrace(e);
		}	
		
		try {
			c = VideoDownloadEnvironmentManager.getCustomDownloadEnvironment(context, forceMakeDirectory);
		} catch (IOException e) {
			DebugLog.printStackTrace(e);
		}	
		
		// the selected storage comes first
		switch (downloadStorage) {
		case DownloadStoragePrefBinder2.DOWNLOAD_STORAGE_SECONDARY_EXTERNAL:
			if (s != null) envArray.add(s);
			if (p != null) envArray.add(p);
			if (c != null) envArray.add(c);
			break;
		case DownloadStoragePrefBinder2.DOWNLOAD_STORAGE_CUSTOM_FOLDER:
			if (c != null) envArray.add(c);
			if (p != null) envArray.add(p);
			if (s != null) envArray.add(s);
			break;
		default:
			if (p != null) envArray.add(p);
			if (s != null) envArray.add(s);
			if (c != null) envArray.add(c);
			break;
		}

		return envArray.toArray(new VideoDownloadEnvironment[envArray.size()]);
	}
	
	public static VideoDownloadEntry loadExistingEntryQuietly(Context context, int avid, int page, boolean loadCompletedOnly) {
		VideoDownloadEntry entry = null;
		// forceMakeDirectory is false here, so a lookup never creates directories on any storage.
		VideoDownloadEnvironment[] envArray = VideoDownloadEnvironmentManager.getCurrentSortedDownloadEnvironments(context, false);
		for (VideoDownloadEnvironment env : envArray) {
			if (env != null) {
				// Each environment is retargeted to this avid and page before loading. This
				// mutates the shared environment objects, and the first storage that yields an
				// entry wins. If no storage has the entry, the method returns null.
				env.mAvid = avid;
				env.mPage = page;
				VideoDownloadEntry tmp = env.loadEntryQuietly();
				if (tmp != null) {
					entry = tmp;
					break;
				}
			}
		}
		return entry;
	}
	
	/******************************************************************/
	public static File getSecondaryDownloadStorageDirectory(Context context, boolean forceMakeDirectory) {
		File downloadDirectory = null;;
		ExternalStorageHelper storageHelper = ExternalStorageHelper.getStorageHelper(context);
		File extStorage = storageHelper.getSecondaryStorageDirectory();
		
		try {
			// With forceMakeDirectory set, getDownloadDir throws when the directory cannot be
			// created. That failure is turned into a null result.
			downloadDirectory = getDownloadDir(context, forceMakeDirectory, extStorage);
		} catch (IOException e) {
			return null;
		}
		
		if (forceMakeDirectory && !downloadDirectory.isDirectory()) {
			downloadDirectory.mkdirs();
		}
		// File.canWrite is false for a path that does not exist. Without forceMakeDirectory, a
		// missing directory therefore also yields null.
		if (!downloadDirectory.canWrite()) {
			downloadDirectory = null;
		}

		return downloadDirectory;
	}

	public static File getCustomDownloadDirectory(Context context, boolean forceMkdir) throws IOException {
        SharedPreferences pref = BiliPreferences.getDefaultSharedPreferences(context);
        String value = CustomFolderPrefBinder.getPrefValue(context, pref);

        // No custom folder configured means no custom storage, which is signalled by returning
        // null.
        if (TextUtils.isEmpty(value)) {
        	return null;
        }

	    File customRootDirectory = new File(value);

	    return getCustomDownloadDirectory(context, customRootDirectory, forceMkdir);
    }

    /**
     * Normalises any chosen root to its download subfolder. For example, /sdcard/x becomes
     * /sdcard/x/tv.danmaku.bili/download, and /sdcard/tv.danmaku.bili becomes
     * /sdcard/tv.danmaku.bili/download. A path already ending in tv.danmaku.bili/download is kept
     * as is.
     */
    public static File getCustomDownloadDirectory(Context context, File customRootDirectory, boolean forceMkdir) throws IOException {
        String absolutePath = customRootDirectory.getAbsolutePath();
        if (absolutePath.endsWith("tv.danmaku.bili")) {
            customRootDirectory = new File(customRootDirectory, "download");
        } else if (!absolutePath.endsWith("tv.danmaku.bili/download")) {
            customRootDirectory = new File(customRootDirectory, "tv.danmaku.bili/download");
        }
        if (forceMkdir && !customRootDirectory.isDirectory()) {
            // A plain file occupying the target path is deleted so that mkdirs can create a
            // directory in its place.
            if (customRootDirectory.isFile()) {
                customRootDirectory.delete();
            }
            customRootDirectory.mkdirs();
            if (!customRootDirectory.isDirectory()) {
                // The message carries the root path as passed in, captured before the subfolders
                // were appended.
                throw new IOException("directory not created" + absolutePath);
            }
        }
        return customRootDirectory;
    }

    /**
     * The directory is only created when forceMakeDirectory is true, and an IOException is thrown
     * if it still is not a directory afterwards. Without the flag, the path is returned whether or
     * not it exists.
     */
    public static File getDirectory(boolean forceMakeDirectory, File downloadDirectory) throws IOException {
        if (forceMakeDirectory && !downloadDirectory.isDirectory()) {
            downloadDirectory.mkdirs();
            if (!downloadDirectory.isDirectory()) {
                throw new IOException("directory not created" + downloadDirectory.getAbsolutePath());
            }
        }

        return downloadDirectory;
    }

	public static File getExternalDownloadDir(Context context) {
		try {
			return getExternalDownloadDir(context, false);
		} catch (IOException e) {
			// The checked IOException is rethrown unchecked so that this overload needs no throws
			// clause.
			throw new RuntimeException(e);
		}
	}

	public static File getExternalDownloadDir(Context context, boolean forceMakeDirectory) throws IOException {
		// Environment.getExternalStorageDirectory is the device's primary shared storage root.
		File extStorage = Environment.getExternalStorageDirectory();
		return getDownloadDir(context, forceMakeDirectory, extStorage);
	}

	public static File getDownloadDir(Context context, boolean forceMakeDirectory, File downloadRootDirectory) throws IOException {
		String packageName = context.getPackageName();
		// Example: with root /storage/emulated/0 and package name P, the download directory is
		// /storage/emulated/0/Android/data/P/download.
		File downDir = new File(downloadRootDirectory, "Android/data/" + packageName + "/download");
		
		return getDirectory(forceMakeDirectory, downDir);
	}
}
