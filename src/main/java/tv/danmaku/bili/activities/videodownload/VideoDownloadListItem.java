/*
 * Holds one downloaded page as a row of the expandable download list: it binds the entry into a
 * recycled row view and turns taps into listener callbacks. getChildView binds the row and
 * remembers the ViewHolder it used. Later download updates go through notifyDownloadEntryChanged,
 * which redraws that holder only while it is still bound to this entry's key. Selection lives in a
 * checked-entry map shared with the group and keyed by entry key, and changes made through
 * setChecked are reported to a weakly held listener.
 */
package tv.danmaku.bili.activities.videodownload;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.TreeMap;

import tv.danmaku.android.ResourcesHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntryUIState;

public class VideoDownloadListItem implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Used as the key of the checked map and to tell whether a recycled ViewHolder still belongs
     * to this row.
     */
    public Long mEntryKey;
    public VideoDownloadEntry mEntryData;

    /**
     * Set by getChildView; null until the row has been bound once.
     */
    public Integer mGroupPosition;
    public Integer mPosition;

    public VideoDownloadListItem(WeakReference<VideoDownloadListItemClickListener> onItemClickListener,
                                 TreeMap<Long, VideoDownloadEntry> checkedEntryMap, VideoDownloadEntry entry) {

        this.mCheckedEntryMap = checkedEntryMap;
        this.mWeakOnItemClickListener = onItemClickListener;

        this.mEntryData = entry;
        this.mEntryKey = entry.getKey();
    }

    /**
     * The page number serves as the child id, matching the group's page-keyed map; the position
     * argument is not used.
     */
    public final long getChildId(int childPosition) {
        return this.mEntryData.mPageData.mPage;
    }

    /**
     * Row views are recycled, so the holder from the last bind may since have been rebound to
     * another item. It is returned only while its key still equals this row's key; otherwise it is
     * forgotten and null comes back, so updates never paint over another row.
     */
    private final ViewHolder getViewHolder() {
        if (mLastViewHolder != null) {
            if (mLastViewHolder.mEntryKey != this.mEntryKey) {
                mLastViewHolder = null;
            }
        }

        return mLastViewHolder;
    }

    /**
     * The entry and key are replaced before the holder lookup, so getViewHolder compares against
     * the new key. If the row is not bound, nothing is drawn and the next getChildView shows the
     * new data.
     */
    public final void notifyDownloadEntryChanged(Context context, VideoDownloadEntry entryData) {
        this.mEntryData = entryData;
        this.mEntryKey = entryData.getKey();
        final ViewHolder holder = getViewHolder();
        if (holder != null) {
            holder.refreshDownloadState(context, this, mUIState);
        }
    }

    public final boolean isChecked() {
        return mCheckedEntryMap.containsKey(mEntryKey);
    }

    /**
     * When a bound holder's checkbox is disabled, the call returns before touching the map or the
     * listener, so entries marked for removal cannot be checked or unchecked here. Without a bound
     * holder, the map and the listener are still updated.
     */
    public final void setChecked(boolean checked) {
        final ViewHolder holder = getViewHolder();
        if (holder != null) {
            if (!holder.mCheck.isEnabled()) {
                return;
            }

            holder.mCheck.setChecked(checked);
        }

        if (checked) {
            this.mCheckedEntryMap.put(mEntryKey, mEntryData);
        } else {
            this.mCheckedEntryMap.remove(mEntryKey);
        }

        VideoDownloadListItemClickListener click = mWeakOnItemClickListener.get();
        if (click != null) {
            click.onCheckChanged(this, checked);
        }
    }

    public final void toggleChecked() {
        setChecked(!isChecked());
    }

    /**
     * Binds this row into a possibly recycled view. It sets mLastViewHolder and the holder's key,
     * so notifyDownloadEntryChanged and setChecked can only reach the widgets after this has run.
     */
    public final View getChildView(int groupPosition, final int childPosition, final boolean isLastChild,
                                   View convertView, ViewGroup parent, boolean actionMode) {

        Context context = parent.getContext();

        this.mGroupPosition = groupPosition;
        this.mPosition = childPosition;
        this.mIsActionMode = actionMode;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.bili_app_download_list_item, parent, false);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            // Stamping the holder with this row's key is what lets getViewHolder notice when
            // another item later reuses the same view.
            holder = new ViewHolder(convertView, mEntryKey);
            convertView.setTag(holder);
        } else {
            holder.mEntryKey = mEntryKey;
        }
        mLastViewHolder = holder;

        // The checkbox shows only in action mode; outside it the checked state is not copied to
        // the widget.
        holder.mCheck.setVisibility(mIsActionMode ? View.VISIBLE : View.GONE);
        if (mIsActionMode) {
            holder.mCheck.setChecked(isChecked());
        }

        // The row view is the target for taps on the whole row; onClick tells it apart from the
        // play and pause buttons by view id.
        convertView.setOnClickListener(this);
        convertView.setOnLongClickListener(this);

        holder.mTitle.setText(getTitle(context, mEntryData));
        holder.mFrom.setText(getFrom(context, mEntryData));
        // Played pages use the play-info colour and unplayed ones use the title colour; without
        // page data, the recycled view keeps its previous colour.
        if (null != mEntryData && null != mEntryData.mPageData) {
            if (mEntryData.mPageData.mAlreadyPlayed) {
                holder.mTitle.setTextColor(ResourcesHelper.getColor(context, R.color.videobrief__item_play_info_text));
            } else {
                holder.mTitle.setTextColor(ResourcesHelper.getColor(context, R.color.videobrief__item_title_text));
            }
        }

        holder.refreshDownloadState(context, this, mUIState);
        return convertView;
    }

    /**
     * Falls back to the page number when the page title is empty, e.g. page 2 with no title shows
     * "2".
     */
    public static String getTitle(Context context, VideoDownloadEntry entryData) {
        return TextUtils.isEmpty(entryData.mPageData.mPageTitle)
                ? String.format(Locale.US, "%d", entryData.mPageData.mPage) : entryData.mPageData.mPageTitle;
    }

    public static String getFrom(Context context, VideoDownloadEntry entryData) {
        return BiliVideoPageData.getFormattedFrom(context, entryData.mPageData);
    }

    /**
     * In action mode a long press acts like a tap and toggles the check; otherwise it checks this
     * row. Returning true consumes the event.
     */
    @Override
    public boolean onLongClick(View v) {
        if (mIsActionMode) {
            this.onClick(v);
        } else {
            setChecked(true);
        }
        return true;
    }

    /**
     * Dispatches on the clicked view: the pause/resume button, the play button, or the row itself,
     * whose tag is its ViewHolder.
     */
    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        final VideoDownloadListItemClickListener click = this.mWeakOnItemClickListener.get();

        final int id = v.getId();
        if (id == R.id.pause_resume) {
            // The Boolean tag was set from uiState.mCanStart when the button was last drawn and is
            // passed on as canStart.
            if (tag != null && tag instanceof Boolean) {
                if (click != null) {
                    click.onPauseResume(this, (boolean) (Boolean) tag);
                }
            }
            return;
        } else if (id == R.id.play) {
            if (click != null) {
                click.onPlay(v, this);
            }
            return;
        }

        // Only the row view carries a ViewHolder tag, so any other view that reaches this point is
        // ignored.
        if (tag == null || !(tag instanceof ViewHolder)) {
            return;
        }

        if (this.mIsActionMode) {
            this.toggleChecked();
        } else {
            // mCanPlay comes from the last refreshDownloadState, so a tap plays only what was last
            // drawn as playable.
            if (mUIState.mCanPlay) {
                if (click != null) {
                    click.onPlay(v, this);
                }
            }
        }
    }

    private static class ViewHolder {
        /**
         * Key of the item this holder was last bound to; getViewHolder compares it.
         */
        public long mEntryKey;

        public CheckBox mCheck;

        public TextView mTitle;
        public TextView mFrom;

        // play
        public View mPlay;

        // pause / resume
        public ImageButton mPauseResume;

        // download progress
        public TextView mState;
        public ProgressBar mProgressBar;

        public ImageView mStorageState;         // external
        public ImageView mRemuxState;           // mp4

        public ViewHolder(View view, long entryKey) {
            this.mEntryKey = entryKey;
            this.mCheck = (CheckBox) view.findViewById(R.id.check);

            this.mTitle = (TextView) view.findViewById(R.id.title);
            this.mFrom = (TextView) view.findViewById(R.id.from);

            this.mPlay = view.findViewById(R.id.play);
            this.mPauseResume = (ImageButton) view.findViewById(R.id.pause_resume);

            this.mState = (TextView) view.findViewById(R.id.state);
            this.mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
            this.mStorageState = (ImageView) view.findViewById(R.id.storage_state);
            this.mRemuxState = (ImageView) view.findViewById(R.id.remux_state);
        }

        /**
         * Recomputes uiState from the entry, then sets each widget on both branches, because a
         * recycled holder may still carry another row's visibility, listeners and icons.
         */
        public final void refreshDownloadState(Context context, VideoDownloadListItem downloadListItem, VideoDownloadEntryUIState uiState) {
            VideoDownloadEntry entryData = downloadListItem.mEntryData;
            uiState.refresh(context, entryData);

            this.mState.setText(uiState.mStateOrProgress);

            boolean enabled = true;
            if (uiState.mCanPlay) {
                this.mPlay.setVisibility(View.VISIBLE);
                this.mPauseResume.setVisibility(View.GONE);
                this.mPlay.setOnClickListener(downloadListItem);
            } else {
                this.mPlay.setVisibility(View.GONE);

                // will be deleted, no pause
                if (!entryData.mWillBeRemoved) {
                    // onClick reads the mCanStart tag to know which action to report; the start
                    // icon shows when the download can start, the stop icon otherwise.
                    this.mPauseResume.setVisibility(View.VISIBLE);
                    this.mPauseResume.setOnClickListener(downloadListItem);
                    if (uiState.mCanStart) {
                        this.mPauseResume.setImageResource(R.drawable.ic_download_start);
                    } else {
                        this.mPauseResume.setImageResource(R.drawable.ic_download_stop);
                    }
                    this.mPauseResume.setTag(uiState.mCanStart);
                } else {
                    // Entries marked for removal lose the button and their checkbox is disabled,
                    // which also makes setChecked ignore them.
                    this.mPauseResume.setVisibility(View.GONE);
                    enabled = false;
                }
            }

            this.mCheck.setEnabled(enabled);
            if (uiState.mNeedHighlightState) {
                this.mState.setTextAppearance(context, R.style.TextApperance_App_Widget_TextView_Small_HighLight);
            } else {
                this.mState.setTextAppearance(context, R.style.TextApperance_App_Widget_TextView_Small_LowLight);
            }

            if (uiState.mNeedShowProgressBar) {
                // The bar uses a 0 to 100 scale fed by uiState's percentage.
                this.mProgressBar.setVisibility(View.VISIBLE);
                this.mProgressBar.setIndeterminate(uiState.mIsProgressBarIndeterminate);
                this.mProgressBar.setProgress(uiState.mProgressPercentage);
                this.mProgressBar.setMax(100);
            } else {
                this.mProgressBar.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the icon's space. The storage icon shows only for
            // entries outside primary external storage, in colour once complete.
            if (entryData.mIsPrimaryExternalStorage) {
                this.mStorageState.setVisibility(View.INVISIBLE);
            } else {
                this.mStorageState.setVisibility(View.VISIBLE);
                if (entryData.mIsCompleted) {
                    this.mStorageState.setImageResource(R.drawable.ic_sdcard_color);
                } else {
                    this.mStorageState.setImageResource(R.drawable.ic_sdcard_gray);
                }
            }

            if (entryData.isRemuxed()) {
                this.mRemuxState.setVisibility(View.VISIBLE);
                this.mRemuxState.setImageResource(R.drawable.ic_mp4);
            } else {
                this.mRemuxState.setVisibility(View.INVISIBLE);
            }
        }
    }

    private WeakReference<VideoDownloadListItemClickListener> mWeakOnItemClickListener;

    /**
     * One state object per row, overwritten by each refreshDownloadState; onClick reads mCanPlay
     * from it.
     */
    private VideoDownloadEntryUIState mUIState = new VideoDownloadEntryUIState();
    private TreeMap<Long, VideoDownloadEntry> mCheckedEntryMap;
    /**
     * May be stale after recycling, so read it only through getViewHolder.
     */
    private ViewHolder mLastViewHolder;

    private boolean mIsActionMode;
}
