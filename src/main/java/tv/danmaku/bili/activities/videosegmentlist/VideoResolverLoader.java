/*
 * Resolves a video's media resource on a background thread for the segment list screen.
 * loadInBackground first asks MediaResourcesResolver for a downloaded copy, and only when that
 * returns null does it call resolve, passing MAX_TRY. The result, or the ResolveException that was
 * thrown, is stored in one VideoResolverLoaderContext that is created in the constructor and
 * returned by every load. onStartLoading hands back a non-empty cached context at once and starts
 * a new load when content changed or nothing has been resolved yet.
 */
package tv.danmaku.bili.activities.videosegmentlist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.api.mediaresource.MediaResourcesResolver;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.media.resource.ResolveException;

public class VideoResolverLoader extends AsyncTaskLoader<VideoResolverLoaderContext> {
    private static final int MAX_TRY = 3;
    private static final String TAG = "VideoResolverLoader";

    private VideoResolverLoaderContext mLoaderContext;
    private PlayerParams mParams;

    public VideoResolverLoader(Context context, Bundle args, PlayerParams params) {
        super(context);
        mLoaderContext = new VideoResolverLoaderContext(args);
        mParams = params;
    }

    @Override
    public VideoResolverLoaderContext loadInBackground() {
        if (ENABLE_VERBOSE) {
            DebugLog.vfmt(TAG, "loadInBackground %d start ", getId());
        }
        Context context = getContext();
        // Without a context nothing is resolved, and the context comes back holding whatever it
        // already had.
        if (context == null) {
            return mLoaderContext;
        }
        // The resolve parameters are built before the downloaded-copy check, although only the
        // network path uses them.
        ResolveParams resolveParams = mParams.obtainResolveParams();
        try {
            mLoaderContext.mResult = MediaResourcesResolver.resolveDownloaded(context, mParams);
            if (mLoaderContext.mResult == null) {
                mLoaderContext.mResult = MediaResourcesResolver.resolve(context, resolveParams, MAX_TRY);
            }
        } catch (ResolveException e) {
            DebugLog.printStackTrace(e);
            mLoaderContext.mException = e;
        }
        return mLoaderContext;
    }

    @Override
    protected void onStartLoading() {
        if (!VideoResolverLoaderContext.isEmpty(mLoaderContext)) {
            deliverResult(mLoaderContext);
        }
        if (takeContentChanged() || VideoResolverLoaderContext.isEmpty(mLoaderContext)) {
            forceLoad();
        }
    }

    //
    // debug
    //

    private boolean ENABLE_VERBOSE;

    public void setEnableVerbose(boolean flag) {
        ENABLE_VERBOSE = flag;
    }
}
