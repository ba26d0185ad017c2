/*
 * Loads one page of the user's dynamic feed and converts it to a BiliVideoDataList. getDynamicList
 * builds the request with the current token and with review types excluded. parseList then checks
 * the code, works out whether more pages exist, and builds one video entry with user info for each
 * list item.
 */
package tv.danmaku.bili.api;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

public class BiliDynamicApi {
    private static final boolean ENABLE_VERBOSE = false;

    private static final String TAG = BiliDynamicApi.class.getSimpleName();

    public static BiliVideoDataList getDynamicList(Context context, int page,
            int pageSize, HttpCacheSaver cacheSaver) throws IOException,
            HttpException, JSONException, BiliApiException {

        BLAUriBuilder builder = BLAUriBuilder.parse("https://api.bilibili.com");
        builder.path("dynamic");
        builder.setCurrentToken(context);
        builder.appendQueryParameter("exclude_types", "REVIEW,NEWS_REVIEW");
        builder.appendQueryParameter("page", String.valueOf(page));
        builder.appendQueryParameter("pagesize", String.valueOf(pageSize));

        HttpGet httpRequest = builder.buildHttpGet();

        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpRequest,
                cacheSaver);
        return parseList(context, jRoot, page, pageSize);
    }

    private static BiliVideoDataList parseList(Context context, JSONObject jRoot,
            int page, int pageSize) throws BiliApiException {
        int retCode;

        retCode = jRoot.optInt("code", 0);
        // Any non-zero code, positive or negative, raises an error with the reply's message.
        if (retCode != 0) {
            throw new BiliApiException(retCode, jRoot.optString("message"));
        }

        // A reply with no "pages" key is also treated as an error, with code -1.
        if (!jRoot.has("pages")) {
            // no pages info
            if (ENABLE_VERBOSE) {
                DebugLog.w(TAG, "0 items");
            }
            throw new BiliApiException(-1, jRoot.optString("message"));
        }
        int pages = jRoot.optInt("pages");

        BiliVideoDataList videoList = new BiliVideoDataList();
        // More data exists while the page count exceeds the requested page: with pages 5 this is
        // true for page 4 and false for page 5.
        videoList.mHasMoreData = pages > page;
        
        // Items arrive as an object keyed "0", "1" and so on and are read in that order; a missing
        // "list" leaves the result empty rather than failing.
        JSONObject list = jRoot.optJSONObject("list");
        if (list != null) {
            int length = list.length();
            for (int i = 0; i < length; ++i) {
                JSONObject jData = list.optJSONObject(String.valueOf(i));
                if (jData != null) {
                    BiliVideoData videoData = new BiliVideoData();
                    videoData.setJSONDataFromDynamicApi(jData);
                    
                    // A non-zero spid means the item belongs to a special: its title moves to the
                    // special data, and the video title is replaced by "stitle".
                    if (videoData.mSpid != 0) {
                        BiliSpecialData sp = new BiliSpecialData();
                        sp.mTitle = videoData.mTitle;
                        sp.mSpid = videoData.mSpid;
                        videoData.mSpecialData = sp;
                        videoData.mTitle = jData.optString("stitle");
                    }
                    
                    videoData.mUserInfo = new BiliUserInfo();
                    videoData.mUserInfo.setJSONDataFromDynamicApi(jData);

                    videoList.mList.add(videoData);
                }
            }

            if (ENABLE_VERBOSE) {
                DebugLog.w(TAG, String.valueOf(videoList.mList.size()) + " items");
            }
        } else {
            if (ENABLE_VERBOSE) {
                DebugLog.w(TAG, "0 items");
            }
        }

        return videoList;
    }

}
