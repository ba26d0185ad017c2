/*
 * Implements libVLC's native library loading hooks by delegating each load to PluginApkManager.
 * IOMX libraries are chosen per API level, and the ffmpeg library is optional before the required
 * vlcjni library.
 */
package tv.danmaku.bili.pluginapk;

import android.content.Context;

import org.videolan.libvlc.LibVlcLibraryLoader;

import tv.danmaku.android.BuildHelper;

public class VlcLibLoader implements LibVlcLibraryLoader {
	@Override
	public void loadVlcLibIomx(Context context)
			throws UnsatisfiedLinkError, SecurityException {

	    // IOMX libraries are only loaded below API 16
	    if (!BuildHelper.isApi16_JellyBeanOrLater()) {
	        // API 10 and below, 11 to 13, and 14 to 15 each get their own IOMX library.
	        if (BuildHelper.isApi10_GingerBreadOrEarlier())
	            PluginApkManager.loadLibrary(context, "iomx-gingerbread");
	        else if (BuildHelper.isApi11_13_HoneyComb())
	        	PluginApkManager.loadLibrary(context, "iomx-hc");
	        else if (BuildHelper.isApi14_IceCreamSandwichOrLater())
	        	PluginApkManager.loadLibrary(context, "iomx-ics");
	        else
	            throw new UnsatisfiedLinkError("unsupported android ver");
	    }
	}
	@Override
	public void loadLibVlc(Context context)
			throws UnsatisfiedLinkError, SecurityException {
		// A failed ffmpeg load is swallowed so vlcjni still loads. Only a vlcjni failure reaches
		// the caller.
		try {
			PluginApkManager.loadLibrary_ffmpeg(context);
		} catch (UnsatisfiedLinkError e) {
		} catch (SecurityException e) {
		}

		PluginApkManager.loadLibrary_vlcjni(context);
	}
}
