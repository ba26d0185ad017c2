/*
 * Starts episode-list loaders for a video list fragment, passing the spid, season id and bangumi
 * flag into every EpisodeListApiLoader it creates. After any successful load it reports that no
 * further page exists, so the list holds a single page.
 */
package tv.danmaku.bili.activities.topic.episode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class EpisodeListLoaderLauncher extends VideoListLoaderLauncher {
    private static final String TAG = EpisodeListLoaderLauncher.class.getSimpleName();

    private int mSpid;
    private int mSeasonId;
    /**
     * The default of 1 is always replaced, because the only constructor assigns the bangumi
     * argument.
     */
    private int mBangumi = 1;

    private static final boolean ENABLE_VERBOSE = false;

    @Override
    public boolean getEnableVerbose() {
        return ENABLE_VERBOSE;
    }

    public EpisodeListLoaderLauncher(
            VideoListFragment owner,
            VideoListLoaderLauncher.LauncherListener listener,
            int loaderIdBegin,
            int spid, int seasonId,
            int bangumi) {
        super(owner, listener, loaderIdBegin);
        mSpid = spid;
        mSeasonId = seasonId;
        mBangumi = bangumi;
    }

    @Override
    protected Loader<VideoListLoaderContext> onCreatePagedLoader(
            Context context, int id, Bundle optArgs, Object lock, int page) {
        Assure.checkNotNull(context);
        Assure.checkTrue(id > 0);
        return new EpisodeListApiLoader(context, optArgs, lock, mSpid, mSeasonId, mBangumi);
    }

    @Override
    protected void onSucceededToLoadData(Context context, VideoListLoaderContext object) {
        setHasMorePage(false);
        super.onSucceededToLoadData(context, object);
    }
}
