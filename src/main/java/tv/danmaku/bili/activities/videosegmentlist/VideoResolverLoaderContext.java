/*
 * Carries one resolve attempt's outcome, either the resolved resource or the exception, together
 * with the argument Bundle the loader was created with. A missing result counts as failure, and a
 * non-null Bundle permits a restart.
 */
package tv.danmaku.bili.activities.videosegmentlist;

import android.os.Bundle;

import tv.danmaku.media.MediaResource;

public class VideoResolverLoaderContext {
    public MediaResource mResult;
    public Exception mException;
    public Bundle mArgs;

    public VideoResolverLoaderContext(Bundle args) {
        mArgs = args;
    }

    public static boolean isEmpty(VideoResolverLoaderContext loaderContext) {
        // A null context also counts as empty, so callers need no separate null check.
        return loaderContext == null ? true : loaderContext.isEmpty();
    }

    public boolean isEmpty() {
        return mResult == null || mResult == null;
    }

    public boolean canRestart() {
        return mArgs != null;
    }

    public boolean needRetry() {
        return isEmpty() && canRestart();
    }
}
