/*
 * Owns the promo list loader for the game page. initFragment adds this fragment under a fixed tag
 * only when the fragment manager has none. initLoader posts an InitLoader request on the event
 * bus, and onRequest hands it to the base class. onCreateLoader builds an API loader for the Game
 * promo type, with a new context made from the loader arguments.
 */
package tv.danmaku.bili.fragments.game;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.squareup.otto.Subscribe;

import tv.danmaku.bili.api.BiliPromoVer;
import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.fragments.promo.PromoListApiLoader;
import tv.danmaku.bili.widget.fragments.loader.AppLoaderFragment;

public class GameListLoaderFragment extends AppLoaderFragment<GameListLoaderContext> {
    private static final String TAG = "GameListLoaderFragment";
    private static final String TAG_DATA_LOADER = TAG + ".data_loader";
    
    public static void initFragment(FragmentManager fm) {
        final String tag = TAG_DATA_LOADER;
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            fm.beginTransaction().add(new GameListLoaderFragment(), tag).commit();
        }
    }
    
    public static void initLoader(EventBusClient eventBusClient) {
        eventBusClient.post(new Request(BaseRequest.Action.InitLoader));
    }

    private static class Request extends BaseRequest {

        public Request(Action action) {
            super(action);
        }
    }

    @Override
    public PromoListApiLoader<GameListLoaderContext> onCreateLoader(int id, Bundle args) {
        return new PromoListApiLoader<GameListLoaderContext>(getApplicationContext(), 
                new GameListLoaderContext(args, null), BiliPromoVer.Type.Game);
    }
    
    /**
     * The subscription takes the private Request type, so only requests posted through initLoader
     * reach this fragment.
     */
    @Subscribe
    public void onRequest(Request request) {
        super.onRequest(request);
    }
}
