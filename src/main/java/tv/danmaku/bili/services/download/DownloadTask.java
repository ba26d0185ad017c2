/*
 * Downloads one APK over HTTP into a cache file, resuming with a Range request when a partial file
 * and a saved entry allow it. The constructor restores the entry from a JSON sidecar beside the
 * file, and run() calls download(), then onPostExecute, and saves the entry again whatever
 * happens. download() sets up the client and proxy, checks resume state and free space, then
 * getInputContent issues the request through the retrying execute and copy streams the body to
 * disk. The volatile interrupt flag is shared between cancel(), the error paths and the copy loop;
 * the listener is told of start, progress, pause, cancel, finish and error.
 */
package tv.danmaku.bili.services.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.AbstractHttpClient;
import org.json.JSONException;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.gameroom.GameRoomUtils;
import tv.danmaku.bili.activities.preferences.BiliPrefHelper;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadException;
import tv.danmaku.bili.umeng.UMengHelper;
import tv.danmaku.bili.utils.ExternalStorageHelper;
import tv.danmaku.bili.utils.JSONParcelableStorage;
import tv.danmaku.org.apache.commons.io.IOUtils;
import tv.danmaku.org.apache.commons.lang3.ObjectUtils;

public class DownloadTask implements Runnable {

    private static final String TAG = DownloadTask.class.getSimpleName();

    // Normal Errors
    public static final int ERROR_NONE = 0;
    // Critical Errors
    public static final int ERROR_BLOCK_INTERNET = 1002;
    public static final int ERROR_CANNOT_RESUME = 1007;
    public static final int ERROR_COPY_DATA = 1008;
    public static final int ERROR_RETRY_MAX_TIMES = 1005;
    public static final int ERROR_SAVING_FILE = 1004;
    public static final int ERROR_SD_NO_MEMORY = 1000;
    public static final int ERROR_SOCKET = 1009;
    public static final int ERROR_TIME_OUT = 1006;
    public static final int ERROR_UNKOWN = 1003;

    /**
     * Stays ERROR_NONE on a user cancel, so onPostExecute sends no error callback in that case.
     */
    private int errStausCode = DownloadTask.ERROR_NONE;
    /**
     * Set by cancel() on another thread and by every failure path in download(); the copy loop
     * reads it before each chunk.
     */
    private volatile boolean interrupt = false;

    private static final int BUFFER_SIZE = 8192;
    private static final int INVALID_SIZE = -1;
    private String mApkUrl;
    private Context mContext;
    private DownloadTaskListener mListener;

    // The file storing downloaded content
    private File mSaveFile;
    /**
     * JSON sidecar named after the save file plus ".json"; it holds the entry between runs so
     * sizes survive a restart.
     */
    private File mEntryFile;
    private DownloadEntry mEntry;

    /**
     * Set only by copy when it sees interrupt, so isCancelling is true from the request until the
     * loop actually stops.
     */
    private volatile boolean mIsCancelled;
    private Throwable exception;
    private String mTotalSizeString = null;

    @SuppressWarnings("boxing")
    public DownloadTask(Context context, DownloadEntry entry, DownloadTaskListener listener) throws IOException {
        mApkUrl = entry.mApkUrl;
        mContext = context;
        mListener = listener;
        
        String fileName = GameRoomUtils.getFileNameFromUrl(mApkUrl);
        
        mSaveFile = new File(GameRoomUtils.getCacheDir(mContext), fileName);
        mEntryFile = new File(mSaveFile.getAbsolutePath() + ".json");
        DownloadEntry savedEntry;
        // The clone keeps the caller's fields as defaults and is then overwritten by whatever the
        // sidecar holds.
        if (mEntryFile.exists()) {
            try {
                savedEntry = ObjectUtils.clone(entry);
                JSONParcelableStorage.readFromFile(savedEntry, mEntryFile);
                // An empty version key on the new entry accepts any saved entry; otherwise the
                // keys must match.
                boolean isAppVersionSame = TextUtils.isEmpty(entry.mApkverkey) || entry.mApkverkey.equals(savedEntry.mApkverkey);
                if (isAppVersionSame) {
                    DebugLog.i(TAG, "Restore download entry:\n" + entry.toString());
                    entry = savedEntry;
                } else {
                    DebugLog.i(TAG, "Incorrect apk ver, upgrade.");
                    // A version change marks the size unknown and deletes the partial file, so the
                    // next run starts from zero.
                    entry.mTotalSize = INVALID_SIZE;
                    JSONParcelableStorage.writeToFile(entry, mEntryFile);
                    if (mSaveFile.exists()) {
                        mSaveFile.delete();
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
        }
        mEntry = entry;
        
        // The file on disk, not the saved entry, decides how many bytes are already downloaded.
        if (mSaveFile.exists()) {
            mEntry.mDownloadSize = mSaveFile.length();
        } else {
            mEntry.mDownloadSize = 0;
        }
    }
    
    public String getTitle() {
        return mEntry == null ? null : mEntry.mTitle;
    }

    public String getUrl() {
        return mApkUrl;
    }
    
    public int getDownloadPercent() {
        // Multiplies before dividing in long arithmetic; for example 512 of 2048 bytes gives 51200
        // / 2048 = 25, and an unknown or zero total gives 0.
        return mEntry.mTotalSize > 0 ? (int) (mEntry.mDownloadSize * 100 / mEntry.mTotalSize) : 0;
    }

    public long getDownloadSize() {
        return mEntry.mDownloadSize;
    }

    public long getTotalSize() {
        return mEntry.mTotalSize;
    }

    public String getTotalSizeString() {
        // Formatted once on first call; a total size learned later does not change the cached
        // string.
        if (mTotalSizeString == null) {
            mTotalSizeString = GameRoomUtils.size(mEntry.mTotalSize);
        }
        return mTotalSizeString;
    }

    public String getDownloadSizeString() {
        return GameRoomUtils.size(mEntry.mDownloadSize);
    }

    @Override
    public void run() {
        try {
            long result = download();
            onPostExecute(result);
        } finally {
            // Saving in finally keeps the latest sizes in the sidecar even when download or a
            // callback throws.
            try {
                DebugLog.i(TAG, "Store downlaod entry:\n" + mEntry.toString());
                JSONParcelableStorage.writeToFile(mEntry, mEntryFile);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void cancel() {
        // Only raises the flag; the download stops at the next chunk boundary in copy.
        interrupt = true;
        if (mListener != null) {
            mListener.onCancelling(this);
        }
    }

    public void publishProgress(long size) {
        // The size passed in is the whole file length, so it already includes bytes from earlier
        // runs.
        mEntry.mDownloadSize = size;
        if (mListener != null) {
            mListener.onUpdateProgress(this);
        }
    }

    public void onPostExecute(long result) {
        // Both failures and user cancels arrive here with interrupt set; only failures set
        // errStausCode, and only thrown failures leave an exception to report.
        if (interrupt) {
            if (exception != null) {
                // send out the exception info
                DebugLog.d(TAG, "Report error:" + exception.getMessage());
                UMengHelper.reportErrorStackTrace(mContext, "down_abort", exception);
            }
            if (errStausCode != DownloadTask.ERROR_NONE && mListener != null) {
                mListener.onErrorDownload(this, errStausCode);
            }
        } else {
            // Reached after a complete copy, and also when the file was already fully downloaded
            // and download returned early.
            if (mListener != null) {
                mListener.onFinishDownload(this);
            }
        }
    }

    private long download() {

        InputStream inputStream = null;
        ProgressReportingRandomAccessFile raf = null;
        
        int downloadFileSize = 0;
        
        BiliPrefHelper helper = BiliPrefHelper.getDefaultHelper(mContext);
        int proxyType = helper.getPref_ProxyType();
        
        HttpClient client;
        
        // setup http client
        if (proxyType == 2) {
            String proxyAddr = helper.getPref_ProxyAddr();
            int proxyPort = helper.getPref_ProxyPort();
            String proxyUser = helper.getPref_ProxyUser();
            String proxyPass = helper.getPref_ProxyPass();
            client = HttpManager.createClient(mContext.getApplicationContext(), proxyAddr, proxyPort, proxyUser, proxyPass);
        } else {
            client = HttpManager.createClient(mContext.getApplicationContext());
        }
        HttpGet get = new HttpGet(mApkUrl);
        if (mEntry.mDownloadSize > 0) {
            // A downloaded size above the total, including an unknown total of -1, means the saved
            // state is unusable, so the file is discarded.
            if (mEntry.mTotalSize < mEntry.mDownloadSize) {
                DebugLog.v(TAG, "Invalid file length. Reset downloading." + mEntry.mDownloadSize + "/" + mEntry.mTotalSize);
                mSaveFile.delete();
                mEntry.mDownloadSize = 0;
            } else if (mEntry.mTotalSize > mEntry.mDownloadSize) {
                // For example 1000 of 5000 bytes sends "bytes=1000-", asking for the rest of the
                // file.
                get.addHeader("Range", "bytes=" + mEntry.mDownloadSize + "-");
                DebugLog.v(TAG, "Resume:\n" + mEntry.mDownloadSize + "/" + mEntry.mTotalSize);
                mListener.onUpdateProgress(this);
            } else {
                DebugLog.v(TAG, "Already downloaded. Skip.");
                // Returns with interrupt still false, so onPostExecute reports a finished
                // download.
                return downloadFileSize;
            }
        }
        long availableStorage = getAvailableStorage();
        // Remaining bytes are compared with free space; with an unknown total of -1 the difference
        // is negative and the check passes, and an available space of 0 skips the check.
        if (availableStorage > 0 && mEntry.mTotalSize - mEntry.mDownloadSize > availableStorage) {
            errStausCode = DownloadTask.ERROR_SD_NO_MEMORY;
            interrupt = true;
            return downloadFileSize;
        }
        if (proxyType == 1) {
            String proxyAddr = helper.getPref_ProxyAddr();
            int proxyPort = helper.getPref_ProxyPort();
            String proxyUser = helper.getPref_ProxyUser();
            String proxyPass = helper.getPref_ProxyPass();
            HttpHost proxyHost = new HttpHost(proxyAddr, proxyPort);
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
            // Credentials are added only when both user and password are non-empty; the cast
            // requires the client to be an AbstractHttpClient.
            if (proxyUser != null && proxyUser.length() > 0 &&
                    proxyPass != null && proxyPass.length() > 0) {
                ((AbstractHttpClient) client).getCredentialsProvider().setCredentials(
                        new AuthScope(proxyAddr, proxyPort),
                        new UsernamePasswordCredentials(proxyUser, proxyPass));
            }
        }
        try {
            // ensure parent file exists
            File saveFile = mSaveFile;
            File parentFile = saveFile.getParentFile();
            if (!parentFile.exists()) {
                // create parent dir
                parentFile.mkdirs();
            }
            inputStream = getInputContent(client, get);
            raf = new ProgressReportingRandomAccessFile(saveFile, "rw");
            downloadFileSize = copy(inputStream, raf);
            if (interrupt) {
                DebugLog.v(TAG, "Download interrupt.");
            } else {
                DebugLog.v(TAG, "Download completed successfully.");
            }
        } catch (FileNotFoundException e) {
            // Covers failure to open the save file for writing.
            interrupt = true;
            DebugLog.w(TAG, "Save file error", e);
            exception = e;
            errStausCode = ERROR_SAVING_FILE;
        } catch (DownloadException e) {
            interrupt = true;
            exception = e;
            errStausCode = e.mErrorCode;
            if (errStausCode == ERROR_CANNOT_RESUME) {
                // A file that cannot be appended to is deleted so the next attempt starts over.
                mSaveFile.delete();
                DebugLog.v(TAG, "Delete save file.");
            }
            DebugLog.w(TAG, "Download error: ", e);
        } catch (Exception e) {
            interrupt = true;
            exception = e;
            errStausCode = ERROR_UNKOWN;
            DebugLog.w(TAG, "Download error unkown: ", e);
        } finally {
            if (get != null) {
                // Aborting releases the connection whether the copy finished, stopped or failed.
                get.abort();
            }
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(raf);
        }
        return downloadFileSize;
    }
    
    private InputStream getInputContent(HttpClient client, HttpGet get) throws DownloadException, IllegalStateException, IOException {
        HttpResponse response = execute(client, get);
        if (response == null) {
            // The last IOException from execute is kept as the cause.
            throw new DownloadException(ERROR_RETRY_MAX_TIMES, "Retry max times", exception);
        }
        int code = response.getStatusLine().getStatusCode();
        if (code != 206 && code != 200) {
            // Any status other than 200 or 206 is passed on as the error code itself and forces
            // the size to be relearned next time.
            mEntry.mTotalSize = INVALID_SIZE;
            throw new DownloadException(code, "Incorrect response code.", exception);
        }
        HttpEntity entity = response.getEntity();
        // A 200 reply to a Range request means the server sent the whole file, so the partial file
        // is dropped and counting restarts at zero.
        if (code == 200 && mEntry.mDownloadSize > 0) {
            // A full body replaces the partial file instead of being appended to it.
            mSaveFile.delete();
            mEntry.mDownloadSize = 0;
        }
        // The total is learned only from a full 200 response when it is not already known; a 206
        // response relies on the total saved earlier.
        if (mEntry.mTotalSize <= 0 && code == 200) {
            // May be negative when the server sends no length.
            mEntry.mTotalSize = entity.getContentLength();
            try {
                JSONParcelableStorage.writeToFile(mEntry, mEntryFile);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mListener.onStartDownload(this);
        return entity.getContent();
    }
    
    /**
     * Makes two attempts, sleeping 1 s after the first failure and 2 s after the second before
     * returning null. The failed request is aborted, and each retry sends a new one for the same
     * URI with the same headers.
     */
    @SuppressWarnings("boxing")
    private HttpResponse execute(HttpClient client, HttpGet get) {
        HttpResponse response;
        int retry = 1;

        while (retry < 3) {
            try {
                response = client.execute(get);
                return response;
            } catch (IOException e) {
                Log.w(TAG, "execute get request failed:" + e.getMessage());
                exception = e;
                get.abort();
                // An aborted request is not reused, so a fresh one is built; copying the headers
                // keeps any Range header.
                HttpGet retryGet = new HttpGet(get.getURI());
                retryGet.setHeaders(get.getAllHeaders());
                get = retryGet;
                try {
                    long delay = retry * 1000;
                    Thread.sleep(delay);
                } catch (InterruptedException e1) {
                    // ignore sleep interrupt
                }
                retry++;
            }
        }
        DebugLog.w(TAG, "retry max times");
        return null;
    }

    /**
     * Appends from the end of the file and returns only the bytes written in this call. Each read
     * is preceded by an interrupt check and followed by an online check, so a cancel returns early
     * with the paused callback and a lost connection ends the loop.
     */
    public int copy(InputStream input, RandomAccessFile out) throws DownloadException {
        byte[] buffer = new byte[BUFFER_SIZE];
        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        int count = 0;
        int n = 0;
        try {
            // Seeking to the current length makes every write an append, matching the Range
            // request sent earlier.
            out.seek(out.length());
        } catch (IOException e) {
            throw new DownloadException(ERROR_CANNOT_RESUME, "seek length failed", e);
        }
        do {
            if (interrupt) {
                mIsCancelled = true;
                if (mListener != null) {
                    mListener.onPausedDownload(this);
                }
                return count;
            }
            try {
                n = in.read(buffer);
                if (n == -1) {
                    return count;
                }
                out.write(buffer, 0, n);
                count += n;
            } catch (SocketTimeoutException e_e) {
                // Read errors after the task was marked cancelled are swallowed, and the next pass
                // returns through the interrupt check.
                if (!mIsCancelled) {
                    throw new DownloadException(ERROR_TIME_OUT, "time out to read", e_e);
                }
            } catch (SocketException sock_e) {
                if (!mIsCancelled) {
                    throw new DownloadException(ERROR_SOCKET, "connection error", sock_e);
                }
            } catch (IOException e) {
                if (!mIsCancelled) {
                    throw new DownloadException(ERROR_COPY_DATA, e);
                }
            }
        } while (isOnline());

        // Reached only when the connectivity check fails after a chunk.
        throw new DownloadException(ERROR_BLOCK_INTERNET, "Network is not available");

    }
    
    private final class ProgressReportingRandomAccessFile extends RandomAccessFile {
        public ProgressReportingRandomAccessFile(File file, String mode) throws FileNotFoundException {
            super(file, mode);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            super.write(buffer, offset, count);
            // Reports the full file length after each write, which drives publishProgress and the
            // listener's progress callback.
            publishProgress(length());
        }
    }

    public long getAvailableStorage() {
        return ExternalStorageHelper.getStorageHelper(mContext).getPrimary().getAvailSpace();
    }

    private boolean isOnline() {
        return ConnectivityManagerHelper.isConnectedOrConnecting(mContext);
    }
    
    public boolean isCancelled() {
        return mIsCancelled;
    }
    
    public boolean isCancelling() {
        // True once interrupt is raised but before copy has set mIsCancelled.
        return interrupt && !mIsCancelled;
    }
}
