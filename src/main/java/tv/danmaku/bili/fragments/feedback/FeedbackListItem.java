/*
 * Binds one feedback entry, and optionally its inline replies, into a reusable list row, and
 * handles taps on that row. getView inflates or reuses the row, keeps its child views in a
 * ViewHolder stored as the row's tag, and fills them from mData. The mClick listener later reads
 * that tag back through the clicked view's parent to find the author id or feedback id. A rating
 * tap updates the count and tint at once and sends the request through RatingTask off the main
 * thread, and mIsRating stops it from being repeated. Each row and reply carries a
 * FeedbackContextMenuInfo, so the hosting fragment's context menu knows which entry was picked.
 */
package tv.danmaku.bili.fragments.feedback;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.danmaku.android.ResourcesHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.author.AuthorVideoListActivity;
import tv.danmaku.bili.activities.qrcode.common.executor.AsyncTaskExecManager;
import tv.danmaku.bili.api.BiliFeedback;
import tv.danmaku.bili.api.BiliFeedbackApi;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.PublishTimeFormat;
import tv.danmaku.bili.widget.view.BLRatingView;
import tv.danmaku.bili.widget.view.BLRelativeLayout;

public class FeedbackListItem {
    private static final String DEFAULT_AVATAR_PATH = "templets/images/1.jpg";
    public int mFromPage;
    public BiliFeedback mData;
    public boolean mAvatarLoaded;
    public boolean mFailedToLoadAvatar;
    /**
     * Set once this item has been rated; it blocks a second rating and makes each later bind keep
     * the tint.
     */
    private boolean mIsRating;
    /**
     * Resolved once in the constructor; it also colours the remaining-replies label.
     */
    private int mRatingColor;
    private int mAvid;

    public FeedbackListItem(Context context, int avid, BiliFeedback feedbackData, int fromPage) {
        this.mData = feedbackData;
        this.mFromPage = fromPage;
        this.mAvid = avid;

        // An avatar URL ending in the default image path is cleared to null, so such entries are
        // treated as having no avatar.
        if (this.mData.mFace.endsWith(DEFAULT_AVATAR_PATH)) {
            this.mData.mFace = null;
        }
        this.mRatingColor = context.getResources().getColor(R.color._text__pink);
    }

    /**
     * Binds with view type 0, the plain layout without a reply group.
     */
    public final View getView(int position, View convertView, ViewGroup parent, FeedbackListFragment fragment) {
        return getView(position, 0, convertView, parent, fragment);
    }

    /**
     * itemViewType 1 selects the layout with a reply group and triggers handleReply; any other
     * value uses the plain layout. The row root must be a BLRelativeLayout, because it is cast to
     * one to attach the context menu info.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View getView(int position, int itemViewType, View convertView, ViewGroup parent, FeedbackListFragment fragment) {
        Context context = parent.getContext();
        if (context == null) {
            return null;
        }

        View view = convertView;
        int layoutId;
        if (itemViewType == 1) {
            layoutId = R.layout.bili_app_feedback_list_item_2;
        } else {
            layoutId = R.layout.bili_app_feedback_list_item;
        }

        // A recycled convertView is reused as is; only a null one causes inflation.
        if (view == null) {            
            view = LayoutInflater.from(context).inflate(layoutId, null, false);
        }

        // The holder is built once per row view and kept as its tag; on reuse only the per-entry
        // fields are refreshed.
        ViewHolder v = (ViewHolder) view.getTag();
        if (v == null) {
            v = new ViewHolder2(view, mData.mFloor);
            view.setTag(v);
        } else {
            v.mFloorId = mData.mFloor;
        }
        // Author id, name and feedback id are copied into the holder because the shared click
        // listener finds them through the clicked view's parent tag, not through this item.
        v.mMid = mData.mMid;
        v.mName = mData.mNick;
        v.mFbid = mData.mFbid;
        v.refreshImageAt(this, context);
        v.mImageView.setOnClickListener(mClick);
        v.mRatingView.setOnClickListener(mClick);

        v.mNick.setText(mData.mNick);
        v.mNick.setOnClickListener(mClick);
        v.mMessage.setText(mData.mMsg);
        v.mPubtime.setText(getPubtime(mData.mPubTimeMs));
        v.mRatingView.setFloor(mData.mFloor);
        v.mRatingView.setRatingCount(mData.mRating);
        // The tint is set or cleared on every bind because a recycled row may still carry the tint
        // of another item that was already rated.
        if (mIsRating) {
            v.mRatingView.setColorFilter(mRatingColor);
        } else {
            v.mRatingView.clearColorFilter();
        }

        ((BLRelativeLayout) view).setContextMenuInfo(createContextMenuInfo(mData));
        fragment.registerForContextMenu(view);
        view.setOnClickListener(mItemClick);

        if (itemViewType == 1) {
            handleReply(context, v, fragment);
        }
        return view;
    }

    private CharSequence getPubtime(long timeMs) {
        return PublishTimeFormat.format(timeMs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void handleReply(Context context, ViewHolder holder, FeedbackListFragment callback) {
        // Only valid for rows bound with view type 1, whose holder is a ViewHolder2 with a reply
        // group.
        ViewHolder2 v = (ViewHolder2) holder;
        int actualReplyCount = mData.mReply.size();
        // Drops the last child before rebinding. On a previous bind that child may have been the
        // remaining-replies TextView, which is not a BLRelativeLayout and would break the cast
        // below if it were reused as a reply row.
        if (v.mReplyGroup.getChildCount() >= 1) {
            //remove last view;
            v.mReplyGroup.removeViewAt(v.mReplyGroup.getChildCount() - 1);
        }
        // Existing reply rows are rebound in place by index, and new ones are inflated only when
        // the group runs out of children.
        for (int i = 0; i < actualReplyCount; ++i) {
            BLRelativeLayout replyView = (BLRelativeLayout) v.mReplyGroup.getChildAt(i);
            if (replyView == null) {
                replyView = (BLRelativeLayout) LayoutInflater.from(context).inflate(R.layout.bili_app_feedback_reply_list_item, v.mReplyGroup, false);
                v.mReplyGroup.addView(replyView);
            }

            BiliFeedback data = mData.mReply.get(i);
            ImageView imageView = (ImageView) replyView.findViewById(R.id.avatar);
            TextView textView = (TextView) replyView.findViewById(R.id.message);
            ImageLoader.getInstance().displayImage(data.mFace, imageView,DefaultDisplayImageOptions.getDefaultOptions_Avatar());
            String msg = String.format("%s: %s", data.mNick, data.mMsg);
            textView.setText(msg);

            // Without a fragment, reply rows show their content but get no context menu and no tap
            // handling.
            if (callback != null) {
                replyView.setContextMenuInfo(createContextMenuInfo(data));
                callback.registerForContextMenu(replyView);
                replyView.setOnClickListener(mItemClick);
            }
        }

        // For example, a reused group holding 5 rows for an entry with 2 replies has rows 2 to 4
        // removed, which leaves exactly 2.
        int oldChildCount = v.mReplyGroup.getChildCount();
        if (actualReplyCount < oldChildCount) {
            //对于复用情况，尽可能地把多余的view删除掉
            v.mReplyGroup.removeViews(actualReplyCount, oldChildCount - actualReplyCount);
        }

        // mReplyCount is the total number of replies, while mReply holds only the replies shipped
        // inline. With 12 in total and 3 inline, the label reads 查看剩余9条回复. The label is rebuilt on
        // every bind and tagged with mData, so the reply-details callback knows which entry to
        // open.
        int leftReplyCount = mData.mReplyCount - actualReplyCount;
        if (leftReplyCount >= 1) {
            TextView textView = new TextView(context);
            textView.setId(R.id.num);
            textView.setTextAppearance(context, R.style.TextApperance_App_Widget_TextView_Small);
            textView.setBackgroundResource(R.drawable.abcp_pink__list_selector_holo_light);
            textView.setTextColor(mRatingColor);
            textView.setGravity(Gravity.CENTER);
            int padding = (int) ResourcesHelper.dp2px(context, 10);
            textView.setPadding(0, padding, 0, padding);// 最小点击区域10dp
            String text = "查看剩余" + leftReplyCount + "条回复";
            textView.setText(text);
            textView.setTag(mData);
            textView.setOnClickListener(callback.getReplyDetailsCallback());
            v.mReplyGroup.addView(textView);

        }
    }

    public static class ViewHolder {
        public TextView mNick;
        public TextView mMessage;
        public TextView mPubtime;
        public ImageView mImageView;
        public BLRatingView mRatingView;
        public int mFloorId;
        public long mFbid;

        public int mMid;
        public String mName;

        public ViewHolder(View view, int floorId) {
            this.mFloorId = floorId;
            mNick = (TextView) view.findViewById(R.id.nick);
            mMessage = (TextView) view.findViewById(R.id.message);
            mPubtime = (TextView) view.findViewById(R.id.pub_time);
            mImageView = (ImageView) view.findViewById(R.id.avatar);
            mRatingView = (BLRatingView) view.findViewById(R.id.rating);
        }

        /**
         * Loads the item's avatar into this holder's image view, using the shared ImageLoader with
         * the avatar display options.
         */
        public final void refreshImageAt(FeedbackListItem item, Context context) {
            ImageLoader.getInstance().displayImage(item.mData.mFace, mImageView,
            		DefaultDisplayImageOptions.getDefaultOptions_Avatar());

        }
    }

    /**
     * Adds the reply container that exists in the type 1 layout.
     */
    public static class ViewHolder2 extends ViewHolder {
        LinearLayout mReplyGroup;

        public ViewHolder2(View view, int floorId) {
            super(view, floorId);

            mReplyGroup = (LinearLayout) view.findViewById(R.id.reply_group);
        }

        public void clearReply() {
            mReplyGroup.removeAllViews();
        }

    }

    /**
     * Carries both the owning list item and the exact entry that was picked, which is either the
     * top-level feedback or one of its inline replies.
     */
    public static class FeedbackContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public BiliFeedback targetFeedback;
        public FeedbackListItem targetItem;

        public FeedbackContextMenuInfo(FeedbackListItem item, BiliFeedback fb) {
            this.targetItem = item;
            this.targetFeedback = fb;
        }
    }

    ContextMenu.ContextMenuInfo createContextMenuInfo(BiliFeedback fb) {
        return new FeedbackContextMenuInfo(this, fb);
    }

    /**
     * A plain tap asks the row's parent to show the context menu for that row, so a tap acts like
     * a long-press.
     */
    private View.OnClickListener mItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewParent parent = v.getParent();
            parent.showContextMenuForChild(v);
        }
    };

    /**
     * The nick, avatar and rating views must be direct children of the row root, because the
     * holder is read from the clicked view's parent tag.
     */
    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.nick:
                case R.id.avatar: {
                    ViewParent parent = v.getParent();
                    Object tag = ((View) parent).getTag();
                    if (tag != null && tag instanceof ViewHolder) {
                        ViewHolder holder = (ViewHolder) tag;
                        int mid = holder.mMid;
                        String name = holder.mName;

                        // Nick and avatar both open the author's video list, using the id and name
                        // stored in the holder.
                        Intent intent = AuthorVideoListActivity.createIntent(v.getContext(), mid, name);
                        v.getContext().startActivity(intent);
                    }
                }
                    break;
                case R.id.rating: {
                    // The count is raised and tinted before the request finishes; mIsRating then
                    // ignores further rating taps for this item.
                    if (!mIsRating) {
                        ViewParent parent = v.getParent();
                        Object tag = ((View) parent).getTag();
                        if (tag != null && tag instanceof ViewHolder) {
                            ViewHolder holder = (ViewHolder) tag;
                            AsyncTaskExecManager exec = new AsyncTaskExecManager();
                            exec.build().execute(new RatingTask(v.getContext(), mAvid, holder.mFbid), new Void[0]);

                            holder.mRatingView.setRatingCount(++FeedbackListItem.this.mData.mRating);
                            holder.mRatingView.setColorFilter(mRatingColor);

                            FeedbackListItem.this.mIsRating = true;
                        }
                    }
                }
            }
        }
    };
    
    /**
     * Sends the rating request and the analytics event off the main thread. Any exception is only
     * logged, so the local count and tint stay as they were set.
     */
    static class RatingTask extends AsyncTask<Void, Void, Void> {

        long fbid;
        Context context;
        int avid;

        RatingTask(Context context, int avid, long fbid) {
            this.fbid = fbid;
            this.avid = avid;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                BiliFeedbackApi.rating(context, avid, fbid);
                UMeng.feedEvent_Feedback_like(context);
            } catch (Exception e) {
                DebugLog.w("FeedBack", "rating failed", e);
            }
            return null;
        }
    }


}
