/*
 * Holds one section of a multi-column video list: an optional title item followed by video items.
 * It maps row positions inside the section to list items for a given column count. Row 0 is the
 * title when one is set. Every later row is either a single item (one column) or a freshly built
 * multi-column row item that holds up to gridPerRow consecutive videos.
 */
package tv.danmaku.bili.fragments.videolist.multicol;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tv.danmaku.bili.fragments.videolist.VideoListBaseAdapter;
import tv.danmaku.bili.fragments.videolist.VideoListItem;
import tv.danmaku.bili.fragments.videolist.VideoListItemMultiColumn;
import tv.danmaku.bili.fragments.videolist.VideoListItemSeparator;

public class VideoGroup {

    /**
     * Handed to every multi-column row item built in getRowItem.
     */
    public WeakReference<VideoListBaseAdapter> mWeakAdapter;
    public VideoListItemSeparator mTitleItem;
    private static final int INIT_CAPACITY = 1000;
    private ArrayList<VideoListItem> mItemList = new ArrayList<VideoListItem> (INIT_CAPACITY);
    
    public VideoGroup(WeakReference<VideoListBaseAdapter> weakAdapter, VideoListItemSeparator titleItem){
        mWeakAdapter = weakAdapter;
        mTitleItem = titleItem;
    }
    
    public void add(VideoListItem item) {
        mItemList.add(item);
    }
    
    public void remove(VideoListItem item) {
        mItemList.remove(item);
    }
    
    public VideoListItem getItem(int position) {
        return mItemList.get(position);
    }
    
    /**
     * Counts slots as the flat list sees them: one per item plus one for the title, so 5 items and
     * a title give 6.
     */
    public int getLogicCount() {
        int itemCount = mItemList.size();
        if (mTitleItem != null){
            itemCount++;
        }
        return itemCount;
    }
    
    // row count of this group, including the title row
    public int getRowCount(int gridPerRow) {
        
        // Item rows round up: 7 items at 3 per row give (7 + 2) / 3 = 3 rows, or 4 with a title.
        int rowCount = gridPerRow == 1 ? mItemList.size() : (mItemList.size() + gridPerRow - 1) / gridPerRow;
        if (mTitleItem != null){
            rowCount ++;
        }
        return rowCount;
    }
    
    public VideoListItem getRowItem(int posInGroup, int gridPerRow) {
         // group-relative position
        if (mTitleItem != null){
            posInGroup --;
        }
        
        if (posInGroup == -1){ // title item
            return mTitleItem;
        } else {
            if (gridPerRow == 1){ // 1 col
                return mItemList.get(posInGroup);
            } else { // multi-col, at most 4 columns per row
                // For example, at 3 per row with a title, posInGroup 2 becomes 1, so pos is 3 and
                // the row takes items 3, 4 and 5 where they exist; the loop stops at the end of
                // the list and leaves later slots unassigned.
                int pos = posInGroup * gridPerRow;
                int cols = Math.min(gridPerRow, VideoListItemMultiColumn.MAX_GRID_PER_ROW);
                VideoListItemMultiColumn rowItem = new VideoListItemMultiColumn(mWeakAdapter, cols);
                for (int i = 0; i < cols; i++) {
                    int index = pos + i;
                    if (index < mItemList.size()){
                        VideoListItem item = mItemList.get(index);
                        rowItem.mVideos[i] = item;
                    } else {
                        break;
                    }
                }
                return rowItem;
            }
        }
    }    
}
