/*
 * Joins the downloaded segment files of a completed task into one output file through a native
 * remux routine from the bili library. The entry-based remux() checks the saved entry, the index
 * and any existing output, then collects the segment paths in order. It writes to tmp.mp4 and
 * moves the result onto the final remux file. The path-based remux() picks the ffmpeg and vlc
 * library paths handed to the native call. A result of 0 means success and anything else is a
 * failure code; getResult() turns a result into a message.
 */
package tv.danmaku.bili.services.videodownload.downloader;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.pluginapk.PluginApk;
import tv.danmaku.bili.pluginapk.PluginApkManager;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.utils.JSONParcelableStorage;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.org.apache.commons.io.FileUtils;

public class VideoRemuxer {
    private static final String TAG = "BILI-REMUX";
    public static final int RESULT_STOPPED_LIBS_NOT_FOUND = -2333;
    public static final int RESULT_SKIPPED_ALREADY_REMUX = -400;
    public static final int RESULT_SKIPPED_SEGMENTLIST_NOT_FOUND = -402;
    public static final int RESULT_SKIPPED_DOWNLOAD_NOT_COMPLETED = -404;
    public static final int RESULT_FAILED_MOVE_REMUX_FILE = -405;

    public interface VideoRemuxerCallback {
        public int onProgressChanged(long progress, long duration);
    }

    static {
        // Loaded when the class is first initialized; the native remux() below depends on it.
        System.loadLibrary("bili");
    }

    public static int remux(Context ctx, VideoRemuxerCallback callback, String outputPath, String[] inputPaths) {
        String soPathInlib = ctx.getApplicationInfo().nativeLibraryDir + File.separator + "libijkffmpeg.so";
        String vlcPathInlib = ctx.getApplicationInfo().nativeLibraryDir + File.separator + "libvlcjni.so";
        PluginApk plugin = PluginApkManager.getSuitablePackage(ctx);
        String[] libs;
        // Libraries from an installed plugin take precedence over the app's own. The app's two
        // paths are used when at least one of those files exists, and both paths are passed either
        // way.
        if (plugin.isPluginInstalled()) {
            String ffmpegLib = plugin.getLibrayAbsPath("ijkffmpeg");
            String vlcLib = plugin.getLibrayAbsPath("vlcjni");
            libs = new String[]{ffmpegLib, vlcLib};
        } else if (new File(soPathInlib).exists() || new File(vlcPathInlib).exists()) {
            libs = new String[]{soPathInlib, vlcPathInlib};
        } else {
            DebugLog.w(TAG, "libvlcjni/libffmpeg not found.");
            return RESULT_STOPPED_LIBS_NOT_FOUND;
        }
        return remux(callback, libs, outputPath, inputPaths);
    }

    public static int remux(Context ctx, VideoRemuxerCallback callback, VideoDownloadEntry entry) {
        // The entry is read again from storage, so completion is judged by what was saved, not by
        // the object passed in.
        entry = entry.mDownloadEnv.loadEntryQuietly();
        if (entry == null || !entry.mIsCompleted) {
            return RESULT_SKIPPED_DOWNLOAD_NOT_COMPLETED;
        }
        String typeTag = entry.mTypeTag;
        // loadIndex() swallows read errors and returns an index that may have no segments, and the
        // next check turns that case into a skip.
        PlayIndex index = loadIndex(entry, typeTag);
        if (index.mSegmentList == null || index.mSegmentList.isEmpty()) {
            return RESULT_SKIPPED_SEGMENTLIST_NOT_FOUND;
        }
        File remuxFile = entry.mDownloadEnv.getRemuxFile(typeTag);
        // An existing output larger than 1024 bytes counts as done; a smaller one is remuxed
        // again.
        if (remuxFile.exists() && remuxFile.length() > 1024) {
            return RESULT_SKIPPED_ALREADY_REMUX;
        }

        int result = 0;

        // Holds one path per index segment in index order; any missing segment file skips the
        // remux.
        String[] segmentPaths = new String[index.mSegmentList.size()];
        try {
            getSegmentPaths(entry, typeTag, segmentPaths);
        } catch (IOException e) {
            DebugLog.w(TAG, "error occured while getSegmentFilePath:", e);
            return RESULT_SKIPPED_SEGMENTLIST_NOT_FOUND;
        }

        // Output goes to tmp.mp4 beside the final file and any old copy is deleted first, so the
        // final name is only filled by a remux that returned 0.
        File tmpOutputFile = new File(remuxFile.getParentFile(), "tmp.mp4");
        if (tmpOutputFile.exists()) {
            FileUtils.deleteQuietly(tmpOutputFile);
        }
        result = remux(ctx, callback, tmpOutputFile.getAbsolutePath(), segmentPaths);
        if (result == 0) {
            // If renameTo fails, the file is copied and then deleted instead. On a copy failure
            // the partial final file is removed and a failure is returned, so the segments are
            // kept and the remux can be redone.
            boolean mvOK = tmpOutputFile.renameTo(remuxFile);
            if (!mvOK) {
                try {
                    FileUtils.copyFile(tmpOutputFile, remuxFile);
                    FileUtils.deleteQuietly(tmpOutputFile);
                } catch (IOException e) {
                    DebugLog.w(TAG, "move remux file failed, remove file...", e);
                    FileUtils.deleteQuietly(remuxFile);
                    result = RESULT_FAILED_MOVE_REMUX_FILE;
                }
            }
        } else {
            // After a failed native remux, the segments stay and the partial output is dropped.
            DebugLog.w(TAG, "remux failed, remove file...");
            FileUtils.deleteQuietly(tmpOutputFile);
        }

        return result;
    }

    public static void deleteSegmentFiles(VideoDownloadEntry entry) {
        String typeTag = entry.mTypeTag;
        File fanalMp4 = entry.mDownloadEnv.getRemuxFile(typeTag);
        // Segment files are removed only once the final file is larger than 1024 bytes.
        if (fanalMp4.exists() && fanalMp4.length() > 1024) {
            try {
                // Deletes the whole directory for this type tag, not only the segment files; an
                // IOException is only logged.
                File videoDir = entry.mDownloadEnv.getDirectoryForAvPageTypedTask(false, typeTag);
                if (videoDir.exists()) {
                    FileUtils.deleteQuietly(videoDir);
                }
            } catch (IOException e) {
                DebugLog.w(TAG, "deleteSegmentFiles() failed...", e);
            }
        }
    }

    private static void getSegmentPaths(VideoDownloadEntry entry, String typeTag, String[] segmentPaths)
            throws FileNotFoundException, IOException {
        for (int i = 0; i < segmentPaths.length; i++) {
            File file = entry.mDownloadEnv.getSegmentFilePath(false, typeTag, i);
            // Stops at the first missing file and leaves the later array slots unset.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getAbsolutePath() + " isnot exists!");
            } else {
                segmentPaths[i] = file.getAbsolutePath();
            }
        }
    }

    private static PlayIndex loadIndex(VideoDownloadEntry entry, String typeTag) {
        PlayIndex index = new PlayIndex(entry.mPageData.mFrom, typeTag);
        try {
            File indexFile = entry.mDownloadEnv.getIndexFile(false, typeTag);
            JSONParcelableStorage.readFromFile(index, indexFile);
        } catch (IOException e) {
        } catch (JSONException e) {
        }
        return index;
    }

    public static native int remux(VideoRemuxerCallback callback, String[] libs, String outputPath, String[] inputPaths);

    /**
     * Codes with no message of their own, such as the library-not-found or move failures and any
     * other non-zero native result, fall through to the generic failure text.
     */
    public static String getResult(Context ctx, int result) {
        switch (result) {
        case 0:
            return ctx.getString(R.string.Download_remuxer_succeed);
        case RESULT_SKIPPED_DOWNLOAD_NOT_COMPLETED:
            return ctx.getString(R.string.Download_remuxer_skipped_downloading);
        case RESULT_SKIPPED_SEGMENTLIST_NOT_FOUND:
            return ctx.getString(R.string.Download_remuxer_skipped_segment_not_found);
        case RESULT_SKIPPED_ALREADY_REMUX:
            return ctx.getString(R.string.Download_remuxer_skipped_already_remuxed);
        default:
            return ctx.getString(R.string.Download_remuxer_failed);
        }
    }

}
