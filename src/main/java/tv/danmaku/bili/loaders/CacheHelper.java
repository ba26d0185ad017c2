/*
 * Reads and writes one string entry under a fixed key in a key-value store that is opened through
 * the factory on every call. Each method skips the work when the factory returns no storage, and
 * logs and swallows SQLException. Callers therefore get null when a read fails and see nothing
 * when a write fails. Reads come in four forms: the full record or only the value, each with or
 * without an expiry duration handed to the store.
 */
package tv.danmaku.bili.loaders;

import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

public class CacheHelper {
    private KVTDBDataStorage.Factory mFactory;
    private String mKey;

    public CacheHelper(KVTDBDataStorage.Factory factory, String key) {
        mFactory = factory;
        mKey = key;
    }

    public final void writeCache(Context context, String newContent) {
        // Null or empty content is never written, so it cannot replace an existing entry with an
        // empty one.
        if (!TextUtils.isEmpty(newContent)) {
            try {
                KVTDBDataStorage storage = mFactory.onOpenStorage(context);
                if (storage != null) {
                    storage.write(mKey, newContent);
                }
            } catch (SQLException e) {
                DebugLog.printStackTrace(e);
            }
        }
    }

    public final KVTDBData findCached(Context context) {
        // Stays null when no storage opens or the lookup throws SQLException.
        KVTDBData result = null;
        try {
            KVTDBDataStorage storage = mFactory.onOpenStorage(context);
            if (storage != null) {
                result = storage.find(mKey);
            }
        } catch (SQLException e) {
            DebugLog.printStackTrace(e);
        }
        return result;
    }

    /**
     * The expiry duration is passed through unchanged to the storage lookup.
     */
    public final KVTDBData findCached(Context context, long expiredDuration) {
        KVTDBData result = null;
        try {
            KVTDBDataStorage storage = mFactory.onOpenStorage(context);
            if (storage != null) {
                result = storage.find(mKey, expiredDuration);
            }
        } catch (SQLException e) {
            DebugLog.printStackTrace(e);
        }
        return result;
    }

    public final String findCachedValue(Context context) {
        // Value-only counterpart of findCached, with the same null result when no storage opens or
        // the lookup throws SQLException.
        String result = null;
        try {
            KVTDBDataStorage storage = mFactory.onOpenStorage(context);
            if (storage != null) {
                result = storage.findValue(mKey);
            }
        } catch (SQLException e) {
            DebugLog.printStackTrace(e);
        }
        return result;
    }

    /**
     * Passes the expiry duration to the store unchanged, as the record variant does.
     */
    public final String findCachedValue(Context context, long expiredDuration) {
        String result = null;
        try {
            KVTDBDataStorage storage = mFactory.onOpenStorage(context);
            if (storage != null) {
                result = storage.findValue(mKey, expiredDuration);
            }
        } catch (SQLException e) {
            DebugLog.printStackTrace(e);
        }
        return result;
    }

}
