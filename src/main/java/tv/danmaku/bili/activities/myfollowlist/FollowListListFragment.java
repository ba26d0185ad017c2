/*
 * Shows the follow list as a video list with dividers and an empty-state loading view, drawing
 * items in FOLLOWER mode. Loading is handed to a FollowListLoaderLauncher whose listener wraps the
 * one the base fragment supplies. Each event is forwarded to the wrapped listener first. After
 * that, a failure that needs login opens the login screen and closes the hosting activity.
 */
package tv.danmaku.bili.activities.myfollowlist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;

public class FollowListListFragment extends VideoListFragment {
    /**
     * Read by getItemShowMode; nothing in this class changes it.
     */
    private VideoListItemVideo.ShowMode mShowMode = VideoListItemVideo.ShowMode.FOLLOWER;
    @Override
    protected void onBuildListView(AbsListViewBuilder viewBuilder) {
        super.onBuildListView(viewBuilder);

        viewBuilder.showListDivider(true);
        viewBuilder.useEmptyLoadingView();
    }

    @Override
    public boolean getEnableVerbose() {
        return false;
    }

    @Override
    protected VideoListItemVideo.ShowMode getItemShowMode() {
        return mShowMode;
    }

    @Override
    protected VideoListLoaderLauncher onCreateLoaderLauncher(
            Bundle savedInstanceState,
            VideoListLoaderLauncher.LauncherListener launcherListener,
            int loaderId) {
        // The base listener is wrapped so that login handling and the success checks run around
        // its callbacks.
        return new FollowListLoaderLauncher(this, new VideoListLoaderLauncherListener(launcherListener), loaderId);
    }

    /**
     * No arguments are set on the fragment.
     */
    public static FollowListListFragment newInstance() {
        FollowListListFragment fragment = new FollowListListFragment();

        return fragment;
    }
    
    /**
     * Decorator over the base launcher listener. Retry decisions pass straight through unchanged.
     */
    private class VideoListLoaderLauncherListener implements VideoListLoaderLauncher.LauncherListener {
        private VideoListLoaderLauncher.LauncherListener mWrappedListener;
        
        public VideoListLoaderLauncherListener(VideoListLoaderLauncher.LauncherListener wrappedListener) {
            mWrappedListener = wrappedListener;
        }
        
        @Override
        public void notifyFailedToLoadeData(Context context,
                Loader<VideoListLoaderContext> loader,
                VideoListLoaderContext loaderContext) {
            // The wrapped listener is told first, so the base failure handling still runs before a
            // login redirect finishes the activity.
            mWrappedListener.notifyFailedToLoadeData(context, loader, loaderContext);
            
            Activity activity = getActivity();
            // getActivity returns null once the fragment is detached, and then the redirect is
            // skipped.
            if (activity != null && loaderContext != null && loaderContext.needLoginIn()) {
                activity.startActivity(LoginActivity.createIntent(activity));
                activity.finish();
            }
        }

        @Override
        public void notifySucceededToLoadData(Context context,
                VideoListLoaderContext loaderContext) {
            // Success requires the context, its args and its data to be present before the base
            // listener sees them.
            Assure.checkNotNull(loaderContext);
            Assure.checkNotNull(loaderContext.mArgs);
            Assure.checkNotNull(loaderContext.mData);
            mWrappedListener.notifySucceededToLoadData(context, loaderContext);
        }

        @Override
        public boolean onRetry(Context context,
                Loader<VideoListLoaderContext> loader,
                VideoListLoaderContext loaderContext, int retryCandidate) {
            return mWrappedListener.onRetry(context, loader, loaderContext, retryCandidate);
        }
        
    }
}
