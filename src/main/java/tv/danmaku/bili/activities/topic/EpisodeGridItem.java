/*
 * Wraps one episode's video data and binds it into a grid cell showing an episode label. getView
 * reuses the recycled cell and its ViewHolder tag where present, otherwise inflating a new one,
 * and fills the label from getReasonableEpisode.
 */
package tv.danmaku.bili.activities.topic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliVideoData;

public class EpisodeGridItem {
	
	public int mPosition;
	public BiliVideoData mData;
	
	public EpisodeGridItem(int position, BiliVideoData data) {
		mPosition = position;
		mData = data;
	}
	
	/**
	 * The text comes only from mData; the position argument is just stored on the holder.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		if (context == null) {
			return null;
		}
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.bili_app_topic_season_list_episode_grid_item, null, false);
		}
		// A recycled view already carries its holder as its tag, so the findViewById lookup runs
		// once per inflated view.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder(view, position);
			view.setTag(viewHolder);
		} else {
			viewHolder.mPosition = position;
		}
		
		viewHolder.mText.setText(getReasonableEpisode(mData));
		
		return view;
	}
	
	// Numeric episodes in range are shown as "第N话"; other values are shown as-is.
	private static String getReasonableEpisode(BiliVideoData data) {
		// Examples: "05" gives "第05話" style text with the original digits kept, "-1" gives an
		// empty string, "720" and "SP" come back unchanged, and a null mEpisode throws
		// NumberFormatException and returns null.
		try {
			int i = Integer.valueOf(data.mEpisode);
			if (i < 0) {
				return "";
			} else if (i < 720) {
				return String.format(Locale.US, "第%s话", data.mEpisode);
			}
		} catch (NumberFormatException e) {
		}
		
		return data.mEpisode;
	}
	
	private static class ViewHolder {
		
		public int mPosition;
		public TextView mText;
		
		public ViewHolder(View view, int position) {
			mPosition = position;
			mText = (TextView) view.findViewById(R.id.text);
		}
	}
}
