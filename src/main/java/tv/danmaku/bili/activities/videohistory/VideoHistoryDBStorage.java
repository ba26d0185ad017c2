/*
 * Keeps watched videos in a key-value-timestamp database, keyed by avid as a string with the
 * video's JSON as the value. readHistory turns the newest rows into a page of BiliVideoData. The
 * static helpers write and clear entries, and markIfPlayed flags the videos in a list that already
 * have a row. Each call opens its own storage instance on the same database name.
 */
package tv.danmaku.bili.activities.videohistory;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONException;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoDataList;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataList;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.kvtdatabase.KVTDBOpenHelper;

public class VideoHistoryDBStorage extends KVTDBDataStorage {
    private static final String DATABASE_NAME = "kvtdb_video_history_db";

    public VideoHistoryDBStorage(Context context) {
        super(context, DATABASE_NAME);
    }

    public BiliVideoDataList readHistory(int page, int pageSize) throws SQLiteException {
        Assure.checkTrue(page >= 1);
        // Pages start at 1. For example, page 3 with size 100 gives offset 200, which reads rows
        // 200 to 299 counted from the newest.
        final int offset = (page - 1) * pageSize;
        final int limit = pageSize;

        BiliVideoDataList videoList = new BiliVideoDataList();
        // This becomes true as soon as one row is parsed, so paging stops only at the first page
        // with no readable rows.
        videoList.mHasMoreData = false;

        KVTDBDataList dataList = queryLatest(offset, limit);
        if (dataList != null) {
            for (KVTDBData data : dataList.mDataArray) {

                // Rows with empty data, a non-numeric key or unparsable JSON are logged and
                // skipped, so a page can hold fewer than pageSize entries.
                if (!TextUtils.isEmpty(data.mData)) {
                    try {
                        BiliVideoData videoData = new BiliVideoData();
                        videoData.mAvid = Integer.valueOf(data.mKey);

                        videoData.setJSONDataFromDatabase(data.mData);
                        // Every video read from history counts as played.
                        videoData.mAlreadyPlayed = true;
                        videoData.mDBTimeStamp = data.mTimeStamp;

                        videoList.mList.add(videoData);

                        videoList.mHasMoreData = true;
                    }
                    catch (JSONException e) {
                        DebugLog.printStackTrace(e);
                    }
                    catch (NumberFormatException e) {
                        DebugLog.printStackTrace(e);
                    }
                }
            }
        }

        return videoList;
    }

    public static void asyncWriteHistory(Context context, BiliVideoData videoData) {
        VideoHistoryDBStorage storage = new VideoHistoryDBStorage(context);

        try {
            String value = videoData.getJSONDataForDatabase();
            // An empty JSON value is not written, so that video gets no history row.
            if (!TextUtils.isEmpty(value)) {
                storage.asyncWrite(String.valueOf(videoData.mAvid), value);
            }
        }
        catch (JSONException e) {
            DebugLog.printStackTrace(e);
        }

    }

    public static void clearHistory(Context context) throws SQLException {
        VideoHistoryDBStorage storage = new VideoHistoryDBStorage(context);

        storage.clear();
    }

    public static void asyncClearHistory(Context context, Handler handler, Runnable runnable) {
        VideoHistoryDBStorage storage = new VideoHistoryDBStorage(context);

        storage.asyncClear(handler, runnable);
    }

    public static void markIfPlayed(Context context, Collection<BiliVideoData> videoList) {
        // Returns before opening the database when there is nothing to mark.
        if (videoList.isEmpty()) {
            return;
        }

        try {
            VideoHistoryDBStorage storage = new VideoHistoryDBStorage(context);
            KVTDBOpenHelper dbHelper = storage.openDBHelper();
            // One readable database serves every lookup, and the finally block closes it even if a
            // count query throws.
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try {

                Iterator<BiliVideoData> iterator = videoList.iterator();
                while (iterator.hasNext()) {
                    BiliVideoData data = iterator.next();

                    final String key = String.valueOf(data.mAvid);
                    int count = dbHelper.simpleQueryCountByKey(db, key);

                    // Any row for the avid marks the video played, and a video with no row is set
                    // back to not played.
                    data.mAlreadyPlayed = count > 0;
                }
            }
            finally {
                db.close();
            }
        }
        catch (Exception e) {
            // Any failure is only logged, and videos not yet reached keep their earlier flag.
            DebugLog.printStackTrace(e);
        }
    }
}
