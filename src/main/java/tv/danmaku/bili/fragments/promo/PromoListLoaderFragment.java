/*
 * Hosts the promo list loader in a fragment that is added at most once per FragmentManager under a
 * fixed tag, so callers can look it up again later. initLoader posts an InitLoader request on the
 * event bus. The fragment receives it through onRequest and hands it to the base class. The base
 * class uses onCreateLoader, which builds an API loader for the Bangumi promo type around a new
 * validating context that wraps the loader arguments.
 */
package tv.danmaku.bili.fragments.promo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.squareup.otto.Subscribe;

import tv.danmaku.bili.api.BiliPromoVer;
import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.widget.fragments.loader.AppLoaderFragment;

public final class PromoListLoaderFragment extends AppLoaderFragment<PromoListLoaderContext> {
    
    public static void initFragment(FragmentManager fm) {
        // Checking the tag first means repeated calls never add a second loader fragment to the
        // same manager.
        if (fm.findFragmentByTag(TAG_DATA_LOADER) == null) {
            fm.beginTransaction().add(new PromoListLoaderFragment(), TAG_DATA_LOADER).commit();
        }
    }
    
    public static PromoListLoaderFragment findFragment(FragmentManager fm) {
        Fragment f = fm.findFragmentByTag(TAG_DATA_LOADER);
        // Returns null both when no fragment carries the tag and when a fragment of another type
        // holds it.
        PromoListLoaderFragment promoLoader = f instanceof PromoListLoaderFragment ? (PromoListLoaderFragment) f : null;
        return promoLoader;
    }
    
    public static void initLoader(EventBusClient eventCli) {
        eventCli.post(new Request(BaseRequest.Action.InitLoader));
    }

    @Override
    public PromoListApiLoader<PromoListLoaderContext> onCreateLoader(int loaderId, Bundle args) {
        return new PromoListApiLoader<PromoListLoaderContext>(getApplicationContext(),
                new PromoListLoaderContext(args, null), BiliPromoVer.Type.Bangumi);
    }
    
    @Subscribe
    public void onRequest(Request request) {
        super.onRequest(request);
    }
    
    private static class Request extends AppLoaderFragment.BaseRequest {
        public Request(Action action) {
            super(action);
        }
    }
    
    private static final String TAG = "PromoListLoaderFragment";
    private static final String TAG_DATA_LOADER = TAG + ".data_laoder";
}
