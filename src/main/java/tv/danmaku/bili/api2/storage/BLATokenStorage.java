/*
 * Stores the current access token under one fixed key in a key/value database and keeps an
 * in-memory copy. saveCurrentToken writes the token's JSON, or an empty string when there is no
 * usable access key. loadCurrentToken parses whatever row is stored. loadCurrentTokenOnce returns
 * the in-memory copy once any save or load has run. Every method is synchronized on the instance.
 */
package tv.danmaku.bili.api2.storage;

import android.content.Context;
import android.database.SQLException;

import org.json.JSONException;

import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.ijk.media.player.pragma.DebugLog;
import tv.danmaku.org.apache.http.util.TextUtils;

public class BLATokenStorage extends KVTDBDataStorage {

    private static final String  DATABASE_NAME = "kvtdb_bla_token";
    /**
     * The single row key shared by every save and load, so at most one token is kept.
     */
    private static final String  CURRENT_KEY   = "*";

    private boolean              mLoaded;
    private BLAToken             mValue;

    public BLATokenStorage(Context context) {
        super(context, DATABASE_NAME);

        mLoaded = false;
        mValue = null;
    }

    public synchronized void saveCurrentToken(BLAToken value) {
        mLoaded = true;
        // Cached even when null or lacking an access key, so loadCurrentTokenOnce then returns
        // exactly what was passed in.
        mValue = value;

        if (null != value
         && !TextUtils.isEmpty(value.mAccessKey)) {
            try {
                super.write(CURRENT_KEY, value.toJSONString());
            } catch (SQLException e) {
                DebugLog.printStackTrace(e);
            } catch (JSONException e) {
                DebugLog.printStackTrace(e);
            }
        } else {
            // Clears the stored token by overwriting the row with an empty string. This write sits
            // outside the try, so an SQLException, which is unchecked, reaches the caller.
            super.write(CURRENT_KEY, "");
        }
    }

    public synchronized BLAToken loadCurrentToken() {
        // Marked loaded before the query, so after a failed load loadCurrentTokenOnce returns the
        // earlier cached value instead of retrying.
        mLoaded = true;

        try {
            KVTDBData data = super.find(CURRENT_KEY);
            if (null != data) {
                BLAToken value = new BLAToken();
                value.readFromJSONString(data.mData);
                mValue = value;
                return value;
            }
        } catch (SQLException e) {
            DebugLog.printStackTrace(e);
        } catch (JSONException e) {
            DebugLog.printStackTrace(e);
        } catch (Exception e) {
            // ignored
        } catch (Error e) {
            // ignored
        }

        // Reached when no row exists or when any Throwable was caught, Errors included, so callers
        // see failures only as null.
        return null;
    }

    public synchronized BLAToken loadCurrentTokenOnce() {
        if (mLoaded)
            return mValue;

        return loadCurrentToken();
    }
}
