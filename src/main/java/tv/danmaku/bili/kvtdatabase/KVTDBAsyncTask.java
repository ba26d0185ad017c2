/*
 * Base for background tasks on a named key-value-timestamp database. It keeps the application
 * context and database name, and subclasses implement doInBackground, getting a new helper from
 * getDBOpenHelper. When the task ends, onPostExecute posts an optional completion runnable to a
 * weakly held handler.
 */
package tv.danmaku.bili.kvtdatabase;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class KVTDBAsyncTask extends AsyncTask<Void, Void, Void> {

    private String mDbName;
    private Context mAppContext;
    /**
     * Held weakly so a pending task does not keep the handler alive; if the handler is collected,
     * the completion is skipped.
     */
    private WeakReference<Handler> mWeakHandler;
    private Runnable mOnFinished;

    public KVTDBAsyncTask(Context context, String dbName) {
        this(context, dbName, null, null);
    }

    public KVTDBAsyncTask(Context context, String dbName, Handler handler, Runnable onFinished) {
        // context must not be null, since getApplicationContext is called on it.
        final Context appContext = context.getApplicationContext();
        mAppContext = appContext;
        mDbName = dbName;
        mWeakHandler = new WeakReference<>(handler);
        mOnFinished = onFinished;
    }

    protected final Context getContext() {
        return mAppContext;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        final Handler h = mWeakHandler.get();
        // Both the handler and the runnable are needed; the runnable is queued on the handler's
        // thread rather than run inline.
        if (h != null && mOnFinished != null) {
            h.post(mOnFinished);
        }
    }

    /**
     * Returns a new helper on every call; subclasses may override it.
     */
    protected KVTDBOpenHelper getDBOpenHelper(Context context) {
        return new KVTDBOpenHelper(context, mDbName);
    }

}
