/*
 * Empties the database on a background thread; when done, the base class posts the optional
 * completion runnable.
 */
package tv.danmaku.bili.kvtdatabase;

import android.content.Context;
import android.database.SQLException;
import android.os.Handler;

import tv.danmaku.android.util.DebugLog;

public class KVTDBAsyncTask_Clear extends KVTDBAsyncTask {

    public KVTDBAsyncTask_Clear(Context context, String dbName, Handler handler, Runnable onFinished) {
        super(context, dbName, handler, onFinished);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final Context context = getContext();
        // getContext returns the application context stored at construction.
        if (context != null) {
            try {
                final KVTDBOpenHelper h = getDBOpenHelper(context);
                if (h != null) {
                    h.execute_Clear();
                }
            } catch (SQLException e) {
                DebugLog.printStackTrace(e);
            }
        }
        return null;
    }

}
