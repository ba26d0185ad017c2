/*
 * Splits the paged history list between the server and the local database. Launcher page 1 builds
 * the server loader, and each later page builds the database loader one page lower, so launcher
 * page 2 reads database page 1. Both loaders share one avid set owned by this launcher: the server
 * page fills it and the database pages filter against it.
 */
package tv.danmaku.bili.activities.videohistory;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import java.util.HashSet;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;
import tv.danmaku.bili.loaders.AbsDataLoader;

public class VideoHistoryLoaderLauncher extends VideoListLoaderLauncher {
    private static final int DEFAULT_PAGE_SIZE = 100;
    private static final boolean ENABLE_VERBOSE = false;
    private static final String TAG = VideoHistoryLoaderLauncher.class.getSimpleName();

    /**
     * The set lives as long as the launcher and is never cleared here, so avids from the server
     * page stay excluded on every database page.
     */
    private HashSet<Integer> mAvidSet = new HashSet<Integer>();

    public VideoHistoryLoaderLauncher(VideoListFragment fragment, LauncherListener listener,
            int loaderId) {
        super(fragment, listener, loaderId);
    }

    @Override
    protected Loader<VideoListLoaderContext> onCreatePagedLoader(Context context, int id,
            Bundle bundle, Object extraData, int page) {
        Assure.checkNotNull(context);
        Assure.checkTrue(id > 0);
        Assure.checkTrue(page >= 1);

        if (page <= 0) {
            return null;
        }

        AbsDataLoader<VideoListLoaderContext> loader;
        if (page == 1) {
            loader = new VideoHistoryApiLoader(context, bundle, extraData, page, DEFAULT_PAGE_SIZE,
                    mAvidSet);
        }
        else {
            // The page is shifted down by one because the server took page 1. For example,
            // launcher page 3 reads database page 2, which is offset 100 with size 100.
            loader = new VideoHistoryDBLoader(context, bundle, extraData, page - 1,
                    DEFAULT_PAGE_SIZE, mAvidSet);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<VideoListLoaderContext> loader,
            VideoListLoaderContext loaderContext) {
        if (loaderContext.mPage == 1) {
            /**
             * 第一页来自服务器，之后还有本地历史记录
             */
            loaderContext.mHasMorePage = true;
        }
        super.onLoadFinished(loader, loaderContext);
    }

    @Override
    protected void onFailedToLoadeData(Context context, Loader<VideoListLoaderContext> loader,
            VideoListLoaderContext loaderContext) {
        if (loaderContext.mPage == 1) {
            /**
             * 如果第一页请求失败，走下一页的流程
             */
            clearError();
            // With the server error cleared, paging goes on to launcher page 2, the first database
            // page, so local history still shows.
            startLoadNextPage();
        }
        else {
            super.onFailedToLoadeData(context, loader, loaderContext);
        }
    }

    @Override
    public boolean getEnableVerbose() {
        return ENABLE_VERBOSE;
    }
}
