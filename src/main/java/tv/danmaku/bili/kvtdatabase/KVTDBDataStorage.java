/*
 * A synchronous facade over a named key-value-timestamp database, with async and transactional
 * variants. Each direct call opens a new helper through openDBHelper, while the Transaction
 * overloads reuse the helper and inner transaction captured by beginTransaction. find returns the
 * row; the duration overload also drops expired rows, and findValue, findTimeStamp and contains
 * are built on find. The async methods hand the application context and database name to the
 * KVTDBAsyncTask subclasses.
 */
package tv.danmaku.bili.kvtdatabase;

import android.content.Context;
import android.database.SQLException;
import android.os.Handler;

public class KVTDBDataStorage {

    private String mDbName;
    private Context mAppContext;

    public KVTDBDataStorage(Context context, String dbName) {
        // Keeps only the application context, so the storage holds no activity.
        final Context appContext = context.getApplicationContext();
        mAppContext = appContext;
        mDbName = dbName;
    }

    /**
     * Opens a new helper on each call.
     */
    public final KVTDBOpenHelper openDBHelper() {
        return new KVTDBOpenHelper(mAppContext, mDbName);
    }

    // //////////////////////////////////////////////////
    // Write Data
    // //////////////////////////////////////////////////
    public final void write(Transaction tran, String key, String data, long timeStamp) throws SQLException {
        // Uses the transaction's own helper and inner transaction; this overload takes data before
        // the timestamp.
        tran.mHelper.execute_Replace(tran.mInnerTransaction, key, data, timeStamp);
    }

    public final void write(Transaction tran, String key, String data) throws SQLException {
        // Stamps the row with the current time in milliseconds.
        write(tran, key, data, KVTDB.getCurrentTimeStamp());
    }

    public final void write(String key, String data, long timeStamp) throws SQLException {
        final KVTDBOpenHelper h = openDBHelper();
        // This overload takes the timestamp before the data.
        h.execute_Replace(key, timeStamp, data);
    }

    public final void write(String key, String data) throws SQLException {
        write(key, data, KVTDB.getCurrentTimeStamp());
    }

    // ///////////////////////////////////////////////
    // find cache data interface
    // ///////////////////////////////////////////////
    /**
     * Return null when not found in database
     */
    public final KVTDBData find(String key) throws SQLException {
        final KVTDBOpenHelper h = openDBHelper();
        return h.execute_Find(key);
    }

    /**
     * Return null when not found in database or it's expired
     */
    public final KVTDBData find(String key, long expiredDuration) throws SQLException {
        KVTDBData ret = null;
        final KVTDBOpenHelper h = openDBHelper();
        ret = h.execute_Find(key);
        if (ret != null) {
            // Expiry is checked against the current time. An expired row stays in the database;
            // only the return value becomes null.
            if (ret.isExpired(expiredDuration)) {
                ret = null;
            }
        }
        return ret;
    }

    // ///////////////////////////////////////////////
    // Find cache value interface
    // ///////////////////////////////////////////////
    /**
     * Return null when not found in database
     */
    public final String findValue(String key) throws SQLException {
        final KVTDBData dbData = find(key);
        // A missing row and a stored null data value both return null.
        return (dbData == null ? null : dbData.mData);
    }

    public final String findValue(String key, long expiredDuration) throws SQLException {
        final KVTDBData dbData = find(key, expiredDuration);
        return (dbData == null ? null : dbData.mData);
    }

    public final long findTimeStamp(String key) throws SQLException {
        final KVTDBData dbData = find(key);
        // -1 means no row was found.
        long ret = -1;
        if (dbData != null) {
            ret = dbData.mTimeStamp;
        }
        return ret;
    }

    public final boolean contains(String key) throws SQLException {
        final KVTDBData dbData = find(key);
        return dbData != null;
    }

    /**
     * android.database.SQLException is unchecked, so this method can still throw it without a
     * throws clause.
     */
    public final boolean contains(String key, long expiredDuration) {
        final KVTDBData dbData = find(key, expiredDuration);
        return dbData != null;
    }
    
    public final void clear(Transaction tran) throws SQLException {
        // Clears inside the caller's transaction, so the result depends on how that transaction
        // ends.
        tran.mHelper.execute_Clear(tran.mInnerTransaction);
    }

    public final void clear() throws SQLException {
        final KVTDBOpenHelper h = openDBHelper();
        h.execute_Clear();
    }

    // ///////////////////////////////////////////////
    // Async tasks
    // ///////////////////////////////////////////////
    /**
     * Create and execute async task, KVTDBAsyncTask_Write.
     */
    public final void asyncWrite(String key, String data) {
        // Fire and forget on AsyncTask's default executor, with no result or callback.
        final KVTDBAsyncTask_Write w = new KVTDBAsyncTask_Write(mAppContext, mDbName, key, data);
        w.execute();
    }

    /**
     * Create and execute async task, KVTDBAsyncTask_Delete.
     */
    public final void asyncDelete(String key) {
        final KVTDBAsyncTask_Delete d = new KVTDBAsyncTask_Delete(mAppContext, mDbName, key);
        d.execute();
    }

    /**
     * Create and execute async task, KVTDBAsyncTask_Clear.
     */
    public final void asyncClear(Handler h, Runnable onFinished) {
        // The only async operation with a completion callback: onFinished is posted to h after the
        // clear finishes.
        final KVTDBAsyncTask_Clear c = new KVTDBAsyncTask_Clear(mAppContext, mDbName, h, onFinished);
        c.execute();
    }

    public final KVTDBDataList queryLatest(int offset, int limit) throws SQLException {
        KVTDBDataList ret = null;
        // Builds the helper directly, which is the same as openDBHelper.
        final KVTDBOpenHelper h = new KVTDBOpenHelper(mAppContext, mDbName);
        ret = h.execute_QueryByTimeDesc(offset, limit);
        return ret;
    }

    /**
     * Creating a Transaction begins it at once, so the caller must end it through endTransaction.
     */
    public Transaction beginTransaction() {
        Transaction tran = new Transaction(this);
        return tran;
    }

    public static class Transaction {
        public KVTDBOpenHelper mHelper;
        public KVTDBOpenHelper.Transaction mInnerTransaction;

        /**
         * Opens a helper and begins its transaction in the constructor; both are kept for the
         * storage methods that take this object.
         */
        public Transaction(KVTDBDataStorage dataStorage) {
            final KVTDBOpenHelper h = dataStorage.openDBHelper();
            final KVTDBOpenHelper.Transaction tran = h.beginTransaction();
            mInnerTransaction = tran;
            mHelper = h;
        }

        public final void setTransactionSuccessful() {
            mInnerTransaction.setTransactionSuccessful();
        }

        public final void endTransaction() {
            mInnerTransaction.endTransaction();
        }
    }

    /**
     * Lets callers supply how a storage is opened for a context.
     */
    public static interface Factory {
        KVTDBDataStorage onOpenStorage(Context context);
    }
}
