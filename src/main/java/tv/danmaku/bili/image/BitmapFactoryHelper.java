package tv.danmaku.bili.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.image.exception.ImageOutOfMemoryException;

public class BitmapFactoryHelper {

	private static final String TAG = "BitmapFactoryHelper";
	private static final boolean ENABLE_VERBOSE = false;

	/**
	 * Needs outWidth and outHeight from a bounds-only decode. Each oversized dimension gives a
	 * rounded ratio, and the smaller ratio wins so neither side drops far below its request. For
	 * example, 1000x800 asked at 300x300 gives round(3.33)=3 and round(2.67)=3, so 3. A request of
	 * 0 or less skips that dimension.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = Integer.MAX_VALUE;

		if (reqHeight > 0 && height > reqHeight) {
			// Calculate ratio of height to requested height
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			// Choose the smallest ratio as inSampleSize value
			inSampleSize = Math.min(inSampleSize, heightRatio);
		}
		if (reqWidth > 0 && width > reqWidth) {
			// Calculate ratio of width to requested width
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// Choose the smallest ratio as inSampleSize value
			inSampleSize = Math.min(inSampleSize, widthRatio);
		}
		// MAX_VALUE is the marker for no dimension exceeding its request.
		if (inSampleSize >= Integer.MAX_VALUE) {
			// no dimension needs downscaling
			inSampleSize = 1;
		}
		return inSampleSize;
	}

	public static Bitmap createBitmapFromPath(String pathName, int reqWidth, int reqHeight) throws ImageOutOfMemoryException {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass returns no bitmap. It only fills in the dimensions.
		BitmapFactory.decodeFile(pathName, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// RGB_565 uses 2 bytes per pixel instead of 4 but drops alpha. The asset path below keeps
		// the default config.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			return BitmapFactory.decodeFile(pathName, options);
		} catch (OutOfMemoryError e) {
			throw new ImageOutOfMemoryException(e);
		}
	}

	public static Drawable createDrawableFromPath(String pathName, int reqWidth, int reqHeight) throws ImageOutOfMemoryException {
		Bitmap bitmap = createBitmapFromPath(pathName, reqWidth, reqHeight);
		if (bitmap != null) {
			return new BitmapDrawable(null, bitmap);
		}
		return null;
	}

	public static Drawable createDrawableFromAsset(Context context, String assetFd, int reqWidth, int reqHeight) throws IOException,
			ImageOutOfMemoryException {
		Bitmap bitmap = createBitmapFromAssetFd(context, assetFd, reqWidth, reqHeight);
		if (bitmap != null) {
			return new BitmapDrawable(null, bitmap);
		}
		return null;
	}

	/**
	 * Decodes an asset in two passes over freshly opened streams: bounds first, then the sampled bitmap.
	 */
	public static Bitmap createBitmapFromAssetFd(Context context, String assetFd, int reqWidth, int reqHeight) throws IOException,
			ImageOutOfMemoryException {
		InputStream inStream = null;
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			inStream = context.getAssets().open(assetFd);
			if (inStream == null) {
				return null;
			}
			BitmapFactory.decodeStream(inStream, null, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

			// Decode bitmap with inSampleSize set
			inStream.close();
			inStream = null;
			inStream = context.getAssets().open(assetFd);
			if (inStream == null) {
				return null;
			}
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, options);
			if (bitmap == null) {
				DebugLog.wfmt(TAG, "failed to decode from assets: %s", assetFd);
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			throw new ImageOutOfMemoryException(e);
		} finally {
			// Closes whichever stream is still open. An IOException from close reaches the caller.
			if (inStream != null) {
				inStream.close();
			}
		}
	}
}
