/*
 * Fragment without a view that loads a video's page list through VideoPageListApiLoader, keyed by
 * the avid of the BiliVideoData given in its arguments, and can merge a loaded list back into that
 * data. initFragment adds it once under a fixed tag. initLoader and restartLoader post Request
 * events on the event bus, and onRequest passes them to the base class's loader handling, which
 * tries at most 3 times.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.squareup.otto.Subscribe;

import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoPageDataList;
import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.widget.fragments.loader.AppLoaderFragment;

//载入分P视频信息
public final class VideoPageListLoaderFragment extends AppLoaderFragment<VideoPageListLoaderContext> {
    private final static String TAG = "VideoPageListLoaderFragment"; 
    private final static String TAG_DATA_LOADER = TAG + ".data_loader";
    private final static String BUNDLE_VIDEO_DATA = "video_data";
    
    public static void initFragment(FragmentManager fm, BiliVideoData videoData) {
        String tag = TAG_DATA_LOADER;
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment==null) {
            // The tag lookup keeps repeated calls from adding a second loader;
            // commitAllowingStateLoss lets the add go through even after the activity's state has
            // been saved.
            fm.beginTransaction().add(newInstance(videoData), tag).commitAllowingStateLoss();
        } //if
    }

    public static Bundle obtainArgs(BiliVideoData videoData) {
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_VIDEO_DATA, videoData);
        return args;
    }
    
    public static VideoPageListLoaderFragment newInstance(BiliVideoData videoData) {
        VideoPageListLoaderFragment f = new VideoPageListLoaderFragment();
        f.setArguments(VideoPageListLoaderFragment.obtainArgs(videoData));
        return f;
    }
    
    /**
     * A separate event class, so these requests reach only subscribers of this type and not other
     * loader fragments' requests.
     */
    private static class Request extends AppLoaderFragment.BaseRequest {
        public Request(Action action) { super(action); }
    }
    
    private BiliVideoData mVideoData;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setMaxTryCounter(3);
        mVideoData = getArguments().getParcelable(BUNDLE_VIDEO_DATA);
    }
    
    /**
     * Does nothing before onCreate has run or when the arguments carried no video data.
     */
    public void mergePageList(BiliVideoPageDataList newList) {
        if (mVideoData!=null) {
            mVideoData.mergeDataFrom(newList);
        } //if 
    }
    
    //初始加载分P视频信息
    public static void initLoader(EventBusClient eventBus) {
        eventBus.post(new Request(AppLoaderFragment.BaseRequest.Action.InitLoader));
    }

    //重新加载分P视频信息
    public static void restartLoader(EventBusClient eventBus) {
        eventBus.post(new Request(AppLoaderFragment.BaseRequest.Action.RestartLoader));
    }
    
    @Subscribe
    public void onRequest(Request request) {
        super.onRequest(request);
    }
    
    @Override
    public VideoPageListApiLoader onCreateLoader(int loaderId, Bundle args) {
        // Depends on onCreate having set mVideoData; the loader fetches pages for its avid.
        return new VideoPageListApiLoader(getApplicationContext(), args, null, mVideoData.mAvid);
    }
}// class VideoPageListLoaderFragment
