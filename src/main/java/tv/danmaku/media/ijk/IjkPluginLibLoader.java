/*
 * Routes native library loading for the player through the plugin APK manager, using one lazily
 * created, lock-guarded instance bound to the application context.
 */
package tv.danmaku.media.ijk;

import android.content.Context;

import tv.danmaku.bili.pluginapk.PluginApkManager;
import tv.danmaku.ijk.media.player.IjkLibLoader;

public class IjkPluginLibLoader implements IjkLibLoader {
	private static IjkPluginLibLoader sInstance;

	public synchronized static IjkPluginLibLoader getInstance(Context context) {
		// A null context on the first call returns null and creates nothing; once the instance is
		// built, later contexts are ignored.
		if (sInstance == null && context != null)
			sInstance = new IjkPluginLibLoader(context);

		return sInstance;
	}

	private Context mAppContext;

	private IjkPluginLibLoader(Context context) {
		mAppContext = context.getApplicationContext();
	}

	@Override
	public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
		PluginApkManager.loadLibrary(mAppContext, libName);
	}
}
