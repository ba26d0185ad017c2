/*
 * Maps one download, named by avid and page under a root directory, to its files on disk:
 * root/avid/page holds entry.json and danmaku.xml, and each type-tag folder below it holds
 * index.json and numbered segment files. The directory getters chain from avid to page to type
 * tag, and each passes its creation flag to VideoDownloadEnvironmentManager.getDirectory.
 * loadEntry reads entry.json into a VideoDownloadEntry bound to a copy of this environment, while
 * loadEntriesForAvid walks the page folders and deletes the ones that yield no entry.
 */
package tv.danmaku.bili.services.videodownload.manager;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.utils.ExternalStorageHelper;
import tv.danmaku.bili.utils.JSONParcelableStorage;

public class VideoDownloadEnvironment implements Parcelable {
	
	public static final String REMUX_FILE_EXT = ".mp4";
	public static final String REMUX_FILE_SUFFIX = "_remux";
	
	private static final String TAG = "VideoDownloadEnvironment";
	private static final String INDEX_JSON_FILE_NAME = "index.json";
	private static final String DANMAKU_FILE_NAME = "danmaku.xml";
	private static final String ENTRY_JSON_FILE_NAME = "entry.json";
	
	/**
	 * Case-insensitive map from type tag to segment extension; a tag missing from it falls back to
	 * flv.
	 */
	private static TreeMap<String, String> sMapTypeTagToExcension = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
	{
		private static final long serialVersionUID = 2254174230241294318L;
		
		{
			put("any", "flv");
			put("mp4", "mp4");
			put("flv", "flv");
		}
	};

	/**
	 * Final, so copies share one root; only avid and page differ between environments.
	 */
	private final File mDownloadRootDirectory;
	public final boolean mIsPrimaryExternalStorage;
	/**
	 * Public and mutable; callers set avid and page after construction, and every path getter
	 * reads them.
	 */
	public int mAvid;
	public int mPage;
	
	public VideoDownloadEnvironment(File downloadRootDirectory, boolean isPrimaryExternalStorage) {
		mDownloadRootDirectory = downloadRootDirectory;
		mIsPrimaryExternalStorage = isPrimaryExternalStorage;
	}
	
	/**
	 * Copy constructor; setting the copy's mPage leaves this object unchanged, which
	 * loadEntriesForAvid relies on.
	 */
	public VideoDownloadEnvironment(VideoDownloadEnvironment env) {
		mDownloadRootDirectory = env.mDownloadRootDirectory;
		mAvid = env.mAvid;
		mPage = env.mPage;
		mIsPrimaryExternalStorage = env.mIsPrimaryExternalStorage;
	}
	
	public File getDirectoryForAvid(final boolean forceMakeDirectory) throws IOException {
		File dir = new File(mDownloadRootDirectory, String.valueOf(mAvid));
		return VideoDownloadEnvironmentManager.getDirectory(forceMakeDirectory, dir);
	}
	
	public File getDirectoryForAvPage(final boolean forceMakeDirectory) throws IOException {
		// The creation flag also goes to the parent call, so requesting creation here builds the
		// avid folder first.
		File dir = new File(getDirectoryForAvid(forceMakeDirectory), String.valueOf(mPage));
		return VideoDownloadEnvironmentManager.getDirectory(forceMakeDirectory, dir);
	}
	
	public File getDirectoryForAvPageTypedTask(final boolean forceMakeDirectory, final String typeTag) throws IOException {
		File dir = new File(getDirectoryForAvPage(forceMakeDirectory), typeTag);
		return VideoDownloadEnvironmentManager.getDirectory(forceMakeDirectory, dir);
	}
	
	public File getSegmentFilePath(final boolean forceMakeDirectory, final String typeTag, final int segmentId) throws IOException {
		File dir = getDirectoryForAvPageTypedTask(forceMakeDirectory, typeTag);
		String fileName = getSegmentFileName(typeTag, segmentId);
		return new File(dir, fileName);
	}
	
	/**
	 * The tag is trimmed before lookup, so " MP4 " finds "mp4": segment 3 gives "3.mp4", while an
	 * unlisted tag such as "hdmp4" gives "3.flv". Locale.US keeps the digits ASCII.
	 */
	public static String getSegmentFileName(final String typeTag, final int segmentId) {
		String extension = getExtensionByTypeTag(typeTag.trim());
		return String.format(Locale.US, "%d.%s", segmentId, extension);
	}
	
	public File getDanmakuFile(final boolean forceMakeDirectory) throws IOException {
		File dir = getDirectoryForAvPage(forceMakeDirectory);
		return new File(dir, DANMAKU_FILE_NAME);
	}
	
	private static String getExtensionByTypeTag(final String typeTag) {
		if(TextUtils.isEmpty(typeTag))
			return "flv";
		String extension = sMapTypeTagToExcension.get(typeTag);
		return TextUtils.isEmpty(extension) ? "flv" : extension;
	}
	
	/**
	 * Never creates folders; if the page lookup throws, null is returned. Tag "mp4" gives
	 * page/mp4_remux.mp4.
	 */
	public File getRemuxFile(final String typeTag) {
		File file = null;
		try {
			file = new File(getDirectoryForAvPage(false), typeTag + REMUX_FILE_SUFFIX + REMUX_FILE_EXT);
		} catch (IOException e) {
		}
		return file;
	}
	
	public File getIndexFile(final boolean forceMakeDirectory, final String typeTag) throws IOException {
		File dir = getDirectoryForAvPageTypedTask(forceMakeDirectory, typeTag);
		return new File(dir, INDEX_JSON_FILE_NAME);
	}
	
	public File getEntryFile(final boolean forceMakeDirectory) throws IOException {
		File avPageDir = getDirectoryForAvPage(forceMakeDirectory);
		return new File(avPageDir, ENTRY_JSON_FILE_NAME);
	}
	
	public boolean canWrite() {
		boolean ret = false;
		try {
			// Asking for entry.json with creation on builds the avid and page folders first; any
			// IOException yields false.
			ret = getEntryFile(true).canWrite();
		} catch (IOException e) {
		}
		return ret;
	}
	
	public void saveEntry(VideoDownloadEntry entry) throws JSONException, IOException {
		// Creates the page folder if needed before writing the entry as JSON.
		JSONParcelableStorage.writeToFile(entry, getEntryFile(true));
	}
	
	/**
	 * Returns null if the page lookup fails or the folder is absent, and otherwise the names of
	 * its subfolders as type tags; plain files such as entry.json are skipped.
	 */
	public ArrayList<String> findAllExistingTypeTags() {
		ArrayList<String> typeTags = null;
		File avPageDir;
		try {
			avPageDir = getDirectoryForAvPage(false);
		} catch (IOException e) {
			e.printStackTrace();
			return typeTags;
		}
		if(avPageDir.exists()) {
			typeTags = new ArrayList<String>();
			File[] subFiles = avPageDir.listFiles();
			if(subFiles != null) {
				for(File subFile : subFiles) {
					if(subFile.isDirectory()) {
						typeTags.add(subFile.getName());
					}
				}
			}
		}
		return typeTags;
	}
	
	/**
	 * Parse and IO failures are logged and become null, the same result loadEntry gives for a
	 * missing or invalid entry.
	 */
	public VideoDownloadEntry loadEntryQuietly() {
		try {
			return loadEntry();
		} catch (JSONException e) {
			DebugLog.printStackTrace(e);
		} catch (IOException e) {
			DebugLog.printStackTrace(e);
		}
		return null;
	}
	
	public VideoDownloadEntry loadEntry() throws JSONException, IOException {
		VideoDownloadEntry entry = null;
		File entryFile = getEntryFile(false);
		
		if(!entryFile.isFile()) {
			DebugLog.wfmt(TAG, "can not find file %s", entryFile.toString());
			return null;
		}
		
		entry = new VideoDownloadEntry();
		JSONParcelableStorage.readFromFile(entry, entryFile);
		
		// An entry saved without a type tag gets one derived from its preferred quality and the
		// page's source; without page data it is dropped.
		if(TextUtils.isEmpty(entry.mTypeTag)) {
			BiliVideoPageData pageData = entry.mPageData;
			if(pageData == null)
				return null;
			entry.mTypeTag = PlayerStrategy.getResolverTypeTag(null, entry.mPreferedVideoQuality, pageData.mFrom);
		}
		
		if(!entry.isValid()) {
			return null;
		}
		
		// The entry holds its own copy, so later changes to this object's avid or page do not move
		// it; its timestamp and path come from entry.json.
		entry.mDownloadEnv = new VideoDownloadEnvironment(this);
		entry.mTimeStamp = entryFile.lastModified();
		entry.mStoragePath = entryFile.getAbsolutePath();
		entry.mIsPrimaryExternalStorage = mIsPrimaryExternalStorage;
		
		return entry;
	}
	
	public ArrayList<VideoDownloadEntry> loadEntriesForAvid() throws IOException {
		File avDirectory = getDirectoryForAvid(false);
		String[] pageList = avDirectory.list();
		// An avid folder with no children, or one that cannot be listed, is deleted and null is
		// returned.
		if(pageList == null || pageList.length <= 0) {
			DebugLog.ifmt(TAG, "av directory is empty: %s/%d", mDownloadRootDirectory.getAbsolutePath(), mAvid);
			avDirectory.delete();
			return null;
		}
		
		ArrayList<VideoDownloadEntry> entryList = new ArrayList<VideoDownloadEntry>();
		for(String subDir : pageList) {
			// Only all-digit names are pages: "12" loads page 12 and "tmp" is skipped; parseInt
			// still rejects digit strings too long for an int.
			if(TextUtils.isEmpty(subDir) || !TextUtils.isDigitsOnly(subDir)) {
				DebugLog.wfmt(TAG, "invalid page dir %s", subDir);
				continue;
			}
			int page;
			try {
				page = Integer.parseInt(subDir);
			} catch (NumberFormatException e) {
				DebugLog.wfmt(TAG, "invalid page dir %s", subDir);
				continue;
			}
			VideoDownloadEnvironment subEnv = new VideoDownloadEnvironment(this);
			subEnv.mPage = page;
			VideoDownloadEntry entry = subEnv.loadEntryQuietly();
			if(entry != null) {
				DebugLog.dfmt(TAG, "task loaded %d-%d", entry.mAvid, entry.mPageData.mPage);
				// Replaces the copy set by loadEntry with subEnv itself.
				entry.mDownloadEnv = subEnv;
				entry.mIsPrimaryExternalStorage = mIsPrimaryExternalStorage;
				entryList.add(entry);
			} else {
				// With no loadable entry, the type-tag folders and then the page folder are
				// deleted; File.delete removes only empty directories, so folders still holding
				// files remain.
				File pageDirectory = subEnv.getDirectoryForAvPage(false);
				if(pageDirectory.isDirectory()) {
					DebugLog.wfmt(TAG, "try to remove empty av-page-directory %s", pageDirectory.toString());
					File[] typedDirectories = pageDirectory.listFiles();
					if(typedDirectories != null) {
						for(File typedDir : typedDirectories) {
							if(typedDir.isDirectory()) {
								typedDir.delete();
							}
						}
					}
					pageDirectory.delete();
				}
			}
		}
		
		// When no page loaded, the avid folder is also removed if empty, and an empty list, not
		// null, is returned.
		if(entryList.isEmpty() && avDirectory.isDirectory()) {
			DebugLog.wfmt(TAG, "try to remove empty av-directory %s", avDirectory.toString());
			avDirectory.delete();
		}
		
		return entryList;
	}
	
	public long getExternalAvailableSpaceInBytes(Context context) {
		// Uses the root's usable space when it exists; otherwise asks the storage helper for the
		// primary or secondary volume, as the flag says.
		if(mDownloadRootDirectory.exists()) {
			return mDownloadRootDirectory.getUsableSpace();
		} else {
			ExternalStorageHelper storageHelper = ExternalStorageHelper.getStorageHelper(context);
			return mIsPrimaryExternalStorage 
					? storageHelper.getPrimary().getAvailSpace()
					: storageHelper.getSecondary().getAvailSpace();
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel: avid, page, root path, then the flag as a
		// one-element boolean array.
		dest.writeInt(mAvid);
		dest.writeInt(mPage);
		dest.writeString(mDownloadRootDirectory.getAbsolutePath());
		dest.writeBooleanArray(new boolean[] { mIsPrimaryExternalStorage });
	}
	
	public static final Parcelable.Creator<VideoDownloadEnvironment> CREATOR 
			= new Parcelable.Creator<VideoDownloadEnvironment>() {
			
			@Override
			public VideoDownloadEnvironment[] newArray(int size) {
				return new VideoDownloadEnvironment[size];
			}
			
			@Override
			public VideoDownloadEnvironment createFromParcel(Parcel source) {
				int avid = source.readInt();
				int page = source.readInt();
				String path = source.readString();
				// The length must equal the one written, or readBooleanArray throws.
				boolean[] val = new boolean[1];
				source.readBooleanArray(val);
				VideoDownloadEnvironment environment = new VideoDownloadEnvironment(new File(path), val[0]);
				environment.mAvid = avid;
				environment.mPage = page;
				return environment;
			}
		};
}
