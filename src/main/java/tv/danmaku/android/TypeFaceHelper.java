/*
 * Loads typefaces from app assets and keeps them in a static map keyed by asset file name.
 * Repeated requests for an already loaded font return the same Typeface without reading the asset
 * again.
 */
package tv.danmaku.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.TreeMap;

public class TypeFaceHelper {
	private static TreeMap<String, Typeface> mTypefaceCache = new TreeMap<String, Typeface>();

	/**
	 * Create a typeface from the specified asset name, caching the result.
	 */
	public static Typeface createFromAsset(Context context, String assetFileName) {
		Typeface result = null;

		// Lookup already used typefaces
		result = mTypefaceCache.get(assetFileName);
		if (result != null) {
			return result;
		}
		else {
			AssetManager assetManager = context.getAssets();
			if(assetManager != null) {
				try {
					result = Typeface.createFromAsset(assetManager, assetFileName);
					mTypefaceCache.put(assetFileName, result);
				}
				catch(RuntimeException e) {
					// A RuntimeException from loading leaves result null and records null under
					// that asset name.
					mTypefaceCache.put(assetFileName, null);
				}
			}
		}
		return result;
	}
};
