/*
 * Holds one row per video page and delegates row views and download actions to each
 * VideoPageListItem. Download entries reported through notifyDownloadEntryChanged are cached by
 * page number, so rows built by a later setPageList start with their latest entry. The
 * download-action flag is applied to every row when the list is redrawn.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.api.BiliVideoPageDataList;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;

public class VideoPageListAdapter extends ArrayAdapter<VideoPageListItem> {
    public static final String TAG = VideoPageListAdapter.class.getName();

    private Handler mHandler;
    private boolean mDownloadActionMode;

    public VideoPageListAdapter(Context context, Handler handler) {
        super(context, 0);
        mHandler = handler;
    }

    /**
     * Latest download entry per page number, kept across setPageList calls.
     */
    private SparseArray<VideoDownloadEntry> mReceivedEntrySet = new SparseArray<VideoDownloadEntry>();
    public final void setDownloadActionMode(boolean downloadActionMode) {
        mDownloadActionMode = downloadActionMode;
        notifyDataSetChanged();
    }

    public final void setPageList(VideoPageListItem.OnItemClickListener listener, BiliVideoPageDataList pageList) {
        clear();

        // A lone page whose title is empty or a placeholder such as 1, 一, p1 or 1p takes the
        // video's title instead.
        if (pageList.mPageList.size() == 1) {
            BiliVideoPageData page = pageList.mPageList.get(0);
            if (TextUtils.isEmpty(page.mPageTitle) ||
                    page.mPageTitle.equalsIgnoreCase("1") ||
                    page.mPageTitle.equalsIgnoreCase("一") ||
                    page.mPageTitle.equalsIgnoreCase("p1") ||
                    page.mPageTitle.equalsIgnoreCase("1p")) {
                page.mPageTitle = pageList.mTitle;
            }
        }

        // an item for each page
        for (BiliVideoPageData pageData : pageList.mPageList) {
            VideoDownloadEntry e = mReceivedEntrySet.get(pageData.mPage);
            // getCount() before add equals the new item's position, 0 for the first page.
            VideoPageListItem i = new VideoPageListItem(mHandler, listener, getCount(), pageData, e);
            add(i);
        }
    }

    public final void downloadAll(VideoPageListFragment.DownloadHandler downloadHandler) {
        int total = getCount();
        for (int i = 0; i < total; ++i) {
            VideoPageListItem d = getItem(i);
            d.startDownload(downloadHandler);
        }
    }

    public final void removeAll(VideoPageListFragment.DownloadHandler downloadHandler) {
        int total = getCount();
        for (int i = 0; i < total; ++i) {
            VideoPageListItem d = getItem(i);
            d.removeDownload(downloadHandler);
        }
    }

    public final void notifyDownloadEntryChanged(VideoDownloadEntry downloadEntry) {
        if (downloadEntry.mPageData != null) {
            mReceivedEntrySet.put(downloadEntry.mPageData.mPage, downloadEntry);
            // Page numbers start at 1 and rows follow page order, so page 3 maps to row 2. An
            // entry for a page with no row is only cached.
            int pos = downloadEntry.mPageData.mPage - 1;
            if (pos >= 0 && pos < getCount()) {
                VideoPageListItem d = getItem(pos);
                d.notifyDownloadEntryChanged(downloadEntry);
            }
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(mDownloadActionMode, position, convertView, parent);
    }
}
