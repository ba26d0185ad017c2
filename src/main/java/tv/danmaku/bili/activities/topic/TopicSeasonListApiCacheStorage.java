/*
 * Names the key-value cache database for topic season list responses and builds its cache keys.
 */
package tv.danmaku.bili.activities.topic;

import android.content.Context;

import java.util.Locale;

import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

public class TopicSeasonListApiCacheStorage extends KVTDBDataStorage {
	
	private static final String DATABASE_NAME = "kvtdb_topic_season_list_api_v2";
	
	private static final String KEY_FMT = "%s";
	
	public TopicSeasonListApiCacheStorage(Context context) {
		super(context, DATABASE_NAME);
	}
	
	/**
	 * The "%s" format leaves the argument unchanged, so the key is the spid string itself, and a
	 * null argument becomes "null".
	 */
	public static String getCacheKey(String spid) {
		return String.format(Locale.US, KEY_FMT, spid);
	}
}
