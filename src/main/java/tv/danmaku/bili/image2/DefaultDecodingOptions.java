/*
 * Lazily builds two BitmapFactory.Options objects and caches them in static fields. Later calls
 * return the same instance, so every caller shares it.
 */
package tv.danmaku.bili.image2;

import android.graphics.BitmapFactory;

public class DefaultDecodingOptions {

	/**视频缩略图默认选项*/
	private static BitmapFactory.Options sDefaultOptions_VideoThumbnail;
	
	/**专辑封面默认选项*/
	private static BitmapFactory.Options sDefaultOptions_SpCover;
	
	public static BitmapFactory.Options getDefaultOptions_VideoThumbnail() {
		if (sDefaultOptions_VideoThumbnail == null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// BitmapFactory normally writes outWidth and outHeight during decoding; here they are
			// preset to 240 by 150.
			opt.outWidth = 240;
			opt.outHeight = 150;
			
			sDefaultOptions_VideoThumbnail = opt;
		}
		return sDefaultOptions_VideoThumbnail;
	}
	
	public static BitmapFactory.Options getDefaultOptions_SpCovert() {
		if (sDefaultOptions_SpCover == null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Preset to a square of 128 by 128.
			opt.outWidth = 128;
			opt.outHeight = 128;
			
			sDefaultOptions_SpCover = opt;
		}
		return sDefaultOptions_SpCover;
	}
}
