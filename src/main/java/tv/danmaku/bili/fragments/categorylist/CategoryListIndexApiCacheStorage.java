/*
 * Names the key-value database that caches the category index response, and the single key under
 * which the response text is stored.
 */
package tv.danmaku.bili.fragments.categorylist;

import android.content.Context;

import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

public class CategoryListIndexApiCacheStorage extends KVTDBDataStorage {

	private static final String DATABASE_NAME = "kvtdb_category_index_api_v2";
	private static final String CACHE_KEY = "json_v1";

	public CategoryListIndexApiCacheStorage(Context context) {
		super(context, DATABASE_NAME);
	}

	public static String getCacheKey() {
		return CACHE_KEY;
	}
}
