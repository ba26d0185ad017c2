/*
 * Adapts a list of sections to a grid where every section fills whole rows. Each section counts as
 * its size rounded up to a multiple of gridPerRow. Positions beyond a section's real items resolve
 * to one shared blank item, or to one shared separator item in a separator section. getItem and
 * getItemId walk the sections in order to find the one a flat position falls in. addSection wraps
 * one item in its own separator section followed by a new normal section, so that item and its
 * padding take a row to themselves.
 */
package tv.danmaku.bili.fragments.videolist.section;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListItem;
import tv.danmaku.bili.fragments.videolist.VideoListItemBlank;
import tv.danmaku.bili.fragments.videolist.VideoListItemSeparator;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo;

public class VideoListGridAdapter extends BaseAdapter {
    
    private WeakReference<VideoListFragment> mWeakFragment;
    private int mGridPerRow = 1;
    private ArrayList <GridSection> mSectionList = new ArrayList <GridSection>();
    /**
     * One shared instance returned for every padding cell of a normal section.
     */
    private VideoListItemBlank mBlankItem = new VideoListItemBlank();
    /**
     * One shared instance returned for every padding cell of a separator section.
     */
    private VideoListItemSeparator mSeparatorItem = new VideoListItemSeparator("");
    
    public VideoListGridAdapter(Context context, int textViewResourceId,
            VideoListFragment fragment) {
        mWeakFragment = new WeakReference <VideoListFragment>(fragment);
        // Ensures a last section exists for add to append to.
        appendSection (0); // normal section
    }

    public final void setOnLongClickListener(View.OnLongClickListener onLongClickListener){
    }

    public final void setGridPerRow (int gridPerRow){
        int oldGridPerRow = mGridPerRow;
        mGridPerRow = gridPerRow;
        if (oldGridPerRow != gridPerRow){
            notifyDataSetChanged();
        }
    }
    
    // section & adpater
    
    private final void appendSection (int sectionType){
        GridSection section = new GridSection();
        section.mSectionType = sectionType;
        mSectionList.add(section);
        notifyDataSetChanged();
    }

    /** Appends the item to the last section. */
    public void add(VideoListItem item) {
        mSectionList.get(mSectionList.size()-1).add(item);
        notifyDataSetChanged();
    }
    
    /** Append new item and new GridSection(for drawing seperator) */
    public void addSection(VideoListItem item){
        // At 4 per row, the separator section then spans 4 cells: the item followed by three
        // separator padding cells.
        appendSection (1); // separator section
        mSectionList.get(mSectionList.size()-1).add(item);
        appendSection (0); // normal section
        notifyDataSetChanged();
    }
    
    public void clear(){
        mSectionList.clear();
        // Restores the single normal section so add keeps working after a clear.
        appendSection (0); // normal section
        notifyDataSetChanged();
    }

    /** Call item.getView() */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoListItem item = getItem(position);
        return item.getView(position, convertView, parent, getFragment());
    }
    
    /**
     * Every view type that items return must stay below this count.
     */
    static final int VIEW_TYPE_COUNT = 4; // see getItemViewType()
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Forces a per-position isEnabled check, so each item, padding included, decides whether
        // its cell is enabled.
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
        
        // Empty sections add nothing, so they take no cells.
        int fakeCount = 0;
        for (GridSection section : mSectionList){
            fakeCount += section.getFakeCount(mGridPerRow);
        }
        return fakeCount;
    }

    @Override
    public VideoListItem getItem(int position) {
        // find item index by seeking it in all sections
        int findFakeCount = 0;
        for (GridSection section : mSectionList){
            final int sectionCount = section.getFakeCount(mGridPerRow);
            final int nextFakeCount = findFakeCount + sectionCount;
            if (position >= findFakeCount && position < nextFakeCount){ // section found
                int posInSection = position - findFakeCount;
                // For example, with sections of 5 and 1 items at 4 per row, positions 0 to 7
                // belong to section 0 and 8 to 11 to section 1; position 6 gives the blank item
                // and position 8 gives the one item of section 1.
                if (posInSection < section.getCount()){ // item found
                    return section.getItem(posInSection);
                } else { // padding cell found
                    switch(section.mSectionType){
                    case 1: // separator section
                        return mSeparatorItem;
                    default:
                        return mBlankItem;
                    }
                }
            } else {
                findFakeCount = nextFakeCount;
            }
        }
        
        // Reached for a position at or past the total cell count, or a negative one.
        throw new IndexOutOfBoundsException(position + " >= " + getCount());
    }
    
    // call remove on all sections
    public void remove(VideoListItemVideo item) {
        // non-optimal, :)
        for (GridSection section: mSectionList){
            section.remove(item);
        }
        notifyDataSetChanged();
    }
    
    @Override
    public long getItemId(int position) {
        // find item index by seeking it in all sections

        int findCount = 0;
        int index = 0;
        for (GridSection section : mSectionList){
            final int sectionCount = section.getFakeCount(mGridPerRow);
            if (position >= findCount && position < findCount + sectionCount){ // section found
                    // The section index goes in the high 32 bits and the cell offset in the low
                    // bits, so padding cells get ids too.
                    return (long)index << Integer.SIZE | (position - findCount); // (index, indexInSection) path in long
            } else {
                findCount += sectionCount;
                index++;
            }
        }
        
        throw new IndexOutOfBoundsException(position + " >= " + getCount());
    }

}
