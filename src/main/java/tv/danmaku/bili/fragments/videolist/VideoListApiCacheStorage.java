/*
 * Names the key-value cache database for video list responses and builds each cache key from tid,
 * order text, page and page size.
 */
package tv.danmaku.bili.fragments.videolist;

import android.content.Context;

import java.util.Locale;

import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

public class VideoListApiCacheStorage extends KVTDBDataStorage {

    private static final String DATABASE_NAME = "kvtdb_video_list_api";

    private static final String CACHE_KEY_FMT = "%d-%s-%d-%d";

    public VideoListApiCacheStorage(Context context) {
        super(context, DATABASE_NAME);
    }

    public static String getCacheKey(int tid, BiliApi.ListOrder order, int page, int pageSize) {
        // Locale.US keeps the digits ASCII; for example, tid 33, order text "x", page 2 and size
        // 20 give "33-x-2-20".
        return String.format(Locale.US, CACHE_KEY_FMT, tid, order.getText(), page, pageSize);
    }
}
