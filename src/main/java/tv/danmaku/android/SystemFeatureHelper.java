/*
 * Asks the package manager whether the device declares a named system feature, with shortcuts for
 * the camera and fake-touch features.
 */
package tv.danmaku.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;

public class SystemFeatureHelper {
	public static boolean hasSystemFeature(Context context, String name) {
		return context.getPackageManager().hasSystemFeature(name);
	}

	/**
	 * Fake touch is queried only when BuildHelper reports API 11 or later; earlier levels always
	 * get false.
	 */
	@TargetApi(11)
	public static boolean hasFakeTouch(Context context) {
		return BuildHelper.isApi11_HoneyCombOrLater() ?
				hasSystemFeature(context, PackageManager.FEATURE_FAKETOUCH) :
					false ;
	}

	public static boolean hasCamara(Context context) {
		return hasSystemFeature(context, PackageManager.FEATURE_CAMERA);
	}
}
