/*
 * Specialises the category row for the live category with its own view type, a single-row grid,
 * and slot views built from a live layout. Each slot shows a cover, author avatar, title, online
 * count and author name. The overridden newViewHolder makes the inherited getView create the live
 * ViewHolder, whose refreshAllImages attaches the live SubArrayAdapter. Click ids, layout params
 * and the click listener come unchanged from CategoryListItem, and each non-null slot's data is
 * cast to BiliLiveVideoData when bound.
 */
package tv.danmaku.bili.fragments.categorylist;

import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliLiveVideoData;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;

public class CategoryListLiveItem extends CategoryListItem
{

    public CategoryListLiveItem(int position, int nameId, String name, int tid, int itemPerRow)
    {
        super(position, nameId, name, tid, itemPerRow);
    }

    public static final int MAX_SUBITEM_PER_ROW = 6;

    @Override
    int getItemViewType()
    {
        return VIEW_TYPE_CONTENT_LIVE;
    }

    static class LiveViewHolder
    {

        int mPosition;

        ImageView mCover;
        ImageView mAvatar;

        TextView mTitle;
        TextView mInfo;
        TextView mAuthor;

        View mInfoGroup;

        LiveViewHolder(View v, int position)
        {
            mCover = (ImageView) v.findViewById(R.id.image);
            mAvatar = (ImageView) v.findViewById(R.id.avatar);
            mTitle = (TextView) v.findViewById(R.id.title);
            mInfo = (TextView) v.findViewById(R.id.info_online);
            mAuthor = (TextView) v.findViewById(R.id.author);

            mInfoGroup = v.findViewById(R.id.info_group);
        }

        /**
         * An online count of 0 hides the info group. Any other value is shown as plain digits,
         * e.g. 1523 prints "1523".
         */
        public void setItem(BiliLiveVideoData data)
        {
            mTitle.setText(data.mTitle);
            if (data.mOnline == 0)
            {
                mInfoGroup.setVisibility(View.INVISIBLE);
            } else
            {
                mInfoGroup.setVisibility(View.VISIBLE);
                mInfo.setText(String.valueOf(data.mOnline));
            }
            mAuthor.setText(data.mAuthor);
        }
    }

    /**
     * Live-slot adapter that reuses the base getLayoutParams and id scheme, so the base click
     * listener still maps ids back to slots.
     */
    static class SubArrayAdapter extends CategoryListItem.SubArrayAdapter
    {

        public SubArrayAdapter(List<CategoryListItemSub> subItems, View.OnClickListener l)
        {
            super(subItems, l);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LiveViewHolder holder;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.bili_app_category_live_item_sub, parent, false);

                holder = new LiveViewHolder(convertView, position);

                GridLayout.LayoutParams lp = getLayoutParams(position, convertView, parent);
                convertView.setLayoutParams(lp);
                convertView.setTag(holder);
            } else
            {
                holder = (LiveViewHolder) convertView.getTag();
            }
            CategoryListItemSub itemSub = getItem(position);
            if (itemSub == null)
            {
                holder.mInfoGroup.setVisibility(View.INVISIBLE);
            } else
            {
                // Slot data must be a BiliLiveVideoData here, or the cast throws
                // ClassCastException.
                BiliLiveVideoData itemLiveVideo = (BiliLiveVideoData) itemSub.mData;
                holder.setItem(itemLiveVideo);

                ImageLoader.getInstance().displayImage(itemLiveVideo.mPic, holder.mCover,
                        DefaultDisplayImageOptions.getDefaultOptions_VideoThumbnail(!itemSub.mImageLoaded));
                // The avatar uses avatar options and is requested on every bind. The cover's flag
                // turns false after its first display.
                ImageLoader.getInstance().displayImage(itemLiveVideo.mFace, holder.mAvatar,
                        DefaultDisplayImageOptions.getDefaultOptions_Avatar());
                itemSub.mImageLoaded = true;

                convertView.setOnClickListener(mItemClick);
            }
            // Same id rule as the base adapter: listener hash plus position, set for null slots
            // too.
            convertView.setId(mItemClick.hashCode() + position);
            return convertView;
        }
    }

    static class ViewHolder extends CategoryListItem.ViewHolder
    {

        public ViewHolder(View itemView, int position)
        {
            super(itemView, position);

            // Live rows use a single grid row. Columns are still set from itemPerRow on refresh.
            mGridLayout.setRowCount(1);
        }

        /**
         * Overridden so the nested live SubArrayAdapter is created here. The inherited method
         * would attach the base adapter.
         */
        @Override
        public void refreshAllImages(int itemPerRow, ArrayList<CategoryListItemSub> subItems,
                                     View.OnClickListener l)
        {
            mGridLayout.setColumnCount(itemPerRow);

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
     * Called from the inherited getView, so live rows get the live holder without changing
     * getView.
     */
    @Override
    protected ViewHolder newViewHolder(int position, View itemView)
    {
        return new ViewHolder(itemView, position);
    }
}
