/*
 * Keeps the set of video download tasks in memory, runs them on a thread pool, and reports every
 * entry change to the owning service. Tasks live in mTaskMap, keyed by the entry key built from
 * avid and page. A removal first moves a task into mRecycledTaskMap and only destroys it once the
 * task reports it can be destroyed. Entry changes reach the service as Handler messages, so the
 * service is called on the looper thread the manager was created on. Each change also triggers a
 * delayed re-check of pending removals, repeated every second until none are left. start loads
 * saved entries, while close stops everything and makes handleMessage ignore later messages.
 */
package tv.danmaku.bili.services.videodownload.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.preferences.DownloadServicePreference;
import tv.danmaku.bili.activities.preferences.binders.download.DownloadEnableAutoStart;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntryFactory;
import tv.danmaku.bili.services.videodownload.VideoDownloadService;
import tv.danmaku.bili.services.videodownload.downloader.DownloadListener;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.ExternalStorageHelper;
import tv.danmaku.org.apache.commons.lang3.ObjectUtils;

public class VideoDownloadManager extends Handler implements DownloadListener {
	/***************************************************************************************/
	// constants
	/***************************************************************************************/
	private static final String TAG = VideoDownloadManager.class.getSimpleName();
	private static final boolean ENABLE_VERBOSE = false;

	/**
	 * MSG_NOTIFY_ENTRY_CHANGED carries a VideoDownloadEntry in Message.obj.
	 * MSG_NOTIFY_CLEAR_RECYCLED_TASKS has no payload.
	 */
	private static final int MSG_NOTIFY_ENTRY_CHANGED = 1;
	private static final int MSG_NOTIFY_CLEAR_RECYCLED_TASKS = 2;
	
	/***************************************************************************************/
	// members
	private Context mAppContext; // application context
	/**
	 * Held weakly so the manager does not keep the service alive. If the service has been
	 * collected, messages are simply dropped.
	 */
	private WeakReference<VideoDownloadService> mWeakService; // service object, receives entry changes.
	/**
	 * Tasks receive only this weak reference to the manager as their listener, so a running task
	 * does not keep the manager reachable.
	 */
	private WeakReference<DownloadListener> mWeakStateListener; // DownloadListener wrapper, handed to the tasks.
	
	private boolean mIsStarted; // boolean status indicating whether download manager is started or not.
	private boolean mIsDestroyed; // boolean status indicating whether download manager is destroyed or not.
	
	/**
	 * TreeMap keeps the tasks ordered by ascending key, which is the order listDownloadingByAvid
	 * returns them in.
	 */
	private TreeMap<Long, VideoDownloadTask> mTaskMap = new TreeMap<Long, VideoDownloadTask>(); // todo-list and doing-list
	/**
	 * Tasks here are still present in mTaskMap as well. Both entries are removed together in
	 * clearRecycledTasks once the task can be destroyed.
	 */
	private TreeMap<Long, VideoDownloadTask> mRecycledTaskMap = new TreeMap<Long, VideoDownloadTask>(); // deleted-list
	
	private VideoDownloadThreadPoolExecutor mThreadPool = new VideoDownloadThreadPoolExecutor(); // thread pool
	private MiscRecyclerThreadPoolExecutor mRecyclerPool = new MiscRecyclerThreadPoolExecutor();

	private VideoDownloadNotificationHelper mNotificationHelper;
	
	/***************************************************************************************/
	// Constructors
	/***************************************************************************************/
	public VideoDownloadManager(VideoDownloadService service) {
		// The default Handler constructor binds to the calling thread's Looper, so the manager
		// must be built on a thread that has one.
		mWeakService = new WeakReference<VideoDownloadService>(service);
		mAppContext = service.getApplicationContext();
		mWeakStateListener = new WeakReference<DownloadListener>(this);		
		mNotificationHelper = VideoDownloadNotificationHelper.initHelper(mAppContext);
	}

	/***************************************************************************************/
	// message handling
	/***************************************************************************************/
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		// After close, queued messages are discarded.
		if (mIsDestroyed) return;
		
		final VideoDownloadService service = mWeakService.get();
		if (service == null) return;
		
		switch (msg.what) {
		case MSG_NOTIFY_ENTRY_CHANGED:
			VideoDownloadEntry entry = (VideoDownloadEntry) msg.obj;
			service.notifyEntryChanged(entry);
			
			// Any entry change while removals are pending schedules another cleanup pass.
			if (!mRecycledTaskMap.isEmpty()) {
				notifyEntryClearRecycledTasks();
			}
			break;
			
		case MSG_NOTIFY_CLEAR_RECYCLED_TASKS:
			// Drops any further queued cleanup messages, so several scheduled requests collapse
			// into this single pass.
			removeMessages(MSG_NOTIFY_CLEAR_RECYCLED_TASKS);
			clearRecycledTasks();
			break;
		}
		
		
	}

	/***************************************************************************************/
	// Task management
	/***************************************************************************************/
	// load tasks from file system
	public final void forceLoadTasks() {
		ArrayList<VideoDownloadEntry> entryList = VideoDownloadEntryFactory.loadAllEntries(mAppContext);
		if (entryList == null || entryList.isEmpty()) {
			return;
		}
		
		// append tasks
		for (VideoDownloadEntry entry : entryList) {
			if (VideoDownloadEntry.isValid(entry)) {
				if (!mTaskMap.containsKey(entry.getKey())) {
					addTask(entry, false);
				}
			} else {
				DebugLog.w(TAG, "addDownloading: invalid entry");
			}
		}
		
		// start pending tasks
		boolean willStartAll = DownloadEnableAutoStart.getPrefValueInService(mAppContext);
		if (willStartAll) {
			startAll();
		}
	}
	
	public final void forceLoadTasks(int avid) {
		// An avid of 0 means all entries. Only that branch applies the auto-start preference; the
		// per-avid branch only adds tasks.
		if (avid == 0) {
			forceLoadTasks();
		} else {
			ArrayList<VideoDownloadEntry> entryList = VideoDownloadEntryFactory.loadAllEntriesByAvid(mAppContext, avid);
			if (entryList != null && !entryList.isEmpty()) {
				// append tasks
				for (VideoDownloadEntry entry : entryList) {
					if (VideoDownloadEntry.isValid(entry)) {
						if (!mTaskMap.containsKey(entry.getKey())) {
							DebugLog.ifmt(TAG, "append entry %d", entry.getKey());
							addTask(entry, false);
						}
					} else {
						DebugLog.w(TAG, "addDownloading: invalid entry");
					}
				}
			}
		}
	}
	
	public final void removeTasksByDownloadDirChanged(String oldDownloadFolder) {
		try {
            // forceMkdir is false, so the old folder is only resolved to its download subfolder,
            // never created. Entries stored there are matched by key against the tasks in memory.
            File customDir = VideoDownloadEnvironmentManager.getCustomDownloadDirectory(mAppContext, new File(oldDownloadFolder), false);
            if (customDir != null) {
            	ArrayList<VideoDownloadEntry> customEntries = VideoDownloadEntryFactory.loadAllEntriesInDirectory(customDir, ExternalStorageHelper.getStorageHelper(mAppContext).isPrimay(oldDownloadFolder));
            	if (customEntries != null) {
            		for (VideoDownloadEntry entry : customEntries) {
            			VideoDownloadTask task = mTaskMap.remove(entry.getKey());
            			if (task != null) {
            				// 1. stop & remove task from thread pool
            				VideoDownloadEntry entryDetail = task.mEntryData;
            				// Setting mWillStop first lets a downloader that is already running
            				// see the stop request. The future can only be removed while it is
            				// still queued.
            				entryDetail.mWillStop = true;

            				if (task.mFuture != null && task.mFuture instanceof Runnable) {
            					boolean removeSuccess = mThreadPool.remove((Runnable) task.mFuture);
            					// remove succeeds only for a task still waiting in the queue. In
            					// that case it is cancelled and marked stopped; a running task
            					// keeps its state until its downloader reacts to mWillStop.
            					if (removeSuccess) {
            						task.mFuture.cancel(true);
            						entryDetail.setState(VideoDownloadEntry.STATE_STOPPED);
            					}
            				}
            				mThreadPool.purge();
            				// 2. mark the entry as destroyed
            				task.mEntryData.mIsDestroyed = true;
                    		notifyEntryChanged(task.mEntryData);
            			}
            		}
            	}
            }

        } catch (IOException ignored) {
        }
	}
	
	/**
	 * Every loaded entry goes through addTask without an existing-key check, so put replaces any
	 * task already stored under the same key. The no-more-tasks preference is set true when
	 * nothing was loaded.
	 */
	public final void start() {
		DebugLog.ifmt(TAG, "start loading download tasks");
		
		// load tasks from files
		ArrayList<VideoDownloadEntry> entryList = VideoDownloadEntryFactory.loadAllEntries(mAppContext);
		boolean noMoreTasks = true;
		if (entryList == null || entryList.isEmpty()) {
			DebugLog.ifmt(TAG, "no entries loaded");
		} else {
			for (VideoDownloadEntry entry : entryList) {
				addTask(entry, false);
				noMoreTasks = false;
			}
			
			boolean willStartAll = DownloadEnableAutoStart.getPrefValueInService(mAppContext);
			if (willStartAll) {
				startAll();
			}
		}

		DownloadServicePreference.setNoMoreTasks(mAppContext, noMoreTasks);	
		mIsStarted = true;
	}
	
	public void close() {
		// Setting this first makes handleMessage ignore messages from now on. Each entry's
		// mWillStop flag then asks running downloaders to end.
		mIsDestroyed = true;
		mThreadPool.shutdown();
		for (VideoDownloadTask task : mTaskMap.values()) {
			task.mEntryData.mWillStop = true;
		}
	}
	
	public final boolean isStarted() {
		return mIsStarted;
	}

	/**
	 * add a new download task to task management
	 */
	public final VideoDownloadTask addTask(VideoDownloadEntry entry, boolean saveToFile) {
		VideoDownloadTask task = null;
		if (!VideoDownloadEntry.isValid(entry)) {
			DebugLog.w(TAG, "addDownloading: invalid entry");
			return task;
		}

		// The task is put into the map before saveTask, so any exception during saving removes the
		// key again and the method returns null.
		try {
			task = new VideoDownloadTask(mAppContext, mWeakStateListener, mRecyclerPool, entry);
			mTaskMap.put(entry.getKey(), task);
			if (saveToFile) {
				task.saveTask();
			}
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
			if (task != null) {
				mTaskMap.remove(entry.getKey());
			}
			task = null;
		}
		return task;
	}
	
	/**
	 * start downloading the given entry, creating a new task for it if
	 * there is none yet.
	 */
	public final void startDownloading(VideoDownloadEntry entry, boolean fixStart) {
		// Pending removals are settled first, so a task that has since become destroyable is gone
		// before the key lookup below.
		clearRecycledTasks();
		
		// The caller's entry is cloned and its stop flags are reset before validation. If a task
		// already exists for the key, that task is started and the clone is discarded.
		VideoDownloadEntry entryNew = ObjectUtils.clone(entry);
		entryNew.resetStopState();
		if (!VideoDownloadEntry.isValid(entryNew)) {
			DebugLog.w(TAG, "startDownloading: invalid entry");
			return;
		}

		long key = entryNew.getKey();
		VideoDownloadTask task = mTaskMap.get(key);
		if (task == null) {
			task = addTask(entryNew, true);
		}
		
		if (task != null) {
			startTask(task, fixStart);
		}
	}
	
	public final void stopDownloading(int avid, int page) {
		stopTask(avid, page, false);
	}
	
	public final void removeDownloading(int avid, int page) {
		stopTask(avid, page, true);
	}
	
	public final void startAll() {
		for (VideoDownloadTask task : mTaskMap.values()) {
			startTask(task, false);
		}
	}
	
	public final void stopAll() {
		for (VideoDownloadTask task : new ArrayList<VideoDownloadTask>(mTaskMap.values())) {
			stopTask(task, false);
		}
	}
	
	public final void removeAll() {
		for (VideoDownloadTask task : new ArrayList<VideoDownloadTask>(mTaskMap.values())) {
			stopTask(task, true);
		}
	}
	
	/***************************************************************************************/
	// task start & stop
	
	private final void startTask(VideoDownloadTask task, boolean fixStart) {
		// A task that cannot start normally is still restarted when fixStart is set and its entry
		// is completed.
		if (task.canStart() || (fixStart && task.mEntryData.mIsCompleted)) {
			VideoDownloadEntry entry = task.mEntryData;
			try {
				entry.resetStopState();
				// The entry is marked queued and announced before submission. The returned future
				// is kept so that stopTask can later pull it from the queue.
				task.mEntryData.setState(VideoDownloadEntry.STATE_IN_QUEUE);
	    		notifyEntryChanged(entry);
	    		
				task.mFuture = mThreadPool.submit(task.getDownloader());
				DownloadServicePreference.setNoMoreTasks(mAppContext, false);
				
				UMeng.feedEvent(mAppContext, "vd_enqueue");
			} catch (RejectedExecutionException e) {
				// If the pool refuses the downloader, for example after close has shut it down,
				// the stop flags are reset and the change is reported.
				DebugLog.printStackTrace(e);
				entry.resetStopState();
				notifyEntryChanged(entry);
			}
		}
	}
	
	private final void stopTask(int avid, int page, boolean removeAfterStopped) {
		// The key is computed the same way as entry.getKey, so it matches the key the task was
		// stored under.
		long key = VideoDownloadEntry.getKey(avid, page);
		VideoDownloadTask task = mTaskMap.get(key);
		if (task != null) {
			stopTask(task, removeAfterStopped);
		}
	}
	
	private final void stopTask(VideoDownloadTask task, boolean removeAfterStopped) {
		clearRecycledTasks();
		
		VideoDownloadEntry entry = task.mEntryData;
		// The flag is set before touching the pool so that a downloader already running can still
		// see the stop request.
		entry.mWillStop = true;

		if (task.mFuture != null && task.mFuture instanceof Runnable) {
			boolean removeSuccess = mThreadPool.remove((Runnable) task.mFuture);
			if (removeSuccess) {
				task.mFuture.cancel(true); // may not cancel for running threads.
				entry.setState(VideoDownloadEntry.STATE_STOPPED);
			}
		}
		mThreadPool.purge();
		
		// Removal is deferred: the task is flagged and parked in mRecycledTaskMap. The
		// notification below makes handleMessage schedule a cleanup about one second later.
		if (removeAfterStopped) {
			entry.mWillBeRemoved = true;
			mRecycledTaskMap.put(task.getKey(), task);
		}
		notifyEntryChanged(entry);
	}
	
	
    /***************************************************************************************/
	// query tasks's status
    @Deprecated
	public final ArrayList<VideoDownloadEntry> listDownloading() {
		return listDownloadingByAvid(0);
    }
    
	/**
	 * An avid of 0 lists every task. The list holds the tasks' own entry objects, not copies,
	 * ordered by key.
	 */
	public final ArrayList<VideoDownloadEntry> listDownloadingByAvid(int avid) {
		ArrayList<VideoDownloadEntry> list = new ArrayList<VideoDownloadEntry>();
		for (VideoDownloadTask task : mTaskMap.values()) {
			if (avid == 0 || task.mEntryData.mAvid == avid) {
				list.add(task.mEntryData);
			}
		}
		return list;
    }
	
	/***************************************************************************************/
	// recycled tasks & notification APIs
	private final void clearRecycledTasks() {
		// Keys are collected first and removed in a second loop, so neither map is modified while
		// it is being iterated.
		if (!mRecycledTaskMap.isEmpty()) {
			// 1. collect the keys of tasks that can be destroyed
			ArrayList<Long> removedKeyList = new ArrayList<Long>();
			for (VideoDownloadTask task : mRecycledTaskMap.values()) {
				if (task.canDestroy()) {
					removedKeyList.add(task.mEntryData.getKey());
				}
			}
			
			// 2. remove destroyed tasks
			if (!removedKeyList.isEmpty()) {
				for (Long key : removedKeyList) {
					mRecycledTaskMap.remove(key);
					VideoDownloadTask task = mTaskMap.remove(key);
					if (task != null) {
						VideoDownloadEntry entry = task.mEntryData;
						// A destroyed entry is reported as not completed, so listeners do not
						// treat it as a finished download.
						entry.mIsCompleted = false;
						entry.mIsDestroyed = true;
						
						task.destroyTask();
						notifyEntryChanged(entry);
					}
				}
			}
			
			// 3. poll messages if needed
			if (!mRecycledTaskMap.isEmpty()) {
				// Tasks that cannot be destroyed yet are asked to stop again, and another check is
				// scheduled one second later. This repeats until the recycled map is empty.
				for (VideoDownloadTask task : mRecycledTaskMap.values()) {
					task.mEntryData.mWillStop = true;
				}
				
				notifyEntryClearRecycledTasks();
			}
		}
		
		if (mTaskMap.isEmpty()) {
			DownloadServicePreference.setNoMoreTasks(mAppContext, true);
		}
	}

	@Override
	public final void notifyEntryChanged(VideoDownloadEntry entry) {
		// The notification update runs synchronously on the caller's thread. The service is
		// notified later, on the Handler's thread.
		mNotificationHelper.notifyDownloadState(entry);
		Message msg = obtainMessage(MSG_NOTIFY_ENTRY_CHANGED, entry);
		sendMessage(msg);
	}
	
	@Override
	public final void notifyEntryClearRecycledTasks() {
		// The one-second delay gives stopping downloaders time to finish before canDestroy is
		// checked again.
		sendEmptyMessageDelayed(MSG_NOTIFY_CLEAR_RECYCLED_TASKS, 1000);
	}

	public boolean isIdle() {
		// The manager is idle only when no removal is pending and every task reports stopped. With
		// no tasks at all it counts as idle.
		if (!mRecycledTaskMap.isEmpty()) return false;
		
		for (VideoDownloadTask task : mTaskMap.values()) {
			if (!task.isStopped()) return false;
		}
		return true;
	}
}
