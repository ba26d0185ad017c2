/*
 * Placeholder entry: it is disabled, spans one cell, and does nothing for every action. Its view
 * inflates the video item layout and hides it, so it takes up the space of a video cell without
 * showing any content.
 */
package tv.danmaku.bili.fragments.videolist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.bili.R;

public class VideoListItemBlank extends VideoListItem {

	@Override
	public int getViewType() {
		return ITEM_TYPE_BLANK;
	}

	@Override
	public int getItemViewSpanCount() {
		return 1;
	}
	
	@Override
	public boolean isEnabled() {
		return false;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent, VideoListFragment videoListFragment) {
    	
    	View view;
    	
        Context context = parent.getContext();
        // With no parent context, no view is produced and null is returned.
        if (null == context) {
        	view = null;
        	
        } else {
        	view = convertView;
        	if (null == view) {
        		final LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.bili_app_video_list_item_video, null, false);
            }
        	
        	// INVISIBLE rather than GONE keeps the cell's size. A recycled video view passed in as
        	// convertView is hidden the same way.
        	view.setVisibility(View.INVISIBLE);
        }
        
        return view;
    }
	
    @Override
    public VideoListBaseAdapter getAdapter() {
    	return null;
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
