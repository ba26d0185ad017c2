/*
 * Loads the promo banner list and its images, and feeds them into the Banner flipper held by
 * BannerViewHolder. startLoad runs the list loader, and each returned promo becomes a BannerItem
 * that is queued on the image loader with the item as tag. As images arrive, appendItemToFlipper
 * adds items strictly in list order, so a slow image holds back later ones until it loads or
 * fails. mItemList is shared by both listeners and the append step, and BannerItem.mLoaded marks
 * which entries are done.
 */
package tv.danmaku.bili.fragments.banner;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;

import java.util.ArrayList;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.SystemEvaluation;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.fragments.promo.PromoListLoaderContext;
import tv.danmaku.bili.image.BannerImageFileCache;
import tv.danmaku.bili.image.HttpImageLoaderContext;
import tv.danmaku.bili.image.HttpImageLoaderLauncher;
import tv.danmaku.bili.image.ImageLruCache;

public class BannerAdapter {
    private static final String TAG = "BannerAdapter";
    
    private ImageLruCache mImageLruCache = new ImageLruCache(null, Integer.MAX_VALUE);
    
    private ArrayList<BannerItem> mItemList = new ArrayList<BannerItem>();
    
    private BannerViewHolder mBannerViewHolder;
    
    // loader stuf-----------------------------------------------------------
    private BannerLoaderLauncher mBannerLoaderLauncher;
    
    private BannerLoaderLauncher.LauncherListener mBannerLoaderLauncherListener = 
              new BannerLoaderLauncher.LauncherListener() {


        public void notifySucceededToLoadData(Context context, PromoListLoaderContext loaderContext) {
            Assure.checkNotNull(loaderContext);
            Assure.checkNotNull(loaderContext.mData);

            if (!loaderContext.mData.mList.isEmpty()) {
                for (BiliPromo i : loaderContext.mData.mList) {
                    // Position is the item's index in mItemList. The list is never cleared, so a
                    // second successful result of 3 items after 3 earlier ones gets positions 3 to
                    // 5.
                    BannerItem item = new BannerItem(mItemList.size(), i);
                    mItemList.add(item);
                    // The item itself is the loader tag, which the image callbacks cast back to
                    // BannerItem.
                    mImageLoaderLauncher.pushTail(item, item.mData.mImageKey, item.mData.mImageUrl);
                    DebugLog.dfmt(TAG, "banner %s", i.mTitle);
                }
                
                if(!loaderContext.mIsCachedResult && !loaderContext.mData.mList.isEmpty()) {
                    // Only a freshly fetched list is used to clear expired images; a cached result
                    // leaves the file cache as it is.
                    BannerImageFileCache.getInstance().clearExpiredPromoImage(context, loaderContext.mData);
                }
            }
        }

        @Override
        public void notifyFailedToLoadeData(Context context, Loader<PromoListLoaderContext> loader,
                PromoListLoaderContext loaderContext) {
        }

        @Override
        public boolean onRetry(Context context, Loader<PromoListLoaderContext> loader,
                PromoListLoaderContext loaderContext, int tryCounter) {
            return false;
        }
    };

    private HttpImageLoaderLauncher mImageLoaderLauncher;

    private HttpImageLoaderLauncher.LauncherListener mImageLoaderLauncherListener =
            new HttpImageLoaderLauncher.LauncherListener() {

        public void notifySucceededToLoadData(Context context, HttpImageLoaderContext loaderContext) {
            Assure.checkNotNull(loaderContext);
            Assure.checkNotNull(loaderContext.mData);
            
            BannerItem item = (BannerItem) loaderContext.mTag;
            // Only the drawable is stored here. The item becomes visible through
            // appendItemToFlipper, which may still hold it back behind an earlier item.
            item.mImageDrawable = loaderContext.mData;
            
            DebugLog.dfmt(TAG, "banner image loaded %s", item.mData.mTitle);
            
            appendItemToFlipper(mBannerViewHolder);
        }

        public void notifyFailedToLoadeData(Context context,
                Loader<HttpImageLoaderContext> loader,
                HttpImageLoaderContext loaderContext) {
            DebugLog.wfmt(TAG, "banner image failed");
            // The failed item is marked as handled without being added, so later items are not held back.
            BannerItem item = (BannerItem) loaderContext.mTag;
            item.mLoaded = true;
            appendItemToFlipper(mBannerViewHolder);
        }

        public boolean onRetry(Context context,
                Loader<HttpImageLoaderContext> loader,
                HttpImageLoaderContext loaderContext, int tryCounter) {
            DebugLog.wfmt(TAG, "banner image retry");
            return false;
        }
    };

    // help method-----------------------------------------------------------
    public BannerAdapter(Fragment fragment, BannerViewHolder bannerViewHolder, int bannerListLoaderId, 
            int imageLoaderIdBegin, int imageLoaderIdEnd) {
        mBannerViewHolder = bannerViewHolder;
        
        mBannerLoaderLauncher = new BannerLoaderLauncher(fragment, 
                mBannerLoaderLauncherListener, bannerListLoaderId);
        mImageLoaderLauncher = new HttpImageLoaderLauncher(fragment, 
                mImageLoaderLauncherListener, imageLoaderIdBegin, imageLoaderIdEnd, 
                mImageLruCache, BannerImageFileCache.getInstance());
    }

    public final void startLoad() {
        // On a low-profile device nothing is loaded and the flipper stays empty.
        if (!SystemEvaluation.isLowProfileDevice()) {
            mBannerLoaderLauncher.startLoad(null);
        }
    }

    // appends loaded items in list order, stopping at the first one whose image is not ready yet
    private void appendItemToFlipper(BannerViewHolder viewHolder) {
        // Suppose items A, B and C, with C's image arriving first: A has no drawable, so the loop
        // breaks and nothing is added. When A arrives, A is added and B stops the loop. When B
        // arrives, B and C are added together. Items already marked loaded, including failed ones,
        // are passed over.
        for (BannerItem i : mItemList) {
            if (!i.mLoaded) {
                if (i.mImageDrawable == null) {
                    break;
                }
                viewHolder.getFlipper().addItem(i);
                i.mLoaded = true;
                // startFlipping runs after every added item, not once per batch.
                viewHolder.startFlipping();
            }
        }
    }

    public final void intentToPromo(BiliPromo promo) {
        if (mOnBannerClickListener != null) {
            mOnBannerClickListener.onIntentToPromo(promo);
        }
    }

    private OnBannerClickListener mOnBannerClickListener;

    public static interface OnBannerClickListener {
        public void onIntentToPromo(BiliPromo promo);
    }

    public void setListener(OnBannerClickListener l) {
        mOnBannerClickListener = l;
        // The listener is also passed to the flipper, so clicks there and intentToPromo reach the
        // same listener. With null, intentToPromo does nothing.
        mBannerViewHolder.getFlipper().setOnBannerClickListener(mOnBannerClickListener);
    }
}
