/*
 * Drives loading of the first page of cached accounts for LoginActivity through the support
 * LoaderManager. startLoad restarts the loader with a fresh empty Bundle, and onCreateLoader
 * builds a KVTDBLoader over AccountCacheStorage's database for page 1 with 10 entries.
 * onLoadFinished then hands the loaded data to the activity. The activity is held only through a
 * weak reference, so each step first checks that it still exists and does nothing once it has been
 * collected.
 */
package tv.danmaku.bili.activities.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.lang.ref.WeakReference;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.VerboseConfig;
import tv.danmaku.bili.kvtdatabase.KVTDBLoader;
import tv.danmaku.bili.kvtdatabase.KVTDBLoaderContext;

public class AccountLoaderLauncher implements LoaderManager.LoaderCallbacks<KVTDBLoaderContext>, VerboseConfig {

    private static final boolean ENABLE_VERBOSE = false;
    private int     mLoaderId;

    /**
     * Held weakly so a pending load does not keep the activity alive; the same reference also
     * supplies the Context and the LoaderManager.
     */
    private WeakReference<LoginActivity> mWeakActivity;
    private static final int PAGESIZE = 10;

    public AccountLoaderLauncher(LoginActivity activity, int loaderId) {
        mWeakActivity = new WeakReference<LoginActivity>(activity);
        mLoaderId = loaderId;
    }

    public void startLoad() {
        launchLoader();
    }

    private boolean launchLoader() {
        final LoaderManager manager = getLoaderManager();
        if (manager == null) {
            return false;
        }
        final Bundle args = obtainArgs();
        // restartLoader is used rather than initLoader, so each call replaces any earlier loader
        // under this id and reads the cache again.
        manager.restartLoader(mLoaderId, args, this);
        return true;
    }

    @Override
    public Loader<KVTDBLoaderContext> onCreateLoader(int id, Bundle args) {
        final Context ctx = getContext();
        KVTDBLoader loader = null;
        // When the activity is gone, this method returns a null loader.
        if (ctx != null) {
            loader = AccountCacheStorage.createLoader(ctx, args, null, 1, PAGESIZE);
            loader.setEnableVerbose(getEnableVerbose());
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<KVTDBLoaderContext> loader, KVTDBLoaderContext ctx) {
        Assure.checkNotNull(ctx);
        final LoginActivity activity = getActivity();
        if (activity != null) {
            activity.notifyAccountListLoader(ctx.mData);
        }
    }

    @Override
    public void onLoaderReset(Loader<KVTDBLoaderContext> loader) {
    }

    private final Context getContext() {
        return mWeakActivity.get();
    }

    private final LoginActivity getActivity() {
        return mWeakActivity.get();
    }

    private final LoaderManager getLoaderManager() {
        final FragmentActivity act = getActivity();
        return act == null ? null : act.getSupportLoaderManager();
    }

    private final Bundle obtainArgs() {
        return new Bundle();
    }

    @Override
    public boolean getEnableVerbose() {
        return ENABLE_VERBOSE;
    }

}
