/*
 * Opens the KVT database that caches raw feedback-list responses and builds their keys.
 */
package tv.danmaku.bili.fragments.feedback;

import android.content.Context;

import java.util.Locale;

import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

public class FeedbackListApiCacheStorage extends KVTDBDataStorage {
	private static final String DATABASE_NAME = "kvtdb_feedback_list_db";
	
	private static final String CACHE_KEY_FMT = "%d-%d-%d";
	public static String getCacheKey(int avid, int page, int pagesize) {
		return String.format(Locale.US, CACHE_KEY_FMT, avid, page, pagesize);
	}
	
	/**
	 * Keeps list variants apart: (12, 2, 20, true, 7) gives "12-2-20-ordered", the same with good
	 * false gives "12-2-20-7", and an fbid of 0 or less adds nothing. The ordered flag takes
	 * precedence over fbid.
	 */
	public static String getCacheKey(int avid, int page, int pagesize, boolean good, long fbid) {
		String cache_key = getCacheKey(avid, page, pagesize); 
		
		if (good) {
			cache_key = cache_key + "-ordered";
		} else if (fbid > 0) {
			cache_key = cache_key + "-" + fbid;
		}
		
		return cache_key;
	}

	public FeedbackListApiCacheStorage(Context context) {
		super(context, DATABASE_NAME);
	}

}
