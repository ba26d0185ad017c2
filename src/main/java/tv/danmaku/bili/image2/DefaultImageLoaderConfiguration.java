/*
 * Builds the image loader configuration with fixed defaults; getDefaultConfiguration returns the
 * built result.
 */
package tv.danmaku.bili.image2;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class DefaultImageLoaderConfiguration {

	/**
	 * 基础配置，其中默认显示等选项直接设置为吧默认图片配置
	 */
	public static ImageLoaderConfiguration.Builder getDefaultConfigurationBuilder(Context context) {
		ImageLoaderConfiguration.Builder builder = 
			new ImageLoaderConfiguration.Builder(context.getApplicationContext());
		
		// Keeps one cached size per image in memory, runs tasks in FIFO order and caps the disk
		// cache at 100 × 1024 × 1024 = 104,857,600 bytes. Displays that pass no options of their
		// own use the non-fade thumbnail options.
		builder.denyCacheImageMultipleSizesInMemory()
			   .tasksProcessingOrder(QueueProcessingType.FIFO)
			   .discCacheSize(100 * 1024 * 1024) //100M本地缓存
			   .defaultDisplayImageOptions(DefaultDisplayImageOptions.getDefaultOptions_VideoThumbnail());
		
		return builder;
	}
	
	public static ImageLoaderConfiguration getDefaultConfiguration(Context context) {
		return getDefaultConfigurationBuilder(context).build();
	}
	
}
