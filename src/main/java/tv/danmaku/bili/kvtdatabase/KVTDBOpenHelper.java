/*
 * Stores text values under unique text keys in one SQLite table, with a caller-supplied timestamp
 * on each row, and reads them back by key or newest-first in pages. Several operations come in
 * layers: one method works on an open SQLiteDatabase, and an overload opens a writable database,
 * calls it and closes the database afterwards. Transaction keeps one database inside an open
 * transaction together with a replace statement that is compiled on first use, so many writes
 * share a single commit. Callers call setTransactionSuccessful and then endTransaction.
 */
package tv.danmaku.bili.kvtdatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import tv.danmaku.android.util.Assure;

public class KVTDBOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = "KVTDBOpenHelper";
	private static final boolean ENABLE_VERBOSE = false;

	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "db";
	private static final String FIELD_ID = "id";
	private static final String FIELD_KEY = "key";
	private static final String FIELD_TIMESTAMP = "time_stamp";
	private static final String FIELD_DATA = "data";
	private static final String[] ALL_FIELDS = { FIELD_ID, FIELD_KEY,
			FIELD_TIMESTAMP, FIELD_DATA };

	private String mDbTable;

	public KVTDBOpenHelper(Context context, String name) {
		this(context, name, TABLE_NAME, DATABASE_VERSION);
	}

	public KVTDBOpenHelper(Context context, String name, String table, int version) {
		super(context, name, null, version);
		mDbTable = table;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// The UNIQUE constraint on the key column is what lets the INSERT OR REPLACE below
		// overwrite an entry instead of adding a second row for the same key.
		String sqlCreate = String
				.format("CREATE TABLE %s (%s %s, %s %s, %s %s, %s %s, UNIQUE(%s));",
						mDbTable, FIELD_ID,
						"INTEGER PRIMARY KEY AUTOINCREMENT", FIELD_KEY, "TEXT",
						FIELD_TIMESTAMP, "INTEGER", FIELD_DATA, "TEXT",
						FIELD_KEY);
		db.execSQL(sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteStatement getStatement_Replace_3p(SQLiteDatabase db)
			throws SQLException {
		// With the id bound to NULL and the key unique, the existing row for a key is deleted and
		// a new row with a fresh autoincrement id is inserted. The placeholders are key, timestamp
		// and data, in that order.
		String stmt = String.format(
				"INSERT OR REPLACE INTO %s(%s, %s, %s, %s) VALUES(NULL, ?, ?, ?);",
				mDbTable, FIELD_ID, FIELD_KEY, FIELD_TIMESTAMP, FIELD_DATA);

		return db.compileStatement(stmt);
	}

	public long execute_Replace(SQLiteStatement stmt, String key, String data,
			long timeStamp) throws SQLException {
		long rowId = -1L;
		try {
			stmt.bindString(1, key);
			stmt.bindLong(2, timeStamp);
			if (data == null) {
				stmt.bindNull(3);
			} else {
				stmt.bindString(3, data);
			}
			rowId = stmt.executeInsert();
		} finally {
			// Clearing in finally keeps a reused statement, such as the one held by a Transaction,
			// from carrying old values into the next call, even when the insert throws.
			stmt.clearBindings();
		}
		return rowId;
	}

	public long execute_Replace(SQLiteDatabase db, String key, String data,
			long timeStamp) throws SQLException {
		SQLiteStatement stmt = getStatement_Replace_3p(db);
		try {
			return execute_Replace(stmt, key, data, timeStamp);
		} finally {
			stmt.close();
		}
	}

	/**
	 * Compiles the replace statement on first use and keeps it in the transaction, so later calls
	 * reuse it; endTransaction closes it.
	 */
	public long execute_Replace(Transaction trans, String key, String data,
			long timeStamp) throws SQLException {
		SQLiteStatement stmt = trans.mStmt_Replace;
		if (stmt == null) {
			stmt = getStatement_Replace_3p(trans.mDb);
			trans.mStmt_Replace = stmt;
		}
		return execute_Replace(stmt, key, data, timeStamp);
	}

	/**
	 * Note the argument order: timestamp comes before data here, unlike in the other overloads.
	 */
	public long execute_Replace(String key, long timeStamp, String data)
			throws SQLException {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return execute_Replace(db, key, data, timeStamp);
		} finally {
			db.close();
		}
	}

	/**
	 * The limit string becomes SQLite's "LIMIT offset, count" form, so offset 40 with limit 20
	 * skips the 40 newest rows and returns the next 20.
	 */
	public Cursor getCursor_QueryByTimeDesc(SQLiteDatabase db, int offset,
			int limit) throws SQLException {
		Cursor cursor = db.query(mDbTable, ALL_FIELDS, null, null, null, null,
				FIELD_TIMESTAMP + " DESC", String.format("%d, %d", offset,
						limit));
		return cursor;
	}

	public KVTDBDataList execute_QueryByTimeDesc(SQLiteDatabase db, int offset,
			int limit) throws SQLException {
		KVTDBDataList dataList = new KVTDBDataList();
		Cursor cursor = getCursor_QueryByTimeDesc(db, offset, limit);
		try {
			if (cursor.moveToFirst()) {
				DBColumnInfo colInfo = DBColumnInfo.obtainColumnInfo(cursor);
				boolean hasNext = true;
				while (hasNext) {
					KVTDBData dbData = colInfo.obtainData(cursor);
					Assure.checkNotNull(dbData);
					dataList.mDataArray.add(dbData);

					hasNext = cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}

		// A short page marks the end. With limit 20, getting 13 rows sets mLastPage, while getting
		// exactly 20 rows clears it even when nothing follows, so the end only shows up as the
		// next, empty page.
		if (dataList.mDataArray.size() < limit) {
			dataList.mLastPage = true;
		} else {
			dataList.mLastPage = false;
		}

		return dataList;
	}

	public KVTDBDataList execute_QueryByTimeDesc(int offset, int limit)
			throws SQLException {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return execute_QueryByTimeDesc(db, offset, limit);
		} finally {
			db.close();
		}
	}

	/**
	 * Counts rows with the given key, which the unique constraint keeps at 0 or 1. String.valueOf
	 * turns a null key into the text "null", which is then bound as an ordinary key.
	 */
	public int simpleQueryCountByKey(SQLiteDatabase db, String key) {
		SQLiteStatement s = db.compileStatement("SELECT COUNT(*) FROM "
				+ mDbTable + " WHERE key=?;");
		try {
			s.bindString(1, String.valueOf(key));
			return (int) s.simpleQueryForLong();
		} finally {
			s.close();
		}
	}

	public Cursor getCursor_Find(SQLiteDatabase db, String key)
			throws SQLException {
		Cursor cursor = db.query(mDbTable, ALL_FIELDS, FIELD_KEY + " = ?",
				new String[] { key }, null, null, null);
		return cursor;
	}

	public KVTDBData execute_Find(SQLiteDatabase db, String key)
			throws SQLException {
		KVTDBData dbData = null;
		Cursor cursor = getCursor_Find(db, key);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}

			DBColumnInfo colInfo = DBColumnInfo.obtainColumnInfo(cursor);
			dbData = colInfo.obtainData(cursor);
		} finally {
			cursor.close();
		}
		return dbData;
	}

	public KVTDBData execute_Find(String key) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return execute_Find(db, key);
		} finally {
			db.close();
		}
	}

	public long execute_Delete(SQLiteDatabase db, String key)
			throws SQLException {
		return db.delete(mDbTable, FIELD_KEY + " = ?", new String[] { key });
	}

	public long execute_Delete(String key) throws SQLException {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return execute_Delete(db, key);
		} finally {
			db.close();
		}
	}

	public void execute_Clear(Transaction trans) throws SQLException {
		execute_Clear(trans.mDb);
	}

	public void execute_Clear(SQLiteDatabase db) throws SQLException {
		// The where clause "1" is true for every row, so all entries are removed while the table
		// itself stays.
		db.delete(mDbTable, "1", null);
	}

	public void execute_Clear() throws SQLException {
		SQLiteDatabase db = getWritableDatabase();
		try {
			execute_Clear(db);
		} finally {
			db.close();
		}
	}

	public Transaction beginTransaction() {
		return new Transaction(this);
	}

	private static class DBColumnInfo {
		public int mIndexKey;
		public int mIndexData;
		public int mIndexTimeStamp;

		public static DBColumnInfo obtainColumnInfo(Cursor cursor) {
			DBColumnInfo colInfo = new DBColumnInfo();
			colInfo.retrieveColumnInfo(cursor);
			return colInfo;
		}

		public void retrieveColumnInfo(Cursor cursor) {
			mIndexKey = cursor.getColumnIndexOrThrow(FIELD_KEY);
			mIndexData = cursor.getColumnIndexOrThrow(FIELD_DATA);
			mIndexTimeStamp = cursor.getColumnIndexOrThrow(FIELD_TIMESTAMP);
		}

		public KVTDBData obtainData(Cursor cursor) {
			KVTDBData data = new KVTDBData();
			data.mKey = cursor.getString(mIndexKey);
			data.mData = cursor.getString(mIndexData);
			data.mTimeStamp = cursor.getLong(mIndexTimeStamp);
			return data;
		}

	}

	/**
	 * Owns a writable database with a transaction already begun. Changes commit only if
	 * setTransactionSuccessful is called before endTransaction; otherwise they roll back.
	 */
	public static class Transaction {
		public SQLiteDatabase mDb;
		public SQLiteStatement mStmt_Replace;

		public Transaction(SQLiteOpenHelper openHelper) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			boolean success = false;
			try {
				db.beginTransaction();
				mDb = db;
				success = true;
			} finally {
				if (!success && (db != null)) {
					db.close();
				}
			}
		}

		public final void setTransactionSuccessful() {
			if (mDb != null) {
				mDb.setTransactionSuccessful();
			}
		}

		/**
		 * Ends the transaction, closes the cached statement and the database, and sets mDb to null
		 * so a second call does nothing.
		 */
		public final void endTransaction() {
			if (mDb != null) {
				mDb.endTransaction();
				if (mStmt_Replace != null) {
					mStmt_Replace.close();
				}
				mDb.close();
				mDb = null;
			}
		}
	}
}
