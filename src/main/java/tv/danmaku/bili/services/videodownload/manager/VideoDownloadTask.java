/*
 * Wraps one video download entry for the download manager, working on a clone of the entry with
 * its stop state reset. The constructor builds a DownloadContext around that clone, fills a
 * missing storage path from it, and then creates a VideoDownloader over the same context. The
 * Future of the submitted run is stored in mFuture, and canStart, canDestroy and destroyTask check
 * it to decide whether a new run or cleanup is allowed. Before any of them reads the entry's
 * flags, waitDoneQuietly joins a finished future so the state that run left behind is settled.
 */
package tv.danmaku.bili.services.videodownload.manager;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.services.videodownload.downloader.DownloadContext;
import tv.danmaku.bili.services.videodownload.downloader.DownloadListener;
import tv.danmaku.bili.services.videodownload.downloader.VideoDownloader;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadAbortException;
import tv.danmaku.org.apache.commons.io.FileUtils;
import tv.danmaku.org.apache.commons.lang3.ObjectUtils;

public class VideoDownloadTask {

    private static final String TAG = "VideoDownloadTask";
    private static final boolean ENABLE_VERBOSE = false;

    /**
     * Set from getApplicationContext() in the constructor, so the task keeps no reference to the
     * caller's own context.
     */
    private Context mAppContext;
    /**
     * Public and never assigned in this class; canStart and canDestroy treat null as a task that
     * has not been submitted yet.
     */
    public Future<?> mFuture;

    public VideoDownloadEntry mEntryData;
    private DownloadContext mDownloadContext;
    private VideoDownloader mDownloader;

    public VideoDownloadTask(Context context,
            WeakReference<DownloadListener> listener,
            @Nullable MiscRecyclerThreadPoolExecutor recycler, /* nullable */
            VideoDownloadEntry entry) throws InterruptedException {
        mAppContext = context.getApplicationContext();
        mEntryData = ObjectUtils.clone(entry);
        // Clears the clone's stop state so that an entry that was stopped earlier can start again.
        mEntryData.resetStopState();
        mDownloadContext = new DownloadContext(mAppContext, listener, recycler, mEntryData);
        // If no storage path is recorded, it is filled from the per-page directory. If that lookup
        // throws DownloadAbortException, the error is only logged and mStoragePath stays empty.
        if (TextUtils.isEmpty(mEntryData.mStoragePath)) {
            try {
                mEntryData.mStoragePath = mDownloadContext.getDirectoryForAvPage(false).getAbsolutePath();
            } catch (DownloadAbortException e) {
                DebugLog.printStackTrace(e);
            }
        }
        mDownloader = new VideoDownloader(mDownloadContext);
    }

    public final long getKey() {
        return mEntryData.getKey();
    }

    public final void saveTask() throws DownloadAbortException {
        mDownloadContext.saveTask();
    }

    public final VideoDownloader getDownloader() {
        return mDownloader;
    }

    public final boolean isRemovingOrRemoved() {
        return mEntryData.isRemovingOrRemoved();
    }

    public final boolean isStopped() {
        return mEntryData.isStopped();
    }

    /**
     * A task can start only when it is neither marked for removal nor completed. If its future has
     * finished, it is joined first and mIsCompleted is checked again, because that run may have
     * just completed the entry. A future that is still running blocks a restart.
     */
    public final boolean canStart() {
        boolean canStart = false;
        if (!mEntryData.mWillBeRemoved && !mEntryData.mIsCompleted) {
            if (mFuture == null) {
                canStart = true;
            } else {
                if (mFuture.isDone()) {
                    waitDoneQuietly();
                    if (!mEntryData.mIsCompleted) {
                        canStart = true;
                    }
                }
            }
        }

        return canStart;
    }

    /**
     * Allowed when the task was never submitted or its future is done; a done future is joined
     * first. Returns false while the run is still going.
     */
    public final boolean canDestroy() {
        boolean canDestroy = true;

        if (mFuture != null) {
            if (mFuture.isDone()) {
                waitDoneQuietly();
            } else {
                canDestroy = false;
            }
        }

        return canDestroy;
    }

    /**
     * Does nothing while the run is active. It deletes the page directory recursively with its
     * temporary files, then calls File.delete on the AV directory, which removes a directory only
     * if it is empty, so other pages under it stay. If the first lookup throws, the exception is
     * logged and the second step is skipped.
     */
    public final void destroyTask() {
        if (canDestroy()) {
            try {
                // 清理P页下临时文件
                File targetAvPageDir = mDownloadContext.getDirectoryForAvPage(false);
                if (targetAvPageDir != null && !TextUtils.isEmpty(targetAvPageDir.getPath()))
                {
                    FileUtils.deleteQuietly(targetAvPageDir);
                }
                // 尝试删掉AV主目录
                targetAvPageDir = mDownloadContext.getDirectoryForAvid(false);
                targetAvPageDir.delete();
            } catch (DownloadAbortException e) {
                DebugLog.printStackTrace(e);
            }
        }
    }

    /**
     * Needs mFuture to be non-null. Blocks until the run ends and swallows interruption, execution
     * failure and cancellation, so callers learn the outcome only from the entry's state.
     */
    public final void waitDoneQuietly() {
        try {
            mFuture.get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            // 忽略执行线程的异常
        }
    }

    public final String getSimpleName() {
        return mDownloadContext.getSimpleName();
    }

}
