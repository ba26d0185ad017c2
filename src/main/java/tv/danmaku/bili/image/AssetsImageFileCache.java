/*
 * Loads a preinstalled image from the app assets. It tries preinstall/images/<key>.jpg first and
 * then the .png variant, decoding each through BitmapFactoryHelper at the requested size. A
 * missing file is logged as a warning, and an IOException is held until both attempts are done.
 * Running out of memory is reported and ends the search with null.
 */
package tv.danmaku.bili.image;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.StreamHelper;
import tv.danmaku.bili.image.exception.ImageOutOfMemoryException;
import tv.danmaku.bili.umeng.UMengHelper;

public class AssetsImageFileCache {

	private static final String TAG = "AssetsImageFileCache";

	public static Drawable loadDrawable(Context context, String key, int reqWidth, int reqHeight) {
		Drawable drawable = null;
		String asset = null;
		Exception pending = null;
		InputStream inStream = null;
		try {
			asset = String.format(Locale.US, "preinstall/images/%s.jpg", key);
			// On success it returns at once, so the png is not tried.
			return drawable = BitmapFactoryHelper.createDrawableFromAsset(context, asset, reqWidth, reqHeight);
		} catch (FileNotFoundException e) {
			DebugLog.wfmt(TAG, "missing %s", key);
		} catch (IOException e) {
			pending = e;
		} catch (ImageOutOfMemoryException e) {
			// Out of memory ends the search here without trying the png, since a second decode
			// would likely fail the same way.
			UMengHelper.reportError(context, "ImageOutOfMemoryException");
			DebugLog.printStackTrace(e);
			return drawable;
		} finally {
			StreamHelper.closeStream(inStream);
		}
		try {
			asset = String.format(Locale.US, "preinstall/images/%s.png", key);
			return drawable = BitmapFactoryHelper.createDrawableFromAsset(context, asset, reqWidth, reqHeight);
		} catch (FileNotFoundException e) {
			DebugLog.wfmt(TAG, "missing %s", key);
		} catch (IOException e) {
			pending = e;
		} catch (ImageOutOfMemoryException e) {
			UMengHelper.reportError(context, "ImageOutOfMemoryException");
			DebugLog.printStackTrace(e);
			return drawable;
		} finally {
			StreamHelper.closeStream(inStream);
		}
		// Only the last IOException is printed. If the jpg throws an IOException and the png is
		// just missing, the jpg error is the one shown.
		if (pending != null) {
			DebugLog.printStackTrace(pending);
		}
		return drawable;
	}
}
