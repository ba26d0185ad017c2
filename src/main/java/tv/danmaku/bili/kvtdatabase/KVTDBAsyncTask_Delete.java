/*
 * Deletes one key's row in the background. It uses the base constructor without a handler, so no
 * completion runnable runs.
 */
package tv.danmaku.bili.kvtdatabase;

import android.content.Context;
import android.database.SQLException;

import tv.danmaku.android.util.DebugLog;

public class KVTDBAsyncTask_Delete extends KVTDBAsyncTask {

    private String mKey;

    public KVTDBAsyncTask_Delete(Context context, String dbName, String key) {
        super(context, dbName);
        mKey = key;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Context context = getContext();
        if (context != null) {
            try {
                final KVTDBOpenHelper h = getDBOpenHelper(context);
                if (h != null) {
                    h.execute_Delete(mKey);
                }
            } catch (SQLException e) {
                DebugLog.printStackTrace(e);
            }
        }
        return null;
    }
}
