/*
 * Row entry that places up to four child items side by side. getView inflates the multi-column
 * layout once per recycled view, keeps the four cells in a ViewHolder stored as the tag, and
 * refreshes each cell from mVideos. Cells beyond mGridPerRow are hidden with GONE and empty slots
 * with INVISIBLE. A filled cell gets the fragment's click listener, its child item as context menu
 * info, and the child's own getView drawn into it.
 */
package tv.danmaku.bili.fragments.videolist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import tv.danmaku.bili.R;
import tv.danmaku.bili.widget.view.BLFrameLayout;

// 多列表示的Item，每行包含多个被切割的子Item
public class VideoListItemMultiColumn extends VideoListItem {

	// 每行最大的网格数目
	public static final int MAX_GRID_PER_ROW = 4;
	
	/**
	 * Fixed when the row is built, so the row keeps its width even if the fragment's column count
	 * changes later.
	 */
	public final int mGridPerRow;
	
	public WeakReference<VideoListBaseAdapter> mWeakAdapter;
	
	/**
	 * Filled from index 0 up by whoever builds the row. A null slot is shown as an empty cell.
	 */
	public VideoListItem[] mVideos = new VideoListItem[MAX_GRID_PER_ROW];
	
	public VideoListItemMultiColumn(
			WeakReference<VideoListBaseAdapter> weakAdapter, int gridPerRow) {
		this.mWeakAdapter = weakAdapter;
		this.mGridPerRow = gridPerRow;
	}
	
	@Override
	public int getViewType() {
		return ITEM_TYPE_MULTI_COL;
	}

	@Override
	public int getItemViewSpanCount() {
		return -1;
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent, VideoListFragment videoListFragment) {
    	
    	View view;
    	
        Context context = parent.getContext();
        if (null == context) {
        	view = null;
        	
        } else {
        	view = convertView;
        	if (null == view) {
        		final LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.bili_app_video_list_item_multi_col, null, false);
            }
        	
        	ViewHolder viewHolder = (ViewHolder) view.getTag();
        	if (null == viewHolder) {
        		// 首次生成
        		viewHolder = new ViewHolder(view, position);
            	
            	view.setTag(viewHolder);

            } else {
        		// A recycled holder only needs its position updated. Its cell references stay
        		// valid for the same layout.
        		viewHolder.mPosition = position;
        	}
        	
        	viewHolder.refresh(context, view, this, videoListFragment, this.mGridPerRow);
        }
        
        return view;
    }
    
    public static class ViewHolder {
        public int mPosition;
        
        public BLFrameLayout[] mColViews = new BLFrameLayout[MAX_GRID_PER_ROW];
        
        public ViewHolder(View view, int position) {
            this.mColViews[0] = (BLFrameLayout)view.findViewById(R.id.col1);
            this.mColViews[1] = (BLFrameLayout)view.findViewById(R.id.col2);
            this.mColViews[2] = (BLFrameLayout)view.findViewById(R.id.col3);
            this.mColViews[3] = (BLFrameLayout)view.findViewById(R.id.col4);
        }
        
        public final void refresh(Context context, View view, 
        		VideoListItemMultiColumn row,
        		VideoListFragment videoListFragment,
        		int gridPerRow) {
        	
        	// Example: with gridPerRow 3 and mVideos holding items in slots 0 and 1 only, cells 0
        	// and 1 are visible, cell 2 is invisible and cell 3 is gone.
        	for (int i = 0; i < MAX_GRID_PER_ROW; ++i) {
        		
        		if (i >= gridPerRow) {
        			
        			mColViews[i].setVisibility(View.GONE);
        			
					// Hidden and empty cells are unregistered, so a long press cannot open a menu
					// for an item the cell showed before it was recycled.
					videoListFragment.unregisterForContextMenu(mColViews[i]);
					
        		} else {
					if (null == row.mVideos[i]) {
						mColViews[i].setVisibility(View.INVISIBLE);
						videoListFragment.unregisterForContextMenu(mColViews[i]);
						
					} else {
						// For a filled cell, the cell is passed as the child's convertView with
						// the row view as its parent, and the column index is used as the
						// position.
						mColViews[i].setVisibility(View.VISIBLE);
						
						// 允许Item被点击
						mColViews[i].setOnClickListener(videoListFragment.mOnVideoItemClickListener);
						
						// 允许Item长按
						mColViews[i].setContextMenuInfo(row.mVideos[i]);
						videoListFragment.registerForContextMenu(mColViews[i]);
						
						// 递归回被切割的Item进行刷新
						row.mVideos[i].getView(i, mColViews[i], (ViewGroup)view, videoListFragment);
					}
				}
        	}
        }
    }
    
	@Override
	public VideoListBaseAdapter getAdapter() {
		// Null when no adapter was given or the weak reference has been cleared.
		return (null == this.mWeakAdapter) ? null : this.mWeakAdapter.get();
	}

	@Override
	public void intentTo(Activity activity) { }
	
	@Override
	public boolean addToFavorite(Context context) {
		return false;
	}
	
	@Override
	public void notifyVideoPlayed(Context context, int playedAvid) { }
}
