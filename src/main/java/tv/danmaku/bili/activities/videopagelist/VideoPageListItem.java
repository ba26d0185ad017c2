/*
 * A single row of a video's page list: it binds the page data and its last known download entry
 * into a recycled list row and passes clicks to a weakly held listener. getView inflates or reuses
 * the row, keeps a ViewHolder in the view's tag and remembers it as mLastViewHolder. Later
 * download updates touch the row only while getViewHolder finds that holder still bound to this
 * item's position. Each refresh recomputes mUIState, which also sets mClickToStart and so decides
 * whether the next toggle tap starts or removes a download. The toggle is disabled when tapped and
 * enabled again when that start/remove state flips or when a runnable posted on the given Handler
 * fires 5 seconds later.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import tv.danmaku.android.ResourcesHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntryUIState;

public class VideoPageListItem implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Levels passed to setImageLevel on the toggle button; the drawable's level picks the
     * start-download or the remove image.
     */
    private final static int IMAGE_LEVEL_CAN_DOWNLOAD = 0;
    private final static int IMAGE_LEVEL_CAN_REMOVE = 1;
    
    private final static String TAG = "VideoPageListItem";

    /**
     * Caches the child views of one inflated row so rebinding needs no further lookups; mPosition
     * is the list position the row was last bound to, which getViewHolder compares with the item's
     * own position.
     */
    public static final class ViewHolder {
        public int mPosition;
        public TextView mPageId;
        public TextView mPageTitle;
        public TextView mFrom;
        public TextView mState;
        public ProgressBar mProgressBar;
        public ImageView mToggleDownloadRemove;
        public ImageView mStorageState;

        public ViewHolder(View itemView, int position) {
            mPosition = position;
            mPageId = (TextView) itemView.findViewById(R.id.page_id);
            mPageTitle = (TextView) itemView.findViewById(R.id.page_title);
            mFrom = (TextView) itemView.findViewById(R.id.from);
            mState = (TextView) itemView.findViewById(R.id.state);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            mToggleDownloadRemove = (ImageView) itemView.findViewById(R.id.toggle_download_remove);
            mStorageState = (ImageView) itemView.findViewById(R.id.storage_state);
        }
        
        /**
         * The context comes from a child view, so the holder keeps no separate context reference.
         */
        private Context getContext() {
            return mPageId.getContext();
        }
        
        public void refreshDownloadState(VideoPageListItem item) {
            final Context context = getContext();
            if (context==null) {
                DebugLog.wfmt(TAG,"refreshDownloadState(): null context");
                return;
            } //if
            refreshDownloadState(context,item);
        }
        
        /**
         * Recomputes the item's shared mUIState from the last entry, which may be null. It also
         * writes item.mClickToStart, so notifyDownloadEntryChanged reads that flag before and
         * after this call to detect a flip.
         */
        public void refreshDownloadState(Context context, VideoPageListItem item) {
            VideoDownloadEntry entryData = item.mLastReceivedEntryData;
            VideoDownloadEntryUIState uiState = item.mUIState;
            uiState.refresh(context,entryData);
            if (uiState.mCanStart) {
                item.mClickToStart = true;
                mToggleDownloadRemove.setImageLevel(IMAGE_LEVEL_CAN_DOWNLOAD);
            } else {
                item.mClickToStart = false;
                mToggleDownloadRemove.setImageLevel(IMAGE_LEVEL_CAN_REMOVE);
            } //if
            // Uses the item's flag rather than the UI state, so a button disabled after a tap
            // stays disabled through refreshes until the flag is reset.
            mToggleDownloadRemove.setEnabled(item.mIsButtonEnabled);
            if (uiState.mNeedHighlightState) {
                mState.setTextAppearance(context,R.style.TextApperance_App_Widget_TextView_Small_HighLight);
            } else {
                mState.setTextAppearance(context,R.style.TextApperance_App_Widget_TextView_Small_LowLight);
            } //if
            mState.setText(uiState.mStateOrProgress);
            if (uiState.mNeedShowProgressBar) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setIndeterminate(uiState.mIsProgressBarIndeterminate);
                mProgressBar.setProgress(uiState.mProgressPercentage);
                mProgressBar.setMax(100);
            } else {
                mProgressBar.setVisibility(View.GONE);
            } //if
            //设置存储位置对应的图标
            if (entryData!=null && !entryData.mIsPrimaryExternalStorage) {
                // The storage icon shows only for entries outside primary external storage, in
                // colour once completed and grey before that; INVISIBLE instead of GONE keeps its
                // space in the row.
                mStorageState.setVisibility(View.VISIBLE);
                if (entryData.mIsCompleted) {
                    mStorageState.setImageResource(R.drawable.ic_sdcard_color);
                } else {
                    mStorageState.setImageResource(R.drawable.ic_sdcard_gray);
                } //if
            } else {
                mStorageState.setVisibility(View.INVISIBLE);
            } //if
        }
    } //class ViewHolder

    /**
     * onPlay and onLongClick come from the whole row outside the download page; onStartDownload or
     * onRemoveDownload comes from the toggle, chosen by mClickToStart.
     */
    public interface OnItemClickListener {
        public void onPlay(View view, VideoPageListItem item);
        public void onStartDownload(View view, VideoPageListItem item);
        public void onRemoveDownload(View view, VideoPageListItem item);
        public void onLongClick(View view, VideoPageListItem item);
    } //interface OnItemClickListener
    
    private VideoDownloadEntryUIState mUIState = new VideoDownloadEntryUIState();
    
    /**
     * Held weakly so this item does not keep the listener alive; once the listener is collected,
     * clicks are ignored and long clicks return false.
     */
    private WeakReference<OnItemClickListener> mOnItemClickListener;
    private Handler mHandler;
    
    public int mPosition;
    public BiliVideoPageData mData;
    /**
     * Null when nothing was received or when the last entry reported was destroyed.
     */
    private VideoDownloadEntry mLastReceivedEntryData;
    /**
     * May by now belong to another item after the list recycled its view, which is why
     * getViewHolder checks its position.
     */
    private ViewHolder mLastViewHolder;

    private boolean mClickToStart;
    /**
     * Cleared on a toggle tap; set back by mResetButtonToEnabled or when the start/remove state
     * flips.
     */
    private boolean mIsButtonEnabled = true;
    
    public VideoPageListItem(Handler handler, OnItemClickListener listener, int position, BiliVideoPageData data, VideoDownloadEntry lastReceviedData) {
        mHandler = handler;
        mOnItemClickListener = new WeakReference<OnItemClickListener>(listener);
        mPosition = position;
        mData = data;
        mLastReceivedEntryData = lastReceviedData;
    }
    
    /**
     * Returns null if the parent has no context. On the download page the toggle shows and reacts
     * only for downloadable pages, and mFrom shows the download detail. Otherwise the whole row
     * plays on tap, takes long clicks, and the toggle is hidden.
     */
    public final View getView(boolean isDownloadPage, int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        if (context==null) 
            return null;
        View itemView = convertView;
        if (convertView==null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.bili_app_video_page_list_item, parent, false);
        } //if
        ViewHolder holder = (ViewHolder) itemView.getTag();
        // A newly inflated view has no tag yet, so each view gets one holder; a reused holder only
        // has its position updated, which makes the previous item's getViewHolder return null.
        if (holder==null) {
            holder = new ViewHolder(itemView, position);
            itemView.setTag(holder);
        } else {
            holder.mPosition = position;
        } //if
        mLastViewHolder = holder;
        holder.mPageId.setText(String.valueOf(mData.mPage));
        holder.mPageTitle.setText(mData.mPageTitle);
        holder.mFrom.setText(BiliVideoPageData.getFormattedFrom(context,mData));
        if (mData.mAlreadyPlayed) {
            holder.mPageTitle.setTextColor(ResourcesHelper.getColor(context, R.color.videobrief__item_play_info_text));
        } else {
            holder.mPageTitle.setTextColor(ResourcesHelper.getColor(context, R.color.videobrief__item_title_text));
        } //if
        // Runs before the mode-specific settings below so they win over anything the refresh sets
        // on these views.
        holder.refreshDownloadState(context,this);
        holder.mFrom.setVisibility(View.INVISIBLE);
        if (isDownloadPage) {
            holder.mToggleDownloadRemove.setVisibility(mData.mDownloadable ? View.VISIBLE:View.GONE);
            // Setting null on a non-downloadable page drops any listener left by the item that
            // used this recycled view before.
            holder.mToggleDownloadRemove.setOnClickListener(mData.mDownloadable ? this:null);
            holder.mFrom.setVisibility(View.VISIBLE);
            holder.mFrom.setText(mData.mDownloadableDetail);
        } else {
            holder.mToggleDownloadRemove.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(this);
            holder.mToggleDownloadRemove.setClickable(false);
        } //if
        return itemView;
    }
    
    /**
     * Triggers the toggle as if tapped; it does nothing when this item's row is no longer on
     * screen.
     */
    public final void toggleDownloadRemoveButtonClick() {
        ViewHolder holder = getViewHolder();
        if (holder==null)
            return;
        holder.mToggleDownloadRemove.performClick();
    }
    
    /**
     * Example: this item is at position 3 and its row is rebound to position 10, so 10 != 3, the
     * cached holder is dropped and null is returned until getView binds this item again.
     */
    private final ViewHolder getViewHolder() {
        if (mLastViewHolder!=null) {
            if (mLastViewHolder.mPosition!=mPosition) {
                mLastViewHolder = null;
                return null;
            } //if
            return mLastViewHolder;
        } //if
        return null;
    }
    
    /**
     * Returns early only when the data is present and not downloadable. If the row is visible, its
     * toggle is disabled until the 5 s reset runs.
     */
    public final void startDownload(VideoPageListFragment.DownloadHandler downloadHandler) {
        if (mData!=null && !mData.mDownloadable)
            return;
        downloadHandler.callStartDownloading(mData);
        ViewHolder holder = getViewHolder();
        if (holder!=null) {
            holder.mToggleDownloadRemove.setEnabled(false);
            mHandler.postDelayed(mResetButtonToEnabled, 5000);
        } //if
    }
    
    public final void removeDownload(VideoPageListFragment.DownloadHandler downloadHandler) {
        // Reads mData.mPage directly, so mData must be non-null here.
        downloadHandler.callRemoveDownloading(mData.mPage);
        ViewHolder holder = getViewHolder();
        if (holder!=null) {
            holder.mToggleDownloadRemove.setEnabled(false);
            mHandler.postDelayed(mResetButtonToEnabled, 5000);
        } //if
    }
    
    /**
     * entryData must be non-null. A destroyed entry clears the stored state, so the row is
     * rendered as if nothing had been received. If the start/remove state flips, for example from
     * start to remove once a download exists, the button is enabled at once instead of after the 5
     * s wait.
     */
    public final void notifyDownloadEntryChanged(VideoDownloadEntry entryData) {
        if (entryData.mIsDestroyed)
            mLastReceivedEntryData = null;
        else
            mLastReceivedEntryData = entryData;
        ViewHolder holder = getViewHolder();
        if (holder!=null) {
            boolean lastClickToStart = mClickToStart;
            holder.refreshDownloadState(this);
            if (lastClickToStart!=mClickToStart) {
                mIsButtonEnabled = true;
                holder.mToggleDownloadRemove.setEnabled(mIsButtonEnabled);
            } //if
        } //if
    }
    
    public final void refreshDownloadState() {
        ViewHolder holder = getViewHolder();
        if (holder!=null)
            holder.refreshDownloadState(this);
    }
    
    /**
     * Runs 5 s after a toggle action. It only restores the flag if this item's view has been
     * rebound to another position.
     */
    private final Runnable mResetButtonToEnabled = new Runnable() {
        @Override
        public void run() {
            // The flag is always restored, even when the row is gone, so the next getView shows
            // the button enabled; the button itself is updated only while the holder still matches
            // this item's position.
            mIsButtonEnabled = true;
            ViewHolder holder = getViewHolder();
            if (holder==null)
                return;
            holder.mToggleDownloadRemove.setEnabled(mIsButtonEnabled);
        }
    };

    @Override
    public void onClick(View v) {
        OnItemClickListener listener = mOnItemClickListener.get();
        if (listener==null)
            return;
        // A toggle tap disables the button, sends start or remove according to mClickToStart, and
        // reposts the reset so the 5 s count starts from the latest tap. Any other view is the row
        // itself and means play.
        int id = v.getId();
        if (id==R.id.toggle_download_remove) {
            mIsButtonEnabled = false;
            v.setEnabled(mIsButtonEnabled);
            if (mClickToStart) {
                listener.onStartDownload(v, this);
            } else {
                listener.onRemoveDownload(v, this);
            } //if
            mHandler.removeCallbacks(mResetButtonToEnabled);
            mHandler.postDelayed(mResetButtonToEnabled,5000);
        } else {
            listener.onPlay(v, this);
        } //if
    }

    @Override
    public boolean onLongClick(View v) {
        OnItemClickListener listener = mOnItemClickListener.get();
        if (listener==null)
            return false;
        listener.onLongClick(v, this);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}// class VideoPageListItem
