/*
 * Keeps one DownloadTask per APK URL in a synchronized map and runs the tasks on a private
 * executor. startDownloading either reuses a live task for that URL or builds a new one, stores it
 * and queues it. The cancel, query and refresh methods look the task up by the same URL.
 * closeExecutor clears the map and shuts the executor down, so the manager cannot accept work
 * after it.
 */
package tv.danmaku.bili.services.download;

import android.content.Context;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.gameroom.GameRoomUtils;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadAbortException;

public class DownloadManager {
    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * Keyed by the entry's APK URL; cancelled tasks stay here until removeTask or closeExecutor
     * drops them.
     */
    private Map<String, DownloadTask> mDownloadTasks;
    
    /**
     * Core size 1 with an unbounded queue, so the pool never grows past one thread and queued jobs
     * run one at a time in submission order.
     */
    private ThreadPoolExecutor mExecutor;

    private DownloadManager() {
        mDownloadTasks = Collections.synchronizedMap(new HashMap<String, DownloadTask>());
        mExecutor = new DownloadThreadPoolExecutor(1);
    }

    public static DownloadManager newInstance() {
        return new DownloadManager();
    }

    public void startDownloading(Context context, DownloadEntry entry, DownloadTaskListener listener)
            throws DownloadAbortException {
        DownloadTask task;
        String url = entry.mApkUrl;
        task = getCachedTask(url);
        // A cancelled task is replaced rather than restarted; the new task's constructor reads the
        // partial file's length, so the download resumes from there.
        if (task == null || task.isCancelled()) {
            try {
                task = new DownloadTask(context, entry, listener);
            } catch (IOException e) {
                throw new DownloadAbortException(DownloadTask.ERROR_UNKOWN, e);
            }
            DebugLog.d(TAG, "put new task:" + url);
            mDownloadTasks.put(url, task);
            mExecutor.execute(task);
        } else {
            // A live task keeps the listener it was created with; the new listener only gets a
            // one-off snapshot of its state.
            refreshState(task, listener);
        }
    }
    
    public void removeExpiredFiles(Context context) {
        // The cleanup job shares the single worker thread, so it waits behind any queued
        // downloads.
        mExecutor.execute(GameRoomUtils.getClearExpiredTask(context));
    }
    
    private DownloadTask getCachedTask(String cacheKey) {
        return mDownloadTasks.get(cacheKey);
    }
    
    public void cancelDownloading(String url) {
        DownloadTask task = getCachedTask(url);
        if (task != null && !task.isCancelled() && !task.isCancelling()) {
            DebugLog.d(TAG, "cancel task:" + url);
            // cancel only sets a flag; remove takes the task off the queue if it has not started,
            // while a running task stops when its copy loop next checks the flag.
            task.cancel();
            mExecutor.remove(task);
        }
    }
    
    public boolean hasTask(String url) {
        return mDownloadTasks.containsKey(url);
    }
    
    public void removeTask(String url) {
        DebugLog.d(TAG, "remove task:" + url);
        mDownloadTasks.remove(url);
    }
    
    public boolean isNoTaskRunning() {
        // A task still cancelling (flag set but copy loop not yet stopped) counts as running here.
        return mDownloadTasks.isEmpty() || isAllTaskCancelled();
    }
    
    /**
     * Returns true for an empty map, since the loop never clears the flag.
     */
    private boolean isAllTaskCancelled() {
        boolean allCancelled = true;
        for (DownloadTask task : mDownloadTasks.values()) {
            allCancelled &= task.isCancelled();
        }
        return allCancelled;
    }
    
    public void closeExecutor() {
        // The map is cleared before shutdown, so hasTask returns false at once even though
        // shutdown lets queued and running tasks finish.
        mDownloadTasks.clear();
        mExecutor.shutdown();
    }

    /**
     * Builds a fixed label for the code, then appends "-" and the number; for example
     * ERROR_TIME_OUT gives its label followed by "-1006", and any unlisted code, such as an HTTP
     * status, gets the unknown label.
     */
    public static String getErrorMessage(int error) {
        String msg = "";
        switch (error) {
        case DownloadTask.ERROR_CANNOT_RESUME:
            msg += "续传失败";
            break;
        case DownloadTask.ERROR_RETRY_MAX_TIMES:
            msg += "尝试次数过多";
            break;
        case DownloadTask.ERROR_SAVING_FILE:
            msg += "保存失败";
            break;
        case DownloadTask.ERROR_SD_NO_MEMORY:
            msg += "存储不足";
            break;
        case DownloadTask.ERROR_COPY_DATA:
            msg += "本地IO错误";
            break;
        case DownloadTask.ERROR_BLOCK_INTERNET:
            msg += "网络异常";
            break;
        case DownloadTask.ERROR_TIME_OUT:
            msg += "连接超时";
            break;
        case DownloadTask.ERROR_SOCKET:
            msg += "连接失败";
            break;
        case DownloadTask.ERROR_UNKOWN:
        default:
            msg += "未知";
            break;
        }
        return msg + "-" + error;
    }

    public void stopAll() {
        // Unlike cancelDownloading, tasks are not removed from the executor queue; each one sees
        // its cancel flag once it runs.
        for (DownloadTask task : mDownloadTasks.values()) {
            if (!task.isCancelled()) {
                task.cancel();
                DebugLog.d(TAG, "cancel task:" + task.getUrl());
            }
        }
    }

    public boolean isTaskRunning(String url) {
        DownloadTask task = getCachedTask(url);
        if (task == null || task.isCancelled()) {
            return false;
        } else {
            return true;
        }
    }
    
    private void refreshState(DownloadTask cachedTask, DownloadTaskListener listener) {
        if (listener != null) {
            listener.onUpdateProgress(cachedTask);
            if (cachedTask.isCancelling()) {
                listener.onCancelling(cachedTask);
            }
        }
    }

    public void refreshState(String url, DownloadTaskListener listener) {
        DownloadTask task = getCachedTask(url);
        if (task != null && !task.isCancelled()) {
            refreshState(task, listener);
        } else {
            DebugLog.d(TAG, "cached task is cancelled");
        }
    }

    static class DownloadThreadPoolExecutor extends ThreadPoolExecutor {
        DownloadThreadPoolExecutor(int threadSize) {
            // The queue is unbounded, so the maximum of threadSize + 1 is never reached; the
            // 60-second keep-alive only applies to threads above the core size.
            super(threadSize, threadSize + 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new DownloadThreadFactory());
        }
    }
    
    static class DownloadThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;

        DownloadThreadFactory() {
            group = Thread.currentThread().getThreadGroup();
            // The static counter numbers each factory, so thread names look like
            // "download-p-1-t-1", "download-p-1-t-2", and so on.
            namePrefix = "download-p-" + poolNumber.getAndIncrement() + "-t-";
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // Threads inherit daemon status and priority from the creating thread, so both are
            // reset to fixed values here.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
