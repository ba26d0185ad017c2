/*
 * Loads a topic's season list, first from the local cache and then from the remote API, recording
 * the result, exception and state on a TopicSeasonListLoaderContext. A parsed cache entry counts
 * only if the result is valid. A remote call marks retry on any exception and abort on an invalid
 * result. On success it returns the raw response text captured by an HttpCacheSaver. The topic is
 * looked up by spid, or by name when spid is 0.
 */
package tv.danmaku.bili.activities.topic;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliTopicSeasonListResolver;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;

public class TopicSeasonListApiLoader extends AbsCachedRemoteDataLoader<TopicSeasonListLoaderContext> {

	private static final String TAG = TopicSeasonListApiLoader.class.getSimpleName();
	private static boolean ENABLE_VERBOSE = false;
	
	private int mSpid;
	private String mName;
	
	public TopicSeasonListApiLoader(Context context, Bundle configuration, Object cookie, int spid) {
		this(context, configuration, cookie, spid, null);
	}
	
	public TopicSeasonListApiLoader(Context context, Bundle configuration, Object cookie, int spid, String name) {
		// The cache key is the spid when it is nonzero, else the name, so loaders with the same
		// nonzero spid share an entry whatever their names. With spid 0 and a null name the key is
		// "null".
		super(context, 
				new TopicSeasonListLoaderContext(configuration, cookie), 
				TopicSeasonListApiCacheStorage.getCacheKey(spid == 0 ? name : String.valueOf(spid)), 
				3600000L);
		
		mSpid = spid;
		mName = name;
	}

	@Override
	protected void onRestoreFromCache(Context context, TopicSeasonListLoaderContext td, KVTDBData cacheData) {
		if (ENABLE_VERBOSE) {
			DebugLog.d(TAG, "load from cache");
		}
		try {
			// An empty or missing entry leaves the context unsucceeded.
			if (cacheData != null && !cacheData.isEmptyValue()) {
				td.mData = BiliTopicSeasonListResolver.parseTopic(context, cacheData.mData);
				// Exceptions below only record mException; unlike the remote path they set no
				// retry flag.
				if (td.isValidResult()) {
					td.mException = null;
					td.setSucceeded();
				}
			}
		} catch (IOException e) {
			td.mException = e;
			DebugLog.printStackTrace(e);
		} catch (JSONException e) {
			td.mException = e;
			DebugLog.printStackTrace(e);
		} catch (BiliApiException e) {
			td.mException = e;
			DebugLog.printStackTrace(e);
		}
	}
	
	@Override
	protected String onLoadFromRemote(Context context, TopicSeasonListLoaderContext td, KVTDBData cacheData) {
		if (ENABLE_VERBOSE) {
			DebugLog.d(TAG, "load from remote");
		}
		String rawData = null;
		try {
			HttpCacheSaver httpCacheSaver = new HttpCacheSaver();
			// spid 0 is passed as null so the lookup relies on the name.
			td.mData = BiliTopicSeasonListResolver.getTopic(context, mSpid == 0 ? null : String.valueOf(mSpid), mName, httpCacheSaver);
			if (td.isValidResult()) {
				// Raw text is returned only for a valid result; every other path returns null.
				rawData = httpCacheSaver.mStringBuilder.toString();
				td.setSucceeded();
			} else {
				// A well-formed but invalid result aborts, while any exception below asks for a
				// retry.
				td.setNeedAbort();
			}
		} catch (IOException e) {
			td.setNeedRetry();
			td.mException = e;
			DebugLog.printStackTrace(e);
		} catch (JSONException e) {
			td.setNeedRetry();
			td.mException = e;
			DebugLog.printStackTrace(e);
		} catch (HttpException e) {
			td.setNeedRetry();
			td.mException = e;
			DebugLog.printStackTrace(e);
		} catch (BiliApiException e) {
			td.setNeedRetry();
			td.mException = e;
			DebugLog.printStackTrace(e);
		}
		return rawData;
	}

	@Override
	public KVTDBDataStorage onOpenStorage(Context context) {
		return new TopicSeasonListApiCacheStorage(context);
	}

	@Override
	protected boolean isEnableVerbose() {
		return ENABLE_VERBOSE;
	}
}
