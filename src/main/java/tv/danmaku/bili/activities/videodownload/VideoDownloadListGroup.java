/*
 * Groups the download list rows that share one avid under one expandable header, with one row
 * object per page number. Rows are kept in a TreeMap keyed by page. The positional list the
 * adapter reads is rebuilt from that map's values after each insert or removal, so child positions
 * follow ascending page order. Download updates arrive through notifyDownloadEntryChanged, which
 * either drops the row of a destroyed entry or gets or creates the row and passes the new data to
 * it.
 */
package tv.danmaku.bili.activities.videodownload;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

import tv.danmaku.bili.R;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;

public class VideoDownloadListGroup {

    /**
     * The checked map and the weak listener are stored by reference and handed to every row this
     * group creates, so row selections land in the caller's map.
     */
    public VideoDownloadListGroup(WeakReference<VideoDownloadListItemClickListener> onItemClickListener,
                                  TreeMap<Long, VideoDownloadEntry> checkedEntryMap, int avid, String title) {
        this.mWeakOnItemClickListener = onItemClickListener;
        this.mCheckedEntryMap = checkedEntryMap;

        this.mAvid = avid;
        this.mTitle = title;

        // For example, an avid of 170001 gives "av170001"; Locale.US keeps the digits ASCII
        // whatever the device locale.
        this.mFormattedAvid = String.format(Locale.US, "av%d", this.mAvid);
    }

    /**
     * Positions index the page-sorted list, so position 0 is the lowest page present, not
     * necessarily page 1.
     */
    public final VideoDownloadListItem getChild(int childPosition) {
        return this.mItemList.get(childPosition);
    }

    public final int getChildCount() {
        return this.mItemList.size();
    }

    public final long getGroupId() {
        return mAvid;
    }

    public final boolean isEmpty() {
        return mItemList.isEmpty();
    }

    public final VideoDownloadListItem findItem(VideoDownloadEntry entryData) {
        return findItem(entryData.mPageData.mPage);
    }

    public final VideoDownloadListItem findItem(int page) {
        return mPageToItemMap.get(page);
    }

    public final VideoDownloadListItem removeItem(VideoDownloadEntry entryData) {
        return removeItem(entryData.mPageData.mPage);
    }

    /**
     * The list is rebuilt only when a row was actually removed; an unknown page leaves both
     * collections alone and returns null.
     */
    public final VideoDownloadListItem removeItem(int page) {
        VideoDownloadListItem item = this.mPageToItemMap.remove(page);
        if (item != null) {
            this.mItemList.clear();
            this.mItemList.addAll(this.mPageToItemMap.values());
        }
        return item;
    }

    /**
     * An existing row for the entry's page is returned without touching the adapter. Only a new
     * row triggers a rebuild and notifyDataSetChanged. For example, adding page 3 and then page 1
     * leaves the list as [page 1, page 3].
     */
    public final VideoDownloadListItem obtainItem(VideoDownloadListAdapter adapter, VideoDownloadEntry entryData) {
        VideoDownloadListItem item = findItem(entryData);
        if (item != null) {
            return item;
        }

        item = new VideoDownloadListItem(mWeakOnItemClickListener, mCheckedEntryMap, entryData);
        this.mPageToItemMap.put(entryData.mPageData.mPage, item);
        this.mItemList.clear();
        this.mItemList.addAll(this.mPageToItemMap.values());
        adapter.notifyDataSetChanged();
        return item;
    }

    /**
     * A destroyed entry removes its row and refreshes the adapter only if a row existed. Any other
     * entry is inserted if new, and then its row redraws itself.
     */
    public final void notifyDownloadEntryChanged(Context context, VideoDownloadListAdapter adapter, VideoDownloadEntry newEntryData) {
        if (newEntryData.mIsDestroyed) {
            if (removeItem(newEntryData) != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        VideoDownloadListItem item = obtainItem(adapter, newEntryData);
        item.notifyDownloadEntryChanged(context, newEntryData);
    }

    /**
     * Copies only the played flag onto an existing row's entry; unknown pages are ignored and
     * nothing is redrawn here.
     */
    public void notifyDownloadEntryPlayed(Context context, VideoDownloadListAdapter videoDownloadListAdapter, VideoDownloadEntry entryData){
        VideoDownloadListItem item = findItem(entryData);
        if (item != null
                && item.mEntryData != null
                && item.mEntryData.mPageData != null
                && entryData.mPageData != null ) {
            item.mEntryData.mPageData.mAlreadyPlayed = entryData.mPageData.mAlreadyPlayed;
        }
    }

    /**
     * Writes each row into the shared checked map directly rather than through setChecked, so the
     * disabled-checkbox check there does not apply and visible checkboxes are not updated here; a
     * live listener gets one onCheckChanged per row.
     */
    public final void selectAll() {
        VideoDownloadListItemClickListener click = this.mWeakOnItemClickListener.get();
        for (VideoDownloadListItem entry : mItemList) {
            this.mCheckedEntryMap.put(entry.mEntryKey, entry.mEntryData);
            if (click != null) {
                click.onCheckChanged(entry, true);
            }
        }
    }

    /**
     * A recycled header keeps its ViewHolder in the view tag, so findViewById runs only for a
     * freshly inflated view; on reuse only the stored position is updated.
     */
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.bili_app_download_list_simple_group, null);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder(convertView, groupPosition);
            convertView.setTag(holder);
        } else {
            holder.mPosition = groupPosition;
        }

        holder.mTitle.setText(mTitle);
        return convertView;
    }

    private WeakReference<VideoDownloadListItemClickListener> mWeakOnItemClickListener;
    private TreeMap<Long, VideoDownloadEntry> mCheckedEntryMap;

    public final int mAvid;                     // id
    public final String mTitle;
    public final String mFormattedAvid;         // display av
    /**
     * The TreeMap ordering by page is what keeps mItemList sorted.
     */
    public TreeMap<Integer, VideoDownloadListItem> mPageToItemMap = new TreeMap<>();
    /**
     * Derived from mPageToItemMap.values(); it must be rebuilt whenever that map changes, or child
     * positions go stale.
     */
    private ArrayList<VideoDownloadListItem> mItemList = new ArrayList<>();

    private static class ViewHolder {
        public TextView mTitle;
        public int mPosition;

        public ViewHolder(View view, int groupPosition) {
            this.mPosition = groupPosition;
            this.mTitle = (TextView) view.findViewById(R.id.title);
        }
    }
}
