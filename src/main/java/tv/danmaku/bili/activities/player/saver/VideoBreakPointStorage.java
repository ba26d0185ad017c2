/*
 * Persists VideoBreakPoint records in a key-value database named by DATABASE_NAME, keyed by the
 * breakpoint's cid and storing its JSON form from getJSONDataForDatabase. Writes go through the
 * base class's asyncWrite. Reads fill a caller-supplied VideoBreakPoint in place and report
 * success as a boolean.
 */
package tv.danmaku.bili.activities.player.saver;

import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

/**
 * 向数据库中存放视频断点的接口类
 */
public final class VideoBreakPointStorage extends KVTDBDataStorage {

    /**
     * 断点保存的数据库名
     */
    private static final String DATABASE_NAME = "kvtdb_video_position_saver_db";

    public VideoBreakPointStorage(Context aContext) {
        super(aContext, DATABASE_NAME);
    }

    /**
     * Keys are the cid unchanged, so asyncWrite and fetchData, which pass mCid directly, use the
     * same key this returns.
     */
    public static String getCacheKey(String aCid) {
        return aCid;
    }

    /**
     * A breakpoint with a null or empty cid is skipped. JSON or SQL errors are logged and not
     * rethrown, so the caller gets no error signal.
     */
    public void asyncWrite(VideoBreakPoint aData) {
        if (TextUtils.isEmpty(aData.mCid)) {
            return;
        }

        try {
            asyncWrite(aData.mCid, aData.getJSONDataForDatabase());
        } catch (SQLException exp) {
            DebugLog.printStackTrace(exp);
        } catch (JSONException exp) {
            DebugLog.printStackTrace(exp);
        }
    }

    /**
     * Returns true only when a row exists for the cid, its data is non-empty, and that data parses
     * to a JSON object. Missing position or duration keys leave those fields at -1.
     */
    public boolean fetchData(VideoBreakPoint aData) {
        boolean rst = false;

        if (TextUtils.isEmpty(aData.mCid)) {
            return rst;
        }

        try {
            KVTDBData d = find(aData.mCid);

            if (d != null && !TextUtils.isEmpty(d.mData)) {
                aData.setJSONDataFromDatabase(d.mData);
                rst = true;
            }
        } catch (SQLException exp) {
            DebugLog.printStackTrace(exp);
        } catch (JSONException exp) {
            DebugLog.printStackTrace(exp);
        }

        return rst;
    }
}
