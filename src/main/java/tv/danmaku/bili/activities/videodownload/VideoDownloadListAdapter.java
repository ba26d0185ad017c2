/*
 * Groups download entries into the groups of an expandable list and keeps the selection and
 * action-mode state used for bulk commands. Each group is keyed by the entry's avid, title, spid
 * and season id, and is stored in three TreeMaps that order the same groups differently. mSortMode
 * picks one of those maps through checkMapRef. mGroupList is rebuilt from that map's values
 * whenever groups are added, removed or resorted, so list positions follow the chosen order. Entry
 * changes arrive through notifyDownloadEntryChanged, which creates or drops groups, while the
 * checked entries in mCheckedEntryMap drive the resume, stop and remove calls on a
 * DownloadHandler.
 */
package tv.danmaku.bili.activities.videodownload;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;

public class VideoDownloadListAdapter extends BaseExpandableListAdapter {
    public static final String TAG = VideoDownloadListAdapter.class.getName();

    // key = avid-title-spid-season
    private TreeMap<EntryInfo, VideoDownloadListGroup> mTitleAvidToGroupMap = new TreeMap<EntryInfo, VideoDownloadListGroup>(
            mTitleAvidComparator);
    private TreeMap<EntryInfo, VideoDownloadListGroup> mAvidToGroupMap = new TreeMap<EntryInfo, VideoDownloadListGroup>(
            mAvidComparator);
    private TreeMap<EntryInfo, VideoDownloadListGroup> mSpidToGroupMap = new TreeMap<EntryInfo, VideoDownloadListGroup>(
            mSpidComparator);
    /**
     * The index in this array is the sort mode: 0 orders by title, 1 by avid descending, and 2 by
     * spid and season. All three maps receive the same keys and groups.
     */
    private TreeMap[] mMapRefs = { mTitleAvidToGroupMap, mAvidToGroupMap, mSpidToGroupMap };

    /**
     * Snapshot of the current map's values in its order; every group position the list asks for
     * indexes into this list.
     */
    private ArrayList<VideoDownloadListGroup> mGroupList = new ArrayList<VideoDownloadListGroup>();
    /**
     * Held weakly so the adapter does not keep the listener alive; get() can return null once it
     * has been collected.
     */
    private WeakReference<VideoDownloadListItemClickListener> mWeakOnItemClickListener;
    /**
     * Checked entries, passed to each new group. Its size is the selected count, and its values
     * are what the bulk commands act on.
     */
    private TreeMap<Long, VideoDownloadEntry> mCheckedEntryMap = new TreeMap<Long, VideoDownloadEntry>();
    private boolean mIsActionMode;
    private int mSortMode;
    /**
     * Stays null until checkMapRef runs; findGroup and changeSortMode call it before reading the
     * map.
     */
    private TreeMap<EntryInfo, VideoDownloadListGroup> mRef; //current map

    /**
     * toString gives a key such as "12-Name-3-4", which each comparator checks first for equality.
     */
    private static class EntryInfo {
        int mAvid;
        String mTitle;
        int mSpid;
        int mSeasonId;
        EntryInfo(int avid, String title, int spid, int seasonId) {
            mAvid = avid;
            mTitle = title;
            mSpid = spid;
            mSeasonId = seasonId;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(mAvid).append("-").append(mTitle).append("-").append(mSpid).append("-").append(mSeasonId);
            return sb.toString();
        }
    }

    private static Comparator<EntryInfo> mTitleAvidComparator = new Comparator<EntryInfo>() {
        @Override
        public int compare(EntryInfo lhs, EntryInfo rhs) {
            if (lhs == null || rhs == null) {
                return 1;
            }

            String lhsStr = lhs.toString();
            String rhsStr = rhs.toString();
            // Keys whose avid-title-spid-season strings match, ignoring case, count as the same
            // group, so "Abc" and "abc" with equal ids share one entry.
            if (lhsStr.compareToIgnoreCase(rhsStr) == 0) {
                return 0;
            }

            // Otherwise titles sort ascending, ignoring case, then avid ascending, then larger
            // spid and larger season first.
            int value = lhs.mTitle.compareToIgnoreCase(rhs.mTitle);
            if (value != 0) {
                return value;
            }

            value = lhs.mAvid - rhs.mAvid;
            if (value != 0) {
                return value;
            }

            return compareSpidThenSeason(lhs, rhs);
        }
    };

    private static Comparator<EntryInfo> mAvidComparator = new Comparator<EntryInfo>() {
        @Override
        public int compare(EntryInfo lhs, EntryInfo rhs) {
            if (lhs == null || rhs == null) {
                return 1;
            }

            String lhsStr = lhs.toString();
            String rhsStr = rhs.toString();
            if (lhsStr.compareToIgnoreCase(rhsStr) == 0) {
                return 0;
            }

            // A larger avid comes first, so 200 sorts before 100; ties fall back to title, then
            // spid and season.
            int value = rhs.mAvid - lhs.mAvid;
            if (value != 0) {
                return value;
            }

            value = lhs.mTitle.compareToIgnoreCase(rhs.mTitle);
            if (value != 0) {
                return value;
            }

            return compareSpidThenSeason(lhs, rhs);
        }
    };

    private static Comparator<EntryInfo> mSpidComparator = new Comparator<EntryInfo>() {
        @Override
        public int compare(EntryInfo lhs, EntryInfo rhs) {
            if (lhs == null || rhs == null) {
                return 1;
            }

            String lhsStr = lhs.toString();
            String rhsStr = rhs.toString();
            if (lhsStr.compareToIgnoreCase(rhsStr) == 0) {
                return 0;
            }

            // A larger spid comes first, then a larger season, so one topic's seasons sit
            // together; remaining ties use title and then avid, both ascending.
            int value = compareSpidThenSeason(lhs, rhs);
            if (value != 0) {
                return value;
            }

            value = lhs.mTitle.compareToIgnoreCase(rhs.mTitle);
            if (value != 0) {
                return value;
            }

            return lhs.mAvid - rhs.mAvid;
        }
    };

    /** Larger spid first, then larger season id; 0 when both match. */
    private static int compareSpidThenSeason(EntryInfo lhs, EntryInfo rhs) {
        int value = rhs.mSpid - lhs.mSpid;
        if (value != 0) {
            return value;
        }

        return rhs.mSeasonId - lhs.mSeasonId;
    }

    public VideoDownloadListAdapter(Context context, WeakReference<VideoDownloadListItemClickListener> onItemClickListener) {
        mWeakOnItemClickListener = onItemClickListener;
    }

    @Override
    public final VideoDownloadListItem getChild(int groupPosition, int childPosition) {
        VideoDownloadListGroup group = getGroup(groupPosition);
        return group.getChild(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // The id comes from the child item itself, given its position.
        return getChild(groupPosition, childPosition).getChildId(childPosition);
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        // Passes the action-mode flag, so each child view is built knowing whether selection is in
        // progress.
        return getChild(groupPosition, childPosition).getChildView(groupPosition, childPosition, isLastChild,
                convertView, parent, mIsActionMode);
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getChildCount();
    }

    @Override
    public final VideoDownloadListGroup getGroup(int groupPosition) {
        return mGroupList.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return getGroup(groupPosition).getGroupId();
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return getGroup(groupPosition).getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public final VideoDownloadListGroup findGroup(VideoDownloadEntry entry) {
        return findGroup(getEntryKey(entry));
    }

    public final VideoDownloadListGroup findGroup(EntryInfo key) {
        // Looks up the key in the map for the current sort mode; the lookup matches through that
        // map's comparator, not object identity.
        checkMapRef();
        return mRef.get(key);
    }

    public final VideoDownloadListGroup removeGroup(VideoDownloadEntry entry) {
        return removeGroup(getEntryKey(entry));
    }

    /**
     * Builds a new key on each call; lookups succeed because the comparators compare field values.
     */
    private EntryInfo getEntryKey(VideoDownloadEntry entry) {
        return getEntryKey(entry.mAvid, entry.mTitle, entry.mSpid, entry.mSeasonId);
    }

    private EntryInfo getEntryKey(int avid, String title, int spid, int seasonId) {
        EntryInfo key = new EntryInfo(avid, title, spid, seasonId);
        return key;
    }

    private VideoDownloadListGroup removeGroup(EntryInfo key) {
        // Removes the key from all three maps so they stay in step, and returns the group held by
        // the title map. The list is rebuilt only when a group was found, and callers refresh the
        // view themselves.
        VideoDownloadListGroup group = mTitleAvidToGroupMap.remove(key);
        mAvidToGroupMap.remove(key);
        mSpidToGroupMap.remove(key);
        if (group != null) {
            mGroupList.clear();
            mGroupList.addAll(mRef.values());
        }

        return group;
    }

    public final VideoDownloadListGroup obtainGroup(VideoDownloadListAdapter adapter, VideoDownloadEntry entry) {
        return obtainGroup(adapter, entry.mAvid, entry.mTitle, entry.mSpid, entry.mSeasonId);
    }

    public final VideoDownloadListGroup obtainGroup(VideoDownloadListAdapter adapter, int avid, String title, int spid,
            int seasonId) {
        // Returns the existing group when the key matches. Otherwise it creates a group with the
        // listener and the checked map, inserts it into all three maps, rebuilds mGroupList in the
        // current order and notifies the given adapter.
        EntryInfo key = getEntryKey(avid, title, spid, seasonId);
        VideoDownloadListGroup group = findGroup(key);
        if (group != null) {
            return group;
        }
        group = new VideoDownloadListGroup(mWeakOnItemClickListener, mCheckedEntryMap, avid, title);
        mTitleAvidToGroupMap.put(key, group);
        mAvidToGroupMap.put(key, group);
        mSpidToGroupMap.put(key, group);

        mGroupList.clear();
        mGroupList.addAll(mRef.values());

        adapter.notifyDataSetChanged();

        return group;
    }

    public final VideoDownloadListItem findItem(VideoDownloadEntry entry) {
        VideoDownloadListGroup group = findGroup(entry);
        return (group == null) ? null : group.findItem(entry);
    }

    public final VideoDownloadListItem obtainItem(VideoDownloadEntry entry) {
        VideoDownloadListGroup group = obtainGroup(this, entry);
        // The group is created on demand first; the item lookup or creation is then left to the
        // group.
        return group.obtainItem(this, entry);
    }

    /**
     * 清除所有checked状态
     */
    public final void clearCheckedState() {
        mCheckedEntryMap.clear();
        notifyDataSetChanged();
    }

    /**
     * 下载条目更改后被调用
     * 
     * @param context
     * @param entry
     */
    public final void notifyDownloadEntryChanged(Context context, VideoDownloadEntry entry) {
        // Destroyed entries never create a group: the change is passed only to an existing group,
        // and that group is dropped once it reports itself empty.
        if (entry.mIsDestroyed) {
            // 如果是要删除的条目
            final VideoDownloadListGroup group = this.findGroup(entry);
            if (group != null) {
                group.notifyDownloadEntryChanged(context, this, entry);
                if (group.isEmpty()) {
                    // removeGroup returns null when the key is already gone, so the view is
                    // refreshed only after a real removal.
                    if (this.removeGroup(entry) != null) {
                        this.notifyDataSetChanged();
                    }
                }
            }
        } else {
            // 非删除条目
            final VideoDownloadListGroup group = this.obtainGroup(this, entry);
            // Live entries always reach a group, because obtainGroup above creates one when none
            // matches.
            group.notifyDownloadEntryChanged(context, this, entry);
        }
    }

    public void notifyDownloadEntryPlayed(Context context, VideoDownloadEntry entry) {
        // Playback updates go only to existing groups; an entry without a group is ignored.
        VideoDownloadListGroup group = findGroup(entry);
        if (group != null) {
            group.notifyDownloadEntryPlayed(context, this, entry);
        }
    }

    public void notifyDownloadEntriesPlayed(Context context, ArrayList<VideoDownloadEntry> entryList) {
        for (VideoDownloadEntry entry : entryList) {
            notifyDownloadEntryPlayed(context, entry);
        }
    }

    /**
     * Total item count across all groups, unlike getChildrenCount(int), which counts a single
     * group.
     */
    public int getChildrenCount() {
        int count = 0;
        for (int index = 0; index < this.getGroupCount(); ++index) {
            count += getChildrenCount(index);
        }
        return count;
    }

    public int getSelectedCount() {
        return mCheckedEntryMap.size();
    }

    public void resumeSelected(Context context, VideoDownloadListFragment.DownloadHandler mDownloadHandler) {
        // Restarts every checked entry and leaves the checked set as it is.
        for (VideoDownloadEntry entry : mCheckedEntryMap.values()) {
            mDownloadHandler.callStartDownloading(context, entry);
        }
    }

    public void stopSelected(VideoDownloadListFragment.DownloadHandler mDownloadHandler) {
        for (VideoDownloadEntry entry : mCheckedEntryMap.values()) {
            // Stops each checked entry by its avid and the page number from its page data.
            mDownloadHandler.callStopDownloading(entry.mAvid, entry.mPageData.mPage);
        }
    }

    public void removeSelected(VideoDownloadListFragment.DownloadHandler mDownloadHandler) {
        for (VideoDownloadEntry entry : mCheckedEntryMap.values()) {
            mDownloadHandler.callRemoveDownloading(entry.mAvid, entry.mPageData.mPage);
        }
        // After the removal requests are sent, the selection is cleared and the listener is told
        // with (null, false).
        unselectAll();
    }

    public Collection<VideoDownloadEntry> getSelectedEntries() {
        // Returns the TreeMap's live values view, so it changes as entries are checked or cleared.
        return mCheckedEntryMap.values();
    }

    public void selectAll() {
        // Selection is handed to every group in the current list; the result is read later through
        // getSelectedCount.
        for (VideoDownloadListGroup group : mGroupList) {
            group.selectAll();
        }
        notifyDataSetChanged();
    }

    public void unselectAll() {
        clearCheckedState();
        VideoDownloadListItemClickListener lis = mWeakOnItemClickListener.get();
        // The listener may already have been collected, hence the null check before notifying it.
        if (lis != null) {
            lis.onCheckChanged(null, false);
        }
    }

    public void setStartActionMode() {
        mIsActionMode = true;
        notifyDataSetChanged();
    }

    public void setfinishActionMode() {
        // Leaving action mode also drops every check.
        mIsActionMode = false;
        clearCheckedState();
        notifyDataSetChanged();
    }

    public boolean isInActionMode() {
        return mIsActionMode;
    }

    public void changeSortMode(int mode) {
        mSortMode = mode;
        // Out-of-range modes are clamped here, so 7 becomes 2 and -1 becomes 0; the list is then
        // rebuilt in that map's order.
        checkMapRef();
        mGroupList.clear();
        mGroupList.addAll(mRef.values());
        notifyDataSetChanged();
    }

    public void checkMapRef() {
        // The clamped value is written back to mSortMode, so getSortMode reports the mode actually
        // in use.
        if (mSortMode >= mMapRefs.length) {
            mSortMode = mMapRefs.length - 1;
        } else if (mSortMode < 0) {
            mSortMode = 0;
        }
        mRef = mMapRefs[mSortMode];
    }

    public int getSortMode() {
        return mSortMode;
    }
}
