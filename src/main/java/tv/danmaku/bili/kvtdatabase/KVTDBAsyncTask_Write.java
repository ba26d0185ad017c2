/*
 * Inserts or replaces one key's data and timestamp in the background, with no completion callback.
 * All three constructors end in the one that stores key, data and timestamp.
 */
package tv.danmaku.bili.kvtdatabase;

import android.content.Context;
import android.database.SQLException;

import tv.danmaku.android.util.DebugLog;

public class KVTDBAsyncTask_Write extends KVTDBAsyncTask {

    private String mKey;
    private String mData;
    private long mTimeStamp;

    public KVTDBAsyncTask_Write(Context context, String dbName, String key, String data) {
        // The timestamp is taken when the task is created, not when it runs, so a delayed task
        // records its creation time.
        this(context, dbName, key, data, KVTDB.getCurrentTimeStamp());
    }

    public KVTDBAsyncTask_Write(Context context, String dbName, String key, String data, long timeStamp) {
        super(context, dbName);
        mKey = key;
        mData = data;
        mTimeStamp = timeStamp;
    }

    public KVTDBAsyncTask_Write(Context context, String dbName, KVTDBData data) {
        // Copies the row's fields; data must not be null.
        this(context, dbName, data.mKey, data.mData, data.mTimeStamp);
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Context context = getContext();
        if (context != null) {
            try {
                final KVTDBOpenHelper h = getDBOpenHelper(context);
                if (h != null) {
                    // This helper overload takes the timestamp before the data, unlike the
                    // transactional overload.
                    h.execute_Replace(mKey, mTimeStamp, mData);
                }
            } catch (SQLException e) {
                DebugLog.printStackTrace(e);
            }
        }
        return null;
    }
}
