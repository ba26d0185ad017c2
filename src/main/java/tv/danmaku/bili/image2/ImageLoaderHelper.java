/*
 * Static hooks around the global ImageLoader singleton. init must run before images are displayed,
 * and both memory callbacks clear only the memory cache, leaving the disk cache in place.
 */
package tv.danmaku.bili.image2;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageLoaderHelper {

	public static void init(Context context) {
		ImageLoader.getInstance().init(DefaultImageLoaderConfiguration.getDefaultConfiguration(context));
	}
	
	/**
	 * level is ignored, so any trim level clears the memory cache.
	 */
	public static void onFragmentTrimMemory(int level) {
		//前台内存不足，清空内存缓存的图像
		ImageLoader.getInstance().clearMemoryCache();
	}
	
	public static void onFragmentPause() {
		//进入后台，清空内存缓存的图像
		ImageLoader.getInstance().clearMemoryCache();
	}
}
