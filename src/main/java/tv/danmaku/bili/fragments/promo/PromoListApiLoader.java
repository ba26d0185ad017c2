/*
 * Loads the promo list for one promo type through a local key-value cache. A cached JSON entry,
 * stored under a per-type key, can be restored directly. A remote load first fetches a version
 * index and downloads the list only when the index version is newer than the cached list's
 * version. On success the response text captured by an HttpCacheSaver is returned as the new cache
 * value, and failures are recorded on the loader context together with a retry or abort flag.
 */
package tv.danmaku.bili.fragments.promo;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliPromoList;
import tv.danmaku.bili.api.BiliPromoListResolver;
import tv.danmaku.bili.api.BiliPromoVer;
import tv.danmaku.bili.api.BiliPromoVerIndex;
import tv.danmaku.bili.api.BiliPromoVerIndexResolver;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.loaders.AbsCachedRemoteDataLoader;
import tv.danmaku.bili.loaders.AbsDataLoaderContext;

public class PromoListApiLoader <T extends AbsDataLoaderContext<BiliPromoList> > extends AbsCachedRemoteDataLoader<T> {
	private static final boolean ENABLE_VERBOSE = false;
	/**
	 * Passed to the base loader as the cache expiry: 2 * 60 * 1000 = 120000, which is two minutes
	 * in milliseconds.
	 */
	private static final long PROMO_CACHE_EXPIRE = 2 * 60 * 1000;
	private static final String TAG = "PromoListApiLoader";
	
	private BiliPromoVer.Type mPromoType;
	
	public static final class PromoListApiCacheStorage extends KVTDBDataStorage {
		private static final String DATABASE_NAME = "kvtdb_promo_list_api";
		
		public PromoListApiCacheStorage(Context context) {
			super(context, DATABASE_NAME);
		}
		
		public static String getCacheKey(BiliPromoVer.Type type) {
			String key = "unknown";
			// Bangumi and Banner get their own keys; every other type maps to the same fallback
			// key.
			switch (type) {
			case Bangumi:
				key = "bangumi";
				break;
			case Banner:
				key = "banner";
				break;
			}
			
			return key;
		}
	}	

	public PromoListApiLoader(Context applicationCtx,  T loaderContext, BiliPromoVer.Type promoType) {
		super(applicationCtx, loaderContext, PromoListApiCacheStorage.getCacheKey(promoType), PROMO_CACHE_EXPIRE);
		mPromoType = promoType;
	}

	@Override
	protected boolean isEnableVerbose() {
		return ENABLE_VERBOSE;
	}

	@Override
	protected void onRestoreFromCache(Context applicationCtx, T loaderContext, KVTDBData dbdata) {
		try {
			// A missing or empty entry leaves the context unchanged.
			if (dbdata != null && !dbdata.isEmptyValue()) {
				loaderContext.mData = BiliPromoListResolver.parsePromoList(applicationCtx, dbdata.mData);
				// Success is only marked when the parsed list passes the context's validity check.
				// An invalid cached list stays in mData without success being set.
				if (loaderContext.isValidResult()) {
					loaderContext.mException = null;
					loaderContext.setSucceeded();
					
					DebugLog.ifmt(TAG, "use cached promo list");
				}
			}
		}
		catch (IOException e) {
			// Cache parse errors are recorded, but unlike the remote path they set no retry flag.
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		} 
		catch (JSONException e) {
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		} 
		catch (BiliApiException e) {
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		}
	}

	@Override
	protected String onLoadFromRemote(Context applicationContext, T loaderContext, KVTDBData dbdata) {
		String cacheValue = null;
		
		try {
			// The version index is fetched on every remote load, even when the cached list turns
			// out to be current.
			BiliPromoVer promoVer = getPromoVer(applicationContext);
			
			Assure.checkNotNull(promoVer);
			
			// A cache entry that fails to parse yields null here, which forces a download.
			BiliPromoList promoList = parsePromoList(applicationContext, dbdata);
			HttpCacheSaver httpCacheSaver = new HttpCacheSaver();
			
			// The cache is reused when its version is at least the index version. For example,
			// index 5 with cache 5 keeps the cache, while index 6 triggers a download.
			if (promoList != null && promoVer.mVersion <= promoList.mVersion && !TextUtils.isEmpty(dbdata.mData)) {
				// promo list version not changed
				
				DebugLog.ifmt(TAG, "promo list version not changed");
				
				// reset for cached data
				httpCacheSaver.reset(dbdata.mData);
				// The saver was reset with the cached text, so the cache value returned below is
				// that text rather than a new download.
				loaderContext.mData = promoList;
			} else {
				// new promo list version
				
				if (TextUtils.isEmpty(promoVer.mUrl)) {
					DebugLog.ifmt(TAG, "promo list invalid url");
					// Thrown inside the try, so it is caught below and ends as a retry.
					throw new BiliApiException("invalid promo url");
				}
				
				DebugLog.ifmt(TAG, "promo list has new version");
				loaderContext.mData = BiliPromoListResolver.getPromoList(applicationContext, promoVer.mUrl, httpCacheSaver);
			}
			
			// Only a valid result produces a cache value. An invalid one aborts instead of
			// retrying and returns null.
			if (loaderContext.isValidResult()) {
				cacheValue = httpCacheSaver.mStringBuilder.toString();
				loaderContext.setSucceeded();
			} else {
				loaderContext.setNeedAbort();
			}
		}
		catch (IOException e) {
			// All four failure kinds are handled alike: retry, with the exception kept on the
			// context and cacheValue left null.
			loaderContext.setNeedRetry();
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		} 
		catch (JSONException e) {
			loaderContext.setNeedRetry();
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		}
		catch (HttpException e) {
			loaderContext.setNeedRetry();
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		}
		catch (BiliApiException e) {
			loaderContext.setNeedRetry();
			loaderContext.mException = e;
			DebugLog.printStackTrace(e);
		}
		
		return cacheValue;
	}
	
	/**
	 * Returns null for a missing, empty or unparseable entry; parse errors are logged and not
	 * thrown.
	 */
	private final BiliPromoList parsePromoList(Context applicationContext, KVTDBData dbdata) {
		try {
			if (dbdata == null || dbdata.isEmptyValue()) {
				return null;
			}
			
			return BiliPromoListResolver.parsePromoList(applicationContext, dbdata.mData);
		} catch (IOException e) {
			DebugLog.printStackTrace(e);
		}
		catch (JSONException e) {
			DebugLog.printStackTrace(e);
		}
		catch (BiliApiException e) {
			DebugLog.printStackTrace(e);
		}
		
		return null;
	}
	
	private final BiliPromoVer getPromoVer(Context applicationContext) throws IOException, JSONException, HttpException, BiliApiException {
		HttpCacheSaver httpCacheSaver = new HttpCacheSaver();
		BiliPromoVerIndex promoIndex = BiliPromoVerIndexResolver.getPromoVerIndex(applicationContext, httpCacheSaver);
		
		// The lookup throws when no index parsed in this process had an entry for this promo type;
		// that is reported as an API error, so the load is retried.
		BiliPromoVer promo;
		try {
			promo = promoIndex.getPromoVer(mPromoType);
		} catch (IllegalStateException e) {
			throw new BiliApiException("missing promo ver");
		}
		// A null result skips the log and is returned to the caller as-is.
		if (promo != null) {
			DebugLog.ifmt(TAG, "latest promo ver %s: %d", promo.mType.name(), promo.mVersion);
		}
		return promo;
	}
	
	@Override
	public KVTDBDataStorage onOpenStorage(final Context applicationContext) {
		// Each call creates a new storage object, all opened on the same database name.
		return new PromoListApiCacheStorage(applicationContext);
	}
}
