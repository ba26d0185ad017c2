/*
 * Adapts a list of optionally titled groups of videos to a ListView whose rows hold several videos
 * side by side. Each group reports its row count for the current column count. getItem and
 * getItemId walk the groups to turn a flat row position into a group index and a row within that
 * group, packed into one long, and getItem caches the row item built for that path. Only the
 * notify methods empty the cache. Two helpers translate between row positions and logic positions,
 * where each video and each title counts once.
 */
package tv.danmaku.bili.fragments.videolist.multicol;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tv.danmaku.bili.fragments.videolist.VideoListBaseAdapter;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListItem;
import tv.danmaku.bili.fragments.videolist.VideoListItemSeparator;

public class VideoListMultiColAdapter extends VideoListBaseAdapter {
    
    private WeakReference<VideoListFragment> mWeakFragment;
    /**
     * Weak self-reference handed to every group and, through them, to every row item, so they can
     * reach this adapter without keeping it reachable.
     */
    private WeakReference<VideoListBaseAdapter> mWeakAdapter;
    private int mGridPerRow = 1;
    private ArrayList<VideoGroup> mGroupList = new ArrayList<VideoGroup>();
    /**
     * Row items keyed by the packed group/row path from getIndexPath; they match the column count
     * and contents in place when they were built.
     */
    private LongSparseArray <VideoListItem> mRowItemCache = new LongSparseArray <VideoListItem>();
    
    public VideoListMultiColAdapter(Context context, int textViewResourceId,
            VideoListFragment fragment) {
        mWeakFragment = new WeakReference <VideoListFragment>(fragment);
        mWeakAdapter = new WeakReference <VideoListBaseAdapter> (this); // for muti-column items
        // Starts with one untitled group so add always has a last group to append to.
        addGroup(null);
    }
    
    public WeakReference<VideoListBaseAdapter> getWeakAdapter(){
        return mWeakAdapter;
    }
    
    public final void setOnLongClickListener(View.OnLongClickListener onLongClickListener){
    }
    
    /**
     * Rows depend on the column count, so a change rebuilds the list and, through
     * notifyDataSetChanged, drops the cached row items.
     */
    public final void setGridPerRow (int gridPerRow){
        int oldGridPerRow = mGridPerRow;
        mGridPerRow = gridPerRow;
        if (oldGridPerRow != gridPerRow){
            notifyDataSetChanged();
        }
    }
    
    public void addGroup(VideoListItemSeparator titleItem){
        VideoGroup group = new VideoGroup(mWeakAdapter, titleItem);
        mGroupList.add(group);
        notifyDataSetChanged();
    }
    
    /** Appends the item to the last group. */
    public void add(VideoListItem item) {
        mGroupList.get(mGroupList.size() - 1).add(item);
    }
    
    /**
     * Drops every group, then adds a fresh untitled group; that addGroup call also notifies the
     * list and clears the cache.
     */
    public void clear(){
        mGroupList.clear();
        addGroup(null);
    }

    /** Call item.getView() */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoListItem item = getItem(position);
        // The fragment may be null once it has been collected, and is passed on as null.
        return item.getView(position, convertView, parent, getFragment());
    }
    
    // view types, handled by VideoListItemXxx instances
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }
    
    /**
     * Every view type that items return must lie below this count, as ListView recycles views by
     * type index.
     */
    static final int VIEW_TYPE_COUNT = 4; // see getItemViewType()
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each position, so each row's item
        // decides whether it can be clicked.
        return false;
    }
    
    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }
    
    public final VideoListFragment getFragment(){
        return mWeakFragment == null ? null : mWeakFragment.get();
    }
    
    public final Activity getActivity(){
        VideoListFragment f = getFragment();
        return f == null ? null : f.getActivity();
    }
    
    @Override
    public int getCount() {
        int rowCount = 0;
        for (VideoGroup g : mGroupList){
            rowCount += g.getRowCount(mGridPerRow);
        }
        return rowCount;
    }
    
    @Override
    public VideoListItem getItem(int position) {

        long indexPath = getIndexPath(position);
        // A miss builds the row from its group once; later calls for the same path return that
        // same instance until the next notify.
        VideoListItem rowItem = mRowItemCache.get(indexPath);
        if (rowItem == null){// group index in high 32 bits, position in group in low 32 bits
            int group = (int)(indexPath >>> 32);
            int posInGroup = (int)(indexPath & 0xFFFFFFFFL);
            rowItem = mGroupList.get(group).getRowItem(posInGroup, mGridPerRow);
            
            // cache it to reuse it next time
            mRowItemCache.put(indexPath, rowItem);
        }
        
        return rowItem;
    }
    
    // call remove on all groups
    @Override
    public void remove(VideoListItem item) {
        // non-optimal, :)
        for (VideoGroup g : mGroupList){
            g.remove(item);
        }
        // Removing items shifts rows, so the notify also drops the cached row items.
        notifyDataSetChanged();
    }
    
    private final long getIndexPath(int position) {

        long indexPath = 0;
        // loop on groups
        int findRow = 0;
        for (VideoGroup g : mGroupList){
            int groupRowCount = g.getRowCount(mGridPerRow);
            int nextRowCount = findRow + groupRowCount;
            if (position >= findRow && position < nextRowCount){// group found
                int posInGroup = position - findRow;
                if (posInGroup < groupRowCount){ // pos found
                    // For example, with groups of 3 and 4 rows, position 5 lies in group 1 at row
                    // 2 and gives (1 << 32) | 2.
                    return indexPath << 32 | posInGroup;
                }
            }
            indexPath++;
            findRow = nextRowCount;
        }
        
        // Reached for a position at or past the total row count, or a negative one.
        throw new IndexOutOfBoundsException(position + " >= " + getCount());
    }
    
    // find logic position by row position, that is real position of mGroupList.get(xx).get(yy)
    public int getLogicPositionByRowPosition(int position){
        // Negative positions map to 0; positions past the end yield the total logic count of all
        // groups.
        if (position >=0){
            int logicPosition = 0;
            int findRow = 0;
            for (VideoGroup g : mGroupList){
                int groupRowCount = g.getRowCount(mGridPerRow);
                int nextRowCount = findRow + groupRowCount;
                if (position >= findRow && position < nextRowCount){// found group
                    int posInGroup = position - findRow;
                    // Each item row before the target in this group stands for gridPerRow logic
                    // slots, and a title row stands for one slot.
                    // For example, in a group without a title at 3 per row, row 2 gives 6.
                    if (g.mTitleItem != null && posInGroup > 0) {
                        logicPosition += 1 + (posInGroup - 1) * mGridPerRow;
                    } else {
                        logicPosition += posInGroup * mGridPerRow;
                    }
                    break;
                }
                findRow = nextRowCount;
                // Each whole group before the target adds all its items plus its title.
                logicPosition += g.getLogicCount();
            }
            return logicPosition;
        }
        return 0;
    }
    
    // find row position by logic position
    public int getRowPositionByLogicPosition(int logicPosition){
        int rowPosition = 0;
        int findLogicPosition = 0;
        for (VideoGroup g : mGroupList){
            int groupLogicCount = g.getLogicCount();
            int nextLogicCount = findLogicPosition + groupLogicCount;
            
            if (logicPosition >= findLogicPosition && logicPosition < nextLogicCount) { // found group
                int logicPosInGroup = logicPosition - findLogicPosition;
                // The title takes logic slot 0 and row 0, and later slots fill rows from row 1, so
                // at 3 per row slot 4 gives (3 + 3) / 3 = 2.
                if (g.mTitleItem != null) {
                    // (mTitleItem + videoList)
                    rowPosition += (mGridPerRow + logicPosInGroup - 1) / mGridPerRow;
                } else { // (videoList)
                    rowPosition += logicPosInGroup / mGridPerRow;
                }
                break;
            }
            findLogicPosition = nextLogicCount;
            rowPosition += g.getRowCount(mGridPerRow);
        }
        // A logic position past every group returns the total row count.
        return rowPosition;
    }
    
    @Override
    public long getItemId(int position) {
        // The id is the packed group and row path, so it depends only on the group index and the
        // row inside it, not on the rows of other groups.
        return getIndexPath(position);
    }

    @Override
    public void notifyDataSetChanged() {
        // Cleared before the base notify so that views the list rebuilds fetch row items matching
        // the new state.
        mRowItemCache.clear();
        super.notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetInvalidated(){
        mRowItemCache.clear();
        super.notifyDataSetInvalidated();
    }

}
