/*
 * Queues HTTP image loads for promo list rows. The disk cache is picked from the promo type, and
 * each request carries a Bundle with the row index, slot sub-index and image key so a finished
 * load can be matched back to its slot. The constructor hands the type's cache to the base
 * launcher and raises the queue limit to Integer.MAX_VALUE.
 */
package tv.danmaku.bili.fragments.promo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.api.BiliPromoVer;
import tv.danmaku.bili.image.BangumiImageFileCache;
import tv.danmaku.bili.image.BannerImageFileCache;
import tv.danmaku.bili.image.GameImageFileCache;
import tv.danmaku.bili.image.HttpImageLoaderLauncher;
import tv.danmaku.bili.image.ImageFileCache;
import tv.danmaku.bili.image.ImageLruCache;

public class PromoListImageLoaderLauncher extends HttpImageLoaderLauncher {

	public static final String BUNDLE_INDEX = "index";
	public static final String BUNDLE_SUB_INDEX = "sub_index";
	public static final String BUNDLE_KEY = "key";

	public PromoListImageLoaderLauncher(Fragment fragment, LauncherListener listener,
			int requestIdBegin, int requestIdEnd, BiliPromoVer.Type type,
			ImageLruCache imagelrucache) {
		super(fragment, listener, requestIdBegin, requestIdEnd, imagelrucache, getImageFileCache(type));
		// Every row slot may queue a request, so the queue size is effectively not capped.
		super.setQueueMaxSize(Integer.MAX_VALUE);
	}

	/**
	 * Each supported type maps to its cache singleton; any other type goes to Assure.throwMessage,
	 * and if that call returns, null is the result.
	 */
	public static final ImageFileCache getImageFileCache(BiliPromoVer.Type type) {
		ImageFileCache imageFileCache = null;
		switch (type) {
		case Bangumi:
			imageFileCache = BangumiImageFileCache.getInstance();
			break;
		case Banner:
			imageFileCache = BannerImageFileCache.getInstance();
			break;
		case Game:
			imageFileCache = GameImageFileCache.getInstance();
			break;
		default:
			Assure.throwMessage("invalid promo ver type");
			break;
		}
		return imageFileCache;
	}

	public final void asyncLoadImage(int index, int subIndex, String key, String url, int imageWidth, int imageHeight) {
		// A request with an empty key or URL is skipped, so the slot keeps whatever image it had.
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(url)) {
			Bundle args = new Bundle();
			args.putInt(BUNDLE_INDEX, index);
			args.putInt(BUNDLE_SUB_INDEX, subIndex);
			args.putString(BUNDLE_KEY, key);
			// The Bundle keys match the BUNDLE_ constants above, so a load callback can read which
			// row and slot the image belongs to.
			pushTail(null, key, url, imageWidth, imageHeight, args);
		}
	}

}
