/*
 * Base row for the promo grids, holding an ordered list of children (promo data plus target view
 * id) and binding them to image hosts in an inflated layout. The factory subclasses call addChild,
 * which fixes each child's sub-index as its list position; that index is shared by the view
 * holder's host list, the click map and the launcher's load requests. getView binds the views and
 * records the holder. When a load finishes, refreshImageAt(subIndex, key, launcher) uses that
 * holder to place the image, but only if the holder still shows this row.
 */
package tv.danmaku.bili.fragments.promo;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tv.danmaku.android.WindowManagerHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.SystemEvaluation;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.fragments.promo2.PromoListFragment;
import tv.danmaku.bili.image.AbsImageViewHost;

public class PromoListItemGridRow extends PromoListItemRow {
    
    private final static String TAG = PromoListItemGridRow.class.getSimpleName();
    private final static boolean ENABLE_VERBOSE = false;

	/**
	 * Ordered by sub-index; the ViewHolder's host list uses the same order.
	 */
	public ArrayList<Child> mChildren = new ArrayList<Child>(3);
    /**
     * Maps a view id to its child's index so a click can find its promo.
     */
    public SparseIntArray mMapViewIdToPosition = new SparseIntArray(3);

	private final int mLayoutResourceId;
    
    /**
     * Holder from the last getView call; it is cleared when its view has been rebound to another
     * row position.
     */
    private ViewHolder mLastViewHolder;
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // SparseIntArray.get returns 0 for an unknown id, so such a click resolves to the
            // first child.
            int position = getImagePostionById(v.getId());
            if (position >= 0 && position < mChildren.size()) {
                Child child = mChildren.get(position);
                if (!child.isEmpty()) {
                    PromoListFragment.intentToPromo(v.getContext(), child.mData);
                }
            }
        }};

    /**
     * Caches one image host per child, looked up by view id at creation; a missing view gives a
     * null entry, which callers skip.
     */
    private final static class ViewHolder {
        public int mPosition;
        public ArrayList<AbsImageViewHost> mImageHostList;

        public ViewHolder(View itemView, int position, ArrayList<Child> children) {
            mPosition = position;
            mImageHostList = new ArrayList<AbsImageViewHost>(children.size());
            for (Child child : children) {
                mImageHostList.add((AbsImageViewHost) itemView.findViewById(child.mViewId));
            }
        }

        public final AbsImageViewHost getImageViewHost(int position) {
            return position >= 0 && position < mImageHostList.size() ?
                    mImageHostList.get(position) : null;
        }
    }
    
	public static class Child {
		public final BiliPromo mData;
        public final int mViewId;
        /**
         * Set after the first successful inflate, so the fade-in animation plays only once per
         * child.
         */
        public boolean mImageLoaded;

        public int mSubIndex;
        
		/**
		 * The subIndex given here is overwritten by addChild with the list position.
		 */
		public Child(int subIndex, int viewId, BiliPromo data) {
			mData = data;
            mViewId = viewId;
            mSubIndex = subIndex;
		}

        public final boolean isEmpty() {
            return mData == null;
        }
	}
	
    public PromoListItemGridRow(int position, int layoutResourceId, RowType rowType) {
        super(position, rowType);
        mLayoutResourceId = layoutResourceId;
    }

    /**
     * The order of addChild calls decides sub-indexes: the third child added gets index 2 whatever
     * value it was built with.
     */
    protected final void addChild(Child child) {
        child.mSubIndex = mChildren.size();
        mChildren.add(child);
        mMapViewIdToPosition.put(child.mViewId, mChildren.size() - 1);
    }

	@Override
	public final View getView(int position, View convertView, ViewGroup parent,
			PromoListImageLoaderLauncher launcher) {

        View itemView = convertView;

		if (itemView == null) {
			itemView = LayoutInflater.from(parent.getContext()).inflate(mLayoutResourceId, null, false);
		}

        ViewHolder holder = (ViewHolder) itemView.getTag();
        // A recycled view whose holder has fewer hosts than this row has children is re-scanned; a
        // holder with more hosts is reused as is.
        if (holder == null || holder.mImageHostList.size() < mChildren.size()) {
            holder = new ViewHolder(itemView, position, mChildren);
            itemView.setTag(holder);
        } else {
            holder.mPosition = position;
        }
        
        mLastViewHolder = holder;
        
		for (Child child : mChildren) {
            // Hosts are looked up by sub-index, which matches the child's list position, so the
            // order of addChild calls must match the holder's host order.
            AbsImageViewHost imageHost = holder.mImageHostList.get(child.mSubIndex);
            if (null == imageHost) {
                continue;
            }

            // A populated slot gets its data, image or a queued load, and both remarks; an empty
            // slot is reset so it keeps nothing from a recycled view.
            if (!child.isEmpty()) {
				imageHost.setData(child.mData);
                refreshImageAt(child, imageHost, launcher);
                imageHost.setRemark(child.mData.mRemark);
                imageHost.setRemark2(child.mData.mRemark2);
			} else {
                imageHost.setData(null);
                imageHost.setImageResource(android.R.color.transparent);
                imageHost.setOnClickListener(null);
                imageHost.setRemark(null);
                imageHost.setRemark2(null);
			}
		}

        // Slots beyond this row's children are cleared so they keep nothing from a previous row.
        for (int i = mChildren.size(); i < holder.mImageHostList.size(); i++) {
            AbsImageViewHost imageHost = holder.mImageHostList.get(i);
            if (null != imageHost) {
                imageHost.setData(null);
                imageHost.setImageResource(android.R.color.transparent);
                imageHost.setOnClickListener(null);
                imageHost.setRemark(null);
                imageHost.setRemark2(null);
            }
        }

		return itemView;
	}

    /**
     * Called when an image for this row finishes loading, and acts only if the last bound view
     * still shows this row.
     */
    @Override
    public void refreshImageAt(int subIndex, String imageKey, PromoListImageLoaderLauncher launcher) {
        if (null == mLastViewHolder) {
            return;
        }

        // The view was recycled for another position, so the stale holder is dropped and later
        // refreshes stop until getView runs again.
        if (mLastViewHolder.mPosition != mPosition) {
            mLastViewHolder = null;
            return;
        }

        if (subIndex >= mChildren.size()) {
            return;
        }

        Child child = mChildren.get(subIndex);
        // A slot whose key has changed since the request was made ignores the late image and only
        // logs it.
        if (!TextUtils.equals(child.mData.mImageKey, imageKey)) {
            DebugLog.wfmt(TAG, "expired image[%d] %s", subIndex, imageKey);
        } else {
            AbsImageViewHost imageHost = mLastViewHolder.getImageViewHost(subIndex);
            if (null != imageHost) {
                if (child.isEmpty()) {
                    imageHost.setImageResource(android.R.color.transparent);
                    imageHost.setOnClickListener(null);
                    imageHost.setRemark(null);
                    imageHost.setRemark2(null);
                } else {
                    refreshImageAt(child, imageHost, launcher);
                }
            }
        }
    }
    
    /**
     * Shows the image from the memory cache if it is there, otherwise queues a load; either way
     * the slot becomes clickable and visible.
     */
    private void refreshImageAt(Child child, AbsImageViewHost imageHost, PromoListImageLoaderLauncher launcher) {
        
        if (imageHost.inflateImage(child.mData.mImageKey, launcher.getImageLruCache())) {
            if (!child.mImageLoaded) {
                // The fade-in is skipped on low-profile devices, but the slot is still marked
                // loaded.
                if (!SystemEvaluation.isLowProfileDevice()) {
                    imageHost.startImageAnimationFadeIn();
                }
                child.mImageLoaded = true;
            }
        } else {
            // The request width follows the display: on a 1080 px wide display a Medium promo asks
            // for 540 px and any other style for 1080 px, with height 0 passed along.
            Context context = imageHost.getContext();
            Display display = WindowManagerHelper.getDefaultDisplay(context);
            // medium items take half of the display width
            switch (child.mData.getStyle()) {
            case Medium:
                launcher.asyncLoadImage(mPosition, child.mSubIndex, child.mData.mImageKey,
                        child.mData.mImageUrl, display.getWidth() / 2, 0);
                break;
            default:
                launcher.asyncLoadImage(mPosition, child.mSubIndex, child.mData.mImageKey,
                        child.mData.mImageUrl, display.getWidth(), 0);
                break;
            }
        }

        imageHost.setOnClickListener(mOnClickListener);
        imageHost.setVisibility(View.VISIBLE);
    }

	/**
	 * Loads are not cancelled here; a stale result is filtered out later by the key check in
	 * refreshImageAt.
	 */
	@Override
	public void cancelImageLoadingAt(int position, String imageKey, PromoListImageLoaderLauncher launcher) {
	}

    public final int getImagePostionById(int id) {
        return mMapViewIdToPosition.get(id);
    }
    
}
