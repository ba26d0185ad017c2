/*
 * Binds one video entry of a video list to a recycled row view and handles what the row does: open
 * a page, add the video to favorites, or react to a played video. getView reuses or inflates the
 * row, keeps a ViewHolder in the view's tag, and fills in the title and author. It then lets the
 * holder apply the ShowMode, which decides the second statistic row, the image source and, for
 * some modes, the title and layout. The same ShowMode also picks the activity that intentTo
 * launches and the image URL that refreshImageAt loads. The item remembers the last holder that
 * bound it and whether its image has been shown once.
 */
package tv.danmaku.bili.fragments.videolist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.author.AuthorVideoListActivity;
import tv.danmaku.bili.activities.topic.pager.TopicSeasonPagerActivity;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.api.AsyncAddToFavoriteList;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;
import tv.danmaku.bili.widget.view.BLFrameLayout;

public class VideoListItemVideo extends VideoListItem {

    /**
     * Held weakly so the item does not keep the adapter reachable; getAdapter returns null once
     * the adapter is gone.
     */
    public WeakReference<VideoListBaseAdapter> mWeakAdapter;

    /**
     * Position this item was created for; notifyVideoPlayed compares it with the position of the
     * last holder.
     */
    public int mPosition;

    public BiliVideoData mData;

    /**
     * Chooses which statistic, image and target screen the row uses; the constructor replaces a
     * null mode with PLAYED.
     */
    public ShowMode mShowMode = ShowMode.PLAYED;

    /**
     * Holder that most recently bound this item in getView; notifyVideoPlayed clears it when that
     * holder now shows another position.
     */
    private ViewHolder mLastViewHolder;


    /**
     * Caches the row's child views so a recycled row is not searched again, and getView stores it
     * as the row view's tag. It also records the bound item so getItem can return it.
     */
    public static class ViewHolder implements ItemHolder {
        /**
         * Row position last bound; getView updates it whenever the holder is reused.
         */
        public int mPosition;

        public TextView mName;
        public View mText1Group;
        public TextView mText1Name;
        public TextView mText1;
        public View mText2Group;
        public TextView mText2Name;
        public TextView mText2;
        public ImageView mImageView;
        public ImageView mTipsImageView;
        public FrameLayout mframeLayout;
        public VideoListItemVideo mItem;

        /**
         * Looks up every child view once; the view must come from a layout that defines these ids,
         * or the matching fields stay null.
         */
        public ViewHolder(View view, int position) {
            mPosition = position;

            mframeLayout = (FrameLayout) view.findViewById(R.id.video_item_framelayout);
            mName = (TextView) view.findViewById(R.id.name);
            mText1Group = view.findViewById(R.id.text1_group);
            mText1Name = (TextView) view.findViewById(R.id.text1_name);
            mText1 = (TextView) view.findViewById(R.id.text1);
            mText2Group = view.findViewById(R.id.text2_group);
            mText2Name = (TextView) view.findViewById(R.id.text2_name);
            mText2 = (TextView) view.findViewById(R.id.text2);
            mImageView = (ImageView) view.findViewById(R.id.image);
            mTipsImageView = (ImageView) view.findViewById(R.id.tips_image);
        }


        /**
         * Sets the two text rows for the item's mode. All text views are made visible and the tips
         * image hidden first, so each case only has to hide or fill what it changes. Each count is
         * shown only when it is above zero; otherwise its whole row group is hidden.
         */
        public final void refreshShowMode(Context context, VideoListItemVideo item, int position) {
            mItem = item;

            BiliVideoData data = item.mData;
            mText1Group.setVisibility(View.VISIBLE);
            mTipsImageView.setVisibility(View.GONE);
            mText1Name.setVisibility(View.VISIBLE);
            mText1.setVisibility(View.VISIBLE);
            mText2Name.setVisibility(View.VISIBLE);
            mText2.setVisibility(View.VISIBLE);


            // PLAYED, CREATE_TIME and PUB_DATE have no case of their own and reach default, so
            // they show the play count.
            switch (item.mShowMode) {
                case DANMAKU:
                    if (data.mDanmaku > 0L) {
                        mText2Group.setVisibility(View.VISIBLE);
                        mText2Name.setText(R.string.VideoBrief_danmaku);
                        mText2.setText(String.valueOf(data.mDanmaku));
                    } else {
                        mText2Group.setVisibility(View.GONE);
                    }
                    break;
                case FAVORITE:
                    if (data.mFavorites > 0) {
                        mText2Group.setVisibility(View.VISIBLE);
                        mText2Name.setText(R.string.VideoBrief_favorites);
                        mText2.setText(String.valueOf(data.mFavorites));
                    } else {
                        mText2Group.setVisibility(View.GONE);
                    }
                    break;
                case REVIEW:
                    if (data.mReview > 0L) {
                        mText2Group.setVisibility(View.VISIBLE);
                        mText2Name.setText(R.string.VideoBrief_review);
                        mText2.setText(String.valueOf(data.mReview));
                    } else {
                        mText2Group.setVisibility(View.GONE);
                    }
                    break;
                case CREDIT:
                    if (data.mCredit > 0L) {
                        mText2Group.setVisibility(View.VISIBLE);
                        mText2Name.setText(R.string.VideoBrief_credit);
                        mText2.setText(String.valueOf(data.mCredit));
                    } else {
                        mText2Group.setVisibility(View.GONE);
                    }
                    break;
                case COIN:
                    if (data.mCoins > 0L) {
                        mText2Group.setVisibility(View.VISIBLE);
                        mText2Name.setText(R.string.VideoBrief_coin);
                        mText2.setText(String.valueOf(data.mCoins));
                    } else {
                        mText2Group.setVisibility(View.GONE);
                    }
                    break;
                // Topic entries replace the title with the topic's own and show the tips image;
                // the topic time decides the layout.
                case SPECIAL:
                    mName.setText(data.mSpecialData.mTitle);
                    mTipsImageView.setVisibility(View.VISIBLE);
                    // Without a time, the rows show the video count and the clicks; with a time,
                    // the first row shows it and the second row is hidden.
                    if (TextUtils.isEmpty(data.mSpecialData.mTime)) {
                        mText2Group.setVisibility(View.VISIBLE);
                        mText1Name.setText(R.string.VideoBrief_video_count);
                        mText1.setText(String.valueOf(data.mSpecialData.mCount));
                        mText2Name.setText(R.string.topic_clicked);
                        mText2.setText(String.valueOf(data.mSpecialData.mClick));
                    } else {
                        mText1Name.setText(R.string.VideoBrief_favorite_time);
                        mText1.setText(data.mSpecialData.mTime);
                        mText2Group.setVisibility(View.GONE);
                    }
                    break;
                // User entries drop the statistic text, the frame background and the parent's
                // padding, and show the user name beside a 50 dp square avatar.
                case FOLLOWER:
                    mText1Name.setVisibility(View.GONE);
                    mText1.setVisibility(View.GONE);
                    mText2Name.setVisibility(View.GONE);
                    mText2.setVisibility(View.GONE);

                    mframeLayout.setBackgroundResource(android.R.color.transparent);

                    // The frame's parent must be a FrameLayout here, or this cast throws
                    // ClassCastException.
                    FrameLayout frameLayout = (FrameLayout) mframeLayout.getParent();
                    frameLayout.setPadding(0, 0, 0, 0);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // For example, at density 2.0 the 10 dp margin becomes 20 px.
                    params.leftMargin = dip2px(context, 10);
                    mName.setLayoutParams(params);
                    mName.setText(data.mUserInfo.getName());

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(dip2px(context, 50), dip2px(context, 50));
                    mImageView.setLayoutParams(params2);

                    break;
                // No break: after prefixing the rank, control falls into default to show the play
                // count. Position 0 gives "1. " followed by the video title.
                case RANKS:
                    mName.setText(new StringBuilder(String.valueOf(position + 1)).append(". ").append(data.mTitle).toString());
                default:
                    if (data.mPlayed > 0L) {
                        mText2Group.setVisibility(View.VISIBLE);
                        mText2Name.setText(R.string.VideoBrief_played);
                        mText2.setText(String.valueOf(data.mPlayed));
                    } else {
                        mText2Group.setVisibility(View.GONE);
                    }
                    break;
                // Matched on its own even though it comes after default; it hides the author row
                // and shows only the play count.
                case IN_SPECIAL:
                    mText1Group.setVisibility(View.GONE);
                    if (data.mPlayed > 0L) {
                        mText2Group.setVisibility(View.VISIBLE);
                        mText2Name.setText(R.string.VideoBrief_played);
                        mText2.setText(String.valueOf(data.mPlayed));
                    } else {
                        mText2Group.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        /**
         * Loads the image for the mode: the topic picture, the user's avatar, or the video
         * thumbnail. The option flag passed is true only on the item's first call, since
         * mImageLoaded is set right after.
         */
        public final void refreshImageAt(VideoListItemVideo item) {
            switch (item.mShowMode) {
                case SPECIAL:
                    ImageLoader.getInstance().displayImage(item.mData.mSpecialData.mPic, mImageView,
                            DefaultDisplayImageOptions.getDefaultOptions_VideoThumbnail(!item.mImageLoaded));
                    break;
                case FOLLOWER:
                    ImageLoader.getInstance().displayImage(item.mData.mUserInfo.getAvatar(), mImageView,
                            DefaultDisplayImageOptions.getDefaultOptions_VideoThumbnail(!item.mImageLoaded));
                    break;
                default:
                    ImageLoader.getInstance().displayImage(item.mData.mPic, mImageView,
                            DefaultDisplayImageOptions.getDefaultOptions_VideoThumbnail(!item.mImageLoaded));
                    break;
            }
            item.mImageLoaded = true;
        }

        @Override
        public VideoListItem getItem() {
            return mItem;
        }

        /**
         * Converts dp to pixels rounded to nearest: at density 1.5, 10 dp gives 10 * 1.5 + 0.5 =
         * 15.5, truncated to 15.
         */
        public int dip2px(Context context, float dpValue) {
            float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dpValue * scale + 0.5f);
        }

    }

    /**
     * Selects what refreshShowMode, refreshImageAt and intentTo do; VideoListOrderMeta maps list
     * orders to some of these modes.
     */
    public static enum ShowMode {
        PLAYED,
        DANMAKU,
        FAVORITE,
        REVIEW,
        CREDIT,
        COIN,
        CREATE_TIME,
        PUB_DATE,
        SPECIAL,
        FOLLOWER,
        RANKS,
        IN_SPECIAL

    }

    /**
     * False until refreshImageAt first runs for this item, then stays true.
     */
    private boolean mImageLoaded;

    public VideoListItemVideo(WeakReference<VideoListBaseAdapter> weakAdapter, int position, BiliVideoData data, ShowMode showMode) {
        mWeakAdapter = weakAdapter;
        mPosition = position;
        mData = data;
        mShowMode = showMode == null ? ShowMode.PLAYED : showMode;
    }

    /**
     * Returns null when the parent has no context. Otherwise it reuses convertView or inflates the
     * row and then binds it. The title and author set here may be overwritten by refreshShowMode,
     * so that call must come after them.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent, VideoListFragment videoListFragment) {
        final Context context = parent.getContext();
        if (null == context) {
            return null;
        }

        convertView = convertView == null ? LayoutInflater.from(context).inflate(R.layout.bili_app_video_list_item_video, null, false) : convertView;

        final ViewHolder holder;
        Object tag = convertView.getTag();
        // A view without a tag is newly inflated, so the holder is built from it once and attached
        // for later reuse.
        if (null == tag) {
            holder = new ViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) tag;
            holder.mPosition = position;
        }


        mLastViewHolder = holder;
        holder.refreshImageAt(this);
        holder.mName.setText(mData.mTitle);


        holder.mText1Group.setVisibility(View.VISIBLE);
        holder.mText1Name.setText(R.string.VideoBrief_author);
        holder.mText1.setText(mData.mAuthor);


        holder.refreshShowMode(context, this, position);
        holder.refreshImageAt(this);
        // Every row shares the fragment's click listener; a BLFrameLayout row also carries this
        // item as its context menu info.
        convertView.setOnClickListener(videoListFragment.mOnVideoItemClickListener);
        if (convertView instanceof BLFrameLayout) {
            BLFrameLayout layout = (BLFrameLayout) convertView;
            layout.setContextMenuInfo(this);
            videoListFragment.registerForContextMenu(layout);
        }
        return convertView;
    }


    @Override
    public boolean addToFavorite(Context ctx) {
        if (mData != null) {
            AsyncAddToFavoriteList task = new AsyncAddToFavoriteList(ctx);
            task.execute(new BiliVideoData[]{mData});
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void notifyVideoPlayed(Context context, int aid) {
        if (aid == mData.mAvid) {
            if ((mLastViewHolder != null) && (mLastViewHolder.mPosition != mPosition)) {
                mLastViewHolder = null;
            }
        }
    }

    @Override
    public void intentTo(Activity activity) {
        if (activity == null || mData == null) {
            return;
        }
        Intent intent;
        switch (mShowMode) {
            case SPECIAL:
                intent = TopicSeasonPagerActivity.createIntent(activity, mData.mSpecialData.mTitle, mData.mSpecialData.mSpid);
                activity.startActivity(intent);
                break;
            case FOLLOWER:
                intent = AuthorVideoListActivity.createIntent(activity, mData.mUserInfo.getMid(), mData.mUserInfo.getName());
                activity.startActivity(intent);
                break;
            default:
                intent = VideoPageListActivity.createIntent(activity, mData);
                activity.startActivity(intent);
                break;

        }
    }

    @Override
    public int getViewType() {
        return ITEM_TYPE_VIDEO;
    }

    @Override
    public int getItemViewSpanCount() {
        return 1;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public VideoListBaseAdapter getAdapter() {
        if (mWeakAdapter == null) {
            return null;
        }
        return mWeakAdapter.get();
    }

}
