/*
 * Models one category row in the category list. Each row owns twelve sub-item slots of videos and
 * shows them as a grid. getView inflates or reuses the row view, then hands the slot list and one
 * shared click listener to a ViewHolder, which feeds them to a SubArrayAdapter on the row's
 * AdapterGridLayout. The adapter sizes each slot view to an equal column and gives it an id of
 * listener hash plus slot index, which the listener subtracts back to find the clicked slot.
 * getCategoryList builds one item per root category child.
 */
package tv.danmaku.bili.fragments.categorylist;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.category.CategoryManager;
import tv.danmaku.bili.api.category.CategoryMeta;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.widget.view.AdapterGridLayout;

public class CategoryListItem extends AbsCategoryListItem
{

    @Deprecated
    public int mIntentImageId;

    /**
     * The constructor allocates twice this many slots, so every item starts with 12 null entries.
     */
    public static final int MAX_SUBITEM_PER_ROW = 6;

    /**
     * Index of this item in the array built by getCategoryList. refreshAllImages(int) compares it
     * with the holder's last bound position.
     */
    public int mPosition;

    public int mNameId;
    public String mName;

    /**
     * The grid adapter holds this list by reference. Its size, not the number of filled slots,
     * sets the adapter's count.
     */
    public ArrayList<CategoryListItemSub> mSubArray = new ArrayList<CategoryListItemSub>();

    private ViewHolder mLastViewHolder;

    public CategoryListItem(int position, int nameId, String name, int tid, int itemPerRow)
    {
        super(tid);
        mPosition = position;
        mNameId = nameId;
        mName = name;
        mTid = tid;
        // Slots start null. The adapter hides the info group of a null slot, and the click
        // listener ignores it.
        for (int i = 0; i < MAX_SUBITEM_PER_ROW * 2; i++)
        {
            mSubArray.add(null);
        }
    }

    @Override
    int getItemViewType()
    {
        return VIEW_TYPE_CONTENT;
    }

    /**
     * One listener per item serves every slot view. Its hashCode is the base of the view ids the
     * adapter assigns.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            CategoryListFragment fragment = getFragment();
            if (fragment != null)
            {
                // view ids are assigned as listener hash code + sub item index
                int id = view.getId();
                int subItemIndex = id - hashCode();
                // The range check rejects ids that did not come from this listener's adapter, for
                // example an id whose difference from the hash is negative or beyond the 12 slots.
                if (subItemIndex >= 0 && subItemIndex < mSubArray.size())
                {
                    CategoryListItemSub subItem = mSubArray.get(subItemIndex);
                    if (subItem != null)
                    {
                        fragment.intentToVideoBrief(subItem.mData);
                        // The analytics event reports the slot as 1-based, so slot 0 is sent as 1.
                        UMeng.feedEvent_HomeLiveContentCount(fragment
                                .getApplicationContext(), subItemIndex + 1);
                    }
                }
            }
        }
    };

    @Override
    public final View getView(int position, View convertView, ViewGroup parent, int itemPerRow)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.bili_app_category_item_2, parent, false);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        boolean isTheSamePosition = false;
        if (viewHolder == null)
        {
            viewHolder = newViewHolder(position, convertView);
        } else
        {
            // Compares the position this holder last showed with the requested one. For example, 3
            // and 3 gives true, so resetAllImages is skipped when the same row is rebound.
            isTheSamePosition = viewHolder.mPosition == position;
            viewHolder.mPosition = position;
        }
        convertView.setTag(viewHolder);

        mLastViewHolder = viewHolder;

        if (!isTheSamePosition)
        {
            viewHolder.resetAllImages(itemPerRow, mSubArray, mOnClickListener);
        }
        // The grid is refreshed on every bind. This keeps the column count, slot list and listener
        // matched to this item even when the view last showed another row.
        viewHolder.refreshAllImages(itemPerRow, mSubArray, mOnClickListener);

        return convertView;
    }

    /**
     * Factory hook. CategoryListLiveItem overrides it so the shared getView builds its live
     * holder.
     */
    protected ViewHolder newViewHolder(int position, View itemView)
    {
        return new ViewHolder(itemView, position);
    }

    // refreshes the last bound holder only while it still shows this item
    public final void refreshAllImages(int itemPerRow)
    {
        if (mLastViewHolder != null)
        {
            // When the holder's recorded position differs from mPosition, the reference is dropped
            // and nothing is redrawn. The next getView of this item sets it again.
            if (mLastViewHolder.mPosition != mPosition)
            {
                mLastViewHolder = null;
            } else
            {
                mLastViewHolder.refreshAllImages(itemPerRow, mSubArray, mOnClickListener);
            }
        }
    }


    /**
     * Adapter over a slot list for the row's grid. Null slots keep their view but hide the info
     * group.
     */
    static public class SubArrayAdapter extends BaseAdapter
    {
        List<CategoryListItemSub> mSubs;
        View.OnClickListener mItemClick;

        public SubArrayAdapter(List<CategoryListItemSub> subItems, View.OnClickListener l)
        {
            mSubs = (subItems == null) ? new ArrayList<CategoryListItemSub>() : subItems;
            mItemClick = l;
        }

        @Override
        public int getCount()
        {
            return mSubs.size();
        }

        @Override
        public CategoryListItemSub getItem(int position)
        {
            return mSubs.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return getItem(position).mSubIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            SubViewHolder holder;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bili_app_category_item_sub,
                        parent, false);

                holder = new SubViewHolder(convertView, position);

                // Layout params are computed only when the view is inflated, from the position it
                // is first created for.
                GridLayout.LayoutParams lp = getLayoutParams(position, convertView, parent);
                convertView.setLayoutParams(lp);
                convertView.setTag(holder);
            } else
            {
                holder = (SubViewHolder) convertView.getTag();
            }
            CategoryListItemSub itemSub = getItem(position);
            if (itemSub == null)
            {
                holder.mInfoGroup.setVisibility(View.INVISIBLE);
            } else
            {
                holder.mInfoGroup.setVisibility(View.VISIBLE);

                holder.setItem(itemSub.mData);

                ImageLoader.getInstance().displayImage(itemSub.mData.mPic, holder.mImage,
                        DefaultDisplayImageOptions.getDefaultOptions_VideoThumbnail(!itemSub.mImageLoaded));
                itemSub.mImageLoaded = true;

                convertView.setOnClickListener(mItemClick);
            }
            // The id is set even for null slots, so each view's id equals the listener hash plus
            // its position, which onClick subtracts. For example, hash 1000 and position 4 give id
            // 1004.
            convertView.setId(mItemClick.hashCode() + position);
            return convertView;
        }

        /**
         * Builds grid params for one slot: margins on all but the first column and first row, and
         * a width that splits a share of the screen into equal columns. The parent must be a
         * GridLayout, since its column count is read through a cast.
         */
        GridLayout.LayoutParams getLayoutParams(int position, View convertView, ViewGroup parent)
        {
            Resources res = parent.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            int margin = res.getDimensionPixelSize(R.dimen.view_margin);
            int num = ((GridLayout) parent).getColumnCount();

            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            GridLayout.LayoutParams rlp = null;
            if (lp == null)
            {
                rlp = new GridLayout.LayoutParams();
            } else
            {
                if (!GridLayout.LayoutParams.class.isInstance(lp))
                {
                    rlp = new GridLayout.LayoutParams(lp);
                } else
                {
                    rlp = (GridLayout.LayoutParams) lp;
                }
            }

            // With 3 columns, position 4 sits in column 1 of row 1. 4 % 3 = 1 adds a left margin
            // and 4 + 1 > 3 adds a top margin; position 0 gets neither.
            if (position % num != 0)
            {
                rlp.leftMargin = margin;
            }
            if (position + 1 > num)
            {
                rlp.topMargin = margin;
            }
            // The share of screen width comes from a string resource, clamped to 0.1..1.0. An
            // unparsable value is logged and the full width is used.
            float pageWidthPercentage = 1.0f;
            try
            {
                String config_catelist_panel_page_width = res.getString(R.string.config_catelist_panel_page_width);
                pageWidthPercentage = Float.valueOf(config_catelist_panel_page_width);
                pageWidthPercentage = Math.max(0.1f, pageWidthPercentage);
                pageWidthPercentage = Math.min(1.0f, pageWidthPercentage);
            } catch (NumberFormatException e)
            {
                DebugLog.printStackTrace(e);
            }
            int width = (int) (dm.widthPixels * pageWidthPercentage);
            int paddingTotal = parent.getPaddingLeft() + parent.getPaddingRight() + margin * (num - 1);
            // Example: a 1080 px screen at 1.0, padding 16 + 16 and margin 8 with 3 columns gives
            // 32 + 16 = 48, so each slot is (1080 - 48) / 3 = 344 px.
            rlp.width = (width - paddingTotal) / num;
            return rlp;
        }
    }

    static class SubViewHolder
    {
        ImageView mImage;
        TextView mInfoViews;
        TextView mInfoDMs;
        TextView mTitle;
        View mInfoGroup;

        int mPosition;

        public SubViewHolder(View mainView, int position)
        {
            mPosition = position;

            mImage = (ImageView) mainView.findViewById(R.id.image);
            mInfoViews = (TextView) mainView.findViewById(R.id.info_views);
            mInfoDMs = (TextView) mainView.findViewById(R.id.info_danmakus);
            mTitle = (TextView) mainView.findViewById(R.id.title);
            mInfoGroup = mainView.findViewById(R.id.info_group);
        }

        public void setItem(BiliVideoData item)
        {
            mInfoViews.setText(getFormattedWan(item.mPlayed));
            mInfoDMs.setText(getFormattedWan(item.mDanmaku));

            mTitle.setText(item.mTitle);
        }

        /**
         * Counts of 10000 or more become the whole ten-thousands followed by 万, e.g. 25300 gives
         * "2万". Counts of 1 to 9999 print as they are, and zero or negative gives "-".
         */
        String getFormattedWan(int num)
        {
            String result = "-";
            if (num > 0)
            {
                int scale = num / 10000;
                if (scale >= 1)
                {
                    result = String.format(Locale.CHINA, "%d万", scale);
                } else
                {
                    result = String.valueOf(num);
                }
            }
            return result;
        }

    }

    /**
     * Row holder that owns the grid and, after the first refresh, the one adapter reused for every
     * later bind.
     */
    static class ViewHolder
    {
        public int mPosition;

        AdapterGridLayout mGridLayout;
        SubArrayAdapter mGridAdapter;

        public ViewHolder(View itemView, int position)
        {
            mPosition = position;

            mGridLayout = (AdapterGridLayout) itemView.findViewById(R.id.grid);
        }

        public void resetAllImages(int itemPerRow, ArrayList<CategoryListItemSub> subArray, View.OnClickListener click)
        {
        }

        public void refreshAllImages(int itemPerRow, ArrayList<CategoryListItemSub> subItems,
                                     View.OnClickListener l)
        {

            mGridLayout.setColumnCount(itemPerRow);

            // The first refresh creates and attaches the adapter. Later refreshes swap its list
            // and listener in place and call notifyDataSetChanged.
            if (mGridAdapter == null)
            {
                mGridAdapter = new SubArrayAdapter(subItems, l);
                mGridLayout.setAdapter(mGridAdapter);
            } else
            {
                mGridAdapter.mSubs = subItems;
                mGridAdapter.mItemClick = l;
                mGridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Counts the child ids of the root category meta. Unlike getCategoryList, it has no option to
     * leave the live category out.
     */
    static public int getCategoryCount(Context context)
    {
        return CategoryManager.getCategoryMeta(context, CategoryManager.T_ROOT).getChildrenIdArray().size();
    }

    static public CategoryListItem[] getCategoryList(Context context, int itemPerRow)
    {
        return getCategoryList(context, itemPerRow, true);
    }

    /**
     * Builds one item per child of the root category, in order. The live child becomes a
     * CategoryListLiveItem when addLive is true and is omitted otherwise.
     */
    static public CategoryListItem[] getCategoryList(Context context, int itemPerRow, boolean addLive)
    {
        ArrayList<CategoryListItem> itemArray = new ArrayList<CategoryListItem>();

        CategoryMeta root = CategoryManager.getRootCategoryMeta(context);
        for (CategoryMeta categoryChild : root.getChildrenArray())
        {
            CategoryListItem item = null;
            // live category
            if (categoryChild.mTid == CategoryManager.T1_LIVE)
            {
                if (addLive)
                {
                    // Positions come from the array's current size, so they stay contiguous when
                    // the live child is skipped. For example, skipping the second child gives
                    // positions 0 and 1 to the first and third.
                    item = new CategoryListLiveItem(itemArray.size(), categoryChild.mNameResId,
                            categoryChild.mNameString, categoryChild.mTid, itemPerRow);
                }
            } else
            {
                item = new CategoryListItem(itemArray.size(), categoryChild.mNameResId, categoryChild.mNameString,
                        categoryChild.mTid, itemPerRow);
            }
            if (item != null)
            {
                itemArray.add(item);
            }
        }

        return itemArray.toArray(new CategoryListItem[itemArray.size()]);
    }

}
