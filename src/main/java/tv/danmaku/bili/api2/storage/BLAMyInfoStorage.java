/*
 * Keeps user-info records in a key/value database, keyed by member id, and keeps the last record
 * saved or loaded in memory. save writes the record's JSON under its mMid. load reads a key back
 * and parses it. loadOnce returns the in-memory copy when the same key was already handled, and
 * otherwise falls through to load. Every method is synchronized, so the loaded flag, cached key
 * and cached value change together.
 */
package tv.danmaku.bili.api2.storage;

import android.content.Context;
import android.database.SQLException;

import org.json.JSONException;

import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.ijk.media.player.pragma.DebugLog;
import tv.danmaku.org.apache.commons.lang3.StringUtils;
import tv.danmaku.org.apache.http.util.TextUtils;

public class BLAMyInfoStorage extends KVTDBDataStorage {

    private static final String  DATABASE_NAME   = "kvtdb_bla_myinfo";

    /**
     * Set by every save and by every load that gets past the null check of save, including a load
     * that finds nothing.
     */
    private boolean              mLoaded;
    private String               mKey;
    private BLAMyInfo            mValue;

    public BLAMyInfoStorage(Context context) {
        super(context, DATABASE_NAME);

        mLoaded = false;
        mKey = null;
        mValue = null;
    }

    public synchronized void save(BLAMyInfo value) {
        if (null == value)
            return;

        // The in-memory copy is replaced before writing, so it holds the value even when mMid is
        // empty and nothing is stored.
        mLoaded = true;
        mKey = value.mMid;
        mValue = value;

        if (null != value
         && !TextUtils.isEmpty(value.mMid)) {
            try {
                // Database and serialization failures are only logged, and the caller gets no
                // signal that the write failed.
                super.write(value.mMid, value.toJSONString());
            } catch (SQLException e) {
                DebugLog.printStackTrace(e);
            } catch (JSONException e) {
                DebugLog.printStackTrace(e);
            }
        }
    }

    public synchronized BLAMyInfo load(String key) {
        mLoaded = true;

        // An empty key returns null without querying, but mLoaded has already been set and the
        // cached key and value stay as they were.
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        try {
            KVTDBData data = super.find(key);
            if (null != data) {
                BLAMyInfo value = new BLAMyInfo();
                value.readFromJSONString(data.mData);
                // The cache changes only after a successful parse, so a miss or an error leaves
                // the previous key and value in place.
                mKey = key;
                mValue = value;
                return value;
            }
        } catch (SQLException e) {
            DebugLog.printStackTrace(e);
        } catch (JSONException e) {
            DebugLog.printStackTrace(e);
        }

        return null;
    }

    public synchronized BLAMyInfo loadOnce(String key) {
        // StringUtils.equals counts two nulls as equal, so after saving a record whose mMid is
        // null, loadOnce(null) returns that record.
        if (mLoaded && StringUtils.equals(mKey, key))
            return mValue;

        return load(key);
    }
}
