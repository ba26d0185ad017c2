/*
 * Opens a key-value store in the database file kv_live_cache.db and defines two package-visible
 * key constants for use with it.
 */
package tv.danmaku.bili.activities.live;

import android.content.Context;

import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

public class LiveApiCacheStorage extends KVTDBDataStorage {
    private static final String DATABASE_NAME = "kv_live_cache.db";
    static final String CACHE_KEY_LIST = "json_list";
    static final String CACHE_KEY_ROOM = "json_room";
    public LiveApiCacheStorage(Context context) {
        super(context, DATABASE_NAME);
    }
}
