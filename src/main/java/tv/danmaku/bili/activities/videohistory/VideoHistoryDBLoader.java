/*
 * Loads one page of locally stored video history for the paged history list. The page and page
 * size come from the loader context built in the constructor. Entries whose avid is already in the
 * set filled by the server loader are removed, so videos shown on the server page do not appear
 * twice.
 */
package tv.danmaku.bili.activities.videohistory;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoDataList;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.loaders.AbsDataLoader;

public class VideoHistoryDBLoader extends AbsDataLoader<VideoListLoaderContext> {
    private static final boolean ENABLE_VERBOSE = false;
    private static final String TAG = VideoHistoryDBLoader.class.getSimpleName();

    private HashSet<Integer> mAvidSet;

    public VideoHistoryDBLoader(Context context, Bundle bundle, Object extraData, int page, int pageSize,
            HashSet<Integer> avidSet) {
        super(context, new VideoListLoaderContext(bundle, extraData, page, pageSize));
        mAvidSet = avidSet;
    }

    @Override
    public VideoListLoaderContext loadInBackground() {
        final VideoListLoaderContext loaderContext = this.getLoaderContext();
        Assure.checkNotNull(loaderContext);

        // The result stays aborted until a valid one is produced, so a missing context or a SQLite
        // error yields a failed result.
        loaderContext.setNeedAbort();

        final Context context = getContext();
        if (context != null) {
            try {
                loaderContext.mData = openStorage(context).readHistory(loaderContext.mPage, loaderContext.mPageSize);
                // The storage reports more data whenever the page held at least one readable
                // entry.
                loaderContext.mHasMorePage = loaderContext.mData.mHasMoreData;

                if (loaderContext.isValidResult()) {
                    loaderContext.mException = null;
                    loaderContext.setSucceeded();

                    Assure.checkNotNull(loaderContext.mData);
                    Assure.checkNotNull(loaderContext.mData.mList);

                    if (mAvidSet != null) {
                        // Removal goes through the iterator, because removing from the list inside
                        // a for-each loop would throw ConcurrentModificationException. Filtering
                        // runs after mHasMorePage is set, so a page that filtering empties still
                        // asks for the next page.
                        Iterator<BiliVideoData> it = loaderContext.mData.mList.iterator();
                        while (it.hasNext()) {
                            BiliVideoData videoData = it.next();
                            if (mAvidSet.contains(videoData.mAvid)) {
                                it.remove();
                            }
                        }
                    }
                }
            }
            catch (SQLiteException e) {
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
