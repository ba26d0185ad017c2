/*
 * Rebuilds the list of download entries by scanning up to three storage roots: the primary
 * external download directory, the secondary storage directory and a custom directory. Within each
 * root, numeric subdirectory names are taken as avids, and a VideoDownloadEnvironment loads the
 * page entries for each one. Results from all roots are merged into a map keyed by getKey, so a
 * page stored in several roots appears once. A completed copy replaces an incomplete one;
 * otherwise the root read first keeps it, in the order primary, secondary, custom. The returned
 * list follows HashMap iteration order and is not sorted.
 */
package tv.danmaku.bili.services.videodownload;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironment;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironmentManager;
import tv.danmaku.bili.utils.ExternalStorageHelper;

public class VideoDownloadEntryFactory {

	private static final String TAG = "VideoDownloadEntryFactory";

	/**
	 * Returns null when File.list gives null, which happens when the path is not a readable
	 * directory; an empty directory yields an empty list instead.
	 */
	public static ArrayList<VideoDownloadEntry> loadAllEntriesInDirectory(File downloadRootDirectory,
			boolean isPrimaryExternalStorage) {
		ArrayList<VideoDownloadEntry> entryList = null;

		/** list directory */

		String[] avList = downloadRootDirectory.list();
		// directory is empty.
		if (avList == null) {
			DebugLog.ifmt(TAG, "download directory is empty");
		} else {
			entryList = new ArrayList<VideoDownloadEntry>();

			for (String subDir : avList) {
				// is it a dir that contains video download entries?
				if (TextUtils.isEmpty(subDir) || !TextUtils.isDigitsOnly(subDir)) {
					DebugLog.wfmt(TAG, "invalid av dir %s", subDir);
				} else {
					// get AVID
					int avid;
					// Digit-only names can still overflow int, for example "99999999999", and such
					// directories are skipped.
					try {
						avid = Integer.parseInt(subDir);
					} catch (NumberFormatException e) {
						DebugLog.wfmt(TAG, "invalid av dir %s", subDir);
						continue;
					}

					// A null result means the environment for that avid could not be loaded.
					ArrayList<VideoDownloadEntry> avPageList = loadEntriesForAvid(downloadRootDirectory,
							isPrimaryExternalStorage, avid);
					if (null != avPageList) {
						entryList.addAll(avPageList);
					}
				}
			}
		}

		return entryList;
	}

	/** merge entries by key; if duplicated, prefer the completed one
	 * */
	private static void mergeEntries(Map<Long, VideoDownloadEntry> dstEntries,
			Collection<VideoDownloadEntry> srcEntries) {
		for (VideoDownloadEntry srcEntry : srcEntries) {
			final Long key = srcEntry.getKey();
			final VideoDownloadEntry dstEntry = dstEntries.get(key);

			if (dstEntry == null) {
				dstEntries.put(key, srcEntry);
			} else {
				// Ties, both complete or both incomplete, keep the entry merged first.
				if (!dstEntry.mIsCompleted && srcEntry.mIsCompleted) {
					dstEntries.put(key, srcEntry);
				}
			}
		}
	}

	/**
	 * Never returns null; roots that are missing or fail contribute nothing.
	 */
	public static ArrayList<VideoDownloadEntry> loadAllEntries(Context context) {
		Map<Long, VideoDownloadEntry> allEntries = new HashMap<>();

		/// load primary directory

		{
			final File primaryDirectory = VideoDownloadEnvironmentManager.getExternalDownloadDir(context);
			if (primaryDirectory != null) {
				ArrayList<VideoDownloadEntry> entries = loadAllEntriesInDirectory(primaryDirectory, true);
				if (entries != null) {
					mergeEntries(allEntries, entries);
				}
			}
		}

		/// load secondary directory

		{
			final File secondaryDirectory = VideoDownloadEnvironmentManager
					.getSecondaryDownloadStorageDirectory(context, false);
			if (secondaryDirectory != null) {
				ArrayList<VideoDownloadEntry> entries = loadAllEntriesInDirectory(secondaryDirectory, false);
				if (entries != null) {
					mergeEntries(allEntries, entries);
				}
			}
		}

		/// load custom directory

		try {
			final File customDir = VideoDownloadEnvironmentManager.getCustomDownloadDirectory(context, false);
			if (customDir != null) {
				// The custom directory may lie on either storage, so its primary flag is decided
				// from its path; an IOException here drops only the custom root.
				boolean isPrimaryExternalStorage = ExternalStorageHelper.getStorageHelper(context)
						.isPrimay(customDir.getAbsolutePath());
				ArrayList<VideoDownloadEntry> entries = loadAllEntriesInDirectory(customDir,
						isPrimaryExternalStorage);
				if (entries != null) {
					mergeEntries(allEntries, entries);
				}
			}
		} catch (IOException e) {
			DebugLog.w(TAG, "Error load all entries in custom directory", e);
		}

		return new ArrayList<>(allEntries.values());
	}

	/**
	 * Same root order and merge rule as loadAllEntries, limited to one avid; a failure on the
	 * custom root is silently skipped.
	 */
	public static ArrayList<VideoDownloadEntry> loadAllEntriesByAvid(Context context, int avid) {
		Map<Long, VideoDownloadEntry> allEntries = new HashMap<>();

		/// load primary directory

		{
			final File primaryDirectory = VideoDownloadEnvironmentManager.getExternalDownloadDir(context);
			if (primaryDirectory != null) {
				ArrayList<VideoDownloadEntry> entries = loadEntriesForAvid(primaryDirectory, true, avid);
				if (entries != null) {
					mergeEntries(allEntries, entries);
				}
			}
		}
		
		/// load secondary directory

		{
			final File secondaryDirectory = VideoDownloadEnvironmentManager
					.getSecondaryDownloadStorageDirectory(context, false);
			if (secondaryDirectory != null) {
				ArrayList<VideoDownloadEntry> entries = loadEntriesForAvid(secondaryDirectory, false, avid);
				if (entries != null) {
					mergeEntries(allEntries, entries);
				}
			}
		}

		/// load custom

		try {
			final File customDir = VideoDownloadEnvironmentManager.getCustomDownloadDirectory(context, false);
			if (customDir != null) {
				boolean isPrimaryExternalStorage = ExternalStorageHelper.getStorageHelper(context)
						.isPrimay(customDir.getAbsolutePath());
				ArrayList<VideoDownloadEntry> entries = loadEntriesForAvid(customDir, isPrimaryExternalStorage, avid);
				if (entries != null) {
					mergeEntries(allEntries, entries);
				}
			}
		} catch (IOException e) {
			// ignored
		}

		return new ArrayList<>(allEntries.values());
	}

	private static ArrayList<VideoDownloadEntry> loadEntriesForAvid(File downloadRootDirectory,
			boolean isPrimaryExternalStorage, int avid) {
		ArrayList<VideoDownloadEntry> avPageList = null;

		try {
			// Any IOException from looking up or loading the environment is logged and turned into
			// a null result.
			final VideoDownloadEnvironment env = VideoDownloadEnvironmentManager.getDownloadEnvironment(false,
					downloadRootDirectory, isPrimaryExternalStorage, avid, 0);
			avPageList = env.loadEntriesForAvid();
		} catch (IOException e) {
			DebugLog.printStackTrace(e);
		}

		return avPageList;
	}
}
