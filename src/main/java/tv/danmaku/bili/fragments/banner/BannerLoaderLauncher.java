/*
 * Binds the generic loader launcher to the banner promo list. It supplies the listener type for
 * PromoListLoaderContext results and, in onCreateLoader, builds a PromoListApiLoader for the
 * Banner promo type.
 */
package tv.danmaku.bili.fragments.banner;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;

import tv.danmaku.bili.api.BiliPromoVer;
import tv.danmaku.bili.fragments.promo.PromoListApiLoader;
import tv.danmaku.bili.fragments.promo.PromoListLoaderContext;
import tv.danmaku.bili.loaders.AbsDataLoaderLauncher;

public class BannerLoaderLauncher extends AbsDataLoaderLauncher<PromoListLoaderContext> {

    @SuppressWarnings("unused")
    private static final String TAG = BannerLoaderLauncher.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;
    
    @Override
    protected boolean getEnableVerbose() {
        return ENABLE_VERBOSE;
    }
    
    /**
     * Adds no methods; it fixes the result type so that BannerAdapter's listener receives
     * PromoListLoaderContext.
     */
    public static interface LauncherListener extends BaseLauncherListener<PromoListLoaderContext> {
    }

    public BannerLoaderLauncher(Fragment fragment, LauncherListener listener, int loaderId) {
        super(fragment, listener, loaderId);
    }

    // create loader
    public Loader<PromoListLoaderContext> onCreateLoader(Context context, 
            int id, Bundle args, Object tag) {
        
        // The launch arguments and tag are kept in a new context object for this load.
        PromoListLoaderContext loaderContext = new PromoListLoaderContext(args, tag);

        PromoListApiLoader<PromoListLoaderContext> loader =
                new PromoListApiLoader<PromoListLoaderContext>(context, loaderContext, BiliPromoVer.Type.Banner);

        return loader;
    }

}
