/*
 * Key-value cache storage for favorite-list API responses, opened on the database named
 * kvtdb_favorite_list_api and keyed by page index and page size.
 */
package tv.danmaku.bili.activities.favoritelist;

import android.content.Context;

import java.util.Locale;

import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

public class FavoriteListApiCacheStorage extends KVTDBDataStorage {
    private static final String DATABASE_NAME = "kvtdb_favorite_list_api";
    private static final String CACHE_KEY_FMT = "%d-%d";

    public FavoriteListApiCacheStorage(Context context) {
        super(context, DATABASE_NAME);
    }

    /**
     * Formats with Locale.US so the digits stay ASCII; page 2 with size 20 gives the key "2-20".
     */
    public static String getCacheKey(int pageIndex, int pageSize) {
        return String.format(Locale.US, CACHE_KEY_FMT, pageIndex, pageSize);
    }
}
