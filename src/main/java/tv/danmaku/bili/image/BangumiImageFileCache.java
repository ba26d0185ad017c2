/*
 * A singleton PromoImageFileCache for one image category. Every key is stored in the "promo"
 * subdirectory, and only images smaller than 1 MiB are accepted.
 */
package tv.danmaku.bili.image;

import android.content.Context;

public class BangumiImageFileCache extends PromoImageFileCache {

	protected static final String TAG = BangumiImageFileCache.class.getSimpleName();
	private static final String PROMO_SUB_DIR_NAME = "promo";
	private static final int MAX_PROMO_FILE_SIZE = 1048576;

	private static BangumiImageFileCache sInstance;

	/**
	 * Creates the instance on the first call and returns the same one after that.
	 */
	public static BangumiImageFileCache getInstance() {
		if (sInstance != null) {
			return sInstance;
		}
		sInstance = new BangumiImageFileCache();
		return sInstance;
	}

	private BangumiImageFileCache() {
	}

	@Override
	public String getCacheSubDir(Context context) {
		return PROMO_SUB_DIR_NAME;
	}

	@Override
	public String getCacheSubDir(Context context, String key) {
		return PROMO_SUB_DIR_NAME;
	}

	@Override
	protected boolean ensureImageBytes(long bytes) {
		// The limit is strict: 1048575 bytes passes and 1048576 bytes is rejected.
		return bytes < MAX_PROMO_FILE_SIZE;
	}
}
