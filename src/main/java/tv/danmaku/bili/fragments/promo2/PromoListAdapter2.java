/*
 * Adapts a promo list to a staggered grid of cards and merges in an optional timeline list,
 * matched by special id, which adds update text and a new mark. setData and setTimeLineData only
 * post messages to the adapter's Handler. The Handler then rebuilds the holder list, merges the
 * timeline and notifies observers. Images load lazily: each card either takes its image from the
 * LRU cache or schedules a staggered async load. That load is cancelled when the view is recycled
 * and parked during a fling, and the scroll callback retries parked positions once scrolling
 * stops. A static map from position to holder lets a finished image reach its visible card.
 */
package tv.danmaku.bili.fragments.promo2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredListAdapter;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import tv.danmaku.android.WindowManagerHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.api.BiliPromoList;
import tv.danmaku.bili.api.BiliTimelineBangumi;
import tv.danmaku.bili.api.BiliTimelineBangumiList;
import tv.danmaku.bili.fragments.promo.PromoListImageLoaderLauncher;
import tv.danmaku.bili.fragments.promo.PromoListItemRow;
import tv.danmaku.bili.fragments.promo2.baseadatper.GPlusListAdapter;
import tv.danmaku.bili.fragments.promo2.baseadatper.SpeedScrollListener;
import tv.danmaku.bili.image.ScalableImageView;

public class PromoListAdapter2 extends GPlusListAdapter 
implements StaggeredListAdapter {
    public interface OnItemClickListener {
        public void onItemClick(View view, int position, long id);
    }
    
    /**
     * Caches a card's child views on the view's tag. It also records which position and image key
     * the card currently shows, plus the card's pending load runnable.
     */
    public static class ViewHolder {
        public Runnable mRunnable;
        public int mPosition = -1;
        public String mImageKey; 

        public ScalableImageView img;
        public TextView title;
        public ViewGroup layout;
        public TextView text1;
        public TextView text2;
        public View newMark;
        
        /**
         * Static, so it is shared by every adapter instance. It maps each position to the holder
         * last bound to it, which lets image callbacks find a card by its position.
         */
        public static final SparseArray<ViewHolder> sViewHolders = new SparseArray<ViewHolder>();

        /**
         * Child views are looked up only when the view has no holder yet; on the reuse path setTag
         * simply stores the same holder again.
         */
        public static ViewHolder getHolder(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.img = (ScalableImageView) view.findViewById(R.id.image);
                holder.layout = (ViewGroup) view.findViewById(R.id.detail_line);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.text1 = (TextView) view.findViewById(R.id.update_detail_1);
                holder.text2 = (TextView) view.findViewById(R.id.update_detail_2);
                holder.newMark = view.findViewById(R.id.update_detail_new);
            }
            view.setTag(holder);
            return holder;
        }
        
        public void setPositionAndKey(int position, String key) {
            // Removes the old entry only if this holder still owns it, because another holder may
            // have been bound to that position since.
            if (mPosition != -1 && position != mPosition && sViewHolders.get(mPosition) == this) {
                sViewHolders.delete(mPosition);
            }
            // Registers the holder under its new position when it is first bound or has moved;
            // rebinding the same position leaves the map untouched.
            if (mPosition == -1 || position != mPosition) {
                sViewHolders.put(position, this);
            }
            mPosition = position;
            mImageKey = key;
        }
        
        public static ViewHolder getHolder(int position) {
            return sViewHolders.get(position);
        }
    }
    
    /**
     * Pairs a promo with its matched timeline entry, which stays null until a merge, and caches
     * the derived update texts.
     */
    private class BangumiDataHolder {
        BiliPromo promo;
        BiliTimelineBangumi timeline;
        String mUpdateText1;
        String mUpdateText2;
        String mUpdateText0;

        public BangumiDataHolder(BiliPromo p, BiliTimelineBangumi t) {
            promo = p; timeline = t;
        }
        
        /**
         * Without a timeline, returns the end-episode text cached in mUpdateText0. Once a timeline
         * is attached, the episode-count text computed into mUpdateText1 takes over and is reused.
         * Separate fields keep the earlier text from masking the timeline text.
         */
        public String getUpdateText1() {
            if (mUpdateText1 != null) {
                return mUpdateText1;
            }
            
            if (timeline == null) {
                mUpdateText1 = null;
                if (mUpdateText0 != null) {
                    return mUpdateText0;
                }
                
                mUpdateText0 = getBGMInfoText(promo.mEndEPCount, true);
                return mUpdateText0;
            }

            if (mUpdateText1 == null) {
                mUpdateText1 = getBGMInfoText(timeline.mBangumiCount, false);
            }

            return mUpdateText1;
        }
        
        /**
         * Renders the attention count as text, so 1234 becomes "1234". The result stays null for
         * zero, for a negative count or when there is no timeline, and getRowView then hides
         * text2.
         */
        public String getUpdateText2() {
            if (timeline == null) {
                mUpdateText2 = null;
                return mUpdateText2;
            }
            if (mUpdateText2 == null && timeline.mAttention > 0) {
                mUpdateText2 = String.format("%d", timeline.mAttention);
            }
            return mUpdateText2;
        }
    }
    
    /**
     * Empty or null input gives an empty string. Because && binds tighter than ||, a leading '-'
     * always maps to the all text, and "1" does too when end is set. Otherwise a range with a dash
     * after the first character, such as "1-12", or an all-digit value such as "24" goes into the
     * end or running count format. Anything else passes through unchanged.
     */
    private String getBGMInfoText(String strNum, boolean end) {
        if (TextUtils.isEmpty(strNum)) {
            strNum = "";
        } else if(end && strNum.equals("1") || (strNum.charAt(0) == '-')) {
            strNum = mTextTimeLineBangumiAll;
        } else if(strNum.indexOf('-') > 0 || TextUtils.isDigitsOnly(strNum)) {
            strNum = String.format(end ? mTextBGMEndCountFMT : mTextBGMCountFMT, strNum);
        }
        return strNum;
    }

    public PromoListAdapter2(Context context,
                             SpeedScrollListener scrollListener,
                             boolean isAnimated, PromoListFragment promoListFragment,
                             PromoListImageLoaderLauncher launcher) {
        super(context, scrollListener, null, isAnimated);
        // With a null listener, no scroll callback ever retries loads parked during a fling.
        if(scrollListener != null) {
            scrollListener.setCallback(mScrollingCallback);
        }
        init(promoListFragment, launcher);
    }

    /**
     * Sets the fragment reference, the loader, the column counts and width, and the format strings
     * that getBGMInfoText reads. All of these must be in place before any row is built.
     */
    public void init(PromoListFragment promoListFragment, PromoListImageLoaderLauncher launcher) {
        mWeakFragment = new WeakReference<PromoListFragment>(promoListFragment);
        mImageLoaderLauncher = launcher;
        mColumnCount = promoListFragment.getResources().getInteger(R.integer.config_grid_per_promo_row);
        mColumnCountLandScape = promoListFragment.getResources().getInteger(R.integer.config_grid_per_promo_row_landscape);
        // Must run after both column counts are read, since the width is divided by them.
        updateColumnWidth(promoListFragment.getActivity());
        Resources resouce = promoListFragment.getResources();
        mTextTimeLineBangumiAll = resouce.getString(R.string.time_line_bangumi_all);
        mTextBGMCountFMT = resouce.getString(R.string.time_line_bangumi_count_fmt);
        mTextBGMEndCountFMT = resouce.getString(R.string.time_line_bangumi_end_count_fmt);
    }
    
    /**
     * Rebuilds every holder from scratch, which drops any timeline merged earlier; the Handler
     * merges the timeline again straight after. Only the first item can become the two-column
     * header: it must be Large or Banner style, and its height at double column width must stay
     * under 60% of the screen height. For example, a width of 540 and a ratio of 0.5 give
     * 540*2*0.5=540, which is below 0.6*1920=1152, so the item spans both columns.
     */
    protected void fillDataHolderList(BiliPromoList promoList) {
        clear();
        mHasLargeHeaderFixedView = false;
        for (BiliPromo data : promoList.mList) {
            data.calcRatioValue();
            BiliPromo.Style style = data.getStyle();
            if (mDataHolderList.isEmpty() 
                    && (BiliPromo.Style.Large.equals(style) || BiliPromo.Style.Banner.equals(style) )
                    && mColumnWidth * 2 * data.getHeightRatio() < mScreenHeight * 0.6f) {
                mHasLargeHeaderFixedView  = true;
            }
            mDataHolderList.add(new BangumiDataHolder(data, null));
        }
    }
    
    /**
     * Attaches to each promo with a positive special id the first timeline entry carrying the same
     * positive id. Promos with no match keep whatever timeline they held before. The cost is
     * promos times timeline entries.
     */
    protected void fillDataHolderList(BiliTimelineBangumiList timelineList) {
        for(BangumiDataHolder data : mDataHolderList) {
            if (data.promo.mSpId > 0) {
                for(BiliTimelineBangumi timeline : timelineList.mList){
                    if (timeline.mSpid > 0 &&  timeline.mSpid == data.promo.mSpId) {
                        data.timeline = timeline;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        // Reports zero rows until valid promo data is set; after that it reports the size of the
        // holder list, which the Handler fills later.
        if (mPromoList == null || !mPromoList.isValidResult()) {
            return 0;
        }
        return mDataHolderList.size();
    }
    
    @Override
    public int getViewTypeCount() {
        return PROMO_TYPE_COUNT;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Only position 0 can take the large type, and only when the header check in
        // fillDataHolderList passed. The two types in use match PROMO_TYPE_COUNT.
        return mHasLargeHeaderFixedView == true && position == 0 ?  
                PROMO_TYPE_LARGE : PROMO_TYPE_NORMAL;
    }

    @Override
    public int getItemViewSpanCount(int position) {
        // The header spans both columns; every other card spans one.
        return mHasLargeHeaderFixedView == true && position == 0 ? 2 : 1;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         
        return super.getView(position, convertView, parent);
    }

    @Override
    protected View getRowView(int position, View convertView, ViewGroup parent) {
        // Returns null before valid data arrives and for any position outside the holder list.
        if (mPromoList == null || !mPromoList.isValidResult() || position < 0 || mDataHolderList.isEmpty() || position >= mDataHolderList.size()) {
            return null;
        } 
        BangumiDataHolder dataHolder = mDataHolderList.get(position);
        BiliPromo data = dataHolder.promo;
        BiliTimelineBangumi timeline = dataHolder.timeline;
        if (data == null) {
            return null;
        }
        // Rebinding this position clears any earlier cancel mark, so the new load is allowed to
        // run.
        mCancelPositions.delete(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(mLayoutResourceId, null, false);
            // The click listener reads the position back from the holder stored in the view's tag.
            convertView.setOnClickListener(mViewClickListener);
        }
        
        ViewHolder viewHolder = ViewHolder.getHolder(convertView);
        viewHolder.img.setHeightRatio(data.getHeightRatio());
        // The view was recycled from another position, so that position's pending load is
        // cancelled before the holder moves.
        if (viewHolder.mPosition > -1 && viewHolder.mPosition != position) {
            cancelImageLoading(viewHolder.mPosition, viewHolder);
        }
        if (viewHolder.mPosition == -1 || viewHolder.mPosition != position) {
            // Clears the old picture so a recycled card never shows another item's image while its
            // own image loads.
            viewHolder.img.setImageDrawable(null);
        }
        viewHolder.setPositionAndKey(position, data.mImageKey);
        // Staggers loads by 50 ms per row below the first visible row; for example, position 7
        // with a first visible position of 4 waits 150 ms. A zero or negative delay posts at once.
        // Passing false lets a fling park this load.
        refreshImageAt(position, data, viewHolder, mImageLoaderLauncher, (position - scrollListener.getFirstPosition()) * 50, false);
        
        if (TextUtils.isEmpty(data.mRemark)) {
            viewHolder.layout.setVisibility(View.GONE);
        } else {
            viewHolder.layout.setVisibility(View.VISIBLE);
        }
        if (timeline != null && timeline.mNew) {
            viewHolder.newMark.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newMark.setVisibility(View.INVISIBLE);
        }
        viewHolder.title.setText(data.mRemark); 
        // With neither a timeline nor an end count, text1 is cleared and text2 hidden. Otherwise
        // getUpdateText1 picks between the two sources.
        if (timeline == null && data.mEndEPCount == null) {
            viewHolder.text1.setText(null);
            viewHolder.text2.setVisibility(View.GONE);
        } else {
            viewHolder.text1.setText(dataHolder.getUpdateText1());
            
            String update2 = dataHolder.getUpdateText2(); 
            if (update2 == null) {
                viewHolder.text2.setVisibility(View.GONE);
            } else {
                viewHolder.text2.setVisibility(View.VISIBLE);
                viewHolder.text2.setText(update2);
            }
        }
        
        return convertView;
    }

    /**
     * The cancel mark makes a runnable that is still queued for that position return early. The
     * run consumes the mark, and so does the next bind of that position.
     */
    private void cancelImageLoading(int position, final ViewHolder viewHolder) {
        mCancelPositions.put(position, true);
        if (viewHolder.mRunnable != null) {
            mHandler.removeCallbacks(viewHolder.mRunnable);
            viewHolder.mRunnable = null;
        }
    }
    
    /**
     * Retries deferred loads for positions up to end, excluding end. A 0 result (already
     * cached or no deferred holder) advances start, so only scheduled loads add to the stagger.
     * For example, from 3 with 3 cached, 4 waits 40 ms and 5 waits 80 ms.
     */
    private void refreshImageAt(int first, int end) {
        int start = Math.max(first, 0);
        int i = start;
        while (i < end && i < getCount()) {
            int result = refreshImageAt(i
                    , (BiliPromo)getItem(i)
                    , mDelayPositions.get(i)
                    , mImageLoaderLauncher
                    , (i - start + 1) * 40
                    , true);
            if (result == 0) {
                start ++;
            }
            ++i;
        }
    }
    
    /**
     * Returns 0 when nothing was scheduled, either because there was no holder or because the
     * image was already cached. Returns 1 when a load runnable was posted. A cached image is set
     * only if the holder still shows this position and has no image yet.
     */
    private int refreshImageAt(final int position, 
                                final BiliPromo data,
                                final ViewHolder holder, 
                                final PromoListImageLoaderLauncher imageLoaderLauncher,
                                final long deltaTime,
                                final boolean forceInvalidate) {
        if (holder == null) {
            return 0;
        }
        Drawable drawable = imageLoaderLauncher.getImageLruCache().get(data.mImageKey);
        if (drawable != null) {
            if (holder.mPosition == position && holder.img.getDrawable() == null) {
                holder.img.setImageDrawable(drawable);
            }
            return 0;
        }
                
        // not cached yet: schedule an async load, replacing any pending one
        Runnable oldRunnable = holder.mRunnable;
        holder.mRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, because the card may have been recycled after
                // the runnable was posted.
                boolean cancelLoading = mCancelPositions.get(position, false);
                if (cancelLoading) {
                    mCancelPositions.delete(position);
                    return;
                }
                
                // During a fling, a load that isn't forced is parked under its position for the
                // scroll-stop retry.
                if (scrollListener != null && !forceInvalidate && scrollListener.isFlingScrolling()) {
                    mDelayPositions.put(position, holder);
                    return;
                }
                imageLoaderLauncher.asyncLoadImage(
                        position
                        , 0
                        , data.mImageKey
                        , data.mImageUrl
                        , mColumnWidth
                        , 0);
                // Once the load has been requested, any parked entry for this position is removed.
                mDelayPositions.delete(position);
            }
            
        };

        if (oldRunnable != null) {
            mHandler.removeCallbacks(oldRunnable);
        }
                
        if (deltaTime <= 0) {
            mHandler.post(holder.mRunnable);
        } else {
            mHandler.postDelayed(holder.mRunnable, deltaTime);
        }
        return 1;
    }
    
    /**
     * Resets the holders, the row lists and the cancel marks before a rebuild.
     */
    public void clear() {
        mDataHolderList.clear();
        mLargeQueue.clear();
        mItemRows.clear();
        mCancelPositions.clear();
    }

    public final void setData(BiliPromoList promoList) {
        // Stored at once so getCount and getItem see the data, while the holders are built later
        // on the Handler. The column width is recomputed first so the header check uses the
        // current orientation.
        mPromoList = promoList;
        PromoListFragment fragment = mWeakFragment.get();
        if (fragment == null) {
            
        } else {
            updateColumnWidth(fragment.getActivity());
            if (mPromoList == null || !mPromoList.isValidResult()) {
            } else {
                mHandler.sendEmptyMessage(PROMO_DATA_RECEIVED);
            }
        }
    }
	
	private void updateColumnWidth(Context context) {
        
        Display d = WindowManagerHelper.getDefaultDisplay(context);
        mScreenHeight = d.getHeight();
        // Uses the landscape column count when the display is wider than it is tall; for example,
        // 1920x1080 with 3 columns gives 640 px per column. The same width is passed to the loader
        // as the target size.
        mColumnWidth = d.getWidth() / (d.getWidth() > d.getHeight() ? mColumnCountLandScape : mColumnCount);
    }

    @Override
    public Object getItem(int position) {
        if (mPromoList == null || !mPromoList.isValidResult()) {
            return null;
        } 
        // Indexes the raw promo list, which lines up with the holder list because both follow the
        // same order.
        return mPromoList.mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void notifyOrientionChangedToLandScape() {
        Log.e(TAG, "notifyOrientionChangedToLandScape");
    }

    public void notifyOrientionChangedToPortrait() {
    }

    /**
     * Called with a loaded image key. It finds the card through the static position map and sets
     * the cached drawable only if that holder still shows the position. subIndex is unused.
     */
    public void refreshImageAt(int position, final int subIndex, final String imageKey) {
        if (-1 == position) {
            return;
        }
        ViewHolder holder = ViewHolder.getHolder(position);
        if (holder == null) {
            return;
        }
        Drawable drawable =  mImageLoaderLauncher.getImageLruCache().get(imageKey);
        if (drawable == null) {
            return;
        }
        if (holder.mPosition == position) {
            holder.img.setImageDrawable(drawable);
        }
    }
    
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
    
    public void setTimeLineData(BiliTimelineBangumiList timelineList) {
        // Like setData, this only posts a message. The merge itself also waits for valid promo
        // data.
        mTimeLineList = timelineList;
        if (mTimeLineList == null || !mTimeLineList.isValidResult()) {
        } else {
            mHandler.sendEmptyMessage(TIMELINE_DATA_RECEIVED);
        }
    }

    private static final String TAG = "PromoListAdapter2";
    private static final int PROMO_TYPE_COUNT  = 2;
    private static final int PROMO_TYPE_NORMAL = 0;
    private static final int PROMO_TYPE_LARGE  = 1;
    
    private int mLayoutResourceId = R.layout.bili_app_promo2_item_card;
    private WeakReference<PromoListFragment> mWeakFragment;
    private PromoListImageLoaderLauncher mImageLoaderLauncher;
    
    private BiliPromoList mPromoList;
    private BiliTimelineBangumiList mTimeLineList;
    protected LinkedList<BiliPromo> mLargeQueue = new LinkedList<BiliPromo>();
    protected LinkedList<PromoListItemRow> mItemRows = new LinkedList<PromoListItemRow>();
    protected LinkedList<BangumiDataHolder> mDataHolderList = new LinkedList<BangumiDataHolder>();
    
    private int mColumnCount = 2;
    private int mColumnCountLandScape = 3;
    private int mColumnWidth;
    private OnItemClickListener mOnItemClickListener;
    private int mScreenHeight;
    private boolean mHasLargeHeaderFixedView;
    
    // string
    private String mTextTimeLineBangumiAll;
    private String mTextBGMCountFMT;
    private String mTextBGMEndCountFMT;
    

    /**
     * Positions whose pending load was cancelled by recycling; an entry is consumed by the
     * runnable or cleared on rebind.
     */
    final SparseBooleanArray mCancelPositions = new SparseBooleanArray();
    /**
     * Holders whose load a fling deferred, keyed by position, for the retry in the scroll
     * callback.
     */
    final SparseArray<ViewHolder> mDelayPositions = new SparseArray<ViewHolder>();

    private static final int PROMO_DATA_RECEIVED = 0x0001;
    private static final int TIMELINE_DATA_RECEIVED = 0x0002;
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            
            switch(msg.what) {
                // This case has no break and falls into the timeline case, so a timeline that
                // arrived before the promos is merged right after the rebuild.
                case PROMO_DATA_RECEIVED: {
                    fillDataHolderList(mPromoList);
                    notifyDataSetChanged();
                }
                case TIMELINE_DATA_RECEIVED: {
                    if(mPromoList == null || mTimeLineList == null ||
                            !mPromoList.isValidResult() || !mTimeLineList.isValidResult())
                    {}  else {
                            fillDataHolderList(mTimeLineList);
                            notifyDataSetChanged();
                    }
                }
                break;
            }
        }
    };
    
    private View.OnClickListener mViewClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder != null) {
                    // The id passed along equals the position, because getItemId returns the
                    // position.
                    mOnItemClickListener.onItemClick(v, holder.mPosition, getItemId(holder.mPosition));
                }
            }
        }
    };

    private SpeedScrollListener.Callback mScrollingCallback = new SpeedScrollListener.Callback() {
        @Override
        public void onScrollingStop(int startPosition, int endPosition) {
            refreshImageAt(startPosition, endPosition);
        }
        @Override
        public void onScrollingPrepareToStop(int startPosition, int endPosition) {
            refreshImageAt(startPosition, endPosition);
        }
    };
}
