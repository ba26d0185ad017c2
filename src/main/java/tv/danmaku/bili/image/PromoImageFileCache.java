/*
 * File cache for promo images: it tries a preinstalled asset before the disk cache, rejects cached
 * files whose size a subclass refuses, and stores each image under its URL string used directly as
 * the file name. clearExpiredPromoImage deletes cached files whose names match no image key in the
 * newest promo list.
 */
package tv.danmaku.bili.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.util.TreeSet;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.api.BiliPromoList;
import tv.danmaku.bili.umeng.UMeng;

public abstract class PromoImageFileCache extends ImageFileCache{
	
	protected static final String TAG = "PromoImageFileCache";

	protected abstract boolean ensureImageBytes(long bytes);
	
	@Override
	protected final boolean onPreloadFromCache(Context context, String url,
			long imageBytes) {
		// A refusal logs a too-large event and makes the inherited loadDrawable return null.
		if(!ensureImageBytes(imageBytes)){
			UMeng.feedEvent_BmpTooLarge(context, url);
			return false;
		}else{
			return true;
		}
		
	}

	@Override
	public Drawable loadDrawable(Context context, String url,
			int reqImageWidth, int reqImageHeight) {
		// A non-null asset result skips the disk cache entirely.
		Drawable result = AssetsImageFileCache.loadDrawable(context, url, reqImageWidth, reqImageHeight);
		if(result != null){
			DebugLog.dfmt(TAG, "use preinstall image %s", url);
		}else{
			result = super.loadDrawable(context, url, reqImageWidth, reqImageHeight);
		}

		return result;
	}

	@Override
	public String getCacheFileName(Context context, String url) {
		// The URL is used unchanged as a file name, so clearExpiredPromoImage keeps a file only if
		// that URL equals some mImageKey, ignoring case.
		return url;
	}
	
	public void clearExpiredPromoImage(Context context, BiliPromoList newestPromoList){
		// Case-insensitive, so a key "A.png" keeps a file named "a.png"; newestPromoList and its
		// mList must be non-null.
		final TreeSet<String> retainImageKeySet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for(BiliPromo biliPromo : newestPromoList.mList){
			retainImageKeySet.add(biliPromo.mImageKey);
		}
		
		clearImageCacheDir(context, new OnClearFileListener() {
			
			@Override
			public boolean isFileShouldBeClear(File file) {
				boolean shouldBeClear = false;
				
				String fileName = file.getName();
				// An empty name leaves shouldBeClear false, so that entry is kept.
				if(!TextUtils.isEmpty(fileName)){
					if(retainImageKeySet.contains(fileName)){
						shouldBeClear = false;
						DebugLog.dfmt(TAG, "retain image %s", fileName);
					}else{
						shouldBeClear = true;
						DebugLog.dfmt(TAG, "remove expired image %s", fileName);
					}
				}
				
				return shouldBeClear;
			}
		});
	}
}
