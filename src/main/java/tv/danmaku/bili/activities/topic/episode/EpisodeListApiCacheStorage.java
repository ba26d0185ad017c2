/*
 * Opens the key-value cache database that holds episode-list API responses, and builds one cache
 * key per combination of the three request numbers.
 */
package tv.danmaku.bili.activities.topic.episode;

import android.content.Context;

import java.util.Locale;

import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

public class EpisodeListApiCacheStorage extends KVTDBDataStorage {
    private static final String DATABASE_NAME = "kvtdb_episode_list_db";
    private static final String KEY_FMT = "%d-%d-%d";

    public EpisodeListApiCacheStorage(Context context) {
        super(context, DATABASE_NAME);
    }

    /**
     * Joins the three numbers with dashes: spid 12, seasonId 3, bangumi 1 gives "12-3-1".
     * Locale.US keeps the digits ASCII on every device locale.
     */
    public static String getCacheKey(int spid, int seasonId, int bangumi) {
        return String.format(Locale.US, KEY_FMT, spid, seasonId, bangumi);
    }
}
