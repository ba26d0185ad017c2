/*
 * Fetches the play history list with the current token and parses the JSON reply into a
 * BiliVideoDataList, and also asks the server to clear that history. getHistoryList builds the
 * GET, sends it through HttpManager with an optional cache saver and passes the root object to the
 * JSONObject parseHistoryList. The String overload tokenizes raw text and then goes through that
 * same parser. clear sends its request without a cache saver and uses a stricter success rule than
 * the parser: any nonzero code fails.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

/**
 * 播放历史
 */
public class BiliHistoryListResolver {
    /**
     * 获取历史播放
     * @param cacheSaver 缓存
     */
    public static BiliVideoDataList getHistoryList(Context context, HttpCacheSaver cacheSaver)
            throws IOException, JSONException, HttpException, BiliApiException {
        BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
        uriBuilder.path("history");
        uriBuilder.setCurrentToken(context);
        uriBuilder.appendQueryParameter("type", "json");
        HttpGet httpGet = uriBuilder.buildHttpGet();

        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet, cacheSaver);
        return parseHistoryList(context, jRoot);
    }

    /**
     *  解析历史
     */
    public static BiliVideoDataList parseHistoryList(Context context,
                                                   JSONObject jRoot)
            throws IOException, JSONException, BiliApiException {

        // A reply with no "code" key counts as an API error with code -1, carrying the "error"
        // text, or an empty string if that key is absent too.
        if (!jRoot.has("code")) {
            throw new BiliApiException(-1, jRoot.optString("error"));
        }

        final int code = jRoot.optInt("code", -1);
        // Only negative codes fail here, so 0 and any positive code go on to parsing.
        if (code < 0) {
            throw new BiliApiException(code, jRoot.optString("error"));
        }

        final BiliVideoDataList videoList = new BiliVideoDataList();
        // The history comes back as one response with no paging, so the list never reports more
        // data.
        videoList.mHasMoreData = false;
        ArrayList<JSONObject> jList = BiliApi.getBiliArray(jRoot, "list");
        if (jList != null) {
            for (JSONObject jData : jList) {
                // Null entries from the "list" array are skipped, not turned into empty items.
                if (jData != null) {
                    BiliVideoData video = new BiliVideoData();
                    video.setJSONDataFromHistoryApi(jData);
                    videoList.mList.add(video);
                }
            }
        }
        return videoList;
    }

    public static BiliVideoDataList parseHistoryList(Context context,
                                                   String json)
            throws IOException, JSONException, BiliApiException {
        if (TextUtils.isEmpty(json)) {
            throw new JSONException("empty response");
        }

        // nextValue can return an array, string, number or boolean for non-object text, and each
        // of these is rejected before the cast below.
        Object jToken = new JSONTokener(json).nextValue();
        if (!JSONObject.class.isInstance(jToken)) {
            throw new JSONException("failed to parse response");
        }

        JSONObject jRoot = (JSONObject) jToken;
        return parseHistoryList(context, jRoot);
    }

    /**
     * 清除记录
     */
    public static void clear(Context context)
            throws IOException, HttpException, BiliApiException, JSONException {
        BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
        uriBuilder.path("history/clear");
        uriBuilder.setCurrentToken(context);
        HttpGet httpGet = uriBuilder.buildHttpGet();
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet);
        // A null reply gets its own error with code -1 and no message.
        if (jRoot == null) {
            throw new BiliApiException(-1);
        }
        // optInt defaults to 0 when "code" is missing, so a reply without a code counts as success
        // here.
        int jCode = jRoot.optInt("code");
        if (jCode != 0) {
            throw new BiliApiException(jCode, jRoot.optString("error"));
        }
    }
}
