/*
 * Per-load state for HttpImageLoader: the cache key and the download URL, plus the Drawable result
 * and status fields it inherits from AbsDataLoaderContext.
 */
package tv.danmaku.bili.image;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import tv.danmaku.bili.loaders.AbsDataLoaderContext;

public class HttpImageLoaderContext extends AbsDataLoaderContext<Drawable> {

	/**
	 * mKey is the key for both the memory cache and the file cache, and mUrl is used only for the
	 * HTTP fallback.
	 */
	public String mKey;
	public String mUrl;

	public HttpImageLoaderContext(Bundle args, Object cookie, String key, String url) {
		// Delegates with a null hintKey.
		this(args, cookie, key, url, null);
	}

	public HttpImageLoaderContext(Bundle args, Object cookie, String key, String url, String hintKey) {
		super(args, cookie);
		mKey = key;
		mUrl = url;
	}

}
