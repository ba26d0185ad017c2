/*
 * Carries the state of one video download task and the checks a downloader runs between steps. The
 * constructor binds the task entry to a download environment; the directory and file getters and
 * the save methods all go through that environment and turn IOException into
 * DownloadAbortException. The check methods throw to stop work on cancellation, a metered network,
 * low space or unwritable storage. Per-segment sizes and durations feed the total-size estimate.
 * State changes reach the listener only while it is still referenced. The Wi-Fi lock and stream
 * closing are handed to the recycler executor, which is created on first need if none was given.
 */
package tv.danmaku.bili.services.videodownload.downloader;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.preferences.binders.download.DownloadEnableNonWifi;
import tv.danmaku.bili.app.AppConfig;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadAbortException;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadException;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadLimitationException;
import tv.danmaku.bili.services.videodownload.exceptions.ErrCode;
import tv.danmaku.bili.services.videodownload.manager.MiscRecyclerThreadPoolExecutor;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironment;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironmentManager;
import tv.danmaku.bili.services.videodownload.stream.DownloadInputStreamFactoryCallback;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.Segment;
import tv.danmaku.media.resource.VideoSegmentListLoader;

/**
 * The listener is held weakly, so losing it counts as cancellation in checkCancellation and makes
 * notifications no-ops.
 */
public class DownloadContext implements DownloadListener, DownloadInputStreamFactoryCallback {
	private static final String TAG = "DownloadContext";
	private static final boolean ENABLE_VERBOSE = false;

	private String mSimpleName;
	private Context mAppContext;
	private WeakReference<DownloadListener> mWeakStateListener;
	private MiscRecyclerThreadPoolExecutor mMiscRecycler;
	private WifiManager.WifiLock mWifiLock;

	private static final String WIFI_LOCK_TAG = "WifiLock:DownloadContext";

	public VideoSegmentListLoader mVslLoader;
	public PlayIndex mPlayIndex;
	public PlayIndex.Resolver mPlayIndexResolver;

	public VideoDownloadEntry mEntryData;
	/**
	 * Indexed by segment index; a 0 entry means the size is not known yet.
	 */
	private ArrayList<Long> mSegmentBytes = new ArrayList<Long>();
	private ArrayList<Long> mSegmentTimeMilli = new ArrayList<Long>();
	private ArrayList<Segment> mSegmentList;

	public DownloadContext(Context appContext, WeakReference<DownloadListener> weakListener, @Nullable MiscRecyclerThreadPoolExecutor recycler, VideoDownloadEntry entryData) {
		mAppContext = appContext.getApplicationContext();
		mWeakStateListener = weakListener;
		mMiscRecycler = recycler;

		mEntryData = entryData;

		// An entry with no environment is bound to the current one and stamped with its avid and
		// page, so later directory lookups resolve to this video and page.
		if (mEntryData.mDownloadEnv == null) {
			try {
				mEntryData.mDownloadEnv = VideoDownloadEnvironmentManager.getCurrentDownloadEnvironment(mAppContext, true);
				mEntryData.mDownloadEnv.mAvid = entryData.mAvid;
				mEntryData.mDownloadEnv.mPage = entryData.mPageData.mPage;
			} catch (IOException e) {
				DebugLog.printStackTrace(e);
			}
		}
		// Copied once here, so the entry records the storage kind that was in use when this
		// download began.
		mEntryData.mIsPrimaryExternalStorage = mEntryData.mDownloadEnv.mIsPrimaryExternalStorage; // initialize at the beginning of downloading
	}

	public final VideoDownloadEntry getEntryData() {
		return mEntryData;
	}

	/**
	 * JSON and IO failures both map to the same abort code; saveTaskQuietly is the variant that
	 * only logs them.
	 */
	public final void saveTask() throws DownloadAbortException {
		try {
			mEntryData.mDownloadEnv.saveEntry(mEntryData);
		} catch (JSONException e) {
			throw new DownloadAbortException(ErrCode.E_LOCAL_FAILED_TO_SAVE_TASK, e);
		} catch (IOException e) {
			throw new DownloadAbortException(ErrCode.E_LOCAL_FAILED_TO_SAVE_TASK, e);
		}
	}

	public final void setTypeTag(String typeTag) {
		mEntryData.mTypeTag = typeTag;
	}

	public final void saveTaskQuietly() {
		try {
			mEntryData.mDownloadEnv.saveEntry(mEntryData);
		} catch (JSONException e) {
			DebugLog.printStackTrace(e);
		} catch (IOException e) {
			DebugLog.printStackTrace(e);
		}
	}

	public final void makeTaskDirectories() throws DownloadAbortException {
		try {
			// Without a type tag no typed task directory is created, and nothing fails.
			if (!TextUtils.isEmpty(mEntryData.mTypeTag)) {
				mEntryData.mDownloadEnv.getDirectoryForAvPageTypedTask(true, mEntryData.mTypeTag);
			}
		} catch (IOException e) {
			throw new DownloadAbortException(ErrCode.E_LOCAL_FAILED_TO_MKDIR, e);
		}
	}

	public final Context getCheckedContext() throws InterruptedException {
		if (mAppContext == null) {
			// The interrupt flag is set again before throwing, so code further up still sees the
			// thread as interrupted after the exception is caught.
			Thread.currentThread().interrupt();
			throw new InterruptedException("checkCancel:null context");
		}
		return mAppContext;
	}

	public final Context getUncheckedContext() {
		return mAppContext;
	}

	public final File getDirectoryForAvid(boolean createIfAbsent) throws DownloadAbortException {
		try {
			return mEntryData.mDownloadEnv.getDirectoryForAvid(createIfAbsent);
		} catch (IOException e) {
			throw new DownloadAbortException(ErrCode.E_LOCAL_FAILED_TO_MKDIR, e);
		}
	}

	public final File getDirectoryForAvPage(boolean createIfAbsent) throws DownloadAbortException {
		try {
			return mEntryData.mDownloadEnv.getDirectoryForAvPage(createIfAbsent);
		} catch (IOException e) {
			throw new DownloadAbortException(ErrCode.E_LOCAL_FAILED_TO_MKDIR, e);
		}
	}

	public final File getDirectoryForAvPageTypedTask(boolean createIfAbsent) throws DownloadAbortException {
		try {
			return mEntryData.mDownloadEnv.getDirectoryForAvPageTypedTask(createIfAbsent, mEntryData.mTypeTag);
		} catch (IOException e) {
			throw new DownloadAbortException(ErrCode.E_LOCAL_FAILED_TO_MKDIR, e);
		}
	}

	public final File getSegmentFile(int segmentIndex) throws DownloadAbortException {
		// Passing true creates the typed task directory if it is missing. The file name comes from
		// the type tag and the segment index.
		return new File(getDirectoryForAvPageTypedTask(true), VideoDownloadEnvironment.getSegmentFileName(mEntryData.mTypeTag, segmentIndex));
	}

	public final void checkStorageAccess(Throwable throwable) throws DownloadException {
		if (!mEntryData.mDownloadEnv.canWrite()) {
			if (throwable == null) {
				throw new DownloadException(ErrCode.E_LOCAL_STORAGE_ACCESS_ERROR, "local storage access error");
			} else {
				throw new DownloadException(ErrCode.E_LOCAL_STORAGE_ACCESS_ERROR, "local storage access error", throwable);
			}
		}
	}

	public final void checkAvailableSpace() throws DownloadLimitationException {
		// The request is refused when space is at or below any of three bounds: the fixed minimum,
		// the known total, or the guessed total.
		long availableSize = mEntryData.mDownloadEnv.getExternalAvailableSpaceInBytes(mAppContext);

		// 16MB required
		if (availableSize <= AppConfig.DOWNLOAD_REQUIRE_MIN_AVAILABLE_SPACE) {
			throw new DownloadLimitationException(ErrCode.E_LOCAL_NOT_ENOUGH_SPACE, "not enough available space");
		}
		if (mEntryData.mTotalBytes > 0 && availableSize <= mEntryData.mTotalBytes) {
			throw new DownloadLimitationException(ErrCode.E_LOCAL_NOT_ENOUGH_SPACE, "not enough available space");
		}

		// also check against the guessed total bytes, as long as the guess is not too big
		// 1GB reference
		if (0 < mEntryData.mGuessedTotalBytes && mEntryData.mGuessedTotalBytes <= AppConfig.DOWNLOAD_MAX_GUESSED_TOTAL_BYTES) {
			if (availableSize <= mEntryData.mGuessedTotalBytes) {
				throw new DownloadLimitationException(ErrCode.E_LOCAL_NOT_ENOUGH_SPACE, "not enough available space");
			}
		}
	}

	@Override
	public final void checkNetwork() throws DownloadLimitationException, DownloadAbortException {
		boolean enableNonWifi = DownloadEnableNonWifi.getPrefValueInService(mAppContext);

		// The download is refused only when the preference forbids non-Wi-Fi downloads and the
		// active network is metered. This method never throws DownloadAbortException.
		if (!enableNonWifi && ConnectivityManagerHelper.isActiveNetworkMetered(mAppContext)) {
			throw new DownloadLimitationException(ErrCode.E_METERED_NETWORK, "metered network");
		}
	}

	@Override
	public final void checkCancellation() throws InterruptedException {
		// The stop flag is checked first, then loss of the listener, then thread interruption.
		// Each path sets the interrupt flag again and throws.
		if (mEntryData.mWillStop) {
			Thread.currentThread().interrupt();
			throw new InterruptedException("checkCancellation: notify stop");
		}
		if (mWeakStateListener.get() == null) {
			Thread.currentThread().interrupt();
			throw new InterruptedException("checkCancellation: null listener");
		}
		// This takes effect after the execution of non-interruptible blocking call finished, such as FileInputStream#read(byte[])
		if (Thread.currentThread().isInterrupted()) {
			Thread.currentThread().interrupt();
			throw new InterruptedException("checkCancellation: interrupted");
		}
	}

	@Override
	public void recycleCloseable(Closeable closeable) {
		// Closing is done on the executor rather than the calling thread. The executor is created
		// lazily when none was passed to the constructor.
		if (mMiscRecycler == null) {
			mMiscRecycler = new MiscRecyclerThreadPoolExecutor();
		}
		mMiscRecycler.executeClose(closeable);
	}

	public final void changeState(int state) {
		mEntryData.setState(state);
		notifyChanged();
	}

	public final void checkStart() throws InterruptedException, DownloadException {
		checkCancellation();
		// Cancellation is checked before the state changes, so a stopped task is never marked as
		// downloading.
		changeState(VideoDownloadEntry.STATE_DOWNLOADING);
	}

	public final void addDownloadedBytes(long bytes) {
		mEntryData.mDownloadedBytes += bytes;
	}

	public final void setDownloadedBytes(long bytes) {
		mEntryData.mDownloadedBytes = bytes;
	}

	public final long getSegmentBegin(int segmentIndex) {
		long segmentBegin = 0;
		// Sums the sizes of earlier segments, skipping indexes that were never recorded. With
		// sizes [10, 20, 30], index 2 gives 30 and index 5 gives 60.
		for (int i = 0; i < segmentIndex && i < mSegmentBytes.size(); ++i) {
			segmentBegin += mSegmentBytes.get(i);
		}
		return segmentBegin;
	}

	public final void setTotalBytes(long bytes) {
		mEntryData.mTotalBytes = bytes;
	}

	public final void setTotalTimeMilli(long timeMilli) {
		mEntryData.mTotalTimeMilli = timeMilli;
	}

	public final void setSegmentList(ArrayList<Segment> segmentList) {
		mSegmentList = segmentList;
	}

	public final int getSegmentCount() {
		return mSegmentList == null ? 0 : mSegmentList.size();
	}

	public final void setSegmentTotalBytes(int segmentIndex, long bytes) {
		// Pads with 0 (unknown) until the index fits, so sizes can be set in any order.
		while (segmentIndex >= mSegmentBytes.size()) {
			mSegmentBytes.add((long) 0);
		}
		mSegmentBytes.set(segmentIndex, bytes);
	}

	public final void setSegmentTimeMilli(int segmentIndex, long timeMilli) {
		while (segmentIndex >= mSegmentTimeMilli.size()) {
			mSegmentTimeMilli.add((long) 0);
		}
		mSegmentTimeMilli.set(segmentIndex, timeMilli);
	}

	public final void calculateTotalBytes() {
		// An already known total is never overwritten.
		if (mEntryData.mTotalBytes > 0) {
			return;
		}
		// An exact total needs a size for every segment and no unknown entries. With no segments
		// and no sizes recorded, this branch sets the total to 0.
		if (mSegmentBytes.size() == getSegmentCount() && !mSegmentBytes.contains(0L)) {
			long totalBytes = 0;
			for (long len : mSegmentBytes) {
				totalBytes += len;
			}
			mEntryData.mTotalBytes = totalBytes;
		} else if (mEntryData.mTotalTimeMilli != 0) {
			long totalBytes = 0;
			long totalTimeMilli = 0;
			int pieceLength = Math.min(mSegmentBytes.size(), mSegmentTimeMilli.size());

			for (int i = 0; i < pieceLength; ++i) {
				long bytes = mSegmentBytes.get(i);
				long timeMilli = mSegmentTimeMilli.get(i);
				// Any gap among the compared segments abandons the estimate and leaves the guess
				// unchanged.
				if (bytes == 0 || timeMilli == 0) {
					return;
				}
				totalBytes += bytes;
				totalTimeMilli += timeMilli;
			}
			if (totalBytes == 0 || totalTimeMilli == 0) {
				return;
			}
			// Only the guessed total is set; mTotalBytes stays unknown.
			mEntryData.mGuessedTotalBytes = totalBytes * mEntryData.mTotalTimeMilli / totalTimeMilli;
		}
	}

	public final void notifyChanged() {
		notifyEntryChanged(mEntryData);
	}

	@Override
	public final void notifyEntryChanged(VideoDownloadEntry entry) {
		DownloadListener stateListener = mWeakStateListener.get();
		if (stateListener != null) {
			stateListener.notifyEntryChanged(entry);
		}
	}

	@Override
	public final void notifyEntryClearRecycledTasks() {
		DownloadListener stateListener = mWeakStateListener.get();
		if (stateListener != null) {
			stateListener.notifyEntryClearRecycledTasks();
		}
	}

	/**
	 * Synchronized with unlockWifi. The lock is created once and is reference counted, so each
	 * call adds one hold that needs one matching release.
	 */
	public final synchronized void lockWifi() {
		if (mWifiLock == null) {
			mWifiLock = ((WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WIFI_LOCK_TAG);
			mWifiLock.setReferenceCounted(true);
		}
		try {
			mWifiLock.acquire();
			DebugLog.i(TAG, "lock wifi");
		} catch (UnsupportedOperationException e) {
			DebugLog.w(TAG, "lock wifi failed!", e);
			// Dropping the lock makes the next call create a new one.
			mWifiLock = null;
		}
	}

	public final synchronized void unlockWifi() {
		if (mWifiLock != null) {
			// The release runs on the recycler executor and is delayed there. mWifiLock is kept,
			// so later calls reuse the same lock.
			Runnable releaseWifiLockTask = new ReleaseWifiLockTask(mWifiLock);
			if (mMiscRecycler == null) {
				mMiscRecycler = new MiscRecyclerThreadPoolExecutor();
			}
			mMiscRecycler.execute(releaseWifiLockTask);
		}
	}

	/**
	 * Sleeps 5 s, then drops one hold on the lock if it is still held. An interrupt during the
	 * sleep only shortens the wait.
	 */
	static class ReleaseWifiLockTask implements Runnable {
		final WifiManager.WifiLock mLock;

		ReleaseWifiLockTask(WifiManager.WifiLock lock) {
			mLock = lock;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException ignored) {
			}
			try {
				// support reference counted
				if (mLock.isHeld()) {
					mLock.release();
					DebugLog.i(TAG, "unlock wifi");
				}
			} catch (RuntimeException e) {
				DebugLog.w(TAG, "unlock wifi failed!", e);
			}
		}
	}

	public final String getSimpleName() {
		// The name is computed from the entry on the first call and cached, so a type tag set
		// later is not reflected.
		if (mSimpleName != null) {
			return mSimpleName;
		}
		mSimpleName = getSimpleName(mEntryData);
		return mSimpleName;
	}

	public static String getSimpleName(VideoDownloadEntry entry) {
		return getSimpleName(entry.mAvid, entry.mTypeTag, entry.mPageData.mPage);
	}

	public static String getSimpleName(int avid, String typeTag, int page) {
		// Uses Locale.US so the digits stay ASCII; avid 12, tag "t" and page 3 give "av12-t-p3".
		return String.format(Locale.US, "av%d-%s-p%d", avid, typeTag, page);
	}
}
