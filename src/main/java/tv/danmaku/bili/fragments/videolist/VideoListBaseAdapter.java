/*
 * Abstract BaseAdapter that requires subclasses to remove a VideoListItem.
 */
package tv.danmaku.bili.fragments.videolist;

import android.widget.BaseAdapter;

public abstract class VideoListBaseAdapter extends BaseAdapter {

    public abstract void remove(VideoListItem item);
}
