/*
 * Turns an image request (key, URL, requested size, extra options) into a Bundle, queues it on the
 * inherited multi-loader launcher, and later rebuilds an HttpImageLoader from that same Bundle
 * when the base class asks for one. The view holder travels next to the Bundle and is handed to
 * the loader. Every loader created shares the memory cache and file cache given to the
 * constructor.
 */
package tv.danmaku.bili.image;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import tv.danmaku.bili.loaders.AbsDataLoaderLauncher;
import tv.danmaku.bili.loaders.AbsMultiDataLoaderLauncher;

public class HttpImageLoaderLauncher extends AbsMultiDataLoaderLauncher<HttpImageLoaderContext>{
	
	private static final boolean ENABLE_VERBOSE = false;

	public static interface LauncherListener extends AbsDataLoaderLauncher.BaseLauncherListener<HttpImageLoaderContext>{
		
	}
	
	/**
	 * Keys shared by the packing in pushHead/pushTail and the unpacking in onCreateLoader;
	 * renaming one side alone leaves onCreateLoader reading null or 0.
	 */
	private static final String BUNDLE_KEY = "key";
	private static final String BUNDLE_URL = "url";
	private static final String BUNDLE_REQ_WIDTH = "width";
	private static final String BUNDLE_REQ_HEIGHT = "height";
	private static final String BUNDLE_EXTRA = "extra";
	
	/**
	 * Both caches are passed to each HttpImageLoader built in onCreateLoader; only the memory
	 * cache is exposed through getImageLruCache.
	 */
	private ImageLruCache mImageCache;
	private ImageFileCache mImageFileCache;
	
	@Override
	protected boolean getEnableVerbose() {
		return ENABLE_VERBOSE;
	}

	public HttpImageLoaderLauncher(Fragment anchor,
			LauncherListener listener, int loaderIdBegin, int loaderIdEnd,
			ImageLruCache imageCache, ImageFileCache imageFileCache) {
		super(anchor, listener, loaderIdBegin, loaderIdEnd);
		
		mImageCache = imageCache;
		mImageFileCache = imageFileCache;
	}
	
	/**
	 * Same as the full overload with width and height 0 and an empty extra Bundle.
	 */
	public final void pushHead(Object viewHolder, String key, String url){
		pushHead(viewHolder, key, url, 0, 0);
	}
	
	public final void pushHead(Object viewHolder, String key, String url, int requestImageWidth, int requestImageHeight){
		pushHead(viewHolder, key, url, requestImageWidth, requestImageHeight, new Bundle());
	}
	
	public final void pushHead(Object viewHolder, String key, String url, int requestImageWidth, int requestImageHeight, Bundle extra){
		// A null or empty URL returns before anything is queued, so no loader is created and the
		// holder is left untouched.
		if(TextUtils.isEmpty(url)){
			return;
		}
		
		Bundle argus = new Bundle();
		argus.putString(BUNDLE_KEY, key);
		argus.putString(BUNDLE_URL, url);
		argus.putInt(BUNDLE_REQ_WIDTH, requestImageWidth);
		argus.putInt(BUNDLE_REQ_HEIGHT, requestImageHeight);
		argus.putBundle(BUNDLE_EXTRA, extra);
		
		// The packed Bundle is what onCreateLoader later receives as argus.
		pushHead(argus, viewHolder);
	}
	
	public final void pushTail(Object viewHolder, String key, String url){
		pushTail(viewHolder, key, url, 0, 0);
	}
	
	public final void pushTail(Object viewHolder, String key, String url, int requestImageWidth, int requestImageHeight){
		pushTail(viewHolder, key, url, requestImageWidth, requestImageHeight, new Bundle());
	}
	
	public final void pushTail(Object viewHolder, String key, String url, int requestImageWidth, int requestImageHeight, Bundle extra){
		if(TextUtils.isEmpty(url)){
			return;
		}
		
		Bundle argus = new Bundle();
		argus.putString(BUNDLE_KEY, key);
		argus.putString(BUNDLE_URL, url);
		argus.putInt(BUNDLE_REQ_WIDTH, requestImageWidth);
		argus.putInt(BUNDLE_REQ_HEIGHT, requestImageHeight);
		argus.putBundle(BUNDLE_EXTRA, extra);
		
		pushTail(argus, viewHolder);
	}
	
	public final ImageLruCache getImageLruCache(){
		return mImageCache;
	}
	
	@Override
	public Loader<HttpImageLoaderContext> onCreateLoader(Context context, int index, Bundle argus, Object viewHolder) {
		// Reads back exactly what pushHead/pushTail stored; sizes stay 0 when the caller gave
		// none.
		String key = argus.getString(BUNDLE_KEY);
		String url = argus.getString(BUNDLE_URL);
		int requestImageWidth = argus.getInt(BUNDLE_REQ_WIDTH);
		int requestImageHeight = argus.getInt(BUNDLE_REQ_HEIGHT);
		Bundle extra = argus.getBundle(BUNDLE_EXTRA);
		
		return new HttpImageLoader(context, extra, viewHolder, key, url, requestImageWidth, requestImageHeight, mImageCache, mImageFileCache);
	}
	
	private static final String TAG = HttpImageLoaderLauncher.class.getSimpleName();
}
