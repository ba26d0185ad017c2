/*
 * Keeps one fragment per tag that owns a promo image LRU cache. initFragment returns the fragment
 * already registered under the tag or adds a new one without a view container. The cache itself
 * comes from the onCreateImageLruCache hook.
 */
package tv.danmaku.bili.fragments.promo;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import tv.danmaku.bili.fragments.imagecache.ImageCacheFragment;
import tv.danmaku.bili.image.ImageLruCache;
import tv.danmaku.bili.image.PromoImageLruCache;

/** promo list cache fragment */
public class PromoListImageCacheFragment extends ImageCacheFragment {
	
	public static PromoListImageCacheFragment initFragment(FragmentManager fm, String tag) {
		// Looking up by tag first means a fragment still held by the manager is reused instead of
		// duplicated.
		PromoListImageCacheFragment promoImageCacheFragment = (PromoListImageCacheFragment) fm.findFragmentByTag(tag);
		if (promoImageCacheFragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			promoImageCacheFragment = newInstance();
			ft.add(promoImageCacheFragment, tag);
			// commit is asynchronous, so an immediate second lookup by the same tag may not find
			// this fragment yet.
			ft.commit();
		}

		return promoImageCacheFragment;
	}

	@Override
	protected ImageLruCache onCreateImageLruCache() {
		return new PromoImageLruCache();
	}

	private static PromoListImageCacheFragment newInstance() {
		PromoListImageCacheFragment fragment = new PromoListImageCacheFragment();
		return fragment;
	}
}
