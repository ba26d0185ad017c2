/*
 * Holds the items of one grid section and reports its size padded up to whole rows, so each
 * section starts on a fresh row of the grid.
 */
package tv.danmaku.bili.fragments.videolist.section;

import java.util.ArrayList;

import tv.danmaku.bili.fragments.videolist.VideoListItem;

public final class GridSection {
    /**
     * The grid adapter sets 1 for a separator section, whose padding cells show separators, and 0
     * for a normal one.
     */
    public int mSectionType = 0;

    private static final int INIT_CAPACITY = 1000;
    private ArrayList <VideoListItem> mItemList = new ArrayList <VideoListItem> (INIT_CAPACITY);
    
    public void add(VideoListItem item){
        mItemList.add(item);
    }
    
    public void remove(VideoListItem item){
        mItemList.remove(item);
    }
    
    public VideoListItem getItem(int position){
        return mItemList.get(position);
    }
    
    public int getCount(){
        return mItemList.size();
    }
    
    public int getFakeCount(int gridPerRow){
        // Rounds the count up to a multiple of gridPerRow.
        // For example, 5 items at 4 per row give ((5 + 3) / 4) * 4 = 8.
        return ((mItemList.size() + gridPerRow - 1) / gridPerRow) * gridPerRow;
    }
}
