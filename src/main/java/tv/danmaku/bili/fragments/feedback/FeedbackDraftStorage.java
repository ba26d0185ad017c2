/*
 * Keeps one text draft per video in its own key-value database file, keyed by the decimal video
 * id. Each static helper creates a fresh storage object, opens a helper, runs one operation, logs
 * any Throwable, and always closes the helper in finally.
 */
package tv.danmaku.bili.fragments.feedback;

import android.content.Context;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.kvtdatabase.KVTDBOpenHelper;

public class FeedbackDraftStorage extends KVTDBDataStorage {
	
	private static final String dbName = "fb_draft.db";
	
	public FeedbackDraftStorage(Context context) {
		super(context, dbName);
	}
	
	
	public static String getKey(int avid) {
		return String.valueOf(avid);
	}
	
	// clear feedback draft
	public static void deleteDraft(Context context, int avid) {
		KVTDBOpenHelper helper = newInstance(context).openDBHelper();
		try {
			helper.execute_Delete(getKey(avid));
		} catch (Throwable t) {
			DebugLog.w(dbName, "clearDraft()", t);
		} finally {
			helper.close();
		}
	}
	
	// save feedback draft to db
	public static void saveDraft(Context context, int avid, String draft) {
		KVTDBOpenHelper helper = newInstance(context).openDBHelper();
		try {
			// Replace overwrites any earlier draft for the same key and stores the current time
			// with it.
			helper.execute_Replace(getKey(avid), System.currentTimeMillis(), draft);
		} catch (Throwable t) {
			DebugLog.w(dbName, "saveDraft()", t);
		} finally {
			helper.close();
		}
	}
	
	// get fb draft from db
	public static String getDraft(Context context, int avid) {
		// Stays empty when no row exists or the lookup throws, so callers never get null from this
		// path.
		String draft = "";
		KVTDBOpenHelper helper = newInstance(context).openDBHelper();
		try {
			KVTDBData data = helper.execute_Find(getKey(avid));
			if (data != null) {
				draft = data.mData;
			}
		} catch (Throwable t) {
			DebugLog.w(dbName, "getDraft()", t);
		} finally {
			helper.close();
		}
		return draft;
	}
	
	private static FeedbackDraftStorage newInstance(Context context) {
		return new FeedbackDraftStorage(context);
	}
}
