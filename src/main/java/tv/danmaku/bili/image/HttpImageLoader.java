/*
 * A background loader that finds a drawable for a key in three tiers: the memory LRU cache, then
 * the file cache, then an HTTP download. Whatever is found is put back into the memory cache. The
 * outcome is recorded on the HttpImageLoaderContext: succeeded on any hit, retry on I/O or HTTP
 * errors, and abort otherwise.
 */
package tv.danmaku.bili.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.loaders.AbsDataLoader;

public class HttpImageLoader extends AbsDataLoader<HttpImageLoaderContext> {

	private static final String TAG = "HttpImageLoader";
	private boolean ENABLE_VERBOSE = false;
	/**
	 * Both caches are held weakly so the loader does not keep them alive. If either has been
	 * collected, the load ends before any lookup.
	 */
	private WeakReference<ImageLruCache> mWeakImageCache;
	private WeakReference<ImageFileCache> mWeakFileCache;

	/**
	 * These sizes are passed to each file-cache decode so large images are downsampled.
	 */
	private int mReqImageWidth, mReqImageHeight;

	public HttpImageLoader(Context context,
	                       Bundle args, Object cookie, String key, String url, int reqWidth, int reqHeight,
	                       ImageLruCache imageCache, ImageFileCache fileCache) {
		super(context, new HttpImageLoaderContext(args, cookie, key, url));
		mWeakImageCache = new WeakReference<ImageLruCache>(imageCache);
		mWeakFileCache = new WeakReference<ImageFileCache>(fileCache);
		mReqImageWidth = reqWidth;
		mReqImageHeight = reqHeight;
	}

	@Override
	public HttpImageLoaderContext loadInBackground() {
		HttpImageLoaderContext ctx = getLoaderContext();
		Assure.checkNotNull(ctx);
		// Abort is the default state, so every early return below reports abort unless a later
		// step changes it.
		ctx.setNeedAbort();
		if (TextUtils.isEmpty(ctx.mUrl)) {
			DebugLog.e(TAG, "empty image url");
			return ctx;
		}
		if (ENABLE_VERBOSE) {
			DebugLog.dfmt(TAG, "load image %s", ctx.mUrl);
		}
		Context context = getContext();
		if (context == null) {
			return ctx;
		}

		ImageLruCache imageCache = mWeakImageCache.get();
		if (imageCache == null) {
			DebugLog.e(TAG, "null image cache");
			return ctx;
		}
		ImageFileCache fileCache = mWeakFileCache.get();
		if (fileCache == null) {
			DebugLog.e(TAG, "null image file cache");
			return ctx;
		}
		try {
			String key = ctx.mKey;
			String url = ctx.mUrl;

			// A do-while(false) loop, so any break jumps past the remaining tiers to the logging
			// and return.
			do {
				// load from lru cache
				ctx.mData = imageCache.get(key);
				if (ctx.isValidResult()) {
					ctx.setSucceeded();
					break;
				}

				// load from file cache
				ctx.mData = fileCache.loadDrawable(context, key, mReqImageWidth, mReqImageHeight);
				if (ctx.isValidResult()) {
					// A file-cache hit is copied into the memory cache, so the next request for
					// this key stops at the first tier.
					imageCache.put(key, ctx.mData);
					ctx.setSucceeded();
					break;
				}

				// try to load by http
				HttpGet request = null;
				try {
					// HttpGet throws IllegalArgumentException for a malformed URL. That failure is
					// kept as the exception and the state stays abort, with no retry.
					request = new HttpGet(url);
				} catch (IllegalArgumentException e) {
					ctx.mException = e;
					DebugLog.printStackTrace(e);
					break;
				}
				InputStream inStream = HttpManager.executeForContent(context, request);

				// If the download is saved to the file cache, it is decoded back from the file so
				// the requested size applies. Otherwise the stream is decoded directly at full
				// size.
				if (fileCache.saveStream(context, key, inStream)) {
					ctx.mData = fileCache.loadDrawable(context, key, mReqImageWidth, mReqImageHeight);
				} else {
					ctx.mData = Drawable.createFromStream(inStream, null);
				}

				if (!ctx.isValidResult()) {
					ctx.setNeedAbort();
					return ctx;
				}

				imageCache.put(key, ctx.mData);
				ctx.setSucceeded();
			} while (false);
		} catch (IOException e) {
			ctx.mException = e;
			// I/O and HTTP failures are marked for retry, unlike a bad URL or an undecodable
			// image.
			ctx.setNeedRetry();
			DebugLog.printStackTrace(e);
		} catch (HttpException e) {
			ctx.mException = e;
			ctx.setNeedRetry();
			DebugLog.printStackTrace(e);
		}
		if (ENABLE_VERBOSE) {
			if (ctx.mData == null) {
				DebugLog.dfmt(TAG, "image not loaded %s", ctx.mUrl);
			} else {
				DebugLog.dfmt(TAG, "image loaded %s", ctx.mUrl);
			}
		}
		return ctx;
	}

	@Override
	protected boolean isEnableVerbose() {
		return ENABLE_VERBOSE;
	}
}
