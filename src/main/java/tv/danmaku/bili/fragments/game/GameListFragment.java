/*
 * Shows game promos as a list page inside a pager. onCreate builds an image loader launcher over
 * an image cache taken from a fragment registered under TAG_IMAGE_CACHE. onActivityCreated builds
 * the adapter, styles the list, reads the saved scroll position and adds the loader fragment.
 * onResume then posts the request that starts loading. Results arrive on the event bus in
 * onGameListLoadFinished, which fills the adapter and restores the scroll once. For fresh,
 * non-empty data it also clears expired cached images. Each finished image load refreshes one cell
 * through the adapter.
 */
package tv.danmaku.bili.fragments.game;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromoList;
import tv.danmaku.bili.api.BiliPromoVer;
import tv.danmaku.bili.app.AppLoaderId;
import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.fragments.promo.PromoListImageCacheFragment;
import tv.danmaku.bili.fragments.promo.PromoListImageLoaderLauncher;
import tv.danmaku.bili.image.GameImageFileCache;
import tv.danmaku.bili.image.HttpImageLoaderContext;
import tv.danmaku.bili.image.HttpImageLoaderLauncher;
import tv.danmaku.bili.image.ImageLruCache;
import tv.danmaku.bili.widget.fragments.AppListFragment;

public class GameListFragment extends AppListFragment {
    private static final String TAG = GameListFragment.class.getSimpleName();
    
    private static final String BUNDLE_SAVED_INDEX = "saved_index";
    private static final String BUNDLE_SAVED_TOP = "saved_top";
    
    private static final String TAG_IMAGE_CACHE = TAG + ".image_cache";
    
    public static Fragment newInstance() {
        return new GameListFragment();
    }
    
    private GameListAdapter mAdapter;

    /**
     * This is the first visible position to restore after the next successful load, and mSavedTop
     * is that row's pixel offset. The index is set to -1 once used, so only one load moves the
     * list. On a fresh start both fields are 0, so the first load selects position 0 at offset 0.
     */
    private int mSavedIndex;
    private int mSavedTop;
    
    private PromoListImageLoaderLauncher mImageLoaderLauncher;
    final private HttpImageLoaderLauncher.LauncherListener mImageLoaderLauncherListener = 
            new HttpImageLoaderLauncher.LauncherListener() {
        @Override
        public void notifySucceededToLoadData(Context context, HttpImageLoaderContext loaderContext) {
            // Callbacks without arguments are ignored. So are callbacks that arrive after
            // onDestroyView has set the adapter to null.
            if (loaderContext == null || loaderContext.mArgs == null) {
                return;
            }
            if (mAdapter == null) {
                return;
            }
            
            String key = loaderContext.mArgs.getString("key");
            // A missing index reads as -1 and is rejected by the range check. With 3 rows, index 3
            // is also rejected, because valid positions are 0 to 2. subIndex is passed on
            // unchecked and is -1 when absent.
            int index = loaderContext.mArgs.getInt("index", -1);
            int subIndex = loaderContext.mArgs.getInt("sub_index", -1);
            if (index < 0 || index >= mAdapter.getCount()) {
                return;
            }
            
            mAdapter.refreshImageAt(index, subIndex, key);
        }

        @Override
        public void notifyFailedToLoadeData(Context context, Loader<HttpImageLoaderContext> loader,
                HttpImageLoaderContext loaderContext) {
            // do nothing
        }

        @Override
        public boolean onRetry(Context context, Loader<HttpImageLoaderContext> loader,
                HttpImageLoaderContext loaderContext, int tryCounter) {
            // Returns true on every attempt; tryCounter is not checked.
            return true;
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        
        final PromoListImageCacheFragment fragment = PromoListImageCacheFragment.initFragment(fm, TAG_IMAGE_CACHE);
        final ImageLruCache imageCache = fragment.getImageLruCache();
        // The launcher gets the game image loader id range, the Game promo type and the shared
        // image cache. It reports back through the listener above.
        mImageLoaderLauncher = new PromoListImageLoaderLauncher(this, mImageLoaderLauncherListener, 
                AppLoaderId.GAME_IMAGE_LOADER_ID_BEGIN, AppLoaderId.GAME_IMAGE_LOADER_ID_END, 
                BiliPromoVer.Type.Game, imageCache);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The old adapter is detached first, then replaced by a new one built on the same image
        // launcher.
        setListAdapter(null);
        mAdapter = new GameListAdapter(this, mImageLoaderLauncher);
        setListAdapter(mAdapter);

        int padding = getResources().getDimensionPixelOffset(R.dimen.promo_image_margin);
        ListView listView = getListView();
        // Rows may hold focus while the list itself cannot. This lets focusable widgets inside the
        // rows receive focus.
        listView.setItemsCanFocus(true);
        listView.setFocusable(false);
        // Side padding is half the margin, top padding is the full margin and the bottom has none.
        // For example, a margin of 8 px gives 4, 8, 4, 0. With clipToPadding off, rows scroll
        // through the padding.
        listView.setPadding(padding/2, padding, padding/2, 0);
        listView.setClipToPadding(false);
        listView.setFocusableInTouchMode(false);

        if (savedInstanceState != null) {
            // An index of -1 means there is nothing to restore.
            mSavedIndex = savedInstanceState.getInt(BUNDLE_SAVED_INDEX, -1);
            mSavedTop = savedInstanceState.getInt(BUNDLE_SAVED_TOP, 0);
        }

        FragmentManager fm = getFragmentManager();
        // This only makes sure the loader fragment exists. Loading is started in onResume.
        GameListLoaderFragment.initFragment(fm);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        EventBusClient eventBusClient = getEventBusClient();
        // Posted on every resume, so the loader fragment is asked to initialise its loader each
        // time the page comes back.
        GameListLoaderFragment.initLoader(eventBusClient);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // With the adapter set to null, late image callbacks return early instead of touching a
        // dead list.
        mAdapter = null;
        setListAdapter(null);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ListView listView = getListView();
        // With no rows on screen nothing is written to outState, and the fields keep their
        // previous values.
        if (listView == null || listView.getChildCount() <= 0) {
            return;
        }
        View v = listView.getChildAt(0);
        // The top of the first child can be negative when that child is partly scrolled off. For
        // example, position 5 at top -30 is restored later with setSelectionFromTop(5, -30).
        mSavedTop = (v == null) ? 0 : v.getTop();
        mSavedIndex = listView.getFirstVisiblePosition();
        outState.putInt(BUNDLE_SAVED_INDEX, mSavedIndex);
        outState.putInt(BUNDLE_SAVED_TOP, mSavedTop);
    }

    @Subscribe
    public void onGameListLoadFinished(GameListLoaderContext loaderContext) {
        if (loaderContext == null) {
            return;
        }
        if (loaderContext.isSucceeded()) {
            Assure.checkNotNull(loaderContext);
            Assure.checkNotNull(loaderContext.mData);
            Assure.checkNotNull(loaderContext.mData.mList);

            getLoadingViewHolder().getView().setVisibility(View.GONE);
            mAdapter.setData(loaderContext.mData);
            if (mSavedIndex >= 0) {
                getListView().setSelectionFromTop(mSavedIndex, mSavedTop);
                mSavedIndex = -1;
            }

            // Expired images are pruned only for network results with at least one item. A cached
            // or empty list never triggers clearing. The application context is passed instead of
            // the activity.
            if (!loaderContext.mIsCachedResult && 
                    !loaderContext.mData.mList.isEmpty()) {
                Context context = getActivity();
                if (context != null) {
                    context = context.getApplicationContext();
                    GameImageFileCache.getInstance().clearExpiredPromoImage(context, loaderContext.mData);
                }
            }
        } else {
            // On failure the loading view shows the reason, and the adapter keeps whatever data it
            // already had.
            getLoadingViewHolder().setFailed_withReason();
        }
    }
    
    /**
     * Lets a pager create this page, tag it with TAG and title it with the game_list string.
     */
    public static AppPagerFragmentFactory getPagerFragmentFactory() {
        return new AppPagerFragmentFactory() {
            @Override
            public Fragment newInstance(Context context, Bundle args) {
                return GameListFragment.newInstance();
            }

            @Override
            public String getTag(Context context) {
                return TAG;
            }

            @Override
            public String getPageTitle(Context context) {
                return context.getString(R.string.game_list);
            }
        };
    }
}
