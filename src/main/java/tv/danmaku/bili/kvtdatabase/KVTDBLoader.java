/*
 * A loader that reads one page of the latest rows in the background into the KVTDBLoaderContext
 * built at construction from args and cookie. loadInBackground first marks the context as needing
 * abort, then queries through a new KVTDBDataStorage. It marks success only when the result is
 * valid and records a SQLiteException on the context. Verbose logging is controlled by an instance
 * flag.
 */
package tv.danmaku.bili.kvtdatabase;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.loaders.AbsDataLoader;

public class KVTDBLoader extends AbsDataLoader<KVTDBLoaderContext> {

    private static final String TAG = "KVTDBLoader";

    /**
     * Defaults to false and is set by setEnableVerbose; isEnableVerbose also reports it to the
     * base class.
     */
    private boolean ENABLE_VERBOSE;

    private int mOffset;
    private int mLimit;
    private String mDbName;

    public KVTDBLoader(Context context, Bundle args, Object cookie, String dbName, int offset, int limit) {
        super(context, new KVTDBLoaderContext(args, cookie));
        mDbName = dbName;
        mOffset = offset;
        mLimit = limit;
    }

    @Override
    public KVTDBLoaderContext loadInBackground() {
        final KVTDBLoaderContext ctx = getLoaderContext();
        // The abort mark is set before any work, so every path that never reaches setSucceeded
        // returns a context still carrying it, including a null context, an exception or an
        // invalid result.
        ctx.setNeedAbort();
        if (ENABLE_VERBOSE) {
            DebugLog.vfmt(TAG, "loadInBackground %d start ", getId());
        }
        final Context context = getContext();
        if (context != null) {
            try {
                final KVTDBDataStorage s = new KVTDBDataStorage(context, mDbName);
                // Offset and limit are fixed at construction, so another page needs another
                // loader.
                ctx.mData = s.queryLatest(mOffset, mLimit);
                if (ctx.isValidResult()) {
                    ctx.setSucceeded();
                }
            } catch (SQLiteException e) {
                ctx.mException = e;
                DebugLog.printStackTrace(e);
            }
            if (ENABLE_VERBOSE) {
                DebugLog.vfmt(TAG, "loadInBackground %d finish", getId());
            }
        }
        // The same context object is returned on every load, with its fields overwritten.
        return ctx;
    }

    public void setEnableVerbose(boolean ENABLE_VERBOSE) {
        this.ENABLE_VERBOSE = ENABLE_VERBOSE;
    }

    @Override
    protected boolean isEnableVerbose() {
        return ENABLE_VERBOSE;
    }

}
