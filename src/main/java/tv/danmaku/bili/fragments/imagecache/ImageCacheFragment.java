/*
 * Gives subclass fragments one image cache that is created on first request, and forwards
 * low-memory and trim signals to that cache once it exists.
 */
package tv.danmaku.bili.fragments.imagecache;

import android.os.Bundle;

import tv.danmaku.bili.image.ImageLruCache;
import tv.danmaku.bili.widget.fragments.AppFragment;

/**
 * 带图片缓存的Fragment基类
 *
 */
public abstract class ImageCacheFragment extends AppFragment {
	private ImageLruCache mImageLruCache;

	/**
	 * 获得图片缓存对象
	 */
	public ImageLruCache getImageLruCache() {
		if (mImageLruCache == null) {
			mImageLruCache = onCreateImageLruCache();
		}
		return mImageLruCache;
	}

	/**
	 * 创建图片缓存对象
	 *
	 * @return 推荐单例模式创建
	 */
	protected abstract ImageLruCache onCreateImageLruCache();

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Retaining the instance keeps mImageLruCache on the same fragment object across activity
		// recreation, so the cache is reused rather than rebuilt.
		super.setRetainInstance(true);
	}

	@Override
	protected boolean isEventBusClient() {
		return false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (mImageLruCache != null) {
			mImageLruCache.onTrimMemoryAll();
		}
	}

	public void onTrimMemory(int level) {
		if (mImageLruCache != null) {
			mImageLruCache.onTrimMemory(level);
		}
	}
}
