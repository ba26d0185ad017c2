package tv.danmaku.bili.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tv.danmaku.android.util.DebugLog;

/**
 * The external storage volumes: the primary one (Environment's external storage) and the
 * secondary ones, found as the roots of the app's external files directories on other volumes
 * (e.g. a removable SD card). The list is kept per process and rebuilt on mount/eject/USB events.
 */
public class ExternalStorageHelper {
    private static final String TAG = "ExternalStorageHelper";

    /**
     * One storage volume: its root directory and a readable description.
     */
    public static class StorageVolume {
        private final File mFile;
        private final String mDescription;
        private boolean mPrimary;
        private boolean mRemovable;
        private boolean mEmulated;

        public StorageVolume(File file, String description) {
            mFile = file;
            mDescription = description;
        }

        public String getPath() {
            return mFile.getAbsolutePath();
        }

        public String getDescription() {
            return mDescription;
        }

        public boolean isPrimary() {
            return mPrimary;
        }

        public boolean isRemovable() {
            return mRemovable;
        }

        public boolean isEmulated() {
            return mEmulated;
        }

        /** 0 when the volume can't be read. */
        public long getTotalSpace() {
            return mFile.getTotalSpace();
        }

        /** Bytes this app may still write; 0 when the volume can't be read. */
        public long getAvailSpace() {
            return mFile.getUsableSpace();
        }

        /** "available/total", e.g. "12 GB/29 GB". */
        public String getDisplaySize() {
            return DisplaySizeHelper.byteCountToDisplaySize(getAvailSpace()) + "/"
                    + DisplaySizeHelper.byteCountToDisplaySize(getTotalSpace());
        }

        @Override
        public String toString() {
            return getPath() + " (" + mDescription + ")";
        }
    }

    private static ExternalStorageHelper sInstance;

    private final Context mAppContext;
    private final HashSet<String> mEjectedPaths = new HashSet<String>();
    private ArrayList<StorageVolume> mVolumeList = new ArrayList<StorageVolume>();

    private ExternalStorageHelper(Context context) {
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        reloadVolumeList();
    }

    public static synchronized ExternalStorageHelper getStorageHelper(Context context) {
        if (sInstance == null) {
            sInstance = new ExternalStorageHelper(context);
        }
        return sInstance;
    }

    /**
     * Builds the volume list again from the system's current state.
     */
    public synchronized void reloadVolumeList() {
        ArrayList<StorageVolume> list = new ArrayList<StorageVolume>();

        File primaryDir = Environment.getExternalStorageDirectory();
        if (primaryDir != null) {
            StorageVolume primary = new StorageVolume(primaryDir, "primary");
            primary.mPrimary = true;
            primary.mEmulated = Environment.isExternalStorageEmulated();
            primary.mRemovable = Environment.isExternalStorageRemovable();
            list.add(primary);
        }

        // the first of the app's external files directories lies on the primary volume, the
        // others each on one secondary volume
        File[] filesDirs = mAppContext.getExternalFilesDirs(null);
        if (filesDirs != null) {
            for (int i = 1; i < filesDirs.length; ++i) {
                File filesDir = filesDirs[i];
                if (filesDir == null)
                    continue;
                File root = getVolumeRoot(filesDir);
                if (primaryDir != null && isSameOrUnder(root, primaryDir))
                    continue;
                if (mEjectedPaths.contains(root.getAbsolutePath()))
                    continue;
                StorageVolume secondary = new StorageVolume(root, "secondary");
                secondary.mRemovable = Environment.isExternalStorageRemovable(filesDir);
                secondary.mEmulated = Environment.isExternalStorageEmulated(filesDir);
                list.add(secondary);
            }
        }
        mVolumeList = list;
        DebugLog.i(TAG, "volumes: " + list);
    }

    /** "/storage/XXXX-XXXX/Android/data/<package>/files" gives "/storage/XXXX-XXXX". */
    private static File getVolumeRoot(File filesDir) {
        String path = filesDir.getAbsolutePath();
        int index = path.indexOf("/Android/data/");
        return index > 0 ? new File(path.substring(0, index)) : filesDir;
    }

    private static boolean isSameOrUnder(File file, File dir) {
        String path = canonicalPath(file);
        String dirPath = canonicalPath(dir);
        return path.equals(dirPath) || path.startsWith(dirPath.endsWith("/") ? dirPath : dirPath + "/");
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    public synchronized List<StorageVolume> getVolumeList() {
        return new ArrayList<StorageVolume>(mVolumeList);
    }

    /** Null when there is no primary volume. */
    public synchronized StorageVolume getPrimary() {
        for (StorageVolume volume : mVolumeList) {
            if (volume.isPrimary())
                return volume;
        }
        return null;
    }

    /** The first secondary volume, or null. */
    public synchronized StorageVolume getSecondary() {
        for (StorageVolume volume : mVolumeList) {
            if (!volume.isPrimary())
                return volume;
        }
        return null;
    }

    public File getSecondaryStorageDirectory() {
        StorageVolume secondary = getSecondary();
        return secondary == null ? null : new File(secondary.getPath());
    }

    /**
     * Whether the path lies on the primary volume.
     */
    public boolean isPrimay(String path) {
        StorageVolume primary = getPrimary();
        if (primary == null || path == null)
            return false;
        return isSameOrUnder(new File(path), new File(primary.getPath()));
    }

    /**
     * The Environment.MEDIA_* state of the volume (for the primary one, the system's external
     * storage state). A directory no known volume holds (a custom folder) is MEDIA_MOUNTED while
     * it exists, MEDIA_REMOVED otherwise.
     */
    public String getStorageState(StorageVolume volume) {
        if (volume == null)
            return Environment.MEDIA_REMOVED;
        File file = new File(volume.getPath());
        synchronized (this) {
            if (mEjectedPaths.contains(volume.getPath()))
                return Environment.MEDIA_UNMOUNTED;
        }
        String state = volume.isPrimary() ? Environment.getExternalStorageState()
                : Environment.getExternalStorageState(file);
        if (state == null || Environment.MEDIA_UNKNOWN.equals(state)) {
            state = file.isDirectory() ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED;
        }
        return state;
    }

    public boolean isPrimaryExternalReady() {
        StorageVolume primary = getPrimary();
        return primary != null && Environment.MEDIA_MOUNTED.equals(getStorageState(primary));
    }

    public boolean isSecondaryExternalReady() {
        StorageVolume secondary = getSecondary();
        return secondary != null && Environment.MEDIA_MOUNTED.equals(getStorageState(secondary));
    }

    /**
     * ACTION_MEDIA_MOUNTED: the volume at the intent's file:// path is back.
     */
    public void mountedStorage(Intent intent) {
        String path = getIntentPath(intent);
        synchronized (this) {
            if (path != null)
                mEjectedPaths.remove(path);
        }
        reloadVolumeList();
    }

    /**
     * ACTION_MEDIA_EJECT: the volume is about to go; it leaves the list at once.
     */
    public void ejectStorage(Intent intent) {
        String path = getIntentPath(intent);
        synchronized (this) {
            if (path != null)
                mEjectedPaths.add(path);
        }
        reloadVolumeList();
    }

    /**
     * The known volumes and their state as text, one line each, for a diagnostics report.
     */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        for (StorageVolume volume : getVolumeList()) {
            sb.append(volume.isPrimary() ? "primary" : "secondary")
                    .append(' ').append(volume.getPath())
                    .append(" state=").append(getStorageState(volume))
                    .append(" removable=").append(volume.isRemovable())
                    .append(" emulated=").append(volume.isEmulated())
                    .append(" space=").append(volume.getDisplaySize())
                    .append('\n');
        }
        synchronized (this) {
            if (!mEjectedPaths.isEmpty())
                sb.append("ejected ").append(mEjectedPaths).append('\n');
        }
        return sb.toString();
    }

    private static String getIntentPath(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return data == null ? null : data.getPath();
    }
}
