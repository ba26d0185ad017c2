/*
 * Cache storage over the database named kvtdb_search_list_api, with a key builder that identifies
 * one page of search results.
 */
package tv.danmaku.bili.activities.search;

import android.content.Context;

import java.util.Locale;

import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

public class SearchListApiCacheStorge extends KVTDBDataStorage {

    private static final String DATABASE_NAME = "kvtdb_search_list_api";

    public SearchListApiCacheStorge(final Context appContext) {
        super(appContext, DATABASE_NAME);
    }

    private static final String CACHE_KEY_FMT = "%s-%s-%d-%d";

    /**
     * Joins query, order text, page and page size with hyphens, so query cat, order text t, page 2
     * and size 20 give cat-t-2-20. Locale.US keeps the numbers in ASCII digits whatever the device
     * locale.
     */
    public static String getCacheKey(final String query, final BiliApi.SearchOrder orderBy,
            final int pageId, int pageSize) {
        return String.format(Locale.US, CACHE_KEY_FMT, query, orderBy.getText(), pageId, pageSize);
    }
}
