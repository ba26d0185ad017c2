/*
 * Base type for every entry the video list adapter holds: videos, separators, blank fillers and
 * multi-column rows. Each entry supplies its view type, span count, enabled flag and view, and
 * takes the open, favorite and played actions the fragment sends it. It implements ContextMenuInfo
 * so that a cell can hand the item itself to a context menu.
 */
package tv.danmaku.bili.fragments.videolist;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

public abstract class VideoListItem implements ContextMenu.ContextMenuInfo {
	
	// Item类型总数
	public static final int ITEM_TYPE_COUNT = 4;
	
	// 当前Item的显示类型
	public static final int ITEM_TYPE_VIDEO = 0;
    public static final int ITEM_TYPE_SEPARATOR = 1;
    public static final int ITEM_TYPE_BLANK = 2;
    public static final int ITEM_TYPE_MULTI_COL = 3;
	
	/**
	 * Implemented by view tags so that click and context menu handlers can recover the item behind
	 * a view.
	 */
	public static interface ItemHolder {
		public VideoListItem getItem();
	}
	
	public abstract int getViewType();

	public abstract int getItemViewSpanCount();
	
	public abstract boolean isEnabled();
	
	public abstract View getView(int position, View convertView, ViewGroup parent, VideoListFragment videoListFragment);

	public abstract VideoListBaseAdapter getAdapter();
	
	public abstract void intentTo(Activity activity);
	
	public abstract boolean addToFavorite(Context context);
	
	public abstract void notifyVideoPlayed(Context context, int avid);
}
