/*
 * Runs one video download task to the end on a worker thread. call() wraps doCall() with a Wi-Fi
 * lock, records errors on the shared entry data and always sets the stopped state at the end.
 * doCall() goes straight to the finishing steps when DownloadResolveApi reports the download as
 * complete. Otherwise doResolve() fetches and saves the play index and builds one
 * SegmentDownloader per segment, then doDownload() runs them in order. Afterwards the entry is
 * marked completed and the danmaku file is fetched with retries. Progress, sizes and state all go
 * through the shared DownloadContext, and doDownload() needs the list that doResolve() fills.
 */
package tv.danmaku.bili.services.videodownload.downloader;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.api.mediaresource.MRPlayIndexResolver;
import tv.danmaku.bili.api.mediaresource.MediaResourcesResolver;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.api.mediaresource.resolver.download.DownloadResolveApi;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadAbortException;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadException;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadLimitationException;
import tv.danmaku.bili.services.videodownload.exceptions.ErrCode;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.umeng.UMengHelper;
import tv.danmaku.bili.utils.JSONParcelableStorage;
import tv.danmaku.bili.view.danmaku.DanmakuDocument;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.FromUnknownException;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;
import tv.danmaku.media.resource.Segment;
import tv.danmaku.media.resource.VideoSegmentListLoader;
import tv.danmaku.org.apache.commons.io.FileUtils;
import tv.danmaku.org.apache.commons.io.IOUtils;
import tv.danmaku.org.apache.commons.lang3.StringUtils;
import tv.danmaku.org.apache.commons.lang3.Validate;
import tv.danmaku.org.apache.http.util.TextUtils;

public class VideoDownloader implements Callable<Void> {
    private static final String TAG = "VideoDownloader";
    private static final boolean ENABLE_VERBOSE = false;
    private static final boolean ENABLE_DOWN_ERROR_REPORT = false;
    /**
     * Marks a danmaku file that is still being written; it gets its final name only after a full
     * copy.
     */
    private static final String DOWNLOADING_FILE_EXT = ".bdl";
    /**
     * Total danmaku fetch attempts made by doCall(), counting the last attempt, whose failure is
     * thrown.
     */
    private static final int MAX_TRY_DOWNLOAD_DANMAKU = 3;

    private DownloadContext mDownloadContext;
    /**
     * Built by doResolve() in segment order, so each index matches that SegmentDownloader's id;
     * null until resolving succeeds.
     */
    private ArrayList<SegmentDownloader> mSegmentDownloaderList;

    /**
     * Throws InterruptedException at construction if the task is already cancelled, so no
     * downloader is made for it.
     */
    public VideoDownloader(DownloadContext taskContext) throws InterruptedException {
        mDownloadContext = taskContext;
        mDownloadContext.checkCancellation();
    }

    @Override
    public final Void call() throws Exception {
        Context context = null;
        Void result = null;
        UMeng.feedEvent(mDownloadContext.getUncheckedContext(), "vd_dequeue");
        try {
            mDownloadContext.lockWifi();
            context = mDownloadContext.getCheckedContext();

            // Error fields are cleared before each run, so after a run they describe only that
            // run's failure.
            mDownloadContext.mEntryData.mErrorCount = 0;
            mDownloadContext.mEntryData.mLastErrorCode = ErrCode.E_NONE;
            mDownloadContext.mEntryData.mLastErrorMessage = null;
            result = doCall();
            UMeng.feedEvent(context, "vd_complete");
        } catch (InterruptedException e) {
            mDownloadContext.mEntryData.mLastErrorCode = ErrCode.E_NONE;
            mDownloadContext.mEntryData.mLastErrorMessage = null;
            DebugLog.printStackTrace(e);
            Thread.currentThread().interrupt();
            throw e;
        } catch (DownloadLimitationException e) {
            mDownloadContext.mEntryData.mLastErrorCode = e.mErrorCode;
            mDownloadContext.mEntryData.mLastErrorMessage = e.getMessage();
            mDownloadContext.mEntryData.mErrorCount = mDownloadContext.mEntryData.mErrorCount += 1;
            DebugLog.printCause(e);
            throw e;
        } catch (DownloadAbortException e) {
            mDownloadContext.mEntryData.mLastErrorCode = e.mErrorCode;
            mDownloadContext.mEntryData.mLastErrorMessage = e.getMessage();
            mDownloadContext.mEntryData.mErrorCount = mDownloadContext.mEntryData.mErrorCount += 1;
            DebugLog.printCause(e);
            // If the download storage can no longer be written, the storage error code replaces
            // the exception's own code, so the entry reports storage as the cause.
            if (!mDownloadContext.mEntryData.mDownloadEnv.canWrite()) {
                mDownloadContext.mEntryData.mLastErrorCode = ErrCode.E_LOCAL_STORAGE_ACCESS_ERROR;
            }
            throw e;
        } catch (DownloadException e) {
            mDownloadContext.mEntryData.mLastErrorCode = e.mErrorCode;
            mDownloadContext.mEntryData.mLastErrorMessage = e.getMessage();
            mDownloadContext.mEntryData.mErrorCount = mDownloadContext.mEntryData.mErrorCount += 1;
            DebugLog.printCause(e);
            if (!mDownloadContext.mEntryData.mDownloadEnv.canWrite()) {
                mDownloadContext.mEntryData.mLastErrorCode = ErrCode.E_LOCAL_STORAGE_ACCESS_ERROR;
            }
            // Only this branch passes the exception on to checkStorageAccess().
            mDownloadContext.checkStorageAccess(e);
            throw e;
        } catch (Exception e) {
            // Any other exception is recorded as unknown, and its final cause stack trace is
            // reported as the down_unknown event.
            mDownloadContext.mEntryData.mLastErrorCode = ErrCode.E_UNKNOWN;
            mDownloadContext.mEntryData.mLastErrorMessage = e.getMessage();
            mDownloadContext.mEntryData.mErrorCount = mDownloadContext.mEntryData.mErrorCount += 1;
            UMengHelper.reportFinalCauseStackTrace(context, "down_unknown", e);
            DebugLog.printCause(e);
            throw e;
        } finally {
            // Runs on every outcome, including cancellation, so the Wi-Fi lock is released and the
            // entry leaves the downloading state.
            mDownloadContext.unlockWifi();
            mDownloadContext.changeState(VideoDownloadEntry.STATE_STOPPED);
        }
        return result;
    }

    public final Void doCall() throws InterruptedException, DownloadLimitationException,
            DownloadException, DownloadAbortException {
        mDownloadContext.checkCancellation();
        mDownloadContext.changeState(VideoDownloadEntry.STATE_DOWNLOADING);
        VideoDownloadEntry entry = mDownloadContext.getEntryData();
        BiliVideoPageData page = entry.mPageData;
        // Resolve and download run only when this avid, page, source and type tag are not reported
        // as already downloaded. A finished download goes straight to marking complete and
        // fetching danmaku.
        if (!DownloadResolveApi.isDownloadCompleted(entry.mDownloadEnv, mDownloadContext.getCheckedContext(), entry.mAvid, page.mPage, page.mFrom, entry.mTypeTag)) {
            DebugLog.ifmt(TAG, "[%s] completed", getSimpleName());
            mDownloadContext.saveTask();
            doResolve(mDownloadContext.getCheckedContext());
            doDownload(mDownloadContext.getCheckedContext());
        }

        mDownloadContext.checkCancellation();
        // The completed flag is written and saved only when it first changes, so a rerun of a
        // finished task saves nothing here.
        if (!mDownloadContext.mEntryData.mIsCompleted) {
            mDownloadContext.mEntryData.mIsCompleted = true;
            mDownloadContext.saveTask();
        }
        mDownloadContext.notifyChanged();
        // The danmaku fetch also runs when the video was already complete, so a missing danmaku
        // file is filled in on a rerun.
        doSaveDanmaku(mDownloadContext.getCheckedContext(), MAX_TRY_DOWNLOAD_DANMAKU);
        return null;
    }

    private final void doResolve(Context context) throws InterruptedException,
            DownloadLimitationException, DownloadException, DownloadAbortException {
        // Cleared first, so a failed resolve leaves no downloaders from an earlier run.
        mSegmentDownloaderList = null;
        VideoDownloadEntry entry = mDownloadContext.getEntryData();
        mDownloadContext.checkNetwork();
        mDownloadContext.checkAvailableSpace();
        BiliVideoPageData page = entry.mPageData;
        ResolveParams params = new ResolveParams(page.mFrom, page.mCid,  page.mVid_deprecated,
                page.mRawVid, page.mLink, page.mHasAlias, page.mAvid, page.mPage, page.mTid);
        params.mExpectedTypeTag = entry.mTypeTag;
        params.mExpectedQuality = entry.mPreferedVideoQuality;
        params.mRequestFromDownloader = true;
        MediaResource.Resolver mrResolver = null;
        try {
            // A source the resolver does not know is reported as E_LOCAL_UNKNOWN_FROM.
            mrResolver = MediaResourcesResolver.obtainMediaResourceResolver(context, params);
        } catch (FromUnknownException e) {
            throw new DownloadException(ErrCode.E_LOCAL_UNKNOWN_FROM, e);
        }
        VideoSegmentListLoader loader = new VideoSegmentListLoader(context, new MRPlayIndexResolver(mrResolver, params));
        // The loader is kept on the shared context, not just in this method.
        mDownloadContext.mVslLoader = loader;
        try {
            loader.loadIndexWithRetry();
        } catch (ResolveException e) {
            throw new DownloadException(ErrCode.E_VIDEO_RESOLVE_ERROR, e);
        }

        PlayIndex playIndex = loader.getPlayIndex();
        // A missing index or one with no segments is a resolve error, so the downloader list built
        // below is never empty.
        if (playIndex == null || playIndex.mSegmentList == null || playIndex.mSegmentList.isEmpty()) {
            throw new DownloadException(ErrCode.E_VIDEO_RESOLVE_ERROR, "empty play index " + mDownloadContext.getSimpleName());
        }

        // When the returned type tag differs from the requested one, the task adopts it and is
        // saved before the index file is written.
        if (!StringUtils.equals(playIndex.mTypeTag, entry.mTypeTag)) {
            mDownloadContext.setTypeTag(playIndex.mTypeTag);
            mDownloadContext.saveTask();
        }

        File indexFile = null;
        try {
            // The index is stored under the returned type tag, or under the entry's tag when the
            // returned one is empty. An IOException here is reported as a directory failure and
            // aborts the task.
            indexFile = mDownloadContext.mEntryData.mDownloadEnv.getIndexFile(true, TextUtils.isEmpty(playIndex.mTypeTag) ? entry.mTypeTag : playIndex.mTypeTag);
        } catch (IOException e) {
            throw new DownloadAbortException(ErrCode.E_LOCAL_FAILED_TO_MKDIR, e);
        }

        try {
            JSONParcelableStorage.writeToFile(playIndex, indexFile);
        } catch (JSONException e) {
            throw new DownloadAbortException(ErrCode.E_LOCAL_FAILED_TO_SAVE_INDEX, e);
        } catch (IOException e) {
            throw new DownloadAbortException(ErrCode.E_LOCAL_FAILED_TO_SAVE_INDEX, e);
        }

        mDownloadContext.makeTaskDirectories();

        mDownloadContext.setTotalTimeMilli(playIndex.getTotalDuration());
        mDownloadContext.setSegmentList(playIndex.mSegmentList);
        // Builds one downloader per segment, with ids 0, 1, 2 and so on in list order. A size or
        // duration is recorded only when the index gives a positive value; doDownload() updates
        // the sizes as segments finish.
        ArrayList<SegmentDownloader> downloaders = new ArrayList<SegmentDownloader>();
        int id = 0;
        for (Segment segment : playIndex.mSegmentList) {
            downloaders.add(new SegmentDownloader(mDownloadContext, id, segment));
            if (segment.mBytes > 0) {
                mDownloadContext.setSegmentTotalBytes(id, segment.mBytes);
            }
            if (segment.mDuration > 0) {
                mDownloadContext.setSegmentTimeMilli(id, segment.mDuration);
            }
            id += 1;
        }
        mDownloadContext.calculateTotalBytes();
        mDownloadContext.notifyChanged();

        // Assigned last, so the list is set only when every step above has succeeded.
        Validate.notEmpty(downloaders);
        mSegmentDownloaderList = downloaders;
    }

    private final void doDownload(Context context) throws InterruptedException, DownloadException,
            DownloadLimitationException, DownloadAbortException {
        // Segments download one after another on this thread, and an exception from any segment's
        // call() ends the whole download.
        long downloadedBytes = 0;
        long bytes = 0;
        for (SegmentDownloader segmentDownloader : mSegmentDownloaderList) {
            mDownloadContext.checkCancellation();
            segmentDownloader.call();
            bytes = segmentDownloader.getSegmentTotalBytes();
            // Only segments that report a positive size are counted. For example, sizes of 10 MB,
            // unknown (0) and 5 MB give 15 MB downloaded, and that sum is set as the total at the
            // end.
            if (bytes > 0) {
                downloadedBytes += segmentDownloader.getSegmentTotalBytes();
                mDownloadContext.setSegmentTotalBytes(segmentDownloader.mId, bytes);
                mDownloadContext.calculateTotalBytes();
            }
            mDownloadContext.setDownloadedBytes(downloadedBytes);
            mDownloadContext.notifyChanged();
        }
        mDownloadContext.setTotalBytes(downloadedBytes);
        mDownloadContext.notifyChanged();
    }

    private final void doSaveDanmaku(Context context, int times) throws DownloadException, DownloadLimitationException,
            InterruptedException, DownloadAbortException {
        // Retries swallow DownloadException; the last attempt lets it propagate.
        for (int i = 0; i < times - 1; i++) {
            // With times 3, the loop makes two tries, each followed by a 3000 ms sleep on failure,
            // then one final try below: three tries and up to 6 s of waiting. Other exception
            // types end the retries at once, and a times value of 1 or less means a single try.
            try {
                doSaveDanmaku(context);
                return;
            } catch (DownloadException e) {
                DebugLog.printCause(e);
            }
            long delayMs = 3000;
            DebugLog.dfmt(TAG, "doDownload retry after %d ms", delayMs);
            // An interrupt during this sleep ends the task with InterruptedException.
            Thread.sleep(delayMs);
        }
        doSaveDanmaku(context);
    }

    private final void doSaveDanmaku(Context context) throws DownloadException, DownloadLimitationException, DownloadAbortException {
        VideoDownloadEntry entry = mDownloadContext.getEntryData();
        BiliVideoPageData page = entry.mPageData;
        String sourceUrl = DanmakuDocument.getDanmakuUrlFromCid(page.mCid);
        File destinationFile = null;
        try {
            destinationFile = mDownloadContext.mEntryData.mDownloadEnv.getDanmakuFile(false);
        } catch (IOException e) {
            throw new DownloadException(ErrCode.E_DANMAKU_DOWNLOAD_ERROR, e);
        }
        // Nothing is fetched when the danmaku file already exists, so the fetch happens only while
        // that file is missing.
        if (!destinationFile.isFile()) {
            // The response body goes to a .bdl file first, so the final name exists only after a
            // complete copy.
            File downloadingFile = new File(destinationFile.getPath() + DOWNLOADING_FILE_EXT);
            mDownloadContext.checkNetwork();
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = HttpManager.executeForContent(context, new HttpGet(sourceUrl));
                outputStream = new FileOutputStream(downloadingFile);
                try {
                    // An early end of stream is logged and fails the fetch; the partial copy is
                    // not moved into place.
                    IOUtils.copy(inputStream, outputStream);
                } catch (EOFException e) {
                    DebugLog.printStackTrace(e);
                    throw e;
                }
                FileUtils.moveFile(downloadingFile, destinationFile);
            } catch (IOException e) {
                // File, network and HTTP errors all become E_DANMAKU_DOWNLOAD_ERROR, which is the
                // type the retry loop catches.
                throw new DownloadException(ErrCode.E_DANMAKU_DOWNLOAD_ERROR, e);
            } catch (HttpException e) {
                throw new DownloadException(ErrCode.E_DANMAKU_DOWNLOAD_ERROR, e);
            } finally {
                // Both streams are closed on every path; closeQuietly ignores null, which covers a
                // failure before either stream was opened.
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }
        }
    }

    public final String getSimpleName() {
        return mDownloadContext.getSimpleName();
    }
}
