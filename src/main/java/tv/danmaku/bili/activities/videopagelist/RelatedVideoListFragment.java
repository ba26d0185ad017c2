/*
 * Shows the video list of one member, given as "mid", as a page in a pager. Loading is done by an
 * author video list launcher whose listener is wrapped. The wrapper passes every callback through
 * unchanged and, on success, also posts the loaded data on the fragment's event bus so other parts
 * of the screen can react to it.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.author.AuthorVideoListLoaderLauncher;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;

public class RelatedVideoListFragment extends VideoListFragment {
    private static final String MID = "mid";

    private int mMid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Read here because onCreateLoaderLauncher uses it, so the id must be known before the
        // launcher is created.
        mMid = args.getInt(MID);
    }

    @Override
    public boolean getEnableVerbose() {
        return false;
    }

    @Override
    protected VideoListLoaderLauncher onCreateLoaderLauncher(Bundle savedInstanceState, VideoListLoaderLauncher.LauncherListener listener,
                                                             int loaderId) {
        // The launcher gets the wrapping listener so successful loads are also broadcast.
        VideoListLoaderLauncher launcher = new AuthorVideoListLoaderLauncher(this, new VideoListLauncherListener(listener), loaderId, mMid);
        return launcher;
    }

    @Override
    protected void onBuildListView(AbsListViewBuilder builder) {
        super.onBuildListView(builder);
        // Uses a footer loading view instead of an empty-view one, so loading state is shown below
        // the rows.
        builder.useFooterLoadingView();
    }




    public static Fragment newInstance(int mid) {
        Fragment fragment = new RelatedVideoListFragment();
        Bundle args = new Bundle();
        args.putInt(MID, mid);
        fragment.setArguments(args);
        return fragment;
    }

    public static AppPagerFragmentFactory getFragmentFactory(final int mid) {
        return new AppPagerFragmentFactory() {
            @Override
            public Fragment newInstance(Context context, Bundle args) {
                return RelatedVideoListFragment.newInstance(mid);
            }

            @Override
            public String getTag(Context context) {
                // The tag is just the member id, e.g. "7" for id 7, so each member gets one page.
                return String.valueOf(mid);
            }

            @Override
            public String getPageTitle(Context context) {
                return context.getString(R.string.bangumi_related_videos);
            }
        };
    }

    private class VideoListLauncherListener implements VideoListLoaderLauncher.LauncherListener {
        VideoListLoaderLauncher.LauncherListener mWrappedListener;

        VideoListLauncherListener(VideoListLoaderLauncher.LauncherListener wrappedListener) {
            mWrappedListener = wrappedListener;
        }

        @Override
        public void notifyFailedToLoadeData(Context context, Loader<VideoListLoaderContext> loader,
                VideoListLoaderContext loaderContext) {
            mWrappedListener.notifyFailedToLoadeData(context, loader, loaderContext);
        }

        @Override
        public void notifySucceededToLoadData(Context context, VideoListLoaderContext loaderContext) {
            // Delegates first so the list updates before the data is broadcast.
            mWrappedListener.notifySucceededToLoadData(context, loaderContext);
            getEventBusClient().post(loaderContext.mData);
        }

        @Override
        public boolean onRetry(Context context, Loader<VideoListLoaderContext> loader, VideoListLoaderContext loaderContext, int tryCounter) {
            return mWrappedListener.onRetry(context, loader, loaderContext, tryCounter);
        }
    }

}
