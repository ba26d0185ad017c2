/*
 * Builds Universal Image Loader display options for avatars, video thumbnails, covers and the base
 * case, caching each in a static field after its first build. Every variant starts from
 * getDefaultOptionsBuilder, which sets placeholder images, a load delay and memory and disk
 * caching. Variants override the placeholders, delay, displayer or decoding options, and the
 * thumbnail ones also attach the shared decoding options from DefaultDecodingOptions.
 */
package tv.danmaku.bili.image2;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import tv.danmaku.bili.R;

public class DefaultDisplayImageOptions {

	/**视频缩略图默认选项*/
	private static DisplayImageOptions sDefaultOptions_VideoThumbnail;
	
	/**视频缩略图默认选项，加入淡入效果*/
	private static DisplayImageOptions sDefaultOptions_VideoThumbnail_FadeIn;
	
	/**专辑封面默认选项*/
	private static DisplayImageOptions sDefaultOptions_SpCover;
	
	/**头像选项*/
	private static DisplayImageOptions sDefaultOptions_Avatar;
	
	/**基础选项*/
	private static DisplayImageOptions sDefaultOptions;
	
	/**
	 * The avatar variant changes only the three placeholder images; it keeps the 50 ms delay and
	 * both caches.
	 */
	public static DisplayImageOptions getDefaultOptions_Avatar() {
		if (sDefaultOptions_Avatar == null) {
			DisplayImageOptions.Builder builder = getDefaultOptionsBuilder();
			builder.showStubImage(R.drawable.bili_default_avatar)
				   .showImageForEmptyUri(R.drawable.bili_default_avatar)
				   .showImageOnFail(R.drawable.bili_default_avatar);
			
			sDefaultOptions_Avatar = builder.build();
		}
		return sDefaultOptions_Avatar;
	}
	
	/**
	 * 
	 * @param defaultUseFadeIn 默认是否使用淡入效果，不使用淡入效果显示速度会更快
	 */
	public static DisplayImageOptions getDefaultOptions_VideoThumbnail(boolean defaultUseFadeIn) {
		// Each branch returns a cached instance that is built on first use.
		if (defaultUseFadeIn) {
			return getDefaultOptions_VideoThumbnail_FadeIn();
		} else {
			return getDefaultOptions_VideoThumbnail();
		}
	}
	
	public static DisplayImageOptions getDefaultOptions_VideoThumbnail() {
		if (sDefaultOptions_VideoThumbnail == null) {
			DisplayImageOptions.Builder builder = getVideoThumbOptionsBuilder();
			builder.decodingOptions(DefaultDecodingOptions.getDefaultOptions_VideoThumbnail());
			
			sDefaultOptions_VideoThumbnail = builder.build();
		}
		return sDefaultOptions_VideoThumbnail;
	}
	
	public static DisplayImageOptions getDefaultOptions_VideoThumbnail_FadeIn() {
		if (sDefaultOptions_VideoThumbnail_FadeIn == null) {
			DisplayImageOptions.Builder builder = getVideoThumbOptionsBuilder();
			// A 500 ms fade-in; otherwise this matches the plain thumbnail options.
			builder.displayer(new FadeInBitmapDisplayer(500));
			builder.decodingOptions(DefaultDecodingOptions.getDefaultOptions_VideoThumbnail());
			
			sDefaultOptions_VideoThumbnail_FadeIn = builder.build();
		}
		return sDefaultOptions_VideoThumbnail_FadeIn;
	}
	
	public static DisplayImageOptions getDefaultOptions_SpCover() {
		if (sDefaultOptions_SpCover == null) {
			DisplayImageOptions.Builder builder = getDefaultOptionsBuilder();
			// Square decoding options with the base placeholders and delay.
			builder.decodingOptions(DefaultDecodingOptions.getDefaultOptions_SpCovert());
			
			sDefaultOptions_SpCover = builder.build();
		}
		return sDefaultOptions_SpCover;
	}
	
	public static DisplayImageOptions getDefaultOptions() {
		if (sDefaultOptions == null) {
			sDefaultOptions = getDefaultOptionsBuilder().build();
		}
		return sDefaultOptions;
	}
	
	/**
	 * Returns a new builder on each call, so callers can change it without touching cached
	 * options. The same image shows while loading, for an empty URI and on failure. The view is
	 * cleared before each load, which then waits 50 ms.
	 */
	public static DisplayImageOptions.Builder getDefaultOptionsBuilder() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showStubImage(R.drawable.bili_default_image_tv_with_bg)
			   .showImageForEmptyUri(R.drawable.bili_default_image_tv_with_bg)
			   .showImageOnFail(R.drawable.bili_default_image_tv_with_bg)
			   .resetViewBeforeLoading(true)
			   .delayBeforeLoading(50)
			   .cacheInMemory(true)
			   .cacheOnDisc(true);
		return builder;
	}
	
	private static DisplayImageOptions.Builder getVideoThumbOptionsBuilder() {
		// Later setters on the same builder replace earlier values, so the delay becomes 100 ms
		// and all three placeholders become the thumbnail image.
		return getDefaultOptionsBuilder()
		           .delayBeforeLoading(100)
		           .showStubImage(R.drawable.bili_default_tv_16_10)
		           .showImageForEmptyUri(R.drawable.bili_default_tv_16_10)
		           .showImageOnFail(R.drawable.bili_default_tv_16_10);
	}
}
