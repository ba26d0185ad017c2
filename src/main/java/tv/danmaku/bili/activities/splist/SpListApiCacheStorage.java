/*
 * Key-value cache database holding one cached entry per page and page-size pair of the list API.
 */
package tv.danmaku.bili.activities.splist;

import android.content.Context;

import java.util.Locale;

import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

public class SpListApiCacheStorage extends KVTDBDataStorage {
	private static final String DATABASE_NAME = "kvtdb_sp_list_api";

	public SpListApiCacheStorage(Context context) {
		super(context, DATABASE_NAME);
	}
	
	private static final String CACHE_KEY_FMT = "%d-%d";
	
	public static String getCacheKey(int page, int pageSize) {
		// Locale.US keeps the digits ASCII whatever the default locale is. For example, page 2
		// with size 20 gives "2-20".
		return String.format(Locale.US, CACHE_KEY_FMT, page, pageSize);
	}
	
}
