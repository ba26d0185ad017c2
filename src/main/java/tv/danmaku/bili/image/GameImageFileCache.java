/*
 * A singleton PromoImageFileCache that keeps every key in the "game" subdirectory and accepts only
 * images smaller than 1 MiB.
 */
package tv.danmaku.bili.image;

import android.content.Context;

public class GameImageFileCache extends PromoImageFileCache {

	protected static final String TAG = GameImageFileCache.class.getSimpleName();
	private static final String GAME_SUB_DIR_NAME = "game";
	private static final int MAX_GAME_FILE_SIZE = 1048576;

	private static GameImageFileCache sInstance;

	/**
	 * Creates the instance on the first call and returns the same one after that.
	 */
	public static GameImageFileCache getInstance() {
		if (sInstance != null) {
			return sInstance;
		}
		sInstance = new GameImageFileCache();
		return sInstance;
	}

	private GameImageFileCache() {
	}

	@Override
	public String getCacheSubDir(Context context) {
		return GAME_SUB_DIR_NAME;
	}

	@Override
	public String getCacheSubDir(Context context, String key) {
		return GAME_SUB_DIR_NAME;
	}

	@Override
	protected boolean ensureImageBytes(long bytes) {
		// The limit is strict: exactly 1048576 bytes is rejected.
		return bytes < MAX_GAME_FILE_SIZE;
	}
}
