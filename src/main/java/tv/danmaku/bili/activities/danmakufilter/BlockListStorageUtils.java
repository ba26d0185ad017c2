/*
 * Reads and writes the set of blocked user ids as a UTF-8 text file with one id per line, kept in
 * the "danmaku_block" directory under the app's files dir. All file access to the ids goes through
 * sUserIdsLock, so a read never overlaps a write made in this process. asyncSaveUserIds copies the
 * ids and tags each request with a sequence number. Its background thread writes only if no newer
 * request has been made since, so an older list never overwrites a newer one.
 */
package tv.danmaku.bili.activities.danmakufilter;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.org.apache.commons.io.FileUtils;

/**
 * Block lists of the danmaku filter, one entry a line in the app's files dir: the blocked
 * keywords, and the ids of blocked publishers.
 */
public class BlockListStorageUtils {
    /**
     * Used as the log tag and as the name of each save thread.
     */
    private static final String TAG = "BlockListStorageUtils";

    private static final String DIR_NAME = "danmaku_block";
    private static final String KEYWORDS_FILE_NAME = "keywords.txt";
    private static final String USER_IDS_FILE_NAME = "user_ids.txt";

    private static final Object sUserIdsLock = new Object();

    // guarded by sUserIdsLock; number of the most recently requested save
    private static long sLatestSaveSeq;

    /**
     * Creates the directory on first use; both list files live in it.
     */
    private static File getBlockListDir(Context context) {
        File dir = new File(context.getFilesDir(), DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getKeywordsListFile(Context context) {
        return new File(getBlockListDir(context), KEYWORDS_FILE_NAME);
    }

    private static File getUserIdsListFile(Context context) {
        return new File(getBlockListDir(context), USER_IDS_FILE_NAME);
    }

    /**
     * A missing file gives an empty set. Lines are trimmed, blank lines are skipped, and duplicate
     * ids collapse into one entry. If readLines throws, nothing has been added yet, so the set
     * comes back empty.
     */
    public static HashSet<String> readUserIds(Context context) {
        HashSet<String> ids = new HashSet<String>();
        synchronized (sUserIdsLock) {
            File file = getUserIdsListFile(context);
            if (file.isFile()) {
                try {
                    for (String line : FileUtils.readLines(file, "UTF-8")) {
                        line = line.trim();
                        if (line.length() > 0) {
                            ids.add(line);
                        }
                    }
                } catch (IOException e) {
                    DebugLog.printStackTrace(e);
                }
            }
        }
        return ids;
    }

    /**
     * Called while sUserIdsLock is already held; Java locks are reentrant, so the nested
     * synchronized does not block. Lines come out in the set's iteration order.
     */
    private static void saveUserIds(Context context, Set<String> ids) {
        synchronized (sUserIdsLock) {
            try {
                FileUtils.writeLines(getUserIdsListFile(context), "UTF-8", ids);
            } catch (IOException e) {
                DebugLog.e(TAG, "failed to save blocked user ids");
                DebugLog.printStackTrace(e);
            }
        }
    }

    /**
     * Writes a copy of the ids on a background thread.
     */
    public static void asyncSaveUserIds(Context context, Collection<String> ids) {
        // The thread keeps the application context rather than the caller's.
        final Context appContext = context.getApplicationContext();
        // A copy is taken so that changes the caller makes to its collection after this call do
        // not change what gets written.
        final HashSet<String> copy = new HashSet<String>(ids);
        final long seq;
        synchronized (sUserIdsLock) {
            // Example: two quick calls get seq 1 and seq 2. If thread 1 takes the lock after seq 2
            // has been issued, it sees 1 != 2 and skips, and only the second list is written.
            seq = ++sLatestSaveSeq;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sUserIdsLock) {
                    if (seq == sLatestSaveSeq) {
                        saveUserIds(appContext, copy);
                    }
                }
            }
        }, TAG).start();
    }
}
