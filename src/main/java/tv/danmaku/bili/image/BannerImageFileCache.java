/*
 * A singleton PromoImageFileCache that stores every key in the "banner" subdirectory and accepts
 * only images smaller than 1 MiB.
 */
package tv.danmaku.bili.image;

import android.content.Context;

public class BannerImageFileCache extends PromoImageFileCache {

	protected static final String TAG = BannerImageFileCache.class.getSimpleName();
	private static final String BANNER_SUB_DIR_NAME = "banner";
	private static final int MAX_BANNER_FILE_SIZE = 1048576;

	private static BannerImageFileCache sInstance;

	/**
	 * Creates the instance on the first call and returns the same one after that.
	 */
	public static BannerImageFileCache getInstance() {
		if (sInstance != null) {
			return sInstance;
		}
		sInstance = new BannerImageFileCache();
		return sInstance;
	}

	private BannerImageFileCache() {
	}

	@Override
	public String getCacheSubDir(Context context) {
		return BANNER_SUB_DIR_NAME;
	}

	@Override
	public String getCacheSubDir(Context context, String key) {
		return BANNER_SUB_DIR_NAME;
	}

	@Override
	protected boolean ensureImageBytes(long bytes) {
		// The limit is strict: 1048575 bytes passes and exactly 1048576 bytes is rejected.
		return bytes < MAX_BANNER_FILE_SIZE;
	}
}
