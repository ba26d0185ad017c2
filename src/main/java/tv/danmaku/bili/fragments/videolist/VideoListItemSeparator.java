/*
 * Disabled section-title entry that holds the title of a loaded page. getView inflates the
 * separator layout on first use, caches its TextView in a ViewHolder stored as the tag, and sets
 * the title on every bind. It has no adapter, and every action does nothing.
 */
package tv.danmaku.bili.fragments.videolist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.danmaku.bili.R;

public final class VideoListItemSeparator extends VideoListItem {

	public final String mTitle;
	
	public VideoListItemSeparator(String title) {
		this.mTitle = title;
	}
	
	@Override
	public int getViewType() {
		return ITEM_TYPE_SEPARATOR;
	}

	@Override
	public int getItemViewSpanCount() {
		return -3;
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
                view = inflater.inflate(R.layout.bili_app_video_list_item_separator, null, false);
            }
        	
        	ViewHolder viewHolder = (ViewHolder) view.getTag();
        	if (null == viewHolder) {
        		// 首次生成
        		viewHolder = new ViewHolder(view, position);
            	
            	view.setTag(viewHolder);
        	}
        	
        	// The title is set on each call, because a recycled view may still show another page's
        	// title.
        	viewHolder.mSectionTitleText.setText(this.mTitle);
        }
        
        return view;
    }
    
    public static class ViewHolder {
        public TextView mSectionTitleText;
        
        public ViewHolder(View view, int position) {
            this.mSectionTitleText = (TextView)view.findViewById(R.id.section_title_text);
        }
    }
    
	@Override
	public VideoListAdapter getAdapter() {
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
