/*
 * Stores page-list API responses in a key-value database of their own, keyed by the avid as a
 * plain decimal string, e.g. 170001 gives the key 170001.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.content.Context;

import java.util.Locale;

import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

public class VideoPageListApiCacheStorage extends KVTDBDataStorage {
    private static final String DATABASE_NAME = "kvtdb_video_page_list_api";
    private static final String KEY_FMT = "%d";

    public VideoPageListApiCacheStorage(Context context) {
        super(context, DATABASE_NAME);
    }

    public static String getCacheKey(int avid) {
        return String.format(Locale.US, KEY_FMT, avid);
    }
}
