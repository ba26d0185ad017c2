/*
 * Shows the bangumi promo grid. onCreate builds an image loader launcher over an LRU cache taken
 * from a helper fragment. onActivityCreated creates the adapter, styles the list, reads any saved
 * scroll position and registers the promo and timeline loader fragments. onStart then starts both
 * loaders with the event bus client. Their results reach the two @Subscribe handlers: promo data
 * fills the adapter, re-enables the list's parent and applies the saved position once, while
 * timeline data only feeds the adapter. Finished image loads come back through a listener that
 * refreshes the matching cell.
 */
package tv.danmaku.bili.fragments.promo2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.squareup.otto.Subscribe;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;
import tv.danmaku.bili.SystemEvaluation;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.api.BiliPromoVer;
import tv.danmaku.bili.api.LibBili;
import tv.danmaku.bili.app.AppLoaderId;
import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.fragments.promo.PromoIntentHelper;
import tv.danmaku.bili.fragments.promo.PromoListImageCacheFragment;
import tv.danmaku.bili.fragments.promo.PromoListImageLoaderLauncher;
import tv.danmaku.bili.fragments.promo.PromoListLoaderContext;
import tv.danmaku.bili.fragments.promo.PromoListLoaderFragment;
import tv.danmaku.bili.fragments.promo2.baseadatper.SpeedScrollListener;
import tv.danmaku.bili.fragments.timeline.TimelineListLoaderContext;
import tv.danmaku.bili.fragments.timeline.TimelineListLoaderFragment;
import tv.danmaku.bili.image.BangumiImageFileCache;
import tv.danmaku.bili.image.HttpImageLoaderContext;
import tv.danmaku.bili.image.HttpImageLoaderLauncher;
import tv.danmaku.bili.image.ImageLruCache;
import tv.danmaku.bili.utils.DeviceInfoHelper;
import tv.danmaku.bili.widget.fragments.AppStaggeredGridFragment;

public class PromoListFragment extends AppStaggeredGridFragment {
    private static final String TAG = "PromoListFragment";

    private static final String BUNDLE_SAVED_INDEX = "saved_index";
    private static final String BUNDLE_SAVED_TOP = "saved_top";

    private static final String TAG_IMAGE_CACHE = TAG + ".image_cache";
    public static final BiliPromoVer.Type PROMO_TYPE = BiliPromoVer.Type.Bangumi;
    private PromoListAdapter2 mAdapter;
    private int mSavedIndex;
    private int mSavedTop;

    private PromoListImageLoaderLauncher mImageLoaderLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The LRU cache is taken from a separate fragment registered under TAG_IMAGE_CACHE, not
        // created by this fragment, and is handed to the launcher.
        PromoListImageCacheFragment imageCacheFragment = PromoListImageCacheFragment.initFragment(getFragmentManager(), TAG_IMAGE_CACHE);
        ImageLruCache imageCache = imageCacheFragment.getImageLruCache();
        // The null check keeps a launcher that already exists; onDestroyView clears it. The
        // launcher is given the loader id range from BANGUMI_IMAGE_LOADER_ID_BEGIN to
        // BANGUMI_IMAGE_LOADER_ID_END.
        if (mImageLoaderLauncher == null) {
            mImageLoaderLauncher = new PromoListImageLoaderLauncher(this, mImageLoaderLauncherListener, AppLoaderId.BANGUMI_IMAGE_LOADER_ID_BEGIN, AppLoaderId.BANGUMI_IMAGE_LOADER_ID_END, PROMO_TYPE, imageCache);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListAdapter(null);
        // The high-profile adapter mode needs all four conditions: API 14 or later, a device rated
        // high-profile, at least two CPU cores, and not a TV.
        boolean isHight = BuildHelper.isApi14_IceCreamSandwichOrLater() && SystemEvaluation.isHighProfileDevice() && LibBili.getCpuCount() >= 2 && !DeviceInfoHelper.isTv(getActivity());//Android 4.0+
        mAdapter = new PromoListAdapter2(getActivity(), mOnScrollListener, isHight, this, mImageLoaderLauncher);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Orientation is judged from the current display size. A square screen, such as 1080x1080,
        // is not wider than it is tall, so it takes the portrait branch.
        if (dm.widthPixels > dm.heightPixels) {
            mAdapter.notifyOrientionChangedToLandScape();
        } else {
            mAdapter.notifyOrientionChangedToPortrait();
        }

        setListAdapter(mAdapter);

        final int gap = getResources().getDimensionPixelOffset(R.dimen.promo_image_margin);
        final AbsListView list = getListView();
        // The left and right padding is half of promo_image_margin, and the top is the full
        // margin. Integer division means a 7px margin gives 3,7,3,0. With clipToPadding off, items
        // scroll through the padding instead of being cut at its edge.
        list.setPadding(gap / 2, gap, gap / 2, 0);
        list.setClipToPadding(false);
        list.setFocusableInTouchMode(false);
        // This SpeedScrollListener is also passed to the adapter, so the adapter's row animations
        // read the speed measured on this list.
        list.setOnScrollListener(mOnScrollListener);
        mAdapter.setOnItemClickListener(mItemClickListener);

        final ViewGroup parent = (ViewGroup) list.getParent();
        // The parent stays disabled until a successful promo load enables it. Its focus listener
        // passes focus on to the list once the list has children.
        parent.setEnabled(false);
        parent.setOnFocusChangeListener(mOnFocusListener);

        final Bundle states = savedInstanceState;
        if (states != null) {
            // The restored values are only stored here and are applied after promo data arrives. A
            // missing index becomes INVALID_POSITION, which the load handler's >= 0 test skips.
            // With no saved state, mSavedIndex keeps its default 0, so the first load selects item
            // 0 at offset 0.
            mSavedIndex = states.getInt(BUNDLE_SAVED_INDEX, AdapterView.INVALID_POSITION);
            mSavedTop = states.getInt(BUNDLE_SAVED_TOP, 0);
        }

        FragmentManager fm = getFragmentManager();
        // Both loader fragments are registered here, before onStart starts their loaders.
        PromoListLoaderFragment.initFragment(fm);
        TimelineListLoaderFragment.initFragment(fm);
    }

    @Override
    public void onStart() {
        super.onStart();

        final EventBusClient eventBusClient = getEventBusClient();

        // Both loaders get this fragment's event bus client; their loader contexts are the event
        // types taken by the @Subscribe handlers below.
        PromoListLoaderFragment.initLoader(eventBusClient);
        TimelineListLoaderFragment.initLoader(eventBusClient);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final AbsListView listView = getListView();
        // Nothing is written while the list has no children. mSavedTop is the first visible
        // child's top in pixels, and it can be negative: item 12 shown 30px above the list's top
        // saves index 12 and top -30.
        if (listView != null && listView.getChildCount() > 0) {
            final View topView = listView.getChildAt(0);
            mSavedTop = (topView != null) ? topView.getTop() : 0;
            mSavedIndex = listView.getFirstVisiblePosition();

            outState.putInt(BUNDLE_SAVED_INDEX, mSavedIndex);
            outState.putInt(BUNDLE_SAVED_TOP, mSavedTop);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After this, image callbacks and item clicks see a null adapter and return early, and no
        // holder of the destroyed views stays registered.
        PromoListAdapter2.ViewHolder.sViewHolders.clear();
        mAdapter = null;
        mImageLoaderLauncher = null;

        getListView().setOnItemClickListener(null);
        setListAdapter(null);
    }

    public final PromoListAdapter2 getAdapter() {
        return mAdapter;
    }

    private SpeedScrollListener mOnScrollListener = new SpeedScrollListener();

    private View.OnFocusChangeListener mOnFocusListener = new View.OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            // Focus is passed to the list only when it has at least one child, so an empty list
            // does not take focus.
            if (hasFocus) {
                final AbsListView list = getListView();
                final int count = list.getChildCount();
                if (count > 0) {
                    list.requestFocus();
                }
            }
        }
    };


    @Subscribe
    public void onPromoListLoadFinished(PromoListLoaderContext loaderContext) {
        if (loaderContext == null) {
            return;
        }

        // On failure the loading view shows the failure reason and the parent stays disabled.
        if (loaderContext.isSucceeded()) {
            Assure.checkNotNull(loaderContext);
            Assure.checkNotNull(loaderContext.mData);
            Assure.checkNotNull(loaderContext.mData.mList);
            getLoadingViewHolder().getView().setVisibility(View.GONE);
            final ViewGroup parent = (ViewGroup) getListView().getParent();
            parent.setEnabled(true);

            final PromoListAdapter2 adapter = getAdapter();

            adapter.setData(loaderContext.mData);
            // The adapter fills its rows from a queued message, so the saved position is applied
            // after it.
            if (mSavedIndex >= 0) {
                // The saved values are copied into finals, and mSavedIndex is reset before
                // posting, so a later reload does not jump back to the same position. The runnable
                // checks getView() because the view may be gone by the time it runs.
                final int savedIndex = mSavedIndex;
                final int savedTop = mSavedTop;
                mSavedIndex = AdapterView.INVALID_POSITION;
                getListView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            getListView().setSelectionFromTop(savedIndex, savedTop);
                        }
                    }
                });
            }

            // Expired promo images are cleared only for a fresh, non-cached result with at least
            // one promo, and only while the fragment is still attached to an activity.
            if (!loaderContext.mIsCachedResult && !loaderContext.mData.mList.isEmpty()) {
                final Context activity = getActivity();
                if (activity != null) {
                    BangumiImageFileCache.getInstance().clearExpiredPromoImage(activity.getApplicationContext(),
                            loaderContext.mData);
                }
            }

            final View parentView = getView();
            // When the fragment's root view holds focus, focus is moved to the list 50 ms later
            // rather than at once.
            if (parentView.isFocused()) {
                getListView().postDelayed(new Runnable() {
                    public void run() {
                        getListView().requestFocus();
                    }
                }, 50l);
            }
        } else {
            getLoadingViewHolder().setFailed_withReason();
        }
    }

    @Subscribe
    public void onTimelineListLoadFinished(TimelineListLoaderContext loaderContext) {
        if (loaderContext == null) {
            return;
        }
        // A failed timeline load is ignored and leaves the loading view unchanged.
        if (loaderContext.isSucceeded()) {
            Assure.checkNotNull(loaderContext);
            Assure.checkNotNull(loaderContext.mData);
            mAdapter.setTimeLineData(loaderContext.mData);
        }
    }

    private PromoListAdapter2.OnItemClickListener mItemClickListener = new PromoListAdapter2.OnItemClickListener() {
        public void onItemClick(View view, int position, long id) {
            if (mAdapter == null) {
                return;
            }

            final BiliPromo promo = (BiliPromo) mAdapter.getItem(position);
            // The position is an adapter position. A null item opens nothing.
            if (promo != null) {
                final Context ctx = view.getContext();
                intentToPromo(ctx, promo);
            }
        }
    };

    private HttpImageLoaderLauncher.LauncherListener mImageLoaderLauncherListener = new HttpImageLoaderLauncher.LauncherListener() {
        // Failed image loads are ignored, and onRetry always returns true.
        @Override
        public void notifyFailedToLoadeData(Context context, Loader<HttpImageLoaderContext> loader,
                                            HttpImageLoaderContext loaderContext) {
        }

        @Override
        public void notifySucceededToLoadData(Context context, HttpImageLoaderContext loaderContext) {
            if (loaderContext == null || loaderContext.mArgs == null) {
                return;
            }

            final PromoListAdapter2 adapter = getAdapter();
            if (adapter == null) {
                return;
            }

            // The args carry the cache key, the row position ("index") and the cell within that
            // row ("sub_index"). A missing index defaults to -1 and fails the range check. With 5
            // rows, index 5 returns without refreshing anything, while a sub_index of -1 is passed
            // on unchanged.
            final String key = loaderContext.mArgs.getString("key");
            final int position = loaderContext.mArgs.getInt("index", -1);
            final int child = loaderContext.mArgs.getInt("sub_index", -1);
            if (position < 0 || position >= adapter.getCount()) {
                return;
            }

            adapter.refreshImageAt(position, child, key);
        }

        @Override
        public boolean onRetry(Context context, Loader<HttpImageLoaderContext> loader,
                               HttpImageLoaderContext loaderContext, int tryCounter) {
            return true;
        }
    };

    public static void intentToPromo(Context ctx, BiliPromo promo) {
        // Every promo opened from this list passes the fixed source string "bangumi".
        PromoIntentHelper.intentToPromo(ctx, "bangumi", promo);
    }

    public static PromoListFragment newInstance() {
        PromoListFragment fragment = new PromoListFragment();
        return fragment;
    }

    public static AppPagerFragmentFactory getPagerFragmentFactory() {
        // The pager factory uses TAG as its tag and bangumi_promo as its title, and newInstance
        // ignores the args bundle.
        return new AppPagerFragmentFactory() {
            @Override
            public String getTag(Context ctx) {
                return TAG;
            }

            @Override
            public String getPageTitle(Context ctx) {
                return ctx.getString(R.string.bangumi_promo);
            }

            @Override
            public Fragment newInstance(Context ctx, Bundle args) {
                return PromoListFragment.newInstance();
            }
        };
    }
}
