/*
 * Records which video pages have been played in a key-value database, one entry per video id and
 * page. Writes store the JSON form of a cache item; checks only look for a value under the key.
 * The static helpers open a storage and set the played flag on each page of a list, or on each
 * download entry that has page data.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.content.Context;
import android.database.SQLException;

import java.util.Collection;

import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.api.BiliVideoPageDataList;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;

public class VideoPageHistoryDBStorage extends KVTDBDataStorage {

    private final static String DATABASE_NAME = "kvtdb_video_page_history_db";


    public VideoPageHistoryDBStorage(Context context) {
        super(context, DATABASE_NAME);
    }

    public final void asyncWriteHistory(int avid,int page)
    {
        asyncWriteHistory(new VideoPageHistoryCacheItem(avid, page));
    }

    public final void asyncWriteHistory(VideoPageHistoryCacheItem item)
    {
        try {
            // If the item cannot be turned into JSON the write is skipped and only the trace is
            // logged.
            asyncWrite(item.getDatabaseKey(), item.getJSONDataForDatabase());
        } catch (JSONException e) {
            DebugLog.printStackTrace(e);
        }

    }

    public final boolean containsHistory(int avid,int page)
    {
        // Any stored value counts as played, even one that would fail to parse.
        return null!=loadAsString(avid, page);
    }


    public final VideoPageHistoryCacheItem load(Context context, int avid,int page)
    {
        VideoPageHistoryCacheItem item = null;
        // Returns null both when nothing is stored and when the stored text is not a JSON object.
        String value = loadAsString(avid,page);
        if (null != value) {
            try {
                item = new VideoPageHistoryCacheItem(avid,page);
                item.setJSONDataFromDatabase(value);
            } catch (JSONException e) {
                item = null;
                DebugLog.printStackTrace(e);
            }

        }

        return item;

    }

    public final String loadAsString(int avid,int page)
    {
        String value = null;
        try {
            String key =VideoPageHistoryCacheItem.buildDatabaseKey(avid, page);
            value = findValue(key);
        } catch (SQLException e) {
            value = null;
            DebugLog.printStackTrace(e);
        }
        return value;
    }


    public static void markPlayedPages(Context context, int avid, Collection<BiliVideoPageData> pageList) {
        VideoPageHistoryDBStorage storage = new VideoPageHistoryDBStorage(context);
        for (BiliVideoPageData pageData : pageList) {
            // Every page is overwritten, so pages without history are set back to not played.
            pageData.mAlreadyPlayed = storage.containsHistory(avid, pageData.mPage);
        }
    }


    public static void markPlayedPages(Context context, int avid, BiliVideoPageDataList pageList) {
        // A list without pages is left as it is.
        if (pageList.mPageList != null) {
            markPlayedPages(context, avid, pageList.mPageList);
        }
    }


    public static void markPlayedEntries(Context context, Collection<VideoDownloadEntry> entryList) {
        VideoPageHistoryDBStorage storage = new VideoPageHistoryDBStorage(context);
        for (VideoDownloadEntry entry : entryList) {
            // Entries without page data are skipped and keep their current flag.
            if (entry.mPageData != null) {
                entry.mPageData.mAlreadyPlayed = storage.containsHistory(entry.mAvid,entry.mPageData.mPage);
            }
        }
    }
}
