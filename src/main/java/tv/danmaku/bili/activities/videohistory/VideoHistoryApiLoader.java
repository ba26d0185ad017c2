/*
 * Loads the first page of video history from the server for the paged history list. It does work
 * only for page 1; the launcher sends later pages to the database loader. The avids it receives go
 * into a set shared through the launcher, and the database loader uses that set to drop entries
 * already shown. Results and errors go back in the VideoListLoaderContext passed to the
 * superclass.
 */
package tv.danmaku.bili.activities.videohistory;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliHistoryListResolver;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoDataList;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.loaders.AbsDataLoader;

public class VideoHistoryApiLoader extends AbsDataLoader<VideoListLoaderContext> {
    private static final boolean ENABLE_VERBOSE = false;
    private static final String TAG = VideoHistoryDBLoader.class.getSimpleName();

    private final int mPage;
    /**
     * Owned by the launcher and shared with the database loader. It may be null, and then nothing
     * is recorded.
     */
    private HashSet<Integer> mAvidSet;

    public VideoHistoryApiLoader(Context context, Bundle bundle, Object extraData, int page, int pageSize,
            HashSet<Integer> avidSet) {
        super(context, new VideoListLoaderContext(bundle, extraData, page, pageSize));

        mPage = page;
        mAvidSet = avidSet;
    }

    @Override
    public VideoListLoaderContext loadInBackground() {
        final VideoListLoaderContext loaderContext = this.getLoaderContext();
        Assure.checkNotNull(loaderContext);

        // The result starts aborted, so any path that does not reach setSucceeded returns a failed
        // result. That includes a page other than 1 and a missing context.
        loaderContext.setNeedAbort();

        final Context context = getContext();
        if (context != null && mPage == 1) {
            try {
                loaderContext.mData = BiliHistoryListResolver.getHistoryList(context, null);
                // The server page is never the last one, because local history pages follow it.
                loaderContext.mHasMorePage = true;

                if (loaderContext.isValidResult()) {
                    loaderContext.mException = null;
                    loaderContext.setSucceeded();

                    Assure.checkNotNull(loaderContext.mData);
                    Assure.checkNotNull(loaderContext.mData.mList);
                    // Recording each avid lets later database pages skip videos this page already
                    // listed. For example, if avid 42 comes back here, the local entry for 42 is
                    // removed from the database pages.
                    if (mAvidSet != null) {
                        for (BiliVideoData videoData : loaderContext.mData.mList) {
                            mAvidSet.add(videoData.mAvid);
                        }
                    }
                }
            }
            catch (IOException e) {
                // Each caught failure keeps its exception and leaves the result aborted. The
                // launcher answers a failed first page by moving on to local history.
                DebugLog.printStackTrace(e);
                loaderContext.mException = e;
                loaderContext.setNeedAbort();
            }
            catch (JSONException e) {
                DebugLog.printStackTrace(e);
                loaderContext.mException = e;
                loaderContext.setNeedAbort();
            }
            catch (HttpException e) {
                DebugLog.printStackTrace(e);
                loaderContext.mException = e;
                loaderContext.setNeedAbort();
            }
            catch (BiliApiException e) {
                DebugLog.printStackTrace(e);
                loaderContext.mException = e;
                loaderContext.setNeedAbort();
            }
        }

        return loaderContext;
    }

    public VideoHistoryDBStorage openStorage(Context context) {
        return new VideoHistoryDBStorage(context);
    }

    @Override
    protected boolean isEnableVerbose() {
        return ENABLE_VERBOSE;
    }
}
