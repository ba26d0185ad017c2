/*
 * Adds no behavior: the constructor forwards its arguments to VideoListMultiColAdapter, which
 * supplies everything the adapter does.
 */
package tv.danmaku.bili.fragments.videolist;

import android.content.Context;

import tv.danmaku.bili.fragments.videolist.multicol.VideoListMultiColAdapter;

public class VideoListAdapter extends VideoListMultiColAdapter {

    public VideoListAdapter(Context context, int layoutResourceId, VideoListFragment fragment) {
        super(context, layoutResourceId, fragment);
    }
}
