/*
 * Downloads one segment of a video entry into a local file as a Callable, resuming an interrupted
 * transfer when the stream can seek. call runs doCall, which resolves the segment URL through the
 * context's loader and then runs doDownload, retrying the pair on DownloadException. doDownload
 * writes into a temporary file, hashes the data block by block into a SegmentCheckSum kept beside
 * it, and renames the temporary file to the final name once the whole stream has arrived.
 * Progress, totals and task state go into the shared DownloadContext while bytes are copied.
 */
package tv.danmaku.bili.services.videodownload.downloader;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.app.AppConfig;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadAbortException;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadException;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadLimitationException;
import tv.danmaku.bili.services.videodownload.exceptions.ErrCode;
import tv.danmaku.bili.services.videodownload.stream.BaseDownloadInputStream;
import tv.danmaku.bili.services.videodownload.stream.BaseDownloadInputStreamFactory;
import tv.danmaku.bili.services.videodownload.stream.DownloadInputStreamFactoryCallback;
import tv.danmaku.bili.services.videodownload.stream.DownloadInputStreamFactoryRegistery;
import tv.danmaku.bili.utils.JSONParcelableStorage;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.Segment;
import tv.danmaku.org.apache.commons.io.FileUtils;
import tv.danmaku.org.apache.commons.io.IOUtils;
import tv.danmaku.org.apache.commons.lang3.Validate;

public class SegmentDownloader implements Callable<Void> {
    private static final int BUFFER_SIZE = 4096;
    private static final String DOWNLOADING_FILE_EXT = ".bdl";
    private static final boolean ENABLE_VERBOSE = false;
    private static final int MAX_TRY_DOWNLOAD_VIDEO = 3;
    private static final int MAX_TRY_REQUEST_STREAM = 3;
    private static final long RETRY_DELAY = 3000L;
    private static final String TAG = "SegmentDownloader";
    /**
     * The format string has no specifiers, so the suffix is the literal .4m.sum and the argument
     * is ignored.
     */
    private static final String CHECK_SUM_FILE_EXT = String.format(Locale.US, ".4m.sum", Integer.valueOf(FileBlock.BLOCK_BYTES));
    public final int mId;
    /**
     * Forwards cancellation checks made during segment resolution to the context, so a cancelled
     * task can stop a resolve that is in progress.
     */
    PlayIndex.ResolveCallback mResolveCallback = new PlayIndex.ResolveCallback() {
        @Override
        public void checkCancellation() throws InterruptedException {
            SegmentDownloader.this.mDownloadContext.checkCancellation();
        }
    };
    private DownloadContext mDownloadContext;
    /**
     * Replaced by each successful doResolve, so getUrl returns the most recently resolved URL.
     */
    private Segment mSegment;
    /**
     * Stays 0 until doDownload learns a length, either from an existing final file or from the
     * opened stream.
     */
    private long mSegmentTotalBytes;
    private String mSegmentName;
    private File mLocalFile;
    private File mLocalTempFile;
    private File mLocalCheckSumFile;
    /**
     * Set in exactly two places: when the final file already exists with content, and after the
     * temporary file has been renamed to it.
     */
    private boolean mIsCompleted;

    public SegmentDownloader(@NonNull DownloadContext downloadContext, int segmentIndex, Segment segment) throws DownloadAbortException {
        this.mDownloadContext = downloadContext;
        Assure.checkNotNull(this.mDownloadContext);
        this.mId = segmentIndex;
        this.mSegment = segment;
        this.mLocalFile = downloadContext.getSegmentFile(this.mId);
        // The temporary and checksum files sit beside the final file, named by appending a suffix
        // to its path; the Validate calls below throw IllegalArgumentException if any of the three
        // paths is a directory.
        this.mLocalTempFile = new File(this.mLocalFile.getPath() + DOWNLOADING_FILE_EXT);
        this.mLocalCheckSumFile = new File(this.mLocalFile.getPath() + CHECK_SUM_FILE_EXT);
        Validate.isTrue(!this.mLocalFile.isDirectory());
        Validate.isTrue(!this.mLocalTempFile.isDirectory());
        Validate.isTrue(!this.mLocalCheckSumFile.isDirectory());
    }

    public final String getUrl() {
        return this.mSegment.mUrl;
    }

    public final long getSegmentTotalBytes() {
        return this.mSegmentTotalBytes;
    }

    public final boolean isCompleted() {
        return this.mIsCompleted;
    }

    @Override
    public Void call() throws InterruptedException, DownloadException, DownloadLimitationException, DownloadAbortException {
        return doCall(MAX_TRY_DOWNLOAD_VIDEO);
    }

    private void doResolve() throws DownloadException, InterruptedException {
        this.mSegment = this.mDownloadContext.mVslLoader.loadSegment(true, this.mId, this.mResolveCallback);
        if (this.mSegment == null || TextUtils.isEmpty(this.mSegment.mUrl)) {
            throw new DownloadException(ErrCode.E_VIDEO_RESOLVE_ERROR, "failed to resolve segment");
        }
    }

    /**
     * Each attempt resolves the segment again, so a retry can use a fresh URL. With 3 tries,
     * failures on attempts 1 and 2 each sleep 3000 ms, and a third failure is rethrown to the
     * caller. An InterruptedException from the sleep ends the loop at once.
     */
    private final Void doCall(int maxTryTimes) throws DownloadException, DownloadLimitationException, InterruptedException, DownloadAbortException {
        int times = 0;
        while (times < maxTryTimes) {
            try {
                doResolve();
                doDownload();
                break;
            } catch (DownloadException e) {
                DebugLog.printCause(e);
                times++;
                if (times == maxTryTimes) {
                    throw e;
                }
                DebugLog.dfmt(TAG, "doDownload retry after %d ms", Long.valueOf(RETRY_DELAY));
                Thread.sleep(RETRY_DELAY);
            }
        }
        return null;
    }

    private final void doDownload() throws InterruptedException, DownloadException, DownloadLimitationException, DownloadAbortException {
        try {
            this.mDownloadContext.checkCancellation();
            VideoDownloadEntry entry = this.mDownloadContext.mEntryData;
            BiliVideoPageData pageData = entry.mPageData;
            // A non-empty final file counts as finished without being checked against the stored
            // hashes. A zero-length one is deleted and the segment is downloaded again.
            if (this.mLocalFile.isFile()) {
                long fileLength = this.mLocalFile.length();
                if (fileLength > 0L) {
                    DebugLog.dfmt(TAG, "[%s]: already downloaded (size=%d)", getSegmentName(), fileLength);
                    this.mSegmentTotalBytes = fileLength;
                    this.mIsCompleted = true;
                    return;
                }
                DebugLog.dfmt(TAG, "[%s]: empty downloaded file? (size=%d)", getSegmentName(), fileLength);
                FileUtils.deleteQuietly(this.mLocalFile);
            }
            boolean isTaskSaved = false;
            SegmentCheckSum segmentCheckSum = new SegmentCheckSum();
            FileOutputStream localOutputStream = null;
            BaseDownloadInputStream inputStream = null;
            try {
                try {
                    // Append mode keeps bytes left by an earlier interrupted run so they can be
                    // reused; the write position is set explicitly further down.
                    localOutputStream = new FileOutputStream(this.mLocalTempFile, true);
                } catch (IOException e) {
                    this.mLocalTempFile.delete();
                    throw new DownloadException(ErrCode.E_LOCAL_IO_ERROR, "failed to open local file", e);
                }
                try {
                    // Unreadable or malformed checksum data is cleared and its file deleted
                    // instead of failing the download.
                    if (this.mLocalCheckSumFile.isFile()) {
                        JSONParcelableStorage.readFromFile(segmentCheckSum, this.mLocalCheckSumFile);
                    }
                } catch (IOException e) {
                    segmentCheckSum.clear();
                    this.mLocalCheckSumFile.delete();
                    DebugLog.printStackTrace(e);
                } catch (JSONException e) {
                    segmentCheckSum.clear();
                    this.mLocalCheckSumFile.delete();
                    DebugLog.printStackTrace(e);
                }
                BaseDownloadInputStreamFactory streamFactory = DownloadInputStreamFactoryRegistery.getInstance()
                        .getFactory(pageData.mFrom, entry.mTypeTag);
                long cachedTotalLength = segmentCheckSum.mSegmentLength;
                FileBlock block = null;
                long segmentOffset = 0L;
                // resume from the last verified block when the stream can seek
                if (cachedTotalLength > 0L && streamFactory.doesSupportSeek()) {
                    block = new FileBlock(cachedTotalLength, 0L);
                    resumeDownloadedFile(block, localOutputStream, segmentCheckSum);
                    segmentOffset = block.getOffsetInFile();
                }
                Assure.checkNotNull(this.mDownloadContext);
                Assure.checkNotNull(entry);
                Assure.checkNotNull(this.mSegment);
                // cachedTotalLength is passed as a hint for the expected size; the wrapper below
                // retries the request itself before failing.
                inputStream = requestDownload(streamFactory, this.mDownloadContext, this.mDownloadContext.getCheckedContext(),
                        entry.getKeyName(), this.mSegment.mUrl, segmentOffset, cachedTotalLength);
                this.mDownloadContext.checkNetwork();
                long totalLength = inputStream.getTotalLength();
                // A non-positive length aborts the download instead of raising DownloadException,
                // so doCall does not retry it.
                if (totalLength <= 0L) {
                    throw new DownloadAbortException(ErrCode.E_INVALID_CONTENT_LENGTH, "zero length content");
                }
                this.mDownloadContext.checkAvailableSpace();
                // On a fresh start the block covers the stream's reported length. When resuming,
                // the start offset the stream reports overrides the locally computed one, and the
                // block is realigned to it.
                if (block == null) {
                    block = new FileBlock(totalLength, 0L);
                    segmentCheckSum.mSegmentLength = totalLength;
                } else {
                    segmentOffset = inputStream.getStartOffset();
                    block.moveToSegmentOffset(segmentOffset);
                }
                this.mSegmentTotalBytes = totalLength;
                long segmentBegin = this.mDownloadContext.getSegmentBegin(this.mId);
                // The progress baseline is this segment's start within the whole entry plus the
                // bytes already kept locally.
                this.mDownloadContext.setDownloadedBytes(segmentBegin + segmentOffset);
                this.mDownloadContext.setSegmentTotalBytes(this.mId, totalLength);
                this.mDownloadContext.calculateTotalBytes();
                this.mDownloadContext.notifyChanged();
                try {
                    // Truncating at segmentOffset drops any partial tail from a previous run, so
                    // new data is appended exactly at the resume point. For example, an offset of
                    // 0 on a fresh start empties a leftover temporary file.
                    FileChannel channel = localOutputStream.getChannel();
                    channel.position(segmentOffset);
                    channel.truncate(segmentOffset);
                } catch (ClosedChannelException e) {
                    throw new DownloadAbortException(ErrCode.E_LOCAL_RESUME_CHANNEL, "failed to seek to breakpoint in local file", e);
                } catch (IllegalArgumentException e) {
                    throw new DownloadAbortException(ErrCode.E_LOCAL_RESUME_CHANNEL, "failed to seek to breakpoint in local file", e);
                } catch (NonWritableChannelException e) {
                    throw new DownloadAbortException(ErrCode.E_LOCAL_RESUME_CHANNEL, "failed to seek to breakpoint in local file", e);
                } catch (IOException e) {
                    throw new DownloadAbortException(ErrCode.E_LOCAL_RESUME_CHANNEL, "failed to seek to breakpoint in local file", e);
                }
                byte[] buffer = obtainBuffer();
                long lastNotifyMilli = System.currentTimeMillis();
                // The outer loop walks blocks, and the inner loop copies until the current block
                // is full. A copy of 0 or fewer bytes is an error; cancellation is checked first
                // so that a cancelled task is reported as cancelled rather than as an IO error.
                while (!block.isBeyondLastBlock()) {
                    while (!block.isAtEndOfCurrentBlock()) {
                        this.mDownloadContext.checkCancellation();
                        long copied = block.copySome(this.mDownloadContext, inputStream, localOutputStream, buffer);
                        if (copied <= 0L) {
                            this.mDownloadContext.checkCancellation();
                            throw new DownloadException(ErrCode.E_LOCAL_IO_ERROR, "block read not finished");
                        }
                        this.mDownloadContext.addDownloadedBytes(copied);
                        // notify at most once per second, or when the clock went backwards
                        long currentMilli = System.currentTimeMillis();
                        // Comparing against the previous time also catches a clock moved
                        // backwards, which would otherwise delay notifications until the old time
                        // was reached again.
                        if (currentMilli < lastNotifyMilli || currentMilli > lastNotifyMilli + AppConfig.DOWNLOAD_NOTIFY_MIN_PERIOD_MILLI) {
                            lastNotifyMilli = currentMilli;
                            this.mDownloadContext.notifyChanged();
                        }
                    }
                    Validate.isTrue(block.isAtEndOfCurrentBlock());
                    byte[] hash = block.getDigest();
                    // Each finished block's hash is stored under its index, so a later resume can
                    // count how many blocks are recorded.
                    segmentCheckSum.setBlockHash(block.getBlockIndex(), hash);
                    block.moveToNextBlock();
                }
                // Running out of blocks before the stream ends raises a DownloadException, which
                // doCall retries.
                if (!block.isAtEndOfWholeStream()) {
                    throw new DownloadException(ErrCode.E_LOCAL_IO_ERROR, "stream not finished");
                }
                // Both streams are closed before the move so the written data is complete and the
                // file is released. The second close in finally is swallowed by closeQuietly.
                IOUtils.closeQuietly(localOutputStream);
                IOUtils.closeQuietly(inputStream);
                try {
                    FileUtils.moveFile(this.mLocalTempFile, this.mLocalFile);
                } catch (IOException e) {
                    throw new DownloadAbortException(ErrCode.E_LOCAL_FILE_MISSING, "failed to rename downloaded file", e);
                }
                this.mIsCompleted = true;
                isTaskSaved = true;
                this.mDownloadContext.saveTask();
            } finally {
                // The checksum is written on every exit, successful or not, so hashes of completed
                // blocks survive for the next resume. The task is saved quietly only when saveTask
                // above was not reached.
                saveCheckSumQuietly(segmentCheckSum, this.mLocalCheckSumFile);
                if (!isTaskSaved) {
                    this.mDownloadContext.saveTaskQuietly();
                }
                IOUtils.closeQuietly(localOutputStream);
                IOUtils.closeQuietly(inputStream);
            }
        } catch (Throwable e) {
            // Routing the throwable through rethrow lets checked exceptions propagate with their
            // original type, without being wrapped.
            throw rethrow(e);
        }
    }

    /**
     * Write failures are only logged, so saving from the finally block cannot replace the
     * exception that is already propagating.
     */
    private final void saveCheckSumQuietly(SegmentCheckSum checkSum, File checkSumFile) {
        try {
            JSONParcelableStorage.writeToFile(checkSum, this.mLocalCheckSumFile);
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
        } catch (JSONException e) {
            DebugLog.printStackTrace(e);
        }
    }

    /**
     * At most three attempts are made. The first two catch DownloadException and sleep RETRY_DELAY
     * between attempts. The third runs outside the loop, so its failure reaches the caller. The
     * network is checked before every attempt.
     */
    public final BaseDownloadInputStream requestDownload(BaseDownloadInputStreamFactory factory, DownloadInputStreamFactoryCallback factoryCallback, Context context, String keyName, String url, long startOffset, long hintTotalLength) throws DownloadException, InterruptedException, DownloadLimitationException, DownloadAbortException {
        int times = 0;
        while (times < 2) {
            try {
                this.mDownloadContext.checkNetwork();
                return factory.requestDownload(factoryCallback, context, keyName, url, startOffset, hintTotalLength);
            } catch (DownloadException e) {
                DebugLog.printCause(e);
                times++;
                DebugLog.dfmt(TAG, "requestDownload retry after %d ms", Long.valueOf(RETRY_DELAY));
                Thread.sleep(RETRY_DELAY);
            }
        }
        this.mDownloadContext.checkNetwork();
        return factory.requestDownload(factoryCallback, context, keyName, url, startOffset, hintTotalLength);
    }

    /**
     * Works out the first block to download again. The last block counted from the file length is
     * dropped because it may be partial, and the result is capped by the number of recorded
     * hashes. For example, a length that maps to 5 blocks gives 4; with 3 hashes recorded, the
     * download resumes at block 3.
     */
    private final long resumeDownloadedFile(FileBlock block, FileOutputStream downloadedFile, SegmentCheckSum segmengCheckSum) throws DownloadException, DownloadAbortException {
        long size;
        try {
            size = downloadedFile.getChannel().size();
        } catch (IOException e) {
            throw new DownloadAbortException(ErrCode.E_LOCAL_RESUME_LENGTH, e);
        }
        int expectedBlockCount = segmengCheckSum.mBlockList.size();
        int completedBlockCount = (int) FileBlock.getBlockCountByLength(size);
        // the last block in the local file may be incomplete
        if (completedBlockCount > 0) {
            completedBlockCount--;
        }
        int currentBlockIndex = Math.min(expectedBlockCount, completedBlockCount);
        block.moveToBlock(currentBlockIndex);
        return block.getOffsetInFile();
    }

    private final byte[] obtainBuffer() {
        return new byte[BUFFER_SIZE];
    }

    public final String getSegmentName() {
        if (this.mSegmentName != null) {
            return this.mSegmentName;
        }
        // Built once and then cached. For example, a context simple name of abc with id 2 gives
        // abc-sg2.
        this.mSegmentName = String.format(Locale.US, "%s-sg%d", new Object[]{this.mDownloadContext.getSimpleName(), Integer.valueOf(this.mId)});
        return this.mSegmentName;
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
